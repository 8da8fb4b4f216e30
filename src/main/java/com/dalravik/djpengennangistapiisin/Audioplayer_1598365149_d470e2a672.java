/*
 * Binds PlayerActivity to one playlist manager: the constructor hands over the manager class and
 * prefixes, and the overrides route loading, reading and storing of the playlist through the
 * manager's static methods. Lookup goes through TrackLookup, whose listener plays the found path.
 * Track info goes through TrackInfo.request with three callbacks: info, no tags and read failure.
 * The first two fill the track fields, format them into trackInfoText, then reset and show dialog
 * 2, while the failure callback only drops dialog 3 and shows a toast. The nested handlers are
 * static and reach the activity through the player reference they are given.
 */
package com.dalravik.djpengennangistapiisin;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen for the playlist of Audioplayer_1598365149_d470e2a672_PlaylistManager.
 */
public class Audioplayer_1598365149_d470e2a672 extends PlayerActivity {
    /**
     * Last message from a lookup error with code -3 or -1; nothing else in this class writes it.
     */
    String lookupError;
    /**
     * Fields feeding R.string.track_info_genre; each info callback rewrites all six before
     * formatting, so no value from an earlier track survives.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * Set true by both info callbacks just before dialog 2 is shown; nothing in this class sets it
     * back to false.
     */
    boolean showingTrackInfo;

    public Audioplayer_1598365149_d470e2a672() {
        super(Audioplayer_1598365149_d470e2a672_PlaylistManager.class,
                Audioplayer_1598365149_d470e2a672_PlaylistManager.getPrefix(), EXTRA_PREFIX);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1598365149_d470e2a672_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1598365149_d470e2a672_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1598365149_d470e2a672_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void lookUp(AudioItem item) {
        // A new handler per call binds the result to this player and item; the result's path, not
        // the item's, is what gets played.
        TrackLookup.lookup(item, new LookupHandler(this, item));
    }

    @Override
    Thread requestTrackInfo(AudioItem item) {
        // Returns the request's thread to PlayerActivity. Each callback gets its own handler, and
        // only the info and no-tags ones carry the item.
        return TrackInfo.request(this, item.path, new TrackInfoHandler(this, item),
                new NoTagsHandler(this, item), new ReadFailedHandler(this));
    }

    /**
     * Plays the track found for item.
     */
    static void handleTrackLoaded(Audioplayer_1598365149_d470e2a672 player, AudioItem item, LookupResult result) {
        player.play(result.path);
    }

    /**
     * Ends the track info request.
     */
    static void finishTrackInfoRequest(Audioplayer_1598365149_d470e2a672 player) {
        player.endTrackInfoRequest();
    }

    /**
     * Puts the track fields into dialog 2's text.
     */
    static void applyTrackInfo(Audioplayer_1598365149_d470e2a672 player) {
        // Arguments go in the order title, artist, album, genre, comment, path, which must match
        // the placeholders of R.string.track_info_genre.
        player.trackInfoText = player.getString(R.string.track_info_genre, player.trackTitle, player.trackArtist,
                player.trackAlbum, player.trackGenre, player.trackComment, player.trackPath);
    }

    /**
     * Readies dialog 2 for the track info.
     */
    static void prepareTrackInfoDialog(Audioplayer_1598365149_d470e2a672 player) {
        player.resetTrackInfoDialog();
    }

    /**
     * Hands a lookup result for item to player.
     */
    static final class LookupHandler implements TrackLookup.ResultListener {
        final Audioplayer_1598365149_d470e2a672 player;
        final AudioItem item;

        LookupHandler(Audioplayer_1598365149_d470e2a672 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(LookupResult result) {
            Audioplayer_1598365149_d470e2a672.handleTrackLoaded(this.player, this.item, result);
        }

        @Override
        public final void onError(String errorMessage, int statusCode) {
            // Only codes -3 and -1 record the message. Any other error leaves lookupError unchanged.
            if (statusCode == -3 || statusCode == -1) {
                this.player.lookupError = errorMessage;
            }
        }
    }

    /**
     * Fills the player's track fields from info and item, removes dialog 3 and then shows dialog 2.
     */
    static final class TrackInfoHandler implements TrackInfoListener {
        final Audioplayer_1598365149_d470e2a672 player;
        final AudioItem item;

        TrackInfoHandler(Audioplayer_1598365149_d470e2a672 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.player.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1598365149_d470e2a672.finishTrackInfoRequest(this.player);
            this.player.trackTitle = this.item.title;
            // A null info gives empty strings, not nulls, for artist, album and genre. Title and path
            // always come from item.
            if (info != null) {
                this.player.trackArtist = info.artist;
                this.player.trackAlbum = info.album;
                this.player.trackGenre = info.genre;
            } else {
                this.player.trackArtist = "";
                this.player.trackAlbum = "";
                this.player.trackGenre = "";
            }
            // Comment is cleared on both paths, whatever info holds.
            this.player.trackComment = "";
            this.player.trackPath = this.item.path;
            Audioplayer_1598365149_d470e2a672.applyTrackInfo(this.player);
            // Set before showDialog(2) is called.
            this.player.showingTrackInfo = true;
            // Here dialog 2 is reset after trackInfoText is set; the no-tags callback resets it
            // before filling any field.
            Audioplayer_1598365149_d470e2a672.prepareTrackInfoDialog(this.player);
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Same display as the info callback with no info. Title and path come from item, and every other
     * track field is empty.
     */
    static final class NoTagsHandler implements Runnable {
        final Audioplayer_1598365149_d470e2a672 player;
        final AudioItem item;

        NoTagsHandler(Audioplayer_1598365149_d470e2a672 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Ends the request and resets dialog 2 before filling any field, the reverse of the
            // info callback's order. It then formats and shows dialog 2 with only title and path
            // from item.
            this.player.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1598365149_d470e2a672.finishTrackInfoRequest(this.player);
            Audioplayer_1598365149_d470e2a672.prepareTrackInfoDialog(this.player);
            this.player.trackTitle = this.item.title;
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
            this.player.trackComment = "";
            this.player.trackPath = this.item.path;
            Audioplayer_1598365149_d470e2a672.applyTrackInfo(this.player);
            this.player.showingTrackInfo = true;
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes dialog 3 and shows a toast in place of the track info.
     */
    static final class ReadFailedHandler implements Runnable {
        final Audioplayer_1598365149_d470e2a672 player;

        ReadFailedHandler(Audioplayer_1598365149_d470e2a672 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Neither ends the request nor touches the track fields, so they keep the last track's
            // values and dialog 2 is not shown.
            this.player.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
