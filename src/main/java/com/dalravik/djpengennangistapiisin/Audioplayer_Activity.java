package com.dalravik.djpengennangistapiisin;

import android.content.Intent;

/**
 * A player screen for the playlist of Audioplayer_1598367096_bed17c23cd_PlaylistManager.
 */
public class Audioplayer_Activity extends PlayerActivity {
    String resolveError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoShown;

    public Audioplayer_Activity() {
        super(Audioplayer_1598367096_bed17c23cd_PlaylistManager.class,
                Audioplayer_1598367096_bed17c23cd_PlaylistManager.getPrefix(), EXTRA_PREFIX);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1598367096_bed17c23cd_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1598367096_bed17c23cd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1598367096_bed17c23cd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUp(AudioItem item) {
        Resolver.resolve(item, new Audioplayer_Activity$16(this, item));
    }

    @Override
    Thread requestTrackInfo(AudioItem item) {
        Audioplayer_Activity$17 detailsCallback = new Audioplayer_Activity$17(this, item);
        return TrackInfo.request(this, item.path, detailsCallback::onDetailsLoaded,
                new Audioplayer_Activity$18(this, item), new Audioplayer_Activity$19(this));
    }

    /**
     * Plays the track resolved for item.
     */
    static void handleTrackLoaded(Audioplayer_Activity audioplayer, AudioItem item, TrackItem trackItem) {
        audioplayer.play(trackItem.path);
    }

    static void finishTrackInfoRequest(Audioplayer_Activity audioplayer) {
        audioplayer.endTrackInfoRequest();
    }

    /**
     * Puts the track fields into dialog 2's text.
     */
    static void applyTrackInfo(Audioplayer_Activity audioplayer) {
        audioplayer.trackInfoText = audioplayer.getString(R.string.track_info_year, audioplayer.trackTitle,
                audioplayer.trackArtist, audioplayer.trackAlbum, audioplayer.trackYear, audioplayer.trackComment,
                audioplayer.trackPath);
    }

    /**
     * Readies dialog 2 for the track info.
     */
    static void prepareTrackInfoDialog(Audioplayer_Activity audioplayer) {
        audioplayer.resetTrackInfoDialog();
    }
}
