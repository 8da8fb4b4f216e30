/*
 * Runs one intent at a time on the IntentService worker thread. It opens the named private file,
 * parses it into a fresh map sized by AudioCacheService.defaultCacheSize() with no delete
 * listener, and registers that map only after the parse succeeds. The outcome word is appended to
 * the broadcast prefix to form the action. The file name and the incoming merge flag go with the
 * broadcast, so a receiver can tell which load finished and what was asked of it.
 */
package com.dalravik.djpengennangistapiisin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file of the app's files into a new cache map, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.dalravik.djpengennangistapiisin.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dalravik.djpengennangistapiisin.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // FileNotFoundException is a subclass of IOException, so its catch must come first to
        // report FILE_NOT_FOUND rather than ERROR.
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.read(in);
            AudioCacheService.putCacheMap(fileName, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
