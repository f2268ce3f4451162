/*
 * Holds the cache items of one file in least-recently-used order and bounds them by a capacity.
 * Every setter adds the key first when it is new. The item methods lock the map itself, and
 * AudioCacheSaver takes the same lock while copying items. When an insert pushes the size past
 * capacity, the oldest entries are removed; downloaded ones also have their file in the Music
 * folder deleted, and the delete listener is told. The status listener hears state changes, and
 * only changes.
 */
package com.alnerio.newsongs;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by key (the download URL). Past its capacity the least recently
 * used item is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every insert is evicted at once, so this map never keeps an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * In access order, so the first entry is the least recently used.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    private final int capacity;
    /**
     * Either listener may be null; each call site checks before use.
     */
    FileDeleteListener deleteListener;
    AudioCacheApi.AudioCacheListener statusListener;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The public Music folder, where the downloads go.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file name for the URL's last path segment that no file in the folder and no item has yet.
     */
    public synchronized String makeFilename(String key) {
        // Example: a key ending in /song name.mp3?x=1 gives song name.mp3 once the query is cut,
        // then song_name.mp3 once the space is replaced. A key with no slash is used whole; a key
        // ending in a slash leaves an empty base.
        String base = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*", "")
                .replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.isEmpty()) {
            base = "audio";
        }
        String name = base;
        // Tries base, then 1_base, 2_base and so on, until the name is free both on disk and among
        // the items. The chosen name is not stored here; the caller records it with setFilename.
        for (int n = 1; new File(getDirectory(), name).exists() || isUsed(name); n++) {
            name = n + "_" + base;
        }
        return name;
    }

    private boolean isUsed(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Returns an empty string, not null, for a missing key or an item without a file name; put
        // relies on this to skip the delete.
        return item == null || item.filename.isEmpty() ? "" : new File(getDirectory(), item.filename).getPath();
    }

    public synchronized String getName(String key) {
        return getItem(key).filename;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * A get counts as a use in the access-ordered map and moves the key to the most recent end;
     * contains does not. For a missing key a fresh empty item is returned but not stored, so
     * changes to it are lost.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheItem.CacheItemState state) {
        // Goes through item, so an unknown key is first added as READY; setting READY on a new key
        // therefore notifies no one. The listener is called while the map's lock is held.
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheItemState state) {
        // Both calls re-enter the lock already held, so no other thread can read the new progress
        // before the new state.
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    /**
     * Adds the other map's items; they replace items under the same keys.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> added;
        synchronized (other) {
            added = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The item under the key, added first when the map does not hold it yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        while (items.size() > capacity) {
            // The first entry in access order is the least recently used.
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            // The path is read before the removal because getPath needs the item. The get inside
            // getPath also moves the entry, which does not matter since it is removed next.
            String path = getPath(eldest.getKey());
            items.remove(eldest.getKey());
            // Only an item marked downloaded and having a file name loses its file; the listener
            // gets the result of delete, true or false.
            if (eldest.getValue().downloaded && !path.isEmpty()) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                }
            }
        }
    }
}
