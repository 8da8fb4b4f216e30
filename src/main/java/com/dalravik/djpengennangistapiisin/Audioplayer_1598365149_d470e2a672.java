package com.dalravik.djpengennangistapiisin;

import android.content.Intent;

/**
 * A player screen for the playlist of Audioplayer_1598365149_d470e2a672_PlaylistManager.
 */
public class Audioplayer_1598365149_d470e2a672 extends PlayerActivity {
    String lookupError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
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
        TrackLookup.lookup(item, new Audioplayer_1598365149_d470e2a672$16(this, item));
    }

    @Override
    Thread requestTrackInfo(AudioItem item) {
        return TrackInfo.request(this, item.path, new Audioplayer_1598365149_d470e2a672$17(this, item),
                new Audioplayer_1598365149_d470e2a672$18(this, item), new Audioplayer_1598365149_d470e2a672$19(this));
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
        player.trackInfoText = player.getString(R.string.track_info_genre, player.trackTitle, player.trackArtist,
                player.trackAlbum, player.trackGenre, player.trackComment, player.trackPath);
    }

    /**
     * Readies dialog 2 for the track info.
     */
    static void prepareTrackInfoDialog(Audioplayer_1598365149_d470e2a672 player) {
        player.resetTrackInfoDialog();
    }
}
