package com.dalravik.djpengennangistapiisin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for storing and loading audio cache data.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private static final int defaultCacheSize = 1024;
    /**
     * Empty string means no current cache file. setCurrent then takes over the anonymous map, and
     * saveIfChanged skips saving, because startSaver rejects an empty name.
     */
    private String currentFileName = ""; // empty string if no cache is current
    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * Holds the file name of the save in progress, or "" when idle. A second save for the same
     * name is ignored until a SAVED, CANCELLED or ERROR broadcast for it clears the field.
     */
    private String savingFileName;
    /**
     * Holds the file name of the load in progress, or "" when idle. Only this single name is
     * guarded, so starting a load for a different file replaces it.
     */
    private String loadingFileName;
    private String pendingFileName = "";
    /**
     * Static and shared by all instances of the service, keyed by cache file name. onDestroy does
     * not clear it, so stored maps outlive the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private Set<String> pendingUris;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts download() calls that showed the notification. It is clamped at zero when
     * decremented, so extra completions cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * hasChanged compares these two times. lastSaveTime is set only when a SAVED broadcast for the
     * file being saved arrives.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Returns the default cache size.
     */
    static int defaultCacheSize() {
        return defaultCacheSize;
    }

    /**
     * Stores a cache map with the given key.
     * @param key The key that identifies the cache map.
     * @param cacheMap The cache map to store.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        // Null or empty keys are ignored.
        if (key != null && key.length() > 0) {
            // The map is created on first use. ConcurrentHashMap rejects null values, which is why
            // a null cacheMap turns into a removal.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(key, cacheMap);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns a cache map identified by the given key.
     * @param key The key that identifies the cache map.
     * @return The cache map.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0)
            return cacheMaps != null ? cacheMaps.get(key) : null;
        return null;
    }

    /**
     * Saves a value indicating that the audio cache file with the given name is not found.
     * This avoids unnecessarily loading of missing caches.
     * @param context Context.
     * @param fileName The filename of the audio cache file.
     */
    private static void saveNotFound(Context context, String fileName) {
        // The flag is stored as "notfound_" + fileName. mergeCache reads it and skips loading any
        // file that carries it.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The delete result from the cache map is turned into a DELETED broadcast or into an error
     * broadcast that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean isDeleted) {
            if (isDeleted) {
                // raise deleted event
                broadcastDeleted(key, path);
            }
            else {
                // raise error event with message
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * onCreate replaces this initial map only if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize, deleteListener);

    /**
     * Every status change sets lastChangeTime, so the next saveIfChanged writes the map. The
     * change is also broadcast with the status enum name and the key, then forwarded to the
     * external listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // cache has been changed and should be saved
            lastChangeTime = System.currentTimeMillis();

            // raise status change event for receiver
            Intent intent = new Intent();
            intent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalravik.djpengennangistapiisin.extra.STATUS", status.name());
            intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // call external listener
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder that gives clients direct access to this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true: onRebind is called when new clients bind
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // create LocalBroadcastManager to exchange data with clients
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. The id "audio_cache" must match the
        // channel id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            // Low importance, with no lights, vibration, badge or lock-screen display, so download
            // progress stays unobtrusive.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create main cache map; create new map if not already exists or previous map equals empty map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize, deleteListener);

        // always set the current status listener
        cacheMap.statusListener = statusListener;

        // create broadcast receiver for FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // create broadcast receiver for AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalravik.djpengennangistapiisin.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalravik.djpengennangistapiisin.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalravik.djpengennangistapiisin.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // "" marks the saver as idle so startSaver's duplicate check works from the start.
                savingFileName = "";
            }
        }

        // create broadcast receiver for AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // "" marks the loader as idle so startLoader's duplicate check works from the
                // start.
                loadingFileName = "";
            }
        }

        // create broadcast receiver for AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalravik.djpengennangistapiisin.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalravik.djpengennangistapiisin.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalravik.djpengennangistapiisin.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // free all receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // The saver receiver is removed and savingFileName cleared before saveIfChanged runs. As a
        // result, startSaver's duplicate check cannot suppress this last save, and no SAVED
        // acknowledgement is handled for it.
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save and release current cache
        saveIfChanged();
        // Listeners are detached because the map can stay reachable through the static cacheMaps
        // after the service is gone. Without this, status or delete events would call back into a
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Checks if the cache map has changed and needs to be saved.
     */
    private boolean hasChanged() {
        // cache has been changed and should be saved
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the cache, but only if changed since last save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sets the active file in the current cache map.
     * @param fileName The filename or URL of the audio cache file that should be current.
     * @param loadForeground Indicates whether the previous cache map should be merged into an already loaded cache map.
     */
    private void switchCurrent(String fileName, boolean loadForeground) {
        // set reference to current cache map
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        // When no map is stored under fileName, loadForeground has no effect. The previous map is
        // replaced by an empty one, registered under fileName, and filled by the background
        // loader.
        if (newCacheMap == null) {
            // create new cache map
            cacheMap = new AudioCacheMap(defaultCacheSize, deleteListener);
            // set status listener
            cacheMap.statusListener = statusListener;
            // store map in service for later use
            putCacheMap(fileName, cacheMap);
            // start loading the cache in background
            startLoader(fileName);
        }
        else {
            // set status listener
            newCacheMap.statusListener = statusListener;
            // set delete listener
            newCacheMap.deleteListener = deleteListener;
            // merge the previous cache map into the loaded one
            if (loadForeground && cacheMap != null && newCacheMap != cacheMap) {
                // Merging happens only when asked for and only between two different instances, so
                // a map is never merged into itself.
                newCacheMap.merge(cacheMap);
            }
            // set new cache map
            cacheMap = newCacheMap;
        }
        // set current key
        currentFileName = fileName;
    }

    /**
     * Starts the loader to load the specified audio cache file into memory.
     * @param fileName The filename or URL of the audio cache file that should be loaded.
     */
    final void startLoader(String fileName) {
        // start loading the data file in background
        if (fileName != null && fileName.length() > 0) {
            // check that the file not is queued or already being loaded
            if (!fileName.equals(loadingFileName)) {
                // start loader
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME", fileName);
                // The guard is set before startService, so a repeated request for the same file is
                // dropped while this load is running.
                loadingFileName = fileName;
                startService(intent);
                // if the key current is the same as queued, reset it
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Broadcasts that a cache has been downloaded to cache folder.
     * @param key Key to cache item, i.e. the full url of audio cache file or similar.
     * @param path Path to cache file, i.e. full path to file in local file system.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI", key);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache has been deleted from cache folder.
     * @param key Key to cache item, i.e. the full url of audio file or similar.
     * @param path Path to cache file, i.e. full path to file in local file system.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI", key);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an already downloaded cache file already exists.
     * @param key Key to cache item, i.e. the full url of audio cache file or similar.
     * @param path Path to cache file, i.e. full path to file in local file system.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI", key);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error occured during loading an audio cache file.
     * @param fileName The filename of the audio cache file.
     * @param errorMessage Error message.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error occured during loading an audio cache file.
     */
    final void broadcastError() {
        // Sends an empty FILE extra and no error message.
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an audio cache file has been loaded.
     * @param fileName The filename of the audio cache file.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an audio cache file loading has been cancelled.
     * @param fileName The  filename of the audio cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Adds the the specifies key to the list of pending URLs.
     */
    private void addPending(String fileName) {
        // add url to list of pending urls
        if (pendingUris == null)
            pendingUris = new ArraySet<>();
        // ArraySet keeps each key once, so adding a key that is already present changes nothing.
        pendingUris.add(fileName);
    }

    /**
     * Returns true if the specifies key exists in the list of pending urls.
     */
    final boolean isPending(String fileName) {
        // pendingUris is set to null whenever it becomes empty, so the null check is the normal
        // "nothing pending" case.
        return pendingUris != null && fileName != null && pendingUris.contains(fileName);
    }

    /**
     * Returns the notification builder and creates it first if it is null.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused. Later calls change this same builder, which is why download()
            // clears the content text before showing it again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shows the download notification.
     */
    private void showNotification(Notification notification) {
        // Each call counts as one active download. The receivers decrement it on completion,
        // cancel or error, and stop the foreground state when it reaches zero.
        activeDownloads++;
        // The same notification id is used for the progress updates, so those updates replace this
        // foreground notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        externalStatusListener = listener;
    }

    /**
     * Returns "" when no map exists, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getCacheDirectory();
        return "";
    }

    public final String getFileName(String fileName) {
        if (cacheMap != null)
            return cacheMap.getFileName(fileName);
        return "";
    }

    public final CacheItem getItem(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItem(fileName);
        // Returns CacheItem.empty() rather than null when no map exists.
        return CacheItem.empty();
    }

    public final boolean contains(String fileName) {
        if (cacheMap != null)
            return cacheMap.contains(fileName);
        return false;
    }

    public final boolean isCached(String fileName) {
        if (cacheMap != null)
            return cacheMap.isCached(fileName);
        return false;
    }

    public final String getPath(String fileName) {
        if (cacheMap != null)
            return cacheMap.getPath(fileName);
        return "";
    }

    public final void setCached(String fileName, boolean isCached) {
        if (cacheMap != null)
            cacheMap.setCached(fileName, isCached);
    }

    public final void setProgress(String fileName, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(fileName, percent);
    }

    public final void setProgress(String fileName, int percent, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgress(fileName, percent, status);
    }

    public final void setStatus(String fileName, CacheItem.Status value) {
        if (cacheMap != null)
            cacheMap.setStatus(fileName, value);
    }

    /**
     * Returns true for any cached entry, even though the file deletion runs asynchronously and its
     * outcome is reported by broadcast. It returns false when the name is empty, when the network
     * is unavailable, or when the entry is not cached.
     */
    public final boolean delete(final String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cacheMap.isCached(fileName)) {
                    final String path = cacheMap.getPath(fileName);
                    // check that file really also exists
                    if (path != null && path.length() > 0) {
                        // A cached entry whose file is already gone is reset to READY directly,
                        // and no DELETED broadcast is sent.
                        if (new File(path).exists()) {
                            // file exist, delete it, then delete cache
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean isDeleted) {
                                    if (isDeleted) {
                                        // only delete the cache if the file was successfully deleted
                                        cacheMap.setCached(fileName, false);
                                        // set cache status
                                        cacheMap.setStatus(fileName, CacheItem.Status.READY);

                                        // raise deleted event
                                        broadcastDeleted(fileName, path);
                                    }
                                    else {
                                        // raise error event with message
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        }
                        else {
                            // file does not exist, only delete map entry
                            cacheMap.setCached(fileName, false);
                            // set cache status
                            cacheMap.setStatus(fileName, CacheItem.Status.READY);
                        }
                    }
                    // This path also returns true when the stored path is empty and nothing was
                    // changed.
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean download(String fileName) {
        return download(fileName, false, false, null);
    }

    /**
     * Only a download that is really queued shows the notification, so activeDownloads counts
     * queued downloads alone; a pending key, a cached track, no network or an empty key leave it.
     */
    public final boolean download(String fileUriStr, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // check if the download is already pending
        if (isPending(fileUriStr))
            return true;

        if (cacheMap != null && fileUriStr != null && fileUriStr.length() > 0) {
            // Unless overwrite is set, a cached entry whose file still exists is reported as
            // already in cache. This path returns true without checking the network.
            if (!overwrite && cacheMap.isCached(fileUriStr)) {
                // check if file already is downloaded
                final String filePath = cacheMap.getPath(fileUriStr);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(fileUriStr, CacheItem.Status.READY);

                    // raise already in cache event
                    broadcastAlreadyInCache(fileUriStr, filePath);
                    return true;
                }
            }

            // Without a network, nothing is queued and the method returns false.
            if (NetworkUtils.isAvailable()) {
                // start downloading the file
                String toPath;
                // set status
                cacheMap.setStatus(fileUriStr, CacheItem.Status.QUEUED);
                // create cache directory
                File cacheDirectory = new File(cacheMap.getCacheDirectory());
                cacheDirectory.mkdirs();
                // generate filename in cache directory
                toPath = cacheMap.generatePath(fileUriStr);
                // store cache mapping
                cacheMap.setPath(fileUriStr, toPath);
                // start download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI", fileUriStr);
                // The path is read back after setPath has stored the generated path, so the
                // downloader writes to exactly the path recorded in the map.
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.TO_PATH", cacheMap.getPath(fileUriStr));
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.AUTOPLAY", autoplay);
                // This tag is what the receiver compares against currentFileName to decide whether
                // a later broadcast belongs to the current cache.
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.dalravik.djpengennangistapiisin.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.OVERWRITE", false);
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra("com.dalravik.djpengennangistapiisin.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                // start foreground, if not already running
                showNotification(getNotificationBuilder()
                    .setContentText("") // clear content
                    .build());
                startService(intent);
                // save as pending
                addPending(fileUriStr);

                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fileUriStr) {
        if (cacheMap != null && fileUriStr != null && fileUriStr.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fileUriStr);
            // Only downloads that are queued or running can be cancelled. Cancelling happens
            // asynchronously, and the result arrives as a CANCELLED broadcast.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // cancel downloader
                Intent intent = new Intent("com.dalravik.djpengennangistapiisin.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI", fileUriStr);
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            // check if the cache file has not been found previously
            boolean notFound = false;
            if (fileName.length() > 0) {
                // Reads the flag written by saveNotFound.
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPref != null)
                    notFound = sharedPref.getBoolean("notfound_" + fileName, false);
            }

            // The current file is never merged into itself. Files marked as not found are skipped
            // without starting a loader.
            if (!notFound && !fileName.equals(currentFileName)) {
                // load the audio cache file without overwriting current map
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME", fileName);
                // This flag makes the loader's LOADED handler merge instead of replacing the
                // current map.
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the audio cache file with the given name current, saving the previous one first.
     * @param fileName The filename of the audio cache file.
     */
    public final void setCurrent(String fileName) {
        if (fileName.length() > 0) {
            // Order matters here. The old map is stored under the old name first, so switching
            // back later finds it in memory instead of reloading it. saveCache must run before
            // switchCurrent, because saveCache saves the cacheMap field, and switchCurrent
            // replaces that field.
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    // same cache as current, return
                    return;
                // An empty currentFileName means the map in use belongs to no file. Passing true
                // lets switchCurrent merge those entries into an already stored map for fileName,
                // so the previous map is not simply discarded.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // no current cache, take over the current map
                    switchCurrent(fileName, true);
                    return;
                }
                // store current cache in memory
                putCacheMap(currentFileName, cacheMap);
                // save current cache to file
                saveCache(currentFileName);
            }
            // switch current cache
            switchCurrent(fileName, false);
        }
    }

    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            // check that the cache map is not already being saved
            if (!fileName.equals(savingFileName)) {
                // start saver
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts, so it can be
                // reached through getCacheMap under that name. startSaver therefore also updates
                // the shared static map whenever a save begins.
                putCacheMap(fileName, cacheMap);
                intent.putExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME", fileName);
                savingFileName = fileName;
                // On Android 8.0 and later, a service started this way must call startForeground
                // soon after starting, or the system stops it.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void saveCache(String fileName) {
        // start saving the data file in background
        startSaver(fileName, cacheMap);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // handle the command
        if (action.equals("com.dalravik.djpengennangistapiisin.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file. If both are
            // empty, startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // acknowledged save.
            if (!intent.getBooleanExtra("com.dalravik.djpengennangistapiisin.extra.ONLY_IF_CHANGED", false) || hasChanged())
                saveCache(fileName);
        }
        else if (action.equals("com.dalravik.djpengennangistapiisin.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME");
            // Same fallback as for saving. startLoader ignores an empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoader(fileName);
        }
        else if (action.equals("com.dalravik.djpengennangistapiisin.AudioCache.action.DOWNLOAD")) {
            String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalravik.djpengennangistapiisin.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalravik.djpengennangistapiisin.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalravik.djpengennangistapiisin.extra.AUTOPLAY_INTENT");
            download(fileName, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dalravik.djpengennangistapiisin.AudioCache.action.DELETE")) {
            String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI");
            delete(fileName);
        }
        // The system does not restart the service after it is killed, so onStartCommand is not
        // called with a null intent.
        return START_NOT_STICKY;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // check if the received broadcast notification is about progress for current cache
            String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with the cache file that was current when they started.
            // Broadcasts for other cache files are handled only if their key also exists in the
            // current map.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            // raise downloading event
            if ("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUriStr = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI");
                // change status to downloading
                if (fileUriStr != null && fileUriStr.length() > 0) {
                    if (!isCurrent && !cacheMap.contains(fileUriStr))
                        return;
                    String filePath = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.TO_PATH");
                    cacheMap.setStatus(fileUriStr, CacheItem.Status.DOWNLOADING);
                    addPending(fileUriStr);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI", fileUriStr);
                    downloadingIntent.putExtra("com.dalravik.djpengennangistapiisin.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // raise downloaded event
            if ("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUriStr = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI");
                if (fileUriStr != null && fileUriStr.length() > 0) {
                    // The map is updated only for the current cache or for keys it already
                    // contains. The updater step below still runs for other cache files.
                    if (isCurrent || cacheMap.contains(fileUriStr)) {
                        String filePath = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.TO_PATH");
                        cacheMap.setCached(fileUriStr, true);
                        cacheMap.setStatus(fileUriStr, CacheItem.Status.DOWNLOADED);
                        // check if the file should be auto-played
                        if (intent.getBooleanExtra("com.dalravik.djpengennangistapiisin.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalravik.djpengennangistapiisin.extra.AUTOPLAY_INTENT");
                            // perform the pending auto-play intent
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be read before the key is removed from pendingUris. After the
                        // removal, isPending would return false and the active-download count
                        // would not be decremented.
                        boolean updateNotification = false;
                        if (isCurrent || isPending(fileUriStr))
                            updateNotification = true;
                        if (pendingUris != null) {
                            pendingUris.remove(fileUriStr);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(fileUriStr, filePath);

                        // decrement active downloads
                        if (updateNotification) {
                            activeDownloads--;
                            // Clamped at zero. When the last download ends, the pending cache
                            // changes are saved and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // remove notification, assuming all downloads are done
                                stopForeground(true);
                            }
                        }
                    }

                    // update cache map on disk
                    if (!isCurrent) {
                        // A download that belongs to another cache file changes that file on disk
                        // through AudioCacheUpdater, not the current map. All original extras are
                        // copied, and the updater gets the cache file name, key and path as
                        // extras.
                        String filePath = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fileUriStr != null && !fileUriStr.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.dalravik.djpengennangistapiisin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.dalravik.djpengennangistapiisin.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.dalravik.djpengennangistapiisin.extra.KEY", fileUriStr);
                            updateIntent.putExtra("com.dalravik.djpengennangistapiisin.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // update notification with step receiving data from server
            if ("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUriStr = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI");
                if (fileUriStr != null && fileUriStr.length() > 0) {
                    // update progress if is foreground cache or known in the cache map
                    if (!isCurrent && !cacheMap.contains(fileUriStr))
                        return;
                    // Missing extras default to 0. setProgress(0, 0, false) shows no progress bar.
                    long progress = intent.getLongExtra("com.dalravik.djpengennangistapiisin.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dalravik.djpengennangistapiisin.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.TO_PATH");
                    String text = "";
                    if (path != null) {
                        text = path;
                        // Only the last path segment is shown. Example: "dir/track.mp3" becomes
                        // "track.mp3". '\' is used only when the path has no '/'.
                        int pos = text.lastIndexOf('/');
                        if (pos < 0)
                            pos = text.lastIndexOf('\\');
                        if (pos >= 0) {
                            pos++;
                            text = text.substring(pos);
                        }

                    }
                    // The int casts keep byte counts exact only up to Integer.MAX_VALUE, which is
                    // 2,147,483,647 bytes.
                    Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // remove notification with progress
            if ("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUriStr = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI");
                if (fileUriStr != null && fileUriStr.length() > 0) {
                    if (!isCurrent && !cacheMap.contains(fileUriStr))
                        return;
                    cacheMap.setStatus(fileUriStr, CacheItem.Status.CANCELLED);
                    // decrement active downloads if cancelled download was for current file
                    if (isCurrent || isPending(fileUriStr)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fileUriStr);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // remove notification, assuming all downloads are done
                            stopForeground(true);
                        }
                    }
                }
            }

            // mark as error
            if ("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUriStr = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FROM_URI");
                // change status to error
                if (fileUriStr != null && fileUriStr.length() > 0) {
                    if (!isCurrent && !cacheMap.contains(fileUriStr))
                        return;
                    cacheMap.setStatus(fileUriStr, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fileUriStr, errorMessage);
                    else
                        broadcastError();
                    // decrement active downloads if errorred download was for current file
                    if (isCurrent || isPending(fileUriStr)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fileUriStr);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // remove notification, assuming all downloads are done
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalravik.djpengennangistapiisin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME");
                // Only the save that is currently in progress is acknowledged. lastSaveTime moves
                // forward only here, so a cancelled or failed save leaves hasChanged true and the
                // next saveIfChanged tries again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // raise event
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dalravik.djpengennangistapiisin.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // start loading the pending file
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dalravik.djpengennangistapiisin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME");
                // A cancelled save does not update lastSaveTime. The cache still counts as
                // changed.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // raise event
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // start loading the pending file
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dalravik.djpengennangistapiisin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME");
                // A failed save does not update lastSaveTime. broadcastError sends an empty FILE
                // extra instead of this file name.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // raise event
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // start loading the pending file
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handle event
            String action = intent.getAction();
            if ("com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalravik.djpengennangistapiisin.extra.MERGE_AND_DELETE", false);
                // With MERGE_AND_DELETE, the loaded file is folded into the current cache. Without
                // it, the load is applied only if fileName is still current, so a load for a file
                // that was switched away from is ignored.
                if (mergeAndDelete) {
                    // merge and save cache, but don't overwrite current map
                    boolean merged = false;
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // set reference to current cache map
                        AudioCacheMap loadedCacheMap = getCacheMap(fileName);
                        if (loadedCacheMap != null) {
                            // set status listener
                            loadedCacheMap.statusListener = statusListener;
                            // set delete listener
                            loadedCacheMap.deleteListener = deleteListener;
                            // The current map is merged into the loaded one, and the loaded one
                            // then becomes current. It is stored under currentFileName, not
                            // fileName, so after this step the merged data belongs to the current
                            // cache file.
                            if (loadedCacheMap != cacheMap && cacheMap != null)
                                loadedCacheMap.merge(cacheMap);
                            cacheMap = loadedCacheMap;
                            putCacheMap(currentFileName, cacheMap);

                            // delete the merged cache file; nothing to do when deletion is finished
                            FileDeleter.DeleteCallback deleteCallback = new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean isDeleted) {
                                }
                            };
                            // getFileStreamPath resolves fileName inside the app's private files
                            // directory. The merged source file is deleted there, marked as not
                            // found, and dropped from the static maps, so a later mergeCache will
                            // not load it again.
                            File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // file exists, delete it
                                FileDeleter deleter = new FileDeleter(deleteCallback);
                                deleter.execute(path);
                            }
                            // Marks the merged file as not found so mergeCache skips it from now
                            // on.
                            saveNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(fileName);
                            merged = true;
                        }
                    }
                    if (merged) {
                        // cache merged; assume that the cache has changed and should be saved
                        lastChangeTime = System.currentTimeMillis();
                        // raise event
                        broadcastLoaded(fileName);
                    }
                }
                else {
                    // make the loaded cache current
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // cache loaded, overwrite the current map, if any, with this loaded cache
                        switchCurrent(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        // cache has been changed and should be saved
                        lastChangeTime = System.currentTimeMillis();
                        // raise event
                        broadcastLoaded(fileName);
                    }
                    // reset loading key, whether or not the loaded cache is current
                    if (fileName != null && fileName.equals(loadingFileName))
                        loadingFileName = "";
                }
            }
            else if ("com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME");
                // need only handle events for the loading cache
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // raise cancelled event
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalravik.djpengennangistapiisin.extra.MERGE_AND_DELETE", false);
                // A missing file requested for a merge is marked as not found, so it is not
                // requested again. A missing file requested as current is reported as an error.
                if (mergeAndDelete) {
                    // mark as not found
                    saveNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    // raise error event
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalravik.djpengennangistapiisin.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge are not reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    // raise error event
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // raise saved event
            if ("com.dalravik.djpengennangistapiisin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Updater broadcasts carry the download key in KEY rather than FROM_URI.
                String fileUriStr = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.KEY");
                if (fileUriStr != null && fileUriStr.length() > 0) {
                    String filePath = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.PATH");

                    // check if the file should be auto-played
                    if (intent.getBooleanExtra("com.dalravik.djpengennangistapiisin.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalravik.djpengennangistapiisin.extra.AUTOPLAY_INTENT");
                        // perform the pending auto-play intent
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a still-pending key
                    // decrements activeDownloads, so a key already settled by
                    // FileDownloaderReceiver is not counted twice.
                    if (isPending(fileUriStr)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fileUriStr);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        broadcastDownloaded(fileUriStr, filePath);

                        // decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // remove notification, assuming all downloads are done
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(fileUriStr, filePath);
                }
            }
            else if ("com.dalravik.djpengennangistapiisin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileUriStr = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.KEY");
                // Non-pending keys are ignored, so the counter drops only for downloads started in
                // this service.
                if (fileUriStr != null && fileUriStr.length() > 0 && isPending(fileUriStr)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fileUriStr);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }

                    // decrement active downloads
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        // remove notification, assuming all downloads are done
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dalravik.djpengennangistapiisin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileUriStr = intent.getStringExtra("com.dalravik.djpengennangistapiisin.extra.KEY");
                // Non-pending keys are ignored, so the counter drops only for downloads started in
                // this service.
                if (fileUriStr != null && fileUriStr.length() > 0 && isPending(fileUriStr)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fileUriStr);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }

                    // decrement active downloads
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        // remove notification, assuming all downloads are done
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
