/*
 * Holds the listener interface that a cache map calls with a key and its new status.
 */
package com.dalravik.djpengennangistapiisin;

/**
 * The audio cache, as AudioCacheService offers it.
 */
public interface AudioCacheApi {
    /**
     * Told of each change of a cache item's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
