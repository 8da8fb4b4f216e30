package com.dalravik.djpengennangistapiisin;

final class Audioplayer_1598366546_055eec8815$16 implements TrackLookup.ResultListener {
    final AudioItem item;
    final Audioplayer_1598366546_055eec8815 player;
    
    Audioplayer_1598366546_055eec8815$16(final Audioplayer_1598366546_055eec8815 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onResult(final LookupResult lookupResult) {
        // Passes the result on together with the item this lookup was started for.
        Audioplayer_1598366546_055eec8815.handleTrackLoaded(this.player, this.item, lookupResult);
    }
    
    @Override
    public final void onError(final String message, final int statusCode) {
        // Any other error code leaves lookupError unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.player.lookupError = message;
        }
    }
}
