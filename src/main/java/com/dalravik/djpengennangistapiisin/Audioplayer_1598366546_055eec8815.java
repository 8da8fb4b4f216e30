package com.dalravik.djpengennangistapiisin;

import android.content.Intent;

/**
 * A player screen for the playlist of Audioplayer_Service_PlaylistManager.
 */
public class Audioplayer_1598366546_055eec8815 extends PlayerActivity {
    /** The prefix of the extras that Audioplayer_Service_PlaylistManager reads. */
    private static final String SERVICE_EXTRA_PREFIX = "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.";

    String lookupError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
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
        TrackLookup.lookup(item, new Audioplayer_1598366546_055eec8815$16(this, item));
    }

    @Override
    Thread requestTrackInfo(AudioItem item) {
        return TrackInfo.request(this, item.path, new Audioplayer_1598366546_055eec8815$17(this, item),
                new Audioplayer_1598366546_055eec8815$18(this, item), new Audioplayer_1598366546_055eec8815$19(this));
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
        player.trackInfoText = player.getString(R.string.track_info_year_description, player.infoTitle,
                player.infoArtist, player.infoAlbum, player.infoYear, player.infoComment, player.infoDescription);
    }

    /**
     * Readies dialog 2 for the track info.
     */
    static void prepareTrackInfoDialog(Audioplayer_1598366546_055eec8815 player) {
        player.resetTrackInfoDialog();
    }
}
