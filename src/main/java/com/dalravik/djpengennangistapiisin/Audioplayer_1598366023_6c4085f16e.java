package com.dalravik.djpengennangistapiisin;

import android.content.Intent;

/**
 * A player screen for the playlist of Audioplayer_1598366023_6c4085f16e_PlaylistManager.
 */
public class Audioplayer_1598366023_6c4085f16e extends PlayerActivity {
    String lastStatusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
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
        Resolver.resolve(item, new Audioplayer_1598366023_6c4085f16e$16(this, item));
    }

    @Override
    Thread requestTrackInfo(AudioItem item) {
        return TrackInfo.request(this, item.path, new Audioplayer_1598366023_6c4085f16e$17(this, item),
                new Audioplayer_1598366023_6c4085f16e$18(this, item), new Audioplayer_1598366023_6c4085f16e$19(this));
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
        owner.trackInfoText = owner.getString(R.string.track_info_year_description, owner.infoTitle, owner.infoArtist,
                owner.infoAlbum, owner.infoYear, owner.infoComment, owner.infoDescription);
    }

    /**
     * Readies dialog 2 for the track info.
     */
    static void prepareTrackInfoDialog(Audioplayer_1598366023_6c4085f16e owner) {
        owner.resetTrackInfoDialog();
    }
}
