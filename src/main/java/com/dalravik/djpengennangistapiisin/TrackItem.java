/*
 * LookupResult subtype that Resolver builds from each found path.
 */
package com.dalravik.djpengennangistapiisin;

/**
 * A track found by the Resolver.
 */
public class TrackItem extends LookupResult {
    public TrackItem(String path) {
        super(path);
    }
}
