package com.dalravik.djpengennangistapiisin;

/**
 * Holds the activity and the requested item so the result can be passed back with the item it
 * belongs to.
 */
final class Audioplayer_Activity$16 implements Resolver.TrackCallback {
    Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem audioItem) {
        audioplayer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(TrackItem trackItem) {
        Audioplayer_Activity.handleTrackLoaded(audioplayer, item, trackItem);
    }

    @Override
    public final void onStatus(String errorMessage, int errorCode) {
        // the message is only kept for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            audioplayer.resolveError = errorMessage;
        }
    }

    private final Audioplayer_Activity audioplayer;
    private final AudioItem item;
    
}
