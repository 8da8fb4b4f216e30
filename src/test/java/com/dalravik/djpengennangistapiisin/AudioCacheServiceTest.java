/*
 * Drives AudioCacheService both through a bound client and through start intents, then checks its
 * answers as local broadcasts and its cache files in the app's private storage. The helpers write
 * and read those files with a standalone AudioCacheMap. That lets a test set up a file before the
 * service loads it, and check afterwards what the service saved. The action, broadcast and extra
 * names are built from prefixes that must match the service's own strings, because the test spells
 * them out instead of using constants.
 */
package com.dalravik.djpengennangistapiisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.dalravik.djpengennangistapiisin.AudioCache.action.";
    private static final String BROADCAST = "com.dalravik.djpengennangistapiisin.AudioCache.broadcast.";
    private static final String LOADER = "com.dalravik.djpengennangistapiisin.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.dalravik.djpengennangistapiisin.extra.";
    private static final String KEY = "http://localhost/audio/song.mp3";
    private static final String OTHER_KEY = "http://localhost/audio/other.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServices.Broadcasts broadcasts;

    @Before
    public void setUp() {
        TestServices.reset();
        // The service keeps loaded maps in a static field, which outlives a single test; clearing
        // it makes each test start with nothing loaded.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Listening starts before any test step, so no broadcast below is missed.
        broadcasts = TestServices.Broadcasts.listen(BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "ERROR",
                BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE");
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        AudioCacheService service = TestServices.service(AudioCacheService.class);
        // onBind returns a ServiceBinder, so the cast yields the running service itself, as a
        // bound screen would get it.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private void writeCacheFile(String fileName, String key, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // One cached entry is enough for a test to see whether the file was loaded.
        map.setPath(key, path);
        map.setCached(key, true);
        try (OutputStream out = app.openFileOutput(fileName, 0)) {
            map.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(fileName)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void aBoundClientMakesACacheFileCurrentAndIsToldOfAMissingOne() throws Exception {
        writeCacheFile("cache-a", KEY, "/audio/song.mp3");
        AudioCacheService service = bind();

        // Making a file current loads it and announces its name with LOADED.
        service.setCurrent("cache-a");
        assertEquals("cache-a", broadcasts.next(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.contains(KEY) && service.isCached(KEY));
        assertEquals("/audio/song.mp3", service.getPath(KEY));
        // getFileName gives the last part of the stored path.
        assertEquals("song.mp3", service.getFileName(KEY));

        // Switching to a file that doesn't exist broadcasts ERROR, saves the previous current file
        // under its own name, and leaves the map empty.
        service.setCurrent("missing");
        broadcasts.next(BROADCAST + "ERROR");
        assertEquals("cache-a", broadcasts.next(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(service.contains(KEY));

        // a file loaded while another was current is released, so it loads again once it is current
        writeCacheFile("cache-c", OTHER_KEY, "/audio/other.mp3");
        Intent load = new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "cache-c");
        TestServices.Broadcasts loader = TestServices.Broadcasts.listen(LOADER + "LOADED");
        TestServices.start(load);
        // Waits for the loader's LOADED, which arrives while "missing" is still current, before
        // making cache-c current.
        loader.next(LOADER + "LOADED");
        service.setCurrent("cache-c");
        TestServices.start(load);
        // Only this second load, made with cache-c current, is expected to produce the service's
        // own LOADED.
        assertEquals("cache-c", broadcasts.next(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(OTHER_KEY));
    }

    @Test
    public void savesTheCacheToItsFileAndOnlyIfChangedWhenAsked() throws Exception {
        AudioCacheService service = bind();
        List<String> heard = new ArrayList<>();
        // Besides the STATUS_CHANGE broadcast, the listener is called directly with the key and
        // the status's name.
        service.setStatusListener((key, status) -> heard.add(key + " " + status));
        service.setStatus(KEY, CacheItem.Status.DOWNLOADED);
        assertEquals("DOWNLOADED", broadcasts.next(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(KEY + " DOWNLOADED", heard.get(0));
        // Cached after the status is set, so the saved file can show both.
        service.setCached(KEY, true);

        Intent save = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "cache-b");
        // SAVE_CACHE writes to the file named in the intent, even though no file was made current.
        TestServices.start(save);
        assertEquals("cache-b", broadcasts.next(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = readCacheFile("cache-b");
        assertTrue(saved.isCached(KEY));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(KEY));

        // Nothing has changed since that save, so with ONLY_IF_CHANGED the service is expected to
        // start no further service.
        TestServices.start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void mergesAnotherCacheFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        writeCacheFile("cache-a", KEY, "/audio/song.mp3");
        writeCacheFile("cache-c", OTHER_KEY, "/audio/other.mp3");
        AudioCacheService service = bind();
        service.setCurrent("cache-a");
        broadcasts.next(BROADCAST + "LOADED");

        // Merging loads the other file and announces LOADED with that file's name, not the current
        // one's.
        service.mergeCache("cache-c");
        assertEquals("cache-c", broadcasts.next(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(KEY) && service.isCached(OTHER_KEY));
        // The test polls, because the deletion isn't expected to be finished by the time LOADED
        // arrives.
        TestServices.await(() -> !app.getFileStreamPath("cache-c").exists());

        // Merging a file that no longer exists must start no service.
        service.mergeCache("cache-c");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadForACacheThatIsNoLongerCurrentInItsFile() throws Exception {
        // The service is created but never bound or given a current file, so the download belongs
        // to a cache that exists only on disk.
        TestServices.service(AudioCacheService.class);
        Intent downloaded = new Intent("com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", KEY)
                .putExtra(EXTRA + "TO_PATH", "/audio/song.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "old-cache");
        // Sent the way the downloader would send it, naming old-cache as the cache file the
        // download was for.
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);

        // The service passes the download on as its own DOWNLOADED, with the same URI and path.
        Intent broadcast = broadcasts.next(BROADCAST + "DOWNLOADED");
        assertEquals(KEY, broadcast.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("/audio/song.mp3", broadcast.getStringExtra(EXTRA + "TO_PATH"));
        // The entry is written into old-cache itself, which the test reads back.
        AudioCacheMap old = readCacheFile("old-cache");
        assertTrue(old.isCached(KEY));
        assertEquals("/audio/song.mp3", old.getPath(KEY));
    }
}
