/*
 * Checks AudioCacheMap on its own: eviction once it passes its size, generated paths, merging two
 * maps, and writing then reading its file. Each test uses the cache helper to mimic a finished
 * download. That gives an entry a real empty file, a path and the cached flag, which is the state
 * that eviction and merge act on.
 */
package com.dalravik.djpengennangistapiisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String FIRST = "http://localhost/audio/first.mp3";
    private static final String SECOND = "http://localhost/audio/second.mp3";
    private static final String THIRD = "http://localhost/audio/third.mp3";

    private static void cache(AudioCacheMap map, String key) throws Exception {
        String path = map.generatePath(key);
        // The cache directory may not exist yet, and createNewFile needs its parent to exist.
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        map.setPath(key, path);
        map.setCached(key, true);
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedCachedItemAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size 2, with a deletion listener that records each key together with its isDeleted flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, isDeleted) -> deleted.add(key + " " + isDeleted));
        cache(map, FIRST);
        cache(map, SECOND);
        // Reading SECOND and then FIRST makes FIRST the more recently used of the two, so SECOND
        // is the one expected to go.
        String secondPath = map.getPath(SECOND);
        String firstPath = map.getPath(FIRST);
        // THIRD first gets only an ERROR status, and the deletion list ends with a single entry,
        // so this uncached entry evicts nothing.
        map.setStatus(THIRD, CacheItem.Status.ERROR);
        cache(map, THIRD);

        assertEquals("[" + SECOND + " true]", deleted.toString());
        assertFalse(map.contains(SECOND));
        assertFalse(new File(secondPath).exists());
        assertTrue(map.isCached(FIRST) && new File(firstPath).exists());
    }

    @Test
    public void generatedPathsAreNewFilesInTheCacheDirectoryWithTheKeysExtension() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String path = map.generatePath(FIRST);
        assertEquals(map.getCacheDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        // Two calls for the same key must give different paths, so paths never collide.
        assertNotEquals(path, map.generatePath(FIRST));
    }

    @Test
    public void mergeTakesTheItemsThisMapLacksOrHasNotCached() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        cache(map, FIRST);
        // SECOND exists here but is not cached, so the merge should take other's path for it.
        // FIRST is cached in both maps and keeps map's own path.
        map.setStatus(SECOND, CacheItem.Status.ERROR);
        cache(other, FIRST);
        cache(other, SECOND);
        cache(other, THIRD);
        String firstPath = map.getPath(FIRST);

        map.merge(other);
        assertEquals(firstPath, map.getPath(FIRST));
        assertEquals(other.getPath(SECOND), map.getPath(SECOND));
        assertTrue(map.isCached(SECOND) && map.isCached(THIRD));
    }

    @Test
    public void theFileRoundTripsPathsCachedFlagsAndStatuses() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        cache(map, FIRST);
        map.setStatus(FIRST, CacheItem.Status.DOWNLOADED);
        // SECOND has a status but no path and no cached flag, which shows that uncached entries
        // are written to the file too.
        map.setStatus(SECOND, CacheItem.Status.CANCELLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap copy = new AudioCacheMap(10, null);
        copy.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(map.getPath(FIRST), copy.getPath(FIRST));
        assertTrue(copy.isCached(FIRST));
        assertEquals(CacheItem.Status.DOWNLOADED, copy.getStatus(FIRST));
        assertFalse(copy.isCached(SECOND));
        assertEquals(CacheItem.Status.CANCELLED, copy.getStatus(SECOND));
    }
}
