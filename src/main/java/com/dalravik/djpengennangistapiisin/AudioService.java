/*
 * All four entry points end in the same single volatile write, so the last call from any thread
 * wins and readers see that playlist.
 */
package com.dalravik.djpengennangistapiisin;

/**
 * Keeps the playlist that the playlist managers last told of.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static void playlistLoaded(Playlist loaded) {
        onPlaylistLoaded(loaded);
    }

    static void playlistExpanded(Playlist expanded) {
        onPlaylistExpanded(expanded);
    }
}
