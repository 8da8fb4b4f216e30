/*
 * An IntentService that loads a playlist file, expands the most recently loaded playlist from
 * string-array resources, and saves it back, reporting each outcome as a local broadcast.
 * onHandleIntent dispatches on the intent action on the service's worker thread, while
 * loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader. Each step records a LoadStatus
 * through setStatus, which also writes it to private SharedPreferences so the static isLoading,
 * isExpanding and isSaving checks can read it from any context. The static loadedPlaylist is
 * shared state: a successful load or expand replaces it, and expand and save work on it, so a load
 * or setLoadedPlaylist must come first. A cancel arrives through onStartCommand, which sets
 * volatile fields that onHandleIntent checks after the work returns.
 */
package com.dalravik.djpengennangistapiisin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audioplayer_1598366023_6c4085f16e_PlaylistManager extends IntentService {

    /** the prefix used before all action and broadcast names */
    private static final String PREFIX = "com.dalravik.djpengennangistapiisin.Audioplayer_1598366023_6c4085f16e.PlaylistManager.";
    /** the cancel action */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /** the load action */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /** the expand action */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /** the save action */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /** the playlist loaded broadcast */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /** the playlist not loaded broadcast */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** the playlist expanded broadcast */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** the playlist saved broadcast */
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /** the error broadcast */
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** the filename extra */
    private static final String EXTRA_FILENAME = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.FILENAME";
    /** the playlist id extra */
    private static final String EXTRA_PLAYLIST_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.PLAYLIST_ID";
    /** the status extra */
    private static final String EXTRA_STATUS = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.STATUS";
    /** the maximum age of the playlist file extra */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Boolean extra that onHandleIntent reads only when the filename extra is not the empty
     * string; a null filename still lets it be read, and the later save then fails with
     * ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** the files array res id extra */
    private static final String EXTRA_FILES_RES_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.FILES_RES_ID";
    /** the titles array res id extra */
    private static final String EXTRA_TITLES_RES_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.TITLES_RES_ID";
    /** the descriptions array res id extra */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** the track types array res id extra */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** the default maximum age of the playlist file */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Holds the single key under which the status name is kept; getStatus and saveStatus both use
     * it with the same preferences file name, so their values always match.
     */
    private static class LoadStatusPrefs {
        public static final String STATUS = "STATUS";
    }

    // the most recently loaded playlist
    private static Playlist loadedPlaylist = null;

    /**
     * Set in onCreate; every broadcast goes through it, so they stay inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status, starting at UNKNOWN for each instance; broadcastError and
     * the not-loaded broadcast send its name. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never reset, so once a cancel arrives every later load or
     * expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Most recently created loader, for either a read or a write; kept in a field so
     * onStartCommand and onDestroy can cancel it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Expander expander;

    /**
     * The name given to super is the one IntentService uses for its worker thread.
     */
    public Audioplayer_1598366023_6c4085f16e_PlaylistManager() {
        super("Audioplayer_1598366023_6c4085f16e_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service. A max age of 0 makes loadPlaylist accept
     * the file however old it is, because any value of 0 or less skips the age check.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598366023_6c4085f16e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed read, and status records
     * which. A cancelled read leaves status at the caller's LOADING; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs) {
        Playlist result = null;

        // Stored in the field before read starts so a cancel on the main thread can reach the
        // loader mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // The time is taken before the read, so the file's age is measured from the start
                // of the request.
                long now = System.currentTimeMillis();
                loader.read(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with max age 86400000: a file changed 3600000 ms before now has age
                    // 3600000 and is FRESH; one changed 172800000 ms before is STALE and gives
                    // null. A negative age is rejected unless the max age is 0 or less.
                    long fileAgeMillis = now - loader.lastModified;
                    // check the file's age
                    if (maxAgeMillisecs <= 0
                            || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillisecs)) {

                        result = loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        // The audio service is told before onHandleIntent stores the playlist in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch has to come before the IOException one, since FileNotFoundException
                // is its subclass; it keeps a missing file apart as NOT_FOUND.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so it works from any context even when the service is not
     * running; the value is whatever setStatus last wrote.
     */
    static LoadStatus getStatus(final ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.dalravik.djpengennangistapiisin.Audioplayer_1598366023_6c4085f16e.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(LoadStatusPrefs.STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // saveStatus stores name(), so the two agree.
            result = LoadStatus.valueOf(prefs.getString(LoadStatusPrefs.STATUS, LoadStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Every action and broadcast string starts with this prefix, so a caller can match them by it.
     */
    static public String getBroadcastPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist that expand and save then use, with no status change or
     * broadcast.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built from it. A null playlist or a null or empty name
     * is reported as ERROR_SAVING before anything is written; success ends in SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName)  {
        // if there is nothing to save or no file name
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // SAVING is set before the write so onDestroy, which skips the loader while status is
        // SAVING, leaves the write running.
        setStatus(LoadStatus.SAVING);

        // Replaces any earlier loader, so a cancel from now on reaches this writer.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, playlistFileName);

            setStatus(LoadStatus.SAVED);
            broadcastSaved(playlistFileName);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Each change is both kept in memory and persisted, so every transition costs a synchronous
     * preferences write on the calling thread.
     */
    private void setStatus(final LoadStatus newStatus) {
        status = newStatus;
        saveStatus(LoadStatusPrefs.STATUS, status);
    }

    /**
     * Carries only the file name; the status is not attached, unlike the error broadcast.
     */
    private void broadcastSaved(final String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new value is visible to getStatus as soon as this
     * returns.
     */
    private void saveStatus(final String key, final LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.dalravik.djpengennangistapiisin.Audioplayer_1598366023_6c4085f16e.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());

                prefsEditor.commit();
            }
        }
    }

    /**
     * A single action covers every failure; receivers tell them apart by the status extra, which
     * is why each caller sets the status just before calling this. The name and id extras are
     * added only when non-null.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load, an expand or setLoadedPlaylist has stored a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion
     * isExpanding, isLoading and isSaving are all true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * The broadcast manager is fetched here, before any intent reaches onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending read is cancelled, but a loader is left alone while status is
        // SAVING so a write can finish; the expander is cancelled in either case.
        if (status != LoadStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {

            // The loader is cancelled by setting its cancel mode field rather than by calling a
            // method.
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoading is true during the read; a cancelled read
                // leaves it unchanged until CANCELLED_LOADING replaces it below.
                setStatus(LoadStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age is 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    // load the playlist file
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

                    // if the load action was cancelled
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        // if the playlist was not loaded successfully
                        if (playlist == null) {
                            // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            // Carries the status name and file name so receivers can tell a
                            // missing, stale or unreadable file apart.
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFileName);

                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // broadcast that the playlist was loaded
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // loadedPlaylist is replaced before the broadcast is sent, so a
                                // receiver calling getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;

                                broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a loaded playlist; without one the else branch reports
                // ERROR_EXPANDING with neither name nor id.
                setStatus(LoadStatus.EXPANDING);

                Playlist playlist = null;
                String loadedPlaylistId = null;

                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;

                    // get the resource ids
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving is only possible when a file name came with the intent, since it is
                    // the name savePlaylist writes to.
                    if (!"".equals(playlistFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // if the expand action was not cancelled
                    if (!cancelled) {
                        // expand the loaded playlist
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The expander starts from the loaded playlist's id and title;
                                // description, artwork, author and genre are copied onto it before
                                // expand runs.
                                this.expander = new Playlist.Expander(loadedPlaylist.id,
                                        loadedPlaylist.title);
                                if (this.expander != null) {
                                    // get the string arrays
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // set the expander properties
                                    this.expander.description = loadedPlaylist.description;
                                    this.expander.artwork = loadedPlaylist.artwork;
                                    this.expander.author = loadedPlaylist.author;
                                    this.expander.genre = loadedPlaylist.genre;

                                    // expand the playlist
                                    playlist = this.expander.expand(files, titles, descriptions, trackTypes)
                                            .getPlaylist();
                                }
                            }
                        }
                    } else {
                        // A cancel that arrived before expansion returns early, so nothing is
                        // expanded or saved.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }

                    // if the expander was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        // if the playlist was expanded successfully
                        if (playlist != null) {
                            // The audio service is told first, then loadedPlaylist is replaced and
                            // the expanded broadcast sent, all before any save.
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                loadedPlaylist = playlist;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Runs on this same worker thread after the broadcast; the save's own
                            // SAVING and SAVED or ERROR_SAVING statuses overwrite EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistFileName);
                            }
                        } else {
                            // A null result from expansion, for example when resources were
                            // unavailable, is reported as ERROR_EXPANDING with the old playlist's
                            // id.
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared loadedPlaylist, so a save before any load or setLoadedPlaylist
                // ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, so a cancel takes effect at once
     * instead of waiting behind queued intents; stopSelf then asks the service to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, a cancel included, is passed on to super, which queues it for
        // onHandleIntent; the cancel branch there does nothing.
        return super.onStartCommand(intent,flags,startId);
    }
}
