/*
 * Handles one SET_DOWNLOADED intent at a time on the worker thread, in the foreground like
 * AudioCacheSaver but under notification 2. It prefers the map AudioCacheService has registered
 * for the file, so the in-memory cache and the file stay in step. Otherwise it builds a
 * default-sized map from the file, or an empty one. The key gets its path, cached flag and
 * DOWNLOADED status in that order, the file is rewritten, and the result goes out as a local
 * broadcast carrying the key.
 */
package com.dalravik.djpengennangistapiisin;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache that is not current: marks KEY cached at PATH in the map
 * registered under AUDIO_CACHE_FILENAME, else in that file's contents, writes the file and
 * broadcasts SAVED, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.dalravik.djpengennangistapiisin.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.dalravik.djpengennangistapiisin.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.dalravik.djpengennangistapiisin.extra.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        // The action starts as ERROR and switches to SAVED only after the write succeeds. Any
        // IOException, including a malformed file from read, therefore reports ERROR with just the
        // key.
        Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    cacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // no file yet: the file written below starts with this key
                }
            }
            cacheMap.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            // setCached(true) can trim, evicting and deleting other least recently used cached
            // files. In a registered map the status listener hears both this call and the next
            // one.
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.write(out);
            }
            broadcast.setAction(BROADCAST_PREFIX + "SAVED");
            broadcast.putExtra(EXTRA_PREFIX + "PATH", intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            // The path, autoplay flag and pending intent are only copied onto the SAVED broadcast;
            // nothing here acts on them.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
