package com.dalravik.djpengennangistapiisin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.io.IOException;

/**
 * What the player screens share: the grid of the playlist's tracks, loading the playlist through
 * the screen's playlist manager (expanding it from the app's track arrays on the first start),
 * playback and the track info dialogs.
 */
abstract class PlayerActivity extends Activity implements TrackAdapter.Listener {
    /** The prefix of the extras that most playlist managers read. */
    static final String EXTRA_PREFIX = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;
    private static final int REQUESTED_SPAN_COUNT = 2;

    private final Class<?> managerClass;
    /** The prefix of the manager's actions and broadcasts. */
    private final String managerPrefix;
    private final String extraPrefix;
    private TrackAdapter adapter;
    MediaPlayer mediaPlayer;
    /** Reads the tags of a long-pressed track. */
    private Thread trackInfoRequest;
    /** What dialog 2 shows. */
    String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // the first start: make the playlist from the app's track arrays and save it
                setPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                startService(createExpandIntent());
            } else if (getPlaylist() != null) {
                adapter.setTracks(getPlaylist().tracks);
            }
        }
    };

    PlayerActivity(Class<?> managerClass, String managerPrefix, String extraPrefix) {
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.extraPrefix = extraPrefix;
    }

    abstract Intent createLoadIntent(String fileName);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /**
     * Looks the track up for playing.
     */
    abstract void lookUp(AudioItem item);

    /**
     * Starts reading the track's info.
     * @return the thread that reads it
     */
    abstract Thread requestTrackInfo(AudioItem item);

    String playlistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new TrackAdapter(this);
        RecyclerView trackGrid = new RecyclerView(this);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, REQUESTED_SPAN_COUNT));
        trackGrid.setAdapter(adapter);
        setContentView(trackGrid);

        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private Intent createExpandIntent() {
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(extraPrefix + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(extraPrefix + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(extraPrefix + "FILENAME", playlistFileName());
        intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Override
    public void onTrackClick(AudioItem item) {
        lookUp(item);
    }

    @Override
    public void onTrackLongClick(AudioItem item) {
        // one request at a time
        if (trackInfoRequest == null || !trackInfoRequest.isAlive()) {
            showDialog(DIALOG_READING_TRACK_INFO);
            trackInfoRequest = requestTrackInfo(item);
        }
    }

    void endTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /**
     * Drops dialog 2, so that it is made anew with the text in trackInfoText.
     */
    void resetTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Plays a file or URL with the screen's MediaPlayer.
     */
    void play(String path) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        }
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Toast.makeText(this, R.string.unable_to_play_track, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
