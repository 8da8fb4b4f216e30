package com.dalravik.djpengennangistapiisin;

final class Audioplayer_1598366023_6c4085f16e$18 implements Runnable {
    final Audioplayer_1598366023_6c4085f16e owner;
    final AudioItem item;

    Audioplayer_1598366023_6c4085f16e$18(Audioplayer_1598366023_6c4085f16e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path has no track info: every metadata field is emptied except the item's title and
        // description.
        this.owner.removeDialog(3);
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
        this.owner.showDialog(2);
    }
}
