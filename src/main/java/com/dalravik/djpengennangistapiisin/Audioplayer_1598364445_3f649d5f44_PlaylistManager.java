/*
 * Loads, expands and saves playlists as queued work, keeping one current playlist in a static
 * field. The static field is shared across the three jobs: a successful load or expand replaces
 * it, and expand and save read it. So a load, or a call to setLoadedPlaylist, must come before an
 * expand or save can succeed. Each step writes a LoadStatus to a field and to SharedPreferences,
 * so the static readers can see progress without a service instance. A CANCEL intent is handled on
 * arrival in onStartCommand rather than in the queue, and every outcome is reported as a local
 * broadcast with filename, playlist id or status extras.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread and reports the
 * results through local broadcasts.
 */
public class Audioplayer_1598364445_3f649d5f44_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every broadcast helper depends on it, and onHandleIntent only runs after
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Name of the SharedPreferences file that holds the persisted status, as getPrefsName()
	 * returns it.
	 */
	private static final String PREFS_ID = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager";
	// KEYS
	private static final String PREFS_STATUS = "STATUS";
	// Instruct the service to load a playlist
	private static final String ACTION_LOAD = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.action.LOAD";
	// Instruct the service to expand the loaded playlist with the tracks from resource arrays
	private static final String ACTION_EXPAND = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.action.SAVE";
	// Instruct the service to cancel loading/expanding
	private static final String ACTION_CANCEL = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.action.CANCEL";

	// Sent after a playlist is loaded successfully.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Sent when loading a playlist did not produce a playlist.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Sent after a playlist is expanded successfully.
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Sent after a playlist is saved successfully.
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Sent when an operation fails or is cancelled
	public static final String BROADCAST_ERROR = "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance and is shared by the load, expand and save
	 * paths.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so a cancel reaches whichever read or write started last.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1598364445_3f649d5f44_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1598364445_3f649d5f44_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598364445_3f649d5f44_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. Cancelled
	 * leaves the status as the caller set it; failed sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();

		if (storage != null) {
			try {
				long start = System.currentTimeMillis();
				storage.open(this, filename);

				// open can end cancelled or failed without throwing; only when neither happened
				// are the age check and the read done.
				if (!(storage.isCancelled() || storage.isFailed())) {
					// The age is measured from just before open to the timestamp the loader read
					// from the file.
					long age = start - storage.timestamp;

					// For example, with a max age of 60000, a start of 1000000 and a timestamp of
					// 900000, the age is 100000, which is more than 60000, so the status is STALE
					// and null is returned. A negative age (timestamp after start) also counts as
					// stale, and a max age of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = storage.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told here, but the static loadedPlaylist is only set
						// later by onHandleIntent, after the cancel check.
						AudioService.playlistLoaded(playlist);
					}
				} else if (storage.isFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String status_str = prefs.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no LoadStatus
				// constant.
				status = LoadStatus.valueOf(status_str);
			}
		}

		return status;
	}

	public static String getPrefsName() {
		return PREFS_ID;
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE works on, without loading a
	 * file.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(LoadStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);

			if (storage != null) {
				try {
					storage.write(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);

					// The early return means the error code below runs only when the guard fails
					// or the write throws.
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// Fallthrough to ERROR_SAVING
				}
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		putStatus(PREFS_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers set the failure status before calling this.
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

	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * context without a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);

		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);

		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A read or write in progress is cancelled, unless the status is SAVING, which lets a save
		// run to the end.
		if (status != LoadStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {
			storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order; unknown actions do
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted before validation, so isLoadingOrExpanding is true for the whole load.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always sends
				// 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel that arrived during the load wins even if a playlist was read; the
				// result is dropped and any FRESH status is overwritten.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent bcast_intent = new Intent();
						bcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored only on success, so a failed or stale load keeps the earlier
						// playlist for EXPAND and SAVE.
						loadedPlaylist = playlist;
						bcast_intent.putExtra(EXTRA_FILENAME, filename);
						bcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcast_intent);
					}
				} else {
					Intent bcast_intent = new Intent();
					bcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING.
					bcast_intent.putExtra(EXTRA_STATUS, status.name());
					bcast_intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcast_intent);
				}

				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expanding works on the static playlist; with none, the result is ERROR_EXPANDING
				// with no id in the broadcast.
				Playlist playlist = Audioplayer_1598364445_3f649d5f44_PlaylistManager.getLoadedPlaylist(), playlist_expanded = null;
				String sourcePlaylistId = null;

				if (playlist != null) {
					sourcePlaylistId = playlist.id;
					// Resource ids default to 0 when their extras are missing.
					final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResource = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsResource = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResource = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// This is false for an empty filename or a missing flag. A null filename
					// passes the test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();

							if (resources != null) {
								// The expander is given the source id, name and the metadata
								// copied below before expand runs.
								expander = new Playlist.Expander(playlist.id, playlist.name);

								if (expander != null) {
									String[] files = resources.getStringArray(filesResource), titles = resources
											.getStringArray(titlesResource), descriptions = resources
											.getStringArray(descriptionsResource), trackTypes = resources
											.getStringArray(trackTypesResource);
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.category = playlist.category;
									// A null result from getPlaylist leads to ERROR_EXPANDING
									// below.
									playlist_expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}

					// onStartCommand can cancel the expander on the main thread while expand runs
					// here.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);

						return;
					}

					if (playlist_expanded != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.playlistExpanded(playlist_expanded);

						if (playlist_expanded != null) {
							Intent bcast_intent = new Intent();
							bcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later SAVE writes
							// the expanded version.
							loadedPlaylist = playlist_expanded;
							bcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_expanded.id);
							broadcastManager.sendBroadcast(bcast_intent);
						}

						if (saveAfterExpanding) {
							// savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its
							// own broadcast after the EXPANDED one.
							savePlaylist(playlist_expanded, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after its guard passes, or ERROR_SAVING if it
				// fails.
				setStatus(LoadStatus.SAVING);
				Playlist playlist = Audioplayer_1598364445_3f649d5f44_PlaylistManager.getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

				return;
			}

			// Cancelling is handled in onStartCommand
			if (ACTION_CANCEL.equals(action)) {
				// By the time CANCEL reaches the queue, onStartCommand has already acted on it, so
				// nothing is left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can stop work the
		// worker thread is busy with.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander still active.
			stopSelf();
		}

		// The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
