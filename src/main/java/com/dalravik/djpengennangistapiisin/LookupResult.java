package com.dalravik.djpengennangistapiisin;

/**
 * A track found by a lookup: the file or URL to play.
 */
public class LookupResult {
    public final String path;

    public LookupResult(String path) {
        this.path = path;
    }
}
