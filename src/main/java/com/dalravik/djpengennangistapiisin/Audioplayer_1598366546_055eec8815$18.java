package com.dalravik.djpengennangistapiisin;

final class Audioplayer_1598366546_055eec8815$18 implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1598366546_055eec8815 this$0;
    
    Audioplayer_1598366546_055eec8815$18(final Audioplayer_1598366546_055eec8815 audioplayer_1598366546_055eec8815, final AudioItem val$item) {
        this.this$0 = audioplayer_1598366546_055eec8815;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1598366546_055eec8815.access$5300(this.this$0);
        Audioplayer_1598366546_055eec8815.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1598366546_055eec8815.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
