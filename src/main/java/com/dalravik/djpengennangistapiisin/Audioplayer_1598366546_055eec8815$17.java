package com.dalravik.djpengennangistapiisin;

final class Audioplayer_1598366546_055eec8815$17 implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1598366546_055eec8815 player;
    
    Audioplayer_1598366546_055eec8815$17(final Audioplayer_1598366546_055eec8815 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Every info field is set before trackInfoReady and showDialog(2).
        this.player.removeDialog(3);
        Audioplayer_1598366546_055eec8815.finishTrackInfoRequest(this.player);
        this.player.infoTitle = this.item.title;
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
        Audioplayer_1598366546_055eec8815.prepareTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
