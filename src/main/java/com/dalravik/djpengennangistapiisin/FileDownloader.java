/*
 * Runs queued download requests one at a time on IntentService's worker thread, with cancellation
 * passed from the main thread through a concurrent set. onStartCommand records a CANCEL's URI as
 * soon as it arrives, so a running transfer for that URI sees it between chunks. When the CANCEL
 * intent itself reaches onHandleIntent, the URI is removed, so later requests for it run again.
 * Each request writes TO_PATH plus ".part" and renames that onto TO_PATH only after the body is
 * fully copied; otherwise the part file is deleted and CANCELLED or ERROR is sent.
 */
package com.dalravik.djpengennangistapiisin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time, broadcasting DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the extras it was
 * started with. A download that does not finish leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dalravik.djpengennangistapiisin.FileDownloader.action.CANCEL";
    /**
     * An event name is appended to form each broadcast action, as in BROADCAST_PREFIX +
     * "DOWNLOADED".
     */
    private static final String BROADCAST_PREFIX = "com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.dalravik.djpengennangistapiisin.extra.";

    /**
     * URIs whose queued or running download is to stop. onStartCommand adds them on the main
     * thread; the CANCEL intent removes its URI once the downloads queued before it are done.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // earlier requests are still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        // The CANCEL intent is queued too, and reaches onHandleIntent after every request queued
        // before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // By now each request queued before the cancel has seen the URI, so removing it lets later
        // requests for that URI download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        File toFile = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // For example, "/x/song.mp3" is written as "/x/song.mp3.part".
        File partFile = new File(toFile.getPath() + ".part");
        broadcast(intent, "DOWNLOADING");
        // An existing file is kept unless OVERWRITE is true; no connection is made, and DOWNLOADED
        // follows DOWNLOADING.
        if (toFile.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        String errorMessage = null;
        boolean finished = false;
        HttpURLConnection connection = null;
        try {
            // If the URI was cancelled before starting, connection stays null and finished stays
            // false, which leads to CANCELLED.
            if (!cancelledUris.contains(fromUri)) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Sends the request; status 400 and above is an error, as in "HTTP 404 Not Found".
                int code = connection.getResponseCode();
                String mimeType = mimeType(connection.getContentType());
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
                } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                    errorMessage = "Unacceptable MIME type " + mimeType;
                } else {
                    finished = transfer(intent, connection, partFile);
                }
            }
        } catch (IOException e) {
            // Also catches failures partway through transfer, giving a message such as the
            // exception class and its text.
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // If the rename fails after a full copy, the code falls through to ERROR with "Unable to
        // write " and the path.
        if (finished && errorMessage == null && partFile.renameTo(toFile)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        // Runs on every path that did not succeed, leaving no partial file behind.
        partFile.delete();
        // This is reached only after a cancellation, either before connecting or during the copy.
        if (errorMessage == null && !finished) {
            broadcast(intent, "CANCELLED");
        } else {
            Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
            error.putExtras(intent);
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage != null ? errorMessage : "Unable to write " + toFile);
            send(error);
        }
    }

    /**
     * The MIME type of a Content-Type header, without its parameters.
     */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            // A missing header gives "", which matches only an empty entry in
            // UNACCEPTABLE_MIME_TYPES.
            return "";
        }
        int semicolon = contentType.indexOf(';');
        // For example, "Audio/MPEG; charset=x" gives "audio/mpeg".
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Copies the response body into the file, broadcasting PROGRESS (with the request's extras,
     * TO_PATH among them) after each chunk.
     * @return false if the download was cancelled
     */
    private boolean transfer(Intent intent, HttpURLConnection connection, File partFile) throws IOException {
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // -1 when the length is unknown, and it is sent as TOTAL_BYTES in that case too.
        long total = connection.getContentLengthLong();
        long progress = 0;
        partFile.getParentFile().mkdirs();
        // try-with-resources closes both streams even on the early return; the caller then deletes
        // the part file.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before writing, so the chunk just read is dropped.
                if (cancelledUris.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                // The count is cumulative: reads of 65536 and then 1000 bytes give PROGRESS_BYTES
                // of 65536, then 66536.
                progress += count;
                Intent progressIntent = new Intent(BROADCAST_PREFIX + "PROGRESS");
                progressIntent.putExtras(intent);
                progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
                progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                send(progressIntent);
            }
        }
        // A cancel that arrives after the last chunk still counts as cancelled.
        return !cancelledUris.contains(fromUri);
    }

    private void broadcast(Intent request, String event) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + event);
        broadcast.putExtras(request);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        // An intent matches a filter only if the filter lists each of its categories, so receivers
        // must add CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
