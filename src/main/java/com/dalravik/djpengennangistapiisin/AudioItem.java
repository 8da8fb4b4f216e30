/*
 * Plain holder of a track's title, path, description and type, set at construction and left public
 * for the player screens to read.
 */
package com.dalravik.djpengennangistapiisin;

/**
 * A track of a playlist.
 */
public class AudioItem {
    public String title;
    /** A file on the device or an http(s) URL. */
    public String path;
    public String description;
    public String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
