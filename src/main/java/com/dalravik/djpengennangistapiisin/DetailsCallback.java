package com.dalravik.djpengennangistapiisin;

public interface DetailsCallback {
    /**
     * @param trackDetails the track's tags, or null when it has none
     */
    void onDetailsLoaded(TrackDetails trackDetails);
}
