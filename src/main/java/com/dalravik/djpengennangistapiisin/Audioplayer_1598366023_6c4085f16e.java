/*
 * Ties PlayerActivity to its playlist manager: the manager's broadcast prefix and EXTRA_PREFIX go
 * to the base constructor, and its static methods load, read and store the playlist. Playback of a
 * track starts from Resolver, whose callback plays the resolved TrackItem's path and keeps certain
 * status messages. Track info is requested through TrackInfo.request with three callbacks sharing
 * the info fields: with info, with no tags, and on read failure. The first two format the fields
 * into trackInfoText through R.string.track_info_year_description and show dialog 2; the last only
 * removes dialog 3 and shows a toast.
 */
package com.dalravik.djpengennangistapiisin;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen for the playlist of Audioplayer_1598366023_6c4085f16e_PlaylistManager.
 */
public class Audioplayer_1598366023_6c4085f16e extends PlayerActivity {
    /**
     * Holds the message of the last status with code -3 or -1; other codes and successful resolves
     * leave it as it was.
     */
    String lastStatusMessage;
    /**
     * Fields feeding the year-and-description string; both info callbacks overwrite all six before
     * applyTrackInfo runs.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    /**
     * Comes from the item's description on every path, never from the track info.
     */
    String infoDescription;
    /**
     * Set true by both info callbacks just before dialog 2 is shown; nothing in this class sets it
     * back to false.
     */
    boolean trackInfoReady;

    public Audioplayer_1598366023_6c4085f16e() {
        super(Audioplayer_1598366023_6c4085f16e_PlaylistManager.class,
                Audioplayer_1598366023_6c4085f16e_PlaylistManager.getBroadcastPrefix(), EXTRA_PREFIX);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1598366023_6c4085f16e_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1598366023_6c4085f16e_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1598366023_6c4085f16e_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void lookUp(AudioItem item) {
        // The handler keeps the item, though handleTrackLoaded plays only the resolved TrackItem's
        // path.
        Resolver.resolve(item, new LookupHandler(this, item));
    }

    @Override
    Thread requestTrackInfo(AudioItem item) {
        // Returns the request thread to the base class; the read-failure handler gets no item
        // because it touches no track fields.
        return TrackInfo.request(this, item.path, new TrackInfoHandler(this, item),
                new NoTagsHandler(this, item), new ReadFailedHandler(this));
    }

    /**
     * Plays the track resolved for item.
     */
    static void handleTrackLoaded(Audioplayer_1598366023_6c4085f16e owner, AudioItem item, TrackItem trackItem) {
        owner.play(trackItem.path);
    }

    /**
     * Ends the track info request.
     */
    static void finishTrackInfoRequest(Audioplayer_1598366023_6c4085f16e owner) {
        owner.endTrackInfoRequest();
    }

    /**
     * Puts the info fields into dialog 2's text.
     */
    static void applyTrackInfo(Audioplayer_1598366023_6c4085f16e owner) {
        // The argument order title, artist, album, year, comment, description must match the
        // string's placeholders; comment is always empty on the shown paths.
        owner.trackInfoText = owner.getString(R.string.track_info_year_description, owner.infoTitle, owner.infoArtist,
                owner.infoAlbum, owner.infoYear, owner.infoComment, owner.infoDescription);
    }

    /**
     * Readies dialog 2 for the track info.
     */
    static void prepareTrackInfoDialog(Audioplayer_1598366023_6c4085f16e owner) {
        owner.resetTrackInfoDialog();
    }

    /**
     * Per-lookup callback holding the owner and the item it was created for.
     */
    static final class LookupHandler implements Resolver.TrackCallback {
        final Audioplayer_1598366023_6c4085f16e owner;
        final AudioItem item;

        LookupHandler(Audioplayer_1598366023_6c4085f16e owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackResolved(TrackItem trackItem) {
            Audioplayer_1598366023_6c4085f16e.handleTrackLoaded(this.owner, this.item, trackItem);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 keep their message
            if (code == -3 || code == -1) {
                this.owner.lastStatusMessage = message;
            }

        }
    }

    /**
     * Steps run in this order: remove dialog 3, end the request, fill the fields, format, set the
     * ready flag, then reset and show dialog 2.
     */
    static final class TrackInfoHandler implements TrackInfoListener {
        final Audioplayer_1598366023_6c4085f16e owner;
        final AudioItem item;

        TrackInfoHandler(Audioplayer_1598366023_6c4085f16e owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.owner.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1598366023_6c4085f16e.finishTrackInfoRequest(this.owner);
            this.owner.infoTitle = this.item.title;
            // Without track info, artist, album and year are cleared to empty strings so values from
            // an earlier track are not shown. Comment is always cleared.
            if (trackInfo != null) {
                this.owner.infoArtist = trackInfo.artist;
                this.owner.infoAlbum = trackInfo.album;
                this.owner.infoYear = trackInfo.year;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoYear = "";
            }

            this.owner.infoComment = "";
            // Description is taken from the item whatever trackInfo holds.
            this.owner.infoDescription = this.item.description;
            Audioplayer_1598366023_6c4085f16e.applyTrackInfo(this.owner);
            // The ready flag is set before prepareTrackInfoDialog runs and before dialog 2 is shown.
            this.owner.trackInfoReady = true;
            Audioplayer_1598366023_6c4085f16e.prepareTrackInfoDialog(this.owner);
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoTagsHandler implements Runnable {
        final Audioplayer_1598366023_6c4085f16e owner;
        final AudioItem item;

        NoTagsHandler(Audioplayer_1598366023_6c4085f16e owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // This path has no track info: every metadata field is emptied except the item's title and
            // description.
            this.owner.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1598366023_6c4085f16e.finishTrackInfoRequest(this.owner);
            // Unlike the track-info path, prepareTrackInfoDialog runs here before the fields are set and
            // before trackInfoReady is set.
            Audioplayer_1598366023_6c4085f16e.prepareTrackInfoDialog(this.owner);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
            this.owner.infoComment = "";
            this.owner.infoDescription = this.item.description;
            Audioplayer_1598366023_6c4085f16e.applyTrackInfo(this.owner);
            this.owner.trackInfoReady = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Built per request with only the owner, since failure shows a fixed toast and reads no item.
     */
    static final class ReadFailedHandler implements Runnable {
        final Audioplayer_1598366023_6c4085f16e owner;

        ReadFailedHandler(Audioplayer_1598366023_6c4085f16e owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // No request end, field update or dialog 2 here; the info fields keep the previous
            // track's values.
            this.owner.removeDialog(DIALOG_READING_TRACK_INFO);
            // Dialog 3 is removed first.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
