/*
 * Declares the operations on cached audio items, each addressed by a string key: progress and
 * state updates, download, cancel and delete, and lookups of the item, its file path and its name.
 * A listener receives a key together with its new state.
 */
package com.alnerio.newsongs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    void setItemProgress(String key, int progress);

    void setItemProgressState(String key, int progress, CacheItem.CacheItemState state);

    void setItemState(String key, CacheItem.CacheItemState state);

    void switchCacheFile(String filename);

    boolean downloadFile(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getItemName(String key);
}
