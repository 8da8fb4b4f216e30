/*
 * Keeps one cache's items in an access-ordered LinkedHashMap guarded by this object's lock, so
 * gets and puts also mark a key most recently used. Setters create missing items on demand and
 * tell the status listener. setCached(true) and merge then run trim, which evicts from the least
 * recently used end and deletes the evicted files. read and write turn the items into and out of a
 * JSON array in iteration order, so recency order survives a save and load.
 */
package com.dalravik.djpengennangistapiisin;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache of one cache file: a CacheItem per key (a track's URI). It keeps at most size
 * cached items; past that, the least recently used cached item is dropped, its file deleted and
 * the delete listener told.
 * <p/>
 * Its file is a JSON array of {key, path, cached, status} objects, least recently used first.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean isDeleted);
    }

    /**
     * Shared size-0 map with no delete listener; any item set cached in it is evicted at once by
     * trim and its file deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int size;
    /** In access order, least recently used first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the other map's items for the keys that this one lacks or has not cached.
     */
    public void merge(AudioCacheMap other) {
        // Copies other's entries under other's lock and releases it before taking this lock, so
        // the two locks are never held together. The CacheItem objects themselves are shared, not
        // copied, so later changes through either map show in both.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // Example: this map has k uncached and other has it cached, so other's item
                // replaces it; if both have k cached, this one stays. Each put also moves k to the
                // most recent end.
                if (item == null || (!item.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // Merged keys now sit at the recent end, so trim evicts this map's own older cached
            // items first.
            trim();
        }
    }

    /**
     * The app's folder for downloaded audio in the device's external storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalravik.djpengennangistapiisin/files/audio").getAbsolutePath();
    }

    /**
     * The name of the file that the key is stored in, or "".
     */
    public synchronized String getFileName(String key) {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The key's item, or CacheItem.empty() for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        // get on an access-ordered map moves the key to the recent end, so even reads change
        // eviction order; contains uses containsKey and does not.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A new file path in the cache directory for the key, with the extension of its last segment.
     */
    public String generatePath(String key) {
        // Example: a key ending in /song.mp3 gives <cache dir>/<random UUID>.mp3, while no last
        // segment or no dot gives no extension. The random name gives each call its own file.
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getCacheDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    public synchronized void setCached(String key, boolean isCached) {
        CacheItem item = item(key);
        item.cached = isCached;
        statusChanged(key, item);
        // Only turning cached on can raise the count past size, so trim runs just then.
        if (isCached) {
            trim();
        }
    }

    /**
     * Progress is neither written by write nor read back by read, so it lasts only in memory.
     */
    public synchronized void setProgress(String key, int percent) {
        CacheItem item = item(key);
        item.progress = percent;
        statusChanged(key, item);
    }

    public synchronized void setProgress(String key, int percent, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = percent;
        item.status = status;
        statusChanged(key, item);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        item.status = status;
        statusChanged(key, item);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Adds the items of a cache file's contents.
     * @throws IOException if they cannot be read or are not a cache file
     */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            text.write(buffer, 0, count);
        }
        try {
            // A missing field, wrong type or unknown status name fails the whole read with
            // IOException; items put before the failure stay in the map.
            JSONArray array = new JSONArray(text.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                // New keys are appended and existing ones are replaced and moved to the end, so
                // the file's least-recent-first order becomes recency order.
                items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the map as a cache file's contents.
     */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating does not count as access, so writing leaves the order unchanged and lists
            // least recently used first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every setter goes through here, so setting anything on an unknown key adds it at the recent
     * end.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem item) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.status);
        }
    }

    /**
     * Drops the least recently used cached items until no more than size are cached.
     */
    private void trim() {
        // Example: size 2 with cached a, b, c from least recent gives a count of 3, so a is
        // removed and its file deleted, leaving b and c. Uncached items are skipped and never
        // counted.
        int cachedCount = 0;
        for (CacheItem item : items.values()) {
            if (item.cached) {
                cachedCount++;
            }
        }
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (cachedCount > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getValue().cached) {
                iterator.remove();
                cachedCount--;
                String path = entry.getValue().path;
                // The item is removed even if the delete fails; the listener learns of that
                // through isDeleted.
                boolean isDeleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), path, isDeleted);
                }
            }
        }
    }
}
