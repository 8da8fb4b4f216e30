/*
 * Connects PlayerActivity to Audioplayer_Service_PlaylistManager, giving the base constructor the
 * manager's action prefix and SERVICE_EXTRA_PREFIX in place of the inherited EXTRA_PREFIX.
 * Playlist load, read and store are routed through the manager's static methods. Lookups go
 * through TrackLookup and play the found path, and track info goes through TrackInfo.request with
 * callbacks for info, no tags and read failure. The first two fill the info fields, format them
 * with R.string.track_info_year_description into trackInfoText and show dialog 2; the third only
 * removes dialog 3 and shows a toast. The nested handlers are static and reach the activity
 * through the player reference they are given.
 */
package com.dalravik.djpengennangistapiisin;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen for the playlist of Audioplayer_Service_PlaylistManager.
 */
public class Audioplayer_1598366546_055eec8815 extends PlayerActivity {
    /** The prefix of the extras that Audioplayer_Service_PlaylistManager reads. */
    private static final String SERVICE_EXTRA_PREFIX = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.";

    /**
     * Message of the last lookup error with code -3 or -1; nothing else in this class writes it.
     */
    String lookupError;
    /**
     * The six fields that applyTrackInfo formats; each info callback sets all of them before
     * formatting.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * True once either info callback has run; never reset to false in this class.
     */
    boolean trackInfoReady;

    public Audioplayer_1598366546_055eec8815() {
        super(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.getActionPrefix(),
                SERVICE_EXTRA_PREFIX);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_Service_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_Service_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void lookUp(AudioItem item) {
        // Each lookup gets its own handler bound to this player and the item.
        TrackLookup.lookup(item, new LookupHandler(this, item));
    }

    @Override
    Thread requestTrackInfo(AudioItem item) {
        // The returned thread goes back to PlayerActivity; only the info and no-tags handlers need
        // the item, for its title and description.
        return TrackInfo.request(this, item.path, new TrackInfoHandler(this, item),
                new NoTagsHandler(this, item), new ReadFailedHandler(this));
    }

    /**
     * Plays the track found for item.
     */
    static void handleTrackLoaded(Audioplayer_1598366546_055eec8815 player, AudioItem item, LookupResult result) {
        player.play(result.path);
    }

    /**
     * Ends the track info request.
     */
    static void finishTrackInfoRequest(Audioplayer_1598366546_055eec8815 player) {
        player.endTrackInfoRequest();
    }

    /**
     * Puts the info fields into dialog 2's text.
     */
    static void applyTrackInfo(Audioplayer_1598366546_055eec8815 player) {
        // The argument order title, artist, album, year, comment, description must match the
        // placeholders of R.string.track_info_year_description.
        player.trackInfoText = player.getString(R.string.track_info_year_description, player.infoTitle,
                player.infoArtist, player.infoAlbum, player.infoYear, player.infoComment, player.infoDescription);
    }

    /**
     * Readies dialog 2 for the track info.
     */
    static void prepareTrackInfoDialog(Audioplayer_1598366546_055eec8815 player) {
        player.resetTrackInfoDialog();
    }

    static final class LookupHandler implements TrackLookup.ResultListener {
        final AudioItem item;
        final Audioplayer_1598366546_055eec8815 player;

        LookupHandler(final Audioplayer_1598366546_055eec8815 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(final LookupResult lookupResult) {
            // Passes the result on together with the item this lookup was started for.
            Audioplayer_1598366546_055eec8815.handleTrackLoaded(this.player, this.item, lookupResult);
        }

        @Override
        public final void onError(final String message, final int statusCode) {
            // Any other error code leaves lookupError unchanged.
            if (statusCode == -3 || statusCode == -1) {
                this.player.lookupError = message;
            }
        }
    }

    static final class TrackInfoHandler implements TrackInfoListener {
        final AudioItem item;
        final Audioplayer_1598366546_055eec8815 player;

        TrackInfoHandler(final Audioplayer_1598366546_055eec8815 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Every info field is set before trackInfoReady and showDialog(2).
            this.player.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1598366546_055eec8815.finishTrackInfoRequest(this.player);
            // Title and, below, description always come from the item, even when trackInfo is
            // present.
            this.player.infoTitle = this.item.title;
            // A null trackInfo empties artist, album and year rather than keeping the previous
            // track's values.
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoYear = trackInfo.year;
            }
            else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoYear = "";
            }
            // The comment is always cleared.
            this.player.infoComment = "";
            this.player.infoDescription = this.item.description;
            Audioplayer_1598366546_055eec8815.applyTrackInfo(this.player);
            this.player.trackInfoReady = true;
            // The dialog reset here comes after the text and flag are set; the no-tags handler
            // resets before filling the fields.
            Audioplayer_1598366546_055eec8815.prepareTrackInfoDialog(this.player);
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoTagsHandler implements Runnable {
        final AudioItem item;
        final Audioplayer_1598366546_055eec8815 player;

        NoTagsHandler(final Audioplayer_1598366546_055eec8815 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Ends the request and resets dialog 2 before filling fields, then gives the same
            // display as a null trackInfo: title and description from item, every other field
            // empty.
            this.player.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1598366546_055eec8815.finishTrackInfoRequest(this.player);
            Audioplayer_1598366546_055eec8815.prepareTrackInfoDialog(this.player);
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
            this.player.infoComment = "";
            this.player.infoDescription = this.item.description;
            Audioplayer_1598366546_055eec8815.applyTrackInfo(this.player);
            this.player.trackInfoReady = true;
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ReadFailedHandler implements Runnable {
        final Audioplayer_1598366546_055eec8815 player;

        ReadFailedHandler(final Audioplayer_1598366546_055eec8815 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // The request is not ended and no field changes here; only dialog 3 goes and the toast
            // appears.
            this.player.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
