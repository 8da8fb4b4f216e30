/*
 * Holds a track's four tags and reads them with MediaMetadataRetriever. request runs read on a new
 * thread and posts exactly one of three outcomes to the activity's main thread. read turns each
 * missing tag into an empty string, and a file with no tags at all into null.
 */
package com.dalravik.djpengennangistapiisin;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * A track's tags, with its genre; and the reader of those tags.
 */
public class TrackInfo extends TrackDetails {
    public String genre;

    /**
     * Reads the tags of the track at path off the main thread. Then, on the activity's main
     * thread: hands them to listener (null when the file has none), or runs noTags when path is
     * not a file on the device, or failed when the tags cannot be read.
     * @return the thread that reads them
     */
    static Thread request(final Activity activity, final String path, final TrackInfoListener listener,
                          final Runnable noTags, final Runnable failed) {
        Thread thread = new Thread(() -> {
            // A null path, or one that isn't an existing regular file (such as an http URL), gets
            // noTags, not failed.
            if (path == null || !new File(path).isFile()) {
                activity.runOnUiThread(noTags);
                return;
            }
            // Declared outside the try so the lambda below can capture it; both catch paths
            // return, so it is always assigned by then.
            final TrackInfo info;
            try {
                info = read(path);
            } catch (IOException | RuntimeException e) {
                activity.runOnUiThread(failed);
                return;
            }
            activity.runOnUiThread(() -> listener.onTrackInfo(info));
        });
        thread.start();
        return thread;
    }

    /**
     * @return the file's tags, missing ones empty, or null when it has none
     */
    static TrackInfo read(String path) throws IOException {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null only when all four tags are empty: artist "A" with the rest empty concatenates
            // to "A", so info is returned.
            return (info.artist + info.album + info.genre + info.year).isEmpty() ? null : info;
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
