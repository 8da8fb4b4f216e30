package com.dalravik.djpengennangistapiisin;

final class Audioplayer_1598366546_055eec8815$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1598366546_055eec8815 player;
    
    Audioplayer_1598366546_055eec8815$18(final Audioplayer_1598366546_055eec8815 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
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
        this.player.showDialog(2);
    }
}
