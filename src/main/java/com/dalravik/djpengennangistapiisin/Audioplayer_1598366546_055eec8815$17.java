package com.dalravik.djpengennangistapiisin;

final class Audioplayer_1598366546_055eec8815$17 implements TrackInfoListener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1598366546_055eec8815 this$0;
    
    Audioplayer_1598366546_055eec8815$17(final Audioplayer_1598366546_055eec8815 audioplayer_1598366546_055eec8815, final AudioItem val$item) {
        this.this$0 = audioplayer_1598366546_055eec8815;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Every info field is set before trackInfoReady and showDialog(2).
        this.this$0.removeDialog(3);
        Audioplayer_1598366546_055eec8815.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // The comment is always cleared.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1598366546_055eec8815.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        Audioplayer_1598366546_055eec8815.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
