/*
 * A new item starts READY, at progress 0, not downloaded and with an empty file name. empty()
 * builds a new item on every call, never a shared one.
 */
package com.alnerio.newsongs;

import java.io.Serializable;

/**
 * One entry of the audio cache, keyed by its download URL.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    CacheItemState state = CacheItemState.READY;
    int progress;
    boolean downloaded;
    String filename = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
