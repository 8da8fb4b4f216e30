/*
 * Mutable artist, album and year tags, filled by TrackInfo.read.
 */
package com.dalravik.djpengennangistapiisin;

/**
 * A track's tags.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
