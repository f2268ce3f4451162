/*
 * Runs on an IntentService worker. Each intent names a cache file, which is read back into a fresh
 * AudioCacheMap and registered with AudioCacheService. A local broadcast then reports the outcome
 * with an action ending in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name
 * and the request's MERGE_AND_DELETE flag, which is false when absent.
 */
package com.alnerio.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the app's cache file FILENAME into a new map and registers it with AudioCacheService
 * under that name before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.alnerio.newsongs.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            // Registration happens before the LOADED broadcast, so a receiver of LOADED can
            // already fetch the map by this name.
            AudioCacheService.putCacheMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        broadcast.putExtra("com.alnerio.newsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.alnerio.newsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A missing file makes openFileInput throw FileNotFoundException, which passes through
        // unchanged.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            // putAll writes straight into the backing map and bypasses the map's own put, so no
            // capacity is enforced here. A file with more items than the capacity keeps them all
            // until the next insert. The saved order, least recently used first, is kept.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}
