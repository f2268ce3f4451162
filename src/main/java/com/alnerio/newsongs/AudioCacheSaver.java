/*
 * Saves one registered cache map per intent on the IntentService worker. It answers with a local
 * broadcast ending in SAVED or ERROR that carries the file name. Each start request first puts the
 * service in the foreground with a saving notification. AudioCacheUpdater inherits both that step
 * and the broadcast helper.
 */
package com.alnerio.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name. It is started as
 * a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.alnerio.newsongs.extra.FILENAME";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    protected AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start request, before super queues the intent for onHandleIntent.
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is kept when no map is registered under the name, as well as when writing fails.
        String result = "ERROR";
        try {
            if (map != null) {
                save(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            // Reported as ERROR
        }
        broadcast(new Intent().putExtra(EXTRA_FILENAME, filename), "com.alnerio.newsongs.AudioCacheSaver.broadcast." + result);
    }

    /**
     * The cache file holds the map's items, in their order.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            synchronized (map) {
                out.writeObject(new LinkedHashMap<>(map.items));
            }
        }
    }

    /**
     * Copies every extra of the given intent into a new broadcast with the given action and the
     * default category.
     */
    final void broadcast(Intent extras, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
