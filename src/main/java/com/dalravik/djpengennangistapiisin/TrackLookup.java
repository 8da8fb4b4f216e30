/*
 * Decides synchronously, on the caller's thread, whether an AudioItem's path is playable, and
 * answers through exactly one listener call.
 */
package com.dalravik.djpengennangistapiisin;

import java.io.File;

/**
 * Finds what to play for a track: a file on the device or an http(s) URL.
 */
public class TrackLookup {
    /** The error code for a path that is neither. */
    static final int ERROR_NOT_FOUND = -1;

    public interface ResultListener {
        void onResult(LookupResult result);

        void onError(String errorMessage, int statusCode);
    }

    public static void lookup(AudioItem item, ResultListener listener) {
        String path = item.path;
        // A URL passes on its scheme alone and is not checked further; a missing file or a null
        // path gives onError, for example "No track at null" with -1.
        if (path != null && (path.startsWith("http://") || path.startsWith("https://") || new File(path).isFile())) {
            listener.onResult(new LookupResult(path));
        } else {
            listener.onError("No track at " + path, ERROR_NOT_FOUND);
        }
    }
}
