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
 * An IntentService for loading, expanding and saving a playlist.
 */
public class Audioplayer_1598365149_d470e2a672_PlaylistManager extends IntentService
{
	/**
	 * Status of loading, expanding or saving operation in progress or last one executed.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	
	/**
	 * Broadcast manager for sending notifications to receivers in the main thread.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Load operation cancellation flag.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Playlist loader task.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Playlist expander task.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Result of the last load operation.
	 */
	private static Playlist loadedPlaylist;
	
	
	/**
	 * Name of the shared preferences file of this manager.
	 */
	private static final String PREFS_NAME =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager";
	
	/**
	 * Shared preferences key of the stored status.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	
	/**
	 * Load action.
	 */
	private static final String ACTION_LOAD =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.action.LOAD";
	
	
	/**
	 * Save action.
	 */
	private static final String ACTION_SAVE =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.action.SAVE";

	
	/**
	 * Expand action.
	 */
	private static final String ACTION_EXPAND =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.action.EXPAND";
	

	/**
	 * Cancel action.
	 */
	public static final String ACTION_CANCEL =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.action.CANCEL";
	
	
	/**
	 * The resource ID of the string array of files to expand.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.dalravik.djpengennangistapiisin.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * The resource ID of the track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"com.dalravik.djpengennangistapiisin.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * The resource ID of the track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.dalravik.djpengennangistapiisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The resource ID of the track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.dalravik.djpengennangistapiisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The file name to save after expanding or while loading a given file.
	 */
	private static final String EXTRA_FILENAME =
		"com.dalravik.djpengennangistapiisin.PlaylistManager.extra.FILENAME";
	
	/**
	 * The maximum age of the playlist to load.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.dalravik.djpengennangistapiisin.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra parameter for the expand action.
	 * If true the expanded playlist is saved to the file given by EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.dalravik.djpengennangistapiisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The ID of a playlist that is (being) loaded or expanded.
	 */
	private static final String EXTRA_PLAYLIST_ID =
		"com.dalravik.djpengennangistapiisin.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Status of the load operation.
	 */
	private static final String EXTRA_STATUS =
		"com.dalravik.djpengennangistapiisin.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast action that is sent when a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action that is sent when a playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action that is sent when a playlist has finished saving.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action that is sent when a playlist operation caused an error.
	 */
	public static final String BROADCAST_ERROR =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast action that sent if the playlist was not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	

	/**
	 * Creates an IntentService.
	 * Invoked by the Android system the first time the service is needed.
	 */
	public Audioplayer_1598365149_d470e2a672_PlaylistManager() {
		// The name passed to IntentService names its single worker thread, on which onHandleIntent
		// runs one intent at a time.
		super("Audioplayer_1598365149_d470e2a672_PlaylistManager");
	}
	
	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called by the system to notify a service that it is no longer used
	 * and is being removed. Cancels running tasks, unless a save is in progress.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress keeps its loader running so the file is written completely; the
		// expander below is cancelled regardless of status.
		if (status != LoadStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Creates an intent that initiates a load operation.
	 * @param context the context in which the intent is used
	 * @param playlistFilename the name of the playlist file to load
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1598365149_d470e2a672_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 disables the age check in loadPlaylist, so a file of any age is accepted. Without this
		// extra, onHandleIntent falls back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Handles the cancel action immediately, before the intent is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while onHandleIntent may be busy on the worker thread. The
		// volatile flags set here are what the running load or expand checks.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Returns the common prefix of the action and broadcast names of this manager.
     */
    public static String getPrefix()
    {
    	return "com.dalravik.djpengennangistapiisin.Audioplayer_1598365149_d470e2a672.PlaylistManager.";
    }
	
	/**
	 * Reads playlist manager status from shared preferences.
	 * @return LoadStatus instance
	 */
	static LoadStatus readStatus(ContextWrapper context)
	{
		LoadStatus result = LoadStatus.UNKNOWN;
		
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a LoadStatus
				// constant, so renaming a constant breaks reading values stored earlier.
				result =
					LoadStatus.valueOf(prefs.getString(
							PREF_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * Stores the specified status in shared preferences.
	 * @param key the shared preferences key
	 * @param status the status to save, stored by its name
	 */
	private void storeStatus(String key, LoadStatus status)
	{
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus sees the new
				// value. Blocking is acceptable because callers run on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns true if the stored status is EXPANDING.
	 * @param context the context to read the status from
	 * @return true or false
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the stored status is LOADING or EXPANDING.
	 * @param context the context to read the status from
	 * @return true or false
	 */
	static boolean isLoading(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status is SAVING or EXPANDING.
	 * @param context the context to read the status from
	 * @return true or false
	 */
	static boolean isSaving(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * Stores the specified status in memory and also in shared preferences.
	 * @param status the status of the playlist manager
	 */
	private void setStatus(LoadStatus status)
	{
		// The field is read by onDestroy on the main thread. The preference serves the static
		// readers, which have no service instance.
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	/**
	 * Sets the global variable loadedPlaylist, which is loaded or expanded already.
	 * @param playlist the loaded or expanded playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Returns the global variable loadedPlaylist.
	 * @return loaded or expanded playlist or null
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Executes a single intent service request.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;

		if (intent == null) {
			return;
		}
		
		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load playlist
			Playlist playlist;
			String filename;
			long maxAgeMillisecs;
			
			setStatus(LoadStatus.LOADING);
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours.
			maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// An empty or missing name is rejected before a loader is created. broadcastError then
			// sends a null filename, which it leaves out of the extras.
			if (filename == null || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after the load returns because a cancel can arrive from the main thread at
			// any time during it. A cancelled expander left from an earlier expand also counts.
			if (cancelled ||
				loader != null && loader.isCancelled() ||
				expander != null && expander.isCancelled()) {
				// Cancelled
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				// Loaded successfully
				if (playlist != null) {
					// Send notification to all receivers
					Intent notIntent = new Intent();
					notIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					notIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Static, so it outlives this service instance. It is set before the broadcast
					// so receivers can read it through getLoadedPlaylist.
					loadedPlaylist = playlist;
			
					// Add extras
					notIntent.putExtra(EXTRA_FILENAME, filename);
					notIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(notIntent);
				}
			} else {
				// Playlist not loaded
				// Send notification to all receivers
				Intent notIntent = new Intent();
				notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
				// Add extras
				notIntent.putExtra(EXTRA_STATUS, status.name());
				notIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(notIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand playlist using the string arrays from resources
			setStatus(LoadStatus.EXPANDING);
			
			Playlist expandedPlaylist = null;
			
			// A local copy, so a later change to the static field does not affect this run.
			Playlist sourcePlaylist = loadedPlaylist;
			
			if (sourcePlaylist != null) {
				Resources res = getResources();
				// A missing extra yields 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
			
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					// Cancelled
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				
				if (sourcePlaylist != null && res != null) {
					expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						String[] uris = res.getStringArray(resIdFiles);
						String[] titles = res.getStringArray(resIdTitles);
						String[] descriptions = res.getStringArray(resIdDescriptions);
						String[] trackTypes = res.getStringArray(resIdTrackTypes);
						
						expander.creator = sourcePlaylist.creator;
						expander.info = sourcePlaylist.info;
						expander.annotation = sourcePlaylist.annotation;
						expander.image = sourcePlaylist.image;
					
						expandedPlaylist =
								expander.addTracks(uris, titles, descriptions, trackTypes).build();
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					// Cancelled
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				
				if (expandedPlaylist != null) {
	    			// Expanded successfully
	    			setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
	    			
	    			if (expandedPlaylist != null) {
						// Send notification to all receivers
						Intent notIntent = new Intent();
						notIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						notIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the loaded playlist before the broadcast, so a later SAVE
						// action writes the expanded version.
						loadedPlaylist = expandedPlaylist;
						
						// Add extras
						notIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(notIntent);
					}

					// Saving starts only after EXPANDED has been broadcast. Status then moves on
					// to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						// Save expanded playlist
						savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
					}
	    		} else {
					// Expanding failed
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				}
			} else {
				// Expanding failed
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save loaded playlist
			setStatus(LoadStatus.SAVING);
			// Saves whatever the last load or expand left. If that is null, the result is
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Already handled in onStartCommand
		}
	}

	/**
	 * Loads a playlist from a file
	 * @param filename the name of the playlist file
	 * @param maxAgeMillisecs the maximum age of the file, or 0 for any age
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On failure the status is ERROR_LOADING, and null is returned.
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed
					if (loader.isFailed()) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
					return result;
				}
				// The file's age. With a timestamp 1000 ms before now and a maximum of 86400000,
				// the file is fresh. A negative age, meaning a timestamp in the future, counts as
				// expired whenever a maximum is set.
				long loadDuration = now - loader.timestamp;
				boolean expired;
				if (maxAgeMillisecs > 0L &&
					(loadDuration < 0L || loadDuration > maxAgeMillisecs)) {
					expired = true;
				} else {
					expired = false;
				}
				if (expired) {
					// Expired
					setStatus(LoadStatus.STALE);
				} else {
					// Fresh
					result = loader.createPlaylist(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException ignored) {
				// This catch must stay before IOException; FileNotFoundException is a subclass,
				// and the reverse order does not compile.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Saves the specified playlist to a file.
	 * @param playlist the playlist to save
	 * @param filename the name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null ||
			filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		
		// Replaces the loader field, so onDestroy sees this save loader. Because status is SAVING,
		// onDestroy leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Error saving
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends out a PLAYLIST_SAVED broadcast action with the specified local filename.
	 * @param filename the name of the local file the playlist was saved to
	 */
	private void broadcastSaved(String filename)
	{
		// Send notification to all receivers
		Intent notIntent = new Intent();
		notIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		notIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add extras
		notIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(notIntent);
	}

	/**
	 * Sends an ERROR broadcast action with the specified filename and playlist ID
	 * @param filename the name of the local file the playlist was supposed to saved to
	 * @param playlistId the ID of a playlist causing the error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Send notification regarding error to all receivers
		Intent notIntent = new Intent();
		notIntent.setAction(BROADCAST_ERROR);
		notIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add extras
		notIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			notIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(notIntent);
	}
	
}
