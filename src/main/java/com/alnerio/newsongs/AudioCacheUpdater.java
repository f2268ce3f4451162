/*
 * Handles only SET_DOWNLOADED intents, which carry a cache file name, a key and the path of a
 * downloaded file. It updates the registered map when there is one, so memory sees the change too.
 * Otherwise it uses a map read from the file, or a new empty one when the file is missing. The
 * result is written back and a local SAVED or ERROR broadcast follows.
 */
package com.alnerio.newsongs;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under AUDIO_CACHE_FILENAME, else the file, is updated and saved. Started as a foreground service,
 * like the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String BROADCAST_PREFIX = "com.alnerio.newsongs.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.alnerio.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.alnerio.newsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alnerio.newsongs.extra.KEY");
        String path = intent.getStringExtra("com.alnerio.newsongs.extra.PATH");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the last path segment is kept, and getPath joins it with the Music folder
            // again. The state is set last, so a status listener already sees the file name and
            // the downloaded flag.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            save(this, filename, map);
            // SAVED carries every extra of the request; ERROR carries only the key.
            broadcast(intent, BROADCAST_PREFIX + "SAVED");
        } catch (IOException e) {
            broadcast(new Intent().putExtra("com.alnerio.newsongs.extra.KEY", key), BROADCAST_PREFIX + "ERROR");
        }
    }
}
