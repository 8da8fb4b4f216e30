/*
 * Adapts PlayerActivity to one playlist manager: loading, getting and setting the playlist go
 * through Audioplayer_1598367096_bed17c23cd_PlaylistManager's static methods. A tap resolves the
 * track through Resolver and plays what it returns. A long press reads the track's tags through
 * TrackInfo. The nested handlers keep the activity and the item, fill the track* fields and call
 * the static helpers. Those helpers format the fields into trackInfoText, then drop and reshow the
 * track info dialog so it is rebuilt with the new text.
 */
package com.dalravik.djpengennangistapiisin;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen for the playlist of Audioplayer_1598367096_bed17c23cd_PlaylistManager.
 */
public class Audioplayer_Activity extends PlayerActivity {
    /**
     * Error message kept from a lookup status; a later kept status replaces it.
     */
    String resolveError;
    /**
     * Track info fields, filled by TrackInfoHandler or NoTagsHandler just before applyTrackInfo
     * formats them; when there are no tag details they are empty strings, and trackComment is set
     * to an empty string in both handlers.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    /**
     * Set to true each time a track info dialog is about to be shown.
     */
    boolean trackInfoShown;

    /**
     * The manager class becomes the expand intent's target, its prefix names the actions and
     * broadcasts, and EXTRA_PREFIX prefixes the extras.
     */
    public Audioplayer_Activity() {
        super(Audioplayer_1598367096_bed17c23cd_PlaylistManager.class,
                Audioplayer_1598367096_bed17c23cd_PlaylistManager.getPrefix(), EXTRA_PREFIX);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        // PlayerActivity passes playlistFileName(), which here is "Audioplayer_Activity.playlist".
        return Audioplayer_1598367096_bed17c23cd_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1598367096_bed17c23cd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        // PlayerActivity calls this with a new, empty playlist on PLAYLIST_NOT_LOADED, before it
        // starts the expand request.
        Audioplayer_1598367096_bed17c23cd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUp(AudioItem item) {
        // The handler keeps this activity and item, so the resolved track is played here.
        Resolver.resolve(item, new LookupHandler(this, item));
    }

    @Override
    Thread requestTrackInfo(AudioItem item) {
        // The three callbacks cover tag details loaded (possibly null), a track with no tags, and
        // a failed read.
        TrackInfoHandler detailsCallback = new TrackInfoHandler(this, item);
        // PlayerActivity keeps the returned thread and ignores long presses while it is alive.
        return TrackInfo.request(this, item.path, detailsCallback::onDetailsLoaded,
                new NoTagsHandler(this, item), new ReadFailedHandler(this));
    }

    /**
     * Plays the track resolved for item.
     */
    static void handleTrackLoaded(Audioplayer_Activity audioplayer, AudioItem item, TrackItem trackItem) {
        // play resets the screen's single MediaPlayer first, so a new tap ends whatever was
        // playing.
        audioplayer.play(trackItem.path);
    }

    static void finishTrackInfoRequest(Audioplayer_Activity audioplayer) {
        // Clearing the request lets the next long press start a read without waiting on the
        // thread.
        audioplayer.endTrackInfoRequest();
    }

    /**
     * Puts the track fields into dialog 2's text.
     */
    static void applyTrackInfo(Audioplayer_Activity audioplayer) {
        // The format arguments go in this order: title, artist, album, year, comment, path. The
        // fields must be set before this call.
        audioplayer.trackInfoText = audioplayer.getString(R.string.track_info_year, audioplayer.trackTitle,
                audioplayer.trackArtist, audioplayer.trackAlbum, audioplayer.trackYear, audioplayer.trackComment,
                audioplayer.trackPath);
    }

    /**
     * Readies dialog 2 for the track info.
     */
    static void prepareTrackInfoDialog(Audioplayer_Activity audioplayer) {
        // Without removing it, showDialog would reuse the dialog already built with an earlier
        // track's text.
        audioplayer.resetTrackInfoDialog();
    }

    /**
     * Ties Resolver's callbacks to this activity and the tapped item.
     */
    static final class LookupHandler implements Resolver.TrackCallback {
        LookupHandler(Audioplayer_Activity activity, AudioItem audioItem) {
            audioplayer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackResolved(TrackItem trackItem) {
            Audioplayer_Activity.handleTrackLoaded(audioplayer, item, trackItem);
        }

        @Override
        public final void onStatus(String errorMessage, int errorCode) {
            // the message is only kept for error codes -3 and -1
            if (errorCode == -3 || errorCode == -1) {
                // Overwrites any message kept earlier.
                audioplayer.resolveError = errorMessage;
            }
        }

        private final Audioplayer_Activity audioplayer;
        private final AudioItem item;
    }

    static final class TrackInfoHandler implements DetailsCallback {
        TrackInfoHandler(Audioplayer_Activity activity, AudioItem audioItem) {
            audioplayer = activity;
            item = audioItem;
        }

        @Override
        public final void onDetailsLoaded(TrackDetails trackDetails) {
            // The progress dialog goes and the request is cleared before the result is shown.
            audioplayer.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_Activity.finishTrackInfoRequest(audioplayer);
            // The title comes from the playlist item, not from the tags.
            audioplayer.trackTitle = item.title;
            // A null means the track has no tags, so artist, album and year become empty strings.
            if (trackDetails != null) {
                audioplayer.trackArtist = trackDetails.artist;
                audioplayer.trackAlbum = trackDetails.album;
                audioplayer.trackYear = trackDetails.year;
            } else {
                audioplayer.trackArtist = "";
                audioplayer.trackAlbum = "";
                audioplayer.trackYear = "";
            }
            audioplayer.trackComment = "";
            audioplayer.trackPath = item.path;
            // Order matters here: fields first, then text, then the old dialog dropped, then
            // shown.
            Audioplayer_Activity.applyTrackInfo(audioplayer);
            audioplayer.trackInfoShown = true;
            Audioplayer_Activity.prepareTrackInfoDialog(audioplayer);
            audioplayer.showDialog(DIALOG_TRACK_INFO);
        }

        private final Audioplayer_Activity audioplayer;
        private final AudioItem item;
    }

    /**
     * Gives the same result as TrackInfoHandler with null details.
     */
    static final class NoTagsHandler implements Runnable {
        NoTagsHandler(Audioplayer_Activity activity, AudioItem audioItem) {
            audioplayer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_Activity.finishTrackInfoRequest(audioplayer);
            // The dialog is dropped before the fields are set, but the text is still formatted
            // before showDialog builds it anew.
            Audioplayer_Activity.prepareTrackInfoDialog(audioplayer);
            audioplayer.trackTitle = item.title;
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackYear = "";
            audioplayer.trackComment = "";
            audioplayer.trackPath = item.path;
            Audioplayer_Activity.applyTrackInfo(audioplayer);
            audioplayer.trackInfoShown = true;
            audioplayer.showDialog(DIALOG_TRACK_INFO);
        }

        private final Audioplayer_Activity audioplayer;
        private final AudioItem item;
    }

    static final class ReadFailedHandler implements Runnable {
        ReadFailedHandler(Audioplayer_Activity activity) {
            audioplayer = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed here; trackInfoRequest stays set, so a new long
            // press waits until that thread is no longer alive.
            audioplayer.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        private final Audioplayer_Activity audioplayer;
    }
}
