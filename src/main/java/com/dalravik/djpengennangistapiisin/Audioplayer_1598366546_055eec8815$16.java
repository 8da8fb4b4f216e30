package com.dalravik.djpengennangistapiisin;

final class Audioplayer_1598366546_055eec8815$16 implements TrackLookup.ResultListener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1598366546_055eec8815 this$0;
    
    Audioplayer_1598366546_055eec8815$16(final Audioplayer_1598366546_055eec8815 audioplayer_1598366546_055eec8815, final AudioItem val$item) {
        this.this$0 = audioplayer_1598366546_055eec8815;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final LookupResult lookupResult) {
        // Passes the result on together with the item this lookup was started for.
        Audioplayer_1598366546_055eec8815.access$3300(this.this$0, this.val$item, lookupResult);
    }
    
    @Override
    public final void onError(final String message, final int n) {
        // Any other error code leaves lookupError unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lookupError = message;
        }
    }
}
