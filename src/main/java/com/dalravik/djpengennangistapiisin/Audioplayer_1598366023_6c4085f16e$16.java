package com.dalravik.djpengennangistapiisin;

final class Audioplayer_1598366023_6c4085f16e$16 implements Resolver.TrackCallback {
    final Audioplayer_1598366023_6c4085f16e owner;
    final AudioItem item;

    Audioplayer_1598366023_6c4085f16e$16(Audioplayer_1598366023_6c4085f16e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(TrackItem trackItem) {
        Audioplayer_1598366023_6c4085f16e.handleTrackLoaded(this.owner, this.item, trackItem);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            this.owner.lastStatusMessage = message;
        }

    }
}
