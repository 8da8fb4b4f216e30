/*
 * Saves a registered cache map. onStartCommand puts the service in the foreground before the base
 * class queues the intent. Then the worker thread looks the map up by file name, writes it over
 * the private file and reports the outcome by local broadcast. A file name with no registered map
 * gives ERROR without touching the file. The static startForeground helper is also used by
 * AudioCacheUpdater, so both show one notification style under different IDs.
 */
package com.dalravik.djpengennangistapiisin;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file of the
 * app's files and broadcasts SAVED, or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.dalravik.djpengennangistapiisin.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.dalravik.djpengennangistapiisin.extra.FILENAME";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, with a notification
     * on AudioCacheService's channel.
     */
    static void startForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly; doing
        // it here, before super, covers every start and not just the first.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            // MODE_PRIVATE replaces any earlier contents. The map's own lock is held during write,
            // so setters on other threads wait until it is done.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
