package com.dalravik.djpengennangistapiisin;

final class Audioplayer_1598366023_6c4085f16e$17 implements TrackInfoListener {
    final Audioplayer_1598366023_6c4085f16e owner;
    final AudioItem item;

    Audioplayer_1598366023_6c4085f16e$17(Audioplayer_1598366023_6c4085f16e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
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
        this.owner.infoDescription = this.item.description;
        Audioplayer_1598366023_6c4085f16e.applyTrackInfo(this.owner);
        // The ready flag is set before prepareTrackInfoDialog runs and before dialog 2 is shown.
        this.owner.trackInfoReady = true;
        Audioplayer_1598366023_6c4085f16e.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
