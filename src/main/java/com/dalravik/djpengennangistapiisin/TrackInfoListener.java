/*
 * Receives TrackInfo.request's tags on the main thread.
 */
package com.dalravik.djpengennangistapiisin;

public interface TrackInfoListener {
    /**
     * @param info the track's tags, or null when it has none
     */
    void onTrackInfo(TrackInfo info);
}
