package com.dalravik.djpengennangistapiisin;

/**
 * What the audio cache knows of one key: the file it is stored in, whether it is cached, and the
 * progress and status of its download.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    /**
     * An item for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
