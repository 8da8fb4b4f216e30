/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * handling one intent at a time, and reports each outcome as a local broadcast. Each step records
 * a LoadStatus in the volatile status field and also in private shared preferences, so other
 * components can check progress through the static getStatus, isLoading, isExpanding and isSaving
 * helpers. A loaded or expanded playlist is kept in the static currentPlaylist, which the expand
 * and save actions read, so a load or a setCurrentPlaylist call must come first. Cancel intents
 * are handled in onStartCommand on the main thread, which sets flags that the worker thread
 * checks.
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
 * Loads, expands, saves and caches the playlist.
 * <p/>
 * Sends broadcasts on certain events.
 */
public class Audioplayer_1598367096_bed17c23cd_PlaylistManager extends IntentService {
    /**
     * Besides the actions and broadcasts, this prefix names the preferences file through
     * PLAYLIST_MANAGER_PREF_NAME, and getPrefix returns it with a trailing dot.
     */
    private final static String ACTION_PREFIX = "com.dalravik.djpengennangistapiisin.Audioplayer_1598367096_bed17c23cd.PlaylistManager";
    private final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    // status broadcast for all errors
    private final static String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    /**
     * Extras use a prefix separate from ACTION_PREFIX, so getPrefix does not cover them.
     */
    private final static String EXTRA_PREFIX = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra";
    /**
     * The filename to load or save.
     */
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    /**
     * The maximum age of the playlist in milliseconds.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * The playlist id carried by loaded, expanded and error broadcasts.
     */
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    /**
     * Resource ids of the string arrays read when expanding; if an extra is missing, getIntExtra
     * yields 0.
     */
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * Whether the expanded playlist is saved to the given filename.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    /**
     * The status name sent with error and not-loaded broadcasts.
     */
    private final static String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    /**
     * The preference key under which setStatus stores the status name.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PLAYLIST_MANAGER_PREF_NAME = ACTION_PREFIX;
    /**
     * Static, so the playlist outlives a single intent and a single service instance within the
     * process; the EXPAND and SAVE actions and the static accessors all share it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Sends the local broadcasts.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Enables cancelling a loading or saving operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest EXPAND, so onStartCommand and onDestroy can cancel it from
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel in onStartCommand and never cleared in this class, so after it is set,
     * every later LOAD or EXPAND handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1598367096_bed17c23cd_PlaylistManager() {
        super("Audioplayer_1598367096_bed17c23cd_PlaylistManager");
    }

    /**
     * Creates an intent that can be used to send to a component to load the given file.
     * @param context the context to use
     * @param fileNameIn the filename
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, final String fileNameIn) {
        // An explicit intent that targets this service class directly.
        Intent intent = new Intent(Audioplayer_1598367096_bed17c23cd_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1598367096_bed17c23cd_PlaylistManager.class);
        intent.putExtra(Audioplayer_1598367096_bed17c23cd_PlaylistManager.EXTRA_FILENAME, fileNameIn);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted; without this extra, onHandleIntent would default to one day.
        intent.putExtra(Audioplayer_1598367096_bed17c23cd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file if it is not older than the given maximum age.
     * @param playlistFilename the name of the playlist file to load
     * @return the playlist or null when an error has occurred, the loading is cancelled or
     * the playlist is too old
     */
    private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillisecsIn) {
        Playlist loadedPlaylist = null;
        // Kept in the field so onStartCommand and onDestroy can switch it to immediate cancel
        // while open runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before opening, so the age is measured from the moment loading began.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                boolean loadingCancelled = loader.isCancelled();
                boolean loadingFailed = loader.hasFailed();
                // On cancel, no status is set here and null is returned; the caller reports the
                // outcome. A failure without an exception is ERROR_LOADING.
                if (!loadingCancelled && !loadingFailed) {
                    // The timestamp is compared with currentTimeMillis, so it is in milliseconds.
                    // Example: maxAge 86400000 and a file stamped 2 hours ago gives an age of
                    // 7200000, which is accepted; a timestamp in the future gives a negative age
                    // and is treated as STALE.
                    long loadedAgeMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecsIn <= 0 || (loadedAgeMillisecs >= 0 && loadedAgeMillisecs <= maxAgeMillisecsIn)) {
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // and sends the loaded broadcast.
                        loadedPlaylist = loader.read(this);
                        setStatus(LoadStatus.FRESH);
                        // use just loaded playlist if available and is up-to-date
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loadingFailed) {
                    // A cancel without a failure changes no status here, so the status stays
                    // LOADING until onHandleIntent sets CANCELLED_LOADING.
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Retrieves the status saved in the preferences for external use.
     * @return the status from the preferences
     */
    static LoadStatus getStatus(final ContextWrapper contextIn) {
        // Stays UNKNOWN when no status has been saved yet.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences settings = contextIn.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            String statusName = settings.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that matches no constant;
            // saveStatus only ever stores enum names.
            status = LoadStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns the prefix used for the actions, broadcasts and preferences.
     * @return the prefix as a String
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREF_NAME + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a loader that wraps the playlist and replaces the loader field, so a later
     * cancel acts on the writer. A null playlist, or a null or empty filename, ends in
     * ERROR_SAVING and an error broadcast whose filename may be null.
     */
    private void savePlaylist(final Playlist playlistIn, final String filenameIn) {
        if (playlistIn != null && filenameIn != null && !"".equals(filenameIn)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistIn);
            try {
                if (loader != null) {
                    loader.write(this, filenameIn);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filenameIn);
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filenameIn, null);
            }
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filenameIn, null);
        }
    }

    /**
     * Every status change is persisted at once, so the static query helpers in other components
     * see it.
     */
    private void setStatus(final LoadStatus statusIn) {
        status = statusIn;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filenameIn) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1598367096_bed17c23cd_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1598367096_bed17c23cd_PlaylistManager.EXTRA_FILENAME, filenameIn);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String keyIn, final LoadStatus statusIn) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(keyIn, statusIn.name());
                // commit writes synchronously, which is acceptable because this runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must set the status before calling;
     * every caller here does.
     */
    private void broadcastError(final String filenameIn, final String playlistIdIn) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameIn != null) {
            intent.putExtra(EXTRA_FILENAME, filenameIn);
        }
        if (playlistIdIn != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdIn);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context without an
     * instance of the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean isExpanding = false;
        LoadStatus loadStatus = Audioplayer_1598367096_bed17c23cd_PlaylistManager.getStatus(context);
        if (loadStatus == LoadStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(final ContextWrapper context) {
        boolean isLoading = false;
        LoadStatus loadStatus = Audioplayer_1598367096_bed17c23cd_PlaylistManager.getStatus(context);
        if (loadStatus == LoadStatus.LOADING
                || loadStatus == LoadStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isSaving(final ContextWrapper context) {
        boolean isSaving = false;
        LoadStatus loadStatus = Audioplayer_1598367096_bed17c23cd_PlaylistManager.getStatus(context);
        if (   loadStatus == LoadStatus.SAVING
            || loadStatus == LoadStatus.EXPANDING)
        {
            isSaving = true;
        }
        return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here because onCreate runs before any onHandleIntent that
        // sends broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not switched to IMMEDIATE cancel mode.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
            }
        }
        if (   expander != null
            && (expander.isRunning() || expander.isPending()) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; intents from createLoadIntent
                // always send 0, which means no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // A cancel can arrive from the main thread while loading runs; any one of the
                    // three flags sends the result to CANCELLED_LOADING instead of a loaded or
                    // not-loaded broadcast.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that call getCurrentPlaylist see
                            // the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // A local copy of the static field, so a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through expanding.
                Playlist playlistIn = currentPlaylist;
                if (playlistIn != null) {
                    String playlistId = playlistIn.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIn.id);
                        return;
                    } else if (playlistIn != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistIn.id,
                                    playlistIn.title);
                            if (expander != null) {
                                // Each of the four res-id extras must name an existing
                                // string-array resource; 0, from a missing extra, is not a valid
                                // resource id.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Copies the metadata from the source playlist so the expanded
                                // playlist keeps it.
                                expander.description = playlistIn.description;
                                expander.publisher = playlistIn.publisher;
                                expander.author = playlistIn.author;
                                expander.language = playlistIn.language;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        // AudioService is notified before the current playlist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);

                        // save the expanded playlist when requested
                        if (saveAfterExpanding) {
                            // Saving happens after the expanded broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself on valid input, or ERROR_SAVING on invalid
                // input.
                setStatus(LoadStatus.SAVING);
                Playlist playlistIn = currentPlaylist;
                String filenameIn = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistIn, filenameIn);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches an
        // operation already running on the worker thread; when the queued cancel intent later
        // reaches onHandleIntent, it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // cancel any loading
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
            }
            // cancel any expanding
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander that is still running or pending.
            stopSelf();
        }
        // The superclass queues every intent, including cancel intents, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
