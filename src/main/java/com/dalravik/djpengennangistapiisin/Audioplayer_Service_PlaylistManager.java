/*
 * Runs playlist load, expand and save requests as queued intents on an IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions start with ACTION_PREFIX
 * + BROADCAST_PREFIX. Every status change goes both to a field and to shared preferences, so the
 * static queries can read progress from any Context while the service runs. A successful load or
 * expand puts its result in the static loadedPlaylist, which later EXPAND and SAVE intents work
 * on, so EXPAND only does work after a playlist has been loaded or set. A CANCEL intent is acted
 * on at once in onStartCommand, which flags the running loader or expander.
 */
package com.dalravik.djpengennangistapiisin;

import static com.dalravik.djpengennangistapiisin.LoadStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService {
    
    public Audioplayer_Service_PlaylistManager() {
        super("Audioplayer_1598366546_055eec8815_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        // return an intent that can be used to start a load operation
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a load started from
        // this intent accepts a playlist of any age; without this extra, onHandleIntent would
        // default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled. If the loader was
     * cancelled, no status is set here; if it failed without throwing, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        
        // start loading the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment loading began, so time spent reading the file
                // does not count against the playlist.
                long millis_loadStart = System.currentTimeMillis(); // save current system time
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check if loaded playlist is still fresh (if maxAgeMilliSecs > 0)
                    long millis_playlistAge = millis_loadStart - loader.timestamp;
                    // Example: load starts at 10,000 ms and the stored timestamp is 4,000 ms,
                    // giving an age of 6,000; with a max of 5,000 this is STALE, with 0 it is
                    // accepted. A timestamp later than the start gives a negative age, which is
                    // also STALE.
                    if (maxAgeMilliSecs > 0
                        && (millis_playlistAge < 0 || millis_playlistAge > maxAgeMilliSecs)) {
                        setStatus(STALE);
                    }
                    else {
                        // Only a fresh playlist is built and passed to AudioService; a stale one
                        // is dropped and the method returns null with status STALE.
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // the specified file could not be found
                setStatus(NOT_FOUND);
            }
            catch (IOException ioe) {
                // some other error occurred
                ioe.printStackTrace();
                // FileNotFoundException is an IOException, so the narrower clause above must come
                // first; this one sees only other I/O failures.
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored yet the result is UNKNOWN; a stored string that is not a LoadStatus
        // constant name makes valueOf throw IllegalArgumentException.
        if (settings != null && settings.contains(STATUS_PREFS_KEY_STATUS)) {
            String stored_status = settings.getString(STATUS_PREFS_KEY_STATUS, UNKNOWN.name());
            status = LoadStatus.valueOf(stored_status);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents use; the field is static, so the
     * value outlives any single service instance.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty arguments fail before anything is written; broadcastError reads the status
        // field, so ERROR_SAVING is set before it is called.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        else {
            setStatus(SAVING);            
        }
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is set and announced only when save returns normally; an IOException falls
            // through to the error status below.
            setStatus(SAVED);
            broadcastSaved(filename);
            return;
        }
        catch (IOException ioe) {
            // some other error occurred
            ioe.printStackTrace();
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(LoadStatus status) {
        // The field feeds broadcastError and the NOT_LOADED status extra, while the stored copy is
        // what isLoading, isSaving and isExpanding read.
        this.status = status;
        saveStatus(STATUS_PREFS_KEY_STATUS, status);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        // Receivers must register for exactly this concatenation, ACTION_PREFIX then "broadcast."
        // then "PLAYLIST_SAVED"; the same pattern builds every result action.
        intent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences settings = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever setStatus last stored, so each caller sets its error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == EXPANDING);
    }
    
    /**
     * Each query rereads the stored status; EXPANDING is reported as loading and as saving, as
     * well as by isExpanding.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LOADING || status == EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast method uses this manager;
        // broadcasts stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is flagged to
        // cancel, and a pending or running expansion is cancelled.
        if (status != SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the arguments are checked, so isLoading reports true as soon as this
                // intent starts.
                setStatus(LOADING);

                // retrieve extras (default maximum age is one day)
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                
                // check for argument validity
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // check if the load process was cancelled
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    // Cancellation takes precedence over the result: even a playlist returned by
                    // loadPlaylist is neither kept nor announced, and the LOADING status left by
                    // loadPlaylist is replaced here.
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist == null) {
                    // loading playlist failed
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                }

                // broadcast a message signalling the successful completion of loading the playlist
                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    // loadedPlaylist is replaced only on success, so a failed or cancelled load
                    // leaves the previous playlist in place for EXPAND and SAVE.
                    resultIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // keep loaded playlist
                    loadedPlaylist = playlist;
                    // put extra to signal filename
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    // put extra to signal playlistId
                    String playlistId = playlist.id;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // without a loaded playlist there is nothing to expand
                if (loadedPlaylist == null) {
                    // An EXPAND needs a playlist from an earlier successful LOAD or from
                    // setLoadedPlaylist; this check comes before the cancelled flag is looked at.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                // get id of loaded playlist
                String playlistId = loadedPlaylist.id;
                // retrieve extras
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // A missing resource id extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "" gives false; a null filename with the flag true gives true,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // check if the expand process was cancelled already
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    // create the expander
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so that a CANCEL handled in
                        // onStartCommand, or onDestroy, can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.name = loadedPlaylist.name;
                            expander.source = loadedPlaylist.source;
                            expander.shortDescription = loadedPlaylist.shortDescription;
                            expander.longDescription = loadedPlaylist.longDescription;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // check if the expand process was cancelled
                if (expander != null && expander.isCancelled()) {
                    // Checked again after expand, since a CANCEL may arrive while it runs; a
                    // cancelled expansion is not kept even if it produced a playlist.
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // broadcast a message signalling the successful completion of expanding the playlist
                if (playlist != null) {

                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    
                    // From here the broadcast and loadedPlaylist refer to the expanded playlist's
                    // id rather than the one read before expanding.
                    playlistId = playlist.id;

                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // keep expanded playlist
                    loadedPlaylist = playlist;
                    // put extra to signal playlistId
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    broadcastManager.sendBroadcast(resultIntent);

                    if (saveAfterExpand) {
                        // Runs after the EXPANDED broadcast, so the stored status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Reached when getResources returned null or the expansion produced no
                    // playlist.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever the last successful load or expand left; with none, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle actions that need to be completed right away
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so cancelling here reaches the current operation instead of waiting
            // behind it in the queue.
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
        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Preferences file that holds the status across service instances; readStatus and saveStatus
     * must use the same name and key.
     */
    private static final String STATUS_PREFS_NAME = "com.examplestudio.djpengennangistapiisin.Audioplayer_1598366546_055eec8815.PlaylistManager";
    private static final String STATUS_PREFS_KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.examplestudio.djpengennangistapiisin.Audioplayer_1598366546_055eec8815.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "ERROR";
    private static final String EXTRA_FILENAME = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;        
    /**
     * Set only by a CANCEL intent and never cleared, so each later LOAD, and each later EXPAND
     * that has a playlist, handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN and is always changed through setStatus, so it matches the stored value.
     */
    private volatile LoadStatus status = UNKNOWN;
    
    /**
     * Static, so a playlist loaded by one service instance is still available to the next one and
     * to getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

}
