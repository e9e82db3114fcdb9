/*
 * Keeps per-uri cache records in an access-ordered LinkedHashMap, so each get or put moves the
 * entry to the end and iteration starts at the least recently used entry. Every accessor locks the
 * map. setState releases the lock before calling the status listener. Entries are added through
 * itemFor, merge and load, and each of these ends in trim, which evicts from the front and deletes
 * the evicted files. load and save convert the records to and from a JSON object keyed by uri, and
 * they poll a CacheTask so a cancelled job stops early.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by uri, most recently used last. Past its capacity the least recently used
 * item is dropped and its file deleted. Files live in the app's cache folder, which Android gives
 * as java.io.tmpdir; the map itself is saved in the app's files folder.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * Built with the default capacity and no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;
    private final int capacity;
    /**
     * The third argument turns on access order: get and put move an entry to the tail, while
     * containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A missing key gives CacheItem.empty() instead of null, so callers can read fields
        // directly. The items.get call also refreshes the entry's recency.
        return item != null ? item : CacheItem.empty();
    }

    /** Whether the item's whole file has been downloaded. */
    public synchronized boolean isInCache(String key) {
        // hasItem is checked first because items.get returns null for a missing key.
        return hasItem(key) && items.get(key).isCached;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        // itemFor creates a missing item, so setState on an unknown key adds it and may evict
        // another. The listener runs outside the lock and only when the state actually changed. It
        // is read into a local once, so the null check and the call use the same listener.
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.state != state;
            item.state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).isCached = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    /**
     * These are two separate locked steps, so another thread can see the new size before the new
     * state.
     */
    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setState(key, state);
    }

    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A new file path in the cache folder for the uri. */
    public String createFilePath(String key) {
        // The query and fragment are cut off before the name is taken. Then every character
        // outside letters, digits, dot, underscore and hyphen becomes an underscore, so "my
        // song.mp3" becomes "my_song.mp3". The hex hash of the whole uri is added as a prefix so
        // uris with the same name get different files.
        String name = AudioCacheService.getFileName(key.replaceAll("[?#].*", "")).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** Keeps the name of the file, which lies in the cache folder. */
    public synchronized void setFilePath(String key, String path) {
        // Only the name is stored, so getFilePath rebuilds the full path from the current cache
        // folder.
        itemFor(key).fileName = AudioCacheService.getFileName(path);
    }

    /** The full path of an item's file, or of a file name in the cache folder; "" for an item
     * without a file. */
    public synchronized String getFilePath(String keyOrName) {
        CacheItem item = keyOrName != null ? items.get(keyOrName) : null;
        // An argument that is not a known key is treated as a file name: "a.mp3" gives "<cache
        // folder>/a.mp3". A null or empty name gives "".
        return pathOf(item != null ? item.fileName : keyOrName);
    }

    private String pathOf(String name) {
        return name == null || name.length() == 0 ? "" : new File(getCacheDirectory(), name).getPath();
    }

    public synchronized String getItemName(String key) {
        return getItem(key).fileName;
    }

    /** Adds the other map's items that this one lacks or holds without a file. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // An entry from the other map replaces one here only when this map has no
                // completed download for the key and the other does. Otherwise this map's entry
                // wins. The replacing CacheItem object is shared between both maps.
                if (mine == null || (!mine.isCached && entry.getValue().isCached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // New and replaced entries land at the tail, so trim evicts this map's least recently used
        // entries first.
        trim();
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new item sits at the tail, so older items are evicted before it.
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Example with capacity 2 and keys a, b in access order: adding c makes the size 3, so a
        // is removed and its file deleted if present, leaving b and c.
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the entries.
            eldest.remove();
            String path = pathOf(entry.getValue().fileName);
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    // The listener hears only about entries whose file existed, and it is told
                    // whether the delete succeeded.
                    deleteListener.onDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }

    /** Reads a saved map; a missing file throws FileNotFoundException. */
    public void load(Context context, String filename, CacheTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as its own result.
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Cancellation is checked between 8 KB reads.
            for (int n; (n = in.read(buffer)) != -1 && !task.isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
        }
        // A cancelled read returns without parsing, so nothing from a partly read file is added.
        if (task.isCancelled()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            // Each entry is put into items as soon as it is parsed, so an error partway through
            // leaves the earlier entries in the map.
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext() && !task.isCancelled(); ) {
                    String key = keys.next();
                    JSONObject saved = json.getJSONObject(key);
                    CacheItem item = new CacheItem();
                    item.fileName = saved.getString("file");
                    item.isCached = saved.getBoolean("cached");
                    // valueOf throws IllegalArgumentException for an unknown state name. It is
                    // caught below and turned into an IOException, like JSON errors.
                    item.state = CacheItem.CacheState.valueOf(saved.getString("state"));
                    item.size = saved.getInt("size");
                    items.put(key, item);
                }
                trim();
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }

    public void save(Context context, String filename, CacheTask task) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock and written outside it, so file I/O does not hold
            // the map's lock.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("file", item.fileName)
                            .put("cached", item.isCached).put("state", item.state.name()).put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Cache not saved", e);
        }
        // Cancellation is checked before the file is opened, so a cancelled save leaves any
        // existing file untouched.
        if (task.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces the file's earlier contents.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
