/*
 * Turns a TrackLookup result into a TrackItem for screens that want one, and passes lookup errors
 * through unchanged. The callback runs on whatever thread lookup calls its listener on, which in
 * the shown TrackLookup is the caller's own thread, synchronously.
 */
package com.dalravik.djpengennangistapiisin;

/**
 * TrackLookup for the screens that take a TrackItem.
 */
public class Resolver {
    public interface TrackCallback {
        void onTrackResolved(TrackItem trackItem);

        void onStatus(String message, int code);
    }

    public static void resolve(AudioItem item, final TrackCallback callback) {
        TrackLookup.lookup(item, new TrackLookup.ResultListener() {
            @Override
            public void onResult(LookupResult result) {
                callback.onTrackResolved(new TrackItem(result.path));
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                callback.onStatus(errorMessage, statusCode);
            }
        });
    }
}
