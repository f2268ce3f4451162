/*
 * Keeps one in-memory AudioCacheMap as the current cache and drives separate loader, saver,
 * updater and downloader services through intents and local broadcasts. Requests arrive as
 * onStartCommand actions or as AudioCacheApi calls on a bound instance. Results come back to the
 * four inner receivers, which update item state in the current map, fire autoplay intents and send
 * AudioCache broadcasts of their own. A static registry maps cache file names to maps, and a map
 * is registered under a name before a saver is started with only that name. savingFilename and
 * loadingFilename block a repeat save or load of the same name, lastChangeTime against
 * lastSaveTime decides whether a save is needed, and foregroundCount with pendingDownloads decides
 * when the download notification comes down.
 */
package com.alnerio.newsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages a persistent audio cache, using helper services to do
 * the heavy lifting of loading, saving, and downloading network files
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    // Map of key = filename, value = item map
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * All four receivers are created and registered in onCreate, each only while its field is
     * null, and are unregistered and set back to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that currentMap belongs to. It stays empty until setCurrentCache
     * runs, and SAVE_CACHE and LOAD_CACHE requests without a name fall back to it.
     */
    private String cacheFilename = "";
    /**
     * Name of the file a save is running for. startSaver refuses a second save of this name, and
     * the saver receiver acts only on results carrying this name, then resets it to empty.
     */
    private String savingFilename;
    /**
     * Name of the file the last regular load was started for. startLoader refuses the same name
     * again, and the loader receiver clears it when that load ends.
     */
    private String loadingFilename;
    /**
     * A load waiting for a save to end. The saver receiver starts it after a SAVED, CANCELLED or
     * ERROR result, and startLoader clears it once the load starts.
     */
    private String queuedLoadFilename = "";
    /**
     * The two times are compared by hasUnsavedChanges. For example, a change at 1000 ms and a save
     * at 900 ms means unsaved, and a SAVED result at 1200 ms makes it clean again.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Built lazily and reused, so the starting notification and each progress update change the
     * same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service started or saw reported as downloading. The set is dropped to
     * null whenever it empties, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Every decrement site clamps this to zero, so it never stays negative.
     */
    private int foregroundCount;

    /**
     * Handed to each map this service creates or adopts. A file the map deletes itself becomes a
     * DELETED broadcast; a failed delete becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener =
            new AudioCacheMap.FileDeleteListener() {
                @Override
                public void onFileDeleted(String key, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Created with the field initializers. statusListener is declared further down and is still
     * null at this point, so onCreate attaches it.
     */
    private AudioCacheMap currentMap =
            new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);

    /**
     * Receives each status change after the STATUS_CHANGE broadcast, but only when it is non-null.
     */
    private AudioCacheApi.AudioCacheListener clientListener;

    /**
     * Attached to whichever map is current. Every state change it sees marks the cache dirty and
     * is relayed as a STATUS_CHANGE broadcast.
     */
    private AudioCacheApi.AudioCacheListener statusListener = new AudioCacheApi.AudioCacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState state) {
            // Setting this makes hasUnsavedChanges true, so saveIfChanged and ONLY_IF_CHANGED
            // saves will write the cache.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.alnerio.newsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum constant name, for example READY, because broadcast
            // extras carry a plain string here.
            intent.putExtra("com.alnerio.newsongs.extra.STATUS",
                    state.name());
            intent.putExtra("com.alnerio.newsongs.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (clientListener != null) {
                clientListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Obtained in onCreate. Every broadcast this service sends or receives goes through it, so
     * these broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity passed as the first constructor argument to every AudioCacheMap built in this
     * service.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Show an ongoing foreground notification
     * @param notification the notification
     */
    private void showForegroundNotification(Notification notification) {
        // One increment per startForeground call. Each finished, cancelled or failed tracked
        // download, and each request that starts no download, decrements it. stopForeground runs
        // only at zero, so the notification stays up while any other transfer is running.
        foregroundCount++;

        // Both this call and the PROGRESS handler use the same notification id, so progress
        // updates replace the foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register the cache map for a cache file name, or remove it if the map is null
     * @param filename the cache file name
     * @param map the map
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // A null or empty name is ignored, so the registry never holds an empty key.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                // The registry is created on first use. ConcurrentHashMap allows reads from other
                // threads while entries change, and it rejects null keys and values, which the
                // checks around this line keep out.
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                // Passing a null map removes the entry instead of storing it.
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Get the cache map for a particular cache file name
     * @param filename the cache file name
     * @return the map
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, when the registry has not been created yet, or
        // when nothing is registered under the name.
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    /**
     * Stores a "notfound_"-prefixed flag for the name in the private "AudioCacheService"
     * preferences. mergeAndDeleteCache reads this flag and refuses to load any name that carries
     * it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" +
                            filename, true);
                    // apply queues the preference write without waiting for it to finish.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for a name only when no save of that same name is already running.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered under the name before the saver starts, so the name in the
            // intent resolves through getCacheMap to this map.
            putCacheMap(filename, map);
            intent.putExtra("com.alnerio.newsongs.extra.FILENAME", filename);
            // Set before the start, so a second call for the same name is refused until a saver
            // result clears it.
            savingFilename = filename;

            // startForegroundService is used here; from Android O on, this requires the started
            // service to enter the foreground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Make the map registered for the file name the current cache map, creating and loading one if missing
     * @param filename the cache file name
     * @param newIfMissing whether to merge the previous current map into an existing map
     */
    private void setCurrentCache(String filename, boolean newIfMissing) {
        // Uses the registered map for the name when there is one, and otherwise creates an empty
        // map and starts a load for it.
        AudioCacheMap newCache = getCacheMap(filename);

        if (newCache == null) {
            // Not found; create a new one for this file name and load it
            currentMap = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);
            currentMap.statusListener = statusListener;
            putCacheMap(filename, currentMap);

            startLoader(filename);
        } else {
            // An adopted map gets this service's listeners, so its deletions and state changes are
            // broadcast.
            newCache.deleteListener = fileDeleteListener;
            newCache.statusListener = statusListener;

            // The previous current map is passed to merge on the registered map only when asked
            // and only when they are two different objects. For example, switchCacheFile asks for
            // this when no file name was set yet, so items added before a file was chosen are
            // kept.
            if (newIfMissing && currentMap != null && newCache != currentMap) {
                newCache.merge(currentMap);
            }

            currentMap = newCache;
        }

        // Set in both branches, so later saves, downloads and receiver checks all refer to this
        // name.
        cacheFilename = filename;
    }

    /**
     * Does nothing when nothing changed since the last save. If cacheFilename is empty, startSaver
     * rejects the empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(cacheFilename, currentMap);
        }
    }

    /**
     * Sent by startDownload when the requested file already exists on disk, carrying the key and
     * its path.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alnerio.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnerio.newsongs.extra.FROM_URI", key);
        intent.putExtra("com.alnerio.newsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A strict comparison: both times start at zero, so this is false until the first status
     * change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * The notification is ongoing and alerts only once, so repeated progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Always saves currentMap, whatever name is given. A SAVE_CACHE request with another name
     * therefore writes the current map under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Uses an ArraySet, so a repeated key is stored once and removed by a single remove call.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // The set is created on demand, because the receivers set it back to null whenever it
            // empties.
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return an extension of Binder that gives clients access to this instance
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be obtained before any receiver below is registered with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on, so the channel is created only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY map, with a fresh one, so the status
        // listener below is never attached to EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);
        }

        // The listener is attached here because it was still null when currentMap was initialized.
        currentMap.statusListener = statusListener;

        // Listens for all five FileDownloader results; every one of them is handled in
        // FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.alnerio.newsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alnerio.newsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alnerio.newsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alnerio.newsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alnerio.newsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listens for the three AudioCacheSaver outcomes; each of them clears savingFilename for a
        // matching name.
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.alnerio.newsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alnerio.newsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alnerio.newsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the saving name, so no stale name blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.alnerio.newsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alnerio.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alnerio.newsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alnerio.newsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the loading name, so the first startLoader call is not refused.
                loadingFilename = "";
            }
        }

        // Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts when a
        // download belongs to a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.alnerio.newsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alnerio.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alnerio.newsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no helper result reaches the service while it
        // is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is started after the saver receiver is gone, so its SAVED result is no longer
        // received here and lastSaveTime is not updated.
        saveIfChanged();

        // Detach our listeners from the map
        if (currentMap != null) {
            // The map may still be held in the static registry. Detaching the listeners stops it
            // from calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        // Clearing the field turns the AudioCacheApi methods below into their empty-result
        // branches.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the start, save, load, download and delete actions
     * @param intent
     * @param flags
     * @param startId
     * @return one of the START constants to indicate that we don't need to stick around if killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each recognised action runs one handler. An unknown action is ignored, and the service
        // never asks to be restarted.
        String action = intent.getAction();

        // START only brings the service up; nothing else happens.
        if (action.equals("com.alnerio.newsongs.AudioCache.action.START")) {
            // Don't do anything special
        } else {
            // SAVE_CACHE falls back to the current file name when no name is given.
            if (action.equals("com.alnerio.newsongs.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.alnerio.newsongs.extra.FILENAME");

                if ((filename == null || filename.length() == 0) && cacheFilename != null &&
                        cacheFilename.length() > 0) {
                    filename = cacheFilename;
                }

                // With ONLY_IF_CHANGED set, the save runs only when the cache has unsaved changes.
                // Without it, the save always runs.
                if (!intent.getBooleanExtra("com.alnerio.newsongs.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                // LOAD_CACHE also falls back to the current name. A LOADED result is applied only
                // while that name is still current.
                if (action.equals("com.alnerio.newsongs.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.alnerio.newsongs.extra.FILENAME");

                    if ((filename == null || filename.length() == 0) && cacheFilename != null &&
                            cacheFilename.length() > 0) {
                        filename = cacheFilename;
                    }

                    // If the name is already loading, startLoader ignores this request.
                    startLoader(filename);
                } else {
                    // SET_ITEM is accepted and does nothing.
                    if (!action.equals("com.alnerio.newsongs.AudioCache.action.SET_ITEM")) {
                        // DOWNLOAD passes its key, overwrite flag and autoplay settings on to
                        // startDownload, and the boolean result is dropped.
                        if (action.equals("com.alnerio.newsongs.AudioCache.action.DOWNLOAD")) {
                            String key =
                                    intent.getStringExtra("com.alnerio.newsongs.extra.FROM_URI");
                            boolean overwrite =
                                    intent.getBooleanExtra("com.alnerio.newsongs.extra.OVERWRITE", false);
                            boolean autoplay =
                                    intent.getBooleanExtra("com.alnerio.newsongs.extra.AUTOPLAY", false);
                            // The PendingIntent is fired later, when the download or the update
                            // for another cache file completes.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alnerio.newsongs.extra.AUTOPLAY_INTENT");

                            startDownload(key, overwrite, autoplay, autoplayIntent);
                        } else {
                            if (action.equals("com.alnerio.newsongs.AudioCache.action.DELETE")) {
                                // DELETE goes through deleteItem, so the same checks apply as for
                                // bound callers.
                                deleteItem(intent.getStringExtra("com.alnerio.newsongs.extra.FROM_URI"));
                            }
                        }
                    }
                }
            }
        }

        // Don't schedule this service if it is killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Keep this so we can be re-bound in the future
        return true;
    }

    /**
     * Load the new cache file and swap the old out when done
     * @param filename the file to load
     */
    final void startLoader(String filename) {
        // Disallow starting a loader on the same file until it's done
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // Only one loading name is tracked. Starting a load for a different name replaces it,
            // and failure or cancel results for the earlier name are then ignored.
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.alnerio.newsongs.extra.FILENAME", filename);
            // Recorded before the start, so a second request for the same name is refused until
            // the loader receiver clears it.
            loadingFilename = filename;

            startService(intent);

            // If this load was the one waiting for a save, it is no longer waiting.
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }


    /**
     * This and the next three setters forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    /**
     * Sets progress and state together in a single call on the current map.
     */
    @Override
    public final void setItemProgressState(String key, int progress, CacheItem.CacheItemState state) {
        if (currentMap != null) {
            currentMap.setProgressAndState(key, progress, state);
        }
    }

    /**
     * State changes made through the map reach statusListener when it is attached to that map.
     */
    @Override
    public final void setItemState(String key, CacheItem.CacheItemState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    /**
     * Marks the item as having a file on disk, or not.
     */
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Sends the same LOADED broadcast that the loader receiver builds inline.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alnerio.newsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnerio.newsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alnerio.newsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnerio.newsongs.extra.FROM_URI", key);
        intent.putExtra("com.alnerio.newsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alnerio.newsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnerio.newsongs.extra.FROM_URI", key);
        intent.putExtra("com.alnerio.newsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE extra and no message. It is used for
     * saver and loader failures and for download errors that come without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alnerio.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnerio.newsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key as FILE and a readable message, for example the delete failure text naming
     * the path.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.alnerio.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnerio.newsongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alnerio.newsongs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a tracked save or load reports CANCELLED.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alnerio.newsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnerio.newsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void switchCacheFile(String filename) {
        // An empty name is ignored.
        if (filename.length() > 0) {
            // Once onDestroy has cleared the map, the old cache is neither registered nor saved,
            // and the switch goes straight to setCurrentCache.
            if (currentMap != null) {
                if (filename.equals(cacheFilename)) {
                    return;
                }

                // With no current file name, the new file adopts the unnamed map's items through a
                // merge.
                if (cacheFilename == null || cacheFilename.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }

                // Without allowing the current cache to drain, swap it out
                putCacheMap(cacheFilename, currentMap);
                saveCache(cacheFilename);
            }

            setCurrentCache(filename, false);
        }
    }

    /**
     * True only for a non-null key still in the pending set.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean downloadFile(String key) {
        // A plain download: no overwrite, no autoplay.
        return startDownload(key, false, false, null);
    }

    @Override
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Ignore if issued again
        if (isPending(key)) {
            // A repeat request returns before the notification, so foregroundCount is not raised
            // twice for one key.
            return true;
        }

        // Launch this priority service as a foreground service and display a progress notification
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // The download needs a current map and a non-empty key. Every other case falls to the
        // bottom, which undoes the count.
        if (currentMap != null && key != null && key.length() > 0) {
            // Without overwrite, a cached item whose file still exists is answered from disk. If
            // the file is gone, the code goes on and downloads it again.
            if (!overwrite && currentMap.isCached(key)) {
                String path = currentMap.getPath(key);
                if (new File(path).exists()) {
                    // Already downloaded
                    currentMap.setState(key, CacheItem.CacheItemState.READY);

                    broadcastAlreadyInCache(key, path);

                    // Nothing is downloaded, so the count raised above is taken back
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        stopForeground(true);
                    }
                    return true;
                }
            }


            // The download is not cached; download it using a separate service
            if (NetworkUtils.isReady()) {
                // QUEUED is set first, so listeners see the item queued before the downloader
                // starts.
                currentMap.setState(key, CacheItem.CacheItemState.QUEUED);
                // Makes sure the cache directory exists; the mkdirs result is not checked.
                new File(currentMap.getDirectory()).mkdirs();

                // The file name is stored on the item before TO_PATH is read, so getPath returns
                // the download destination.
                String filename = currentMap.makeFilename(key);

                // Make sure the path and filename were set before starting the downloader

                currentMap.setFilename(key, filename);

                // The request goes to FileDownloader with the source key and the destination path.
                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.alnerio.newsongs.extra.FROM_URI", key);
                downloadIntent.putExtra("com.alnerio.newsongs.extra.TO_PATH", currentMap.getPath(key));
                // Asks for audio and lists text/html as unacceptable, so an HTML page served in
                // place of audio can be rejected.
                downloadIntent.putExtra("com.alnerio.newsongs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.alnerio.newsongs.extra.AUTOPLAY", autoplay);
                // Carries the cache file name, so the receivers can tell whether a result still
                // belongs to the current cache after a switch.
                downloadIntent.putExtra("com.alnerio.newsongs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                downloadIntent.putExtra("com.alnerio.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.alnerio.newsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                downloadIntent.putExtra("com.alnerio.newsongs.extra.OVERWRITE", false);

                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.alnerio.newsongs.extra.UNACCEPTABLE_MIME_TYPES",
                        mimes
                );

                // The key is added to the pending set right after the start, so its DOWNLOADED,
                // CANCELLED or ERROR result lowers the foreground count.
                startService(downloadIntent);

                // Track the download until the downloader reports back
                addPendingDownload(key);

                return true;
            }
        }

        // Reached for a null or empty key, a null currentMap, or a network that is not ready; the
        // item state is left unchanged, and the count raised above is taken back.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;

            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns an empty string once the map has been cleared.
     */
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled; any other state is ignored without an
        // error.
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.CacheItemState state = currentMap.getState(key);
            if (state == CacheItem.CacheItemState.QUEUED ||
                    state == CacheItem.CacheItemState.DOWNLOADING) {
                // The CANCEL action carries the key, a timestamp and the cache name. The
                // downloader's CANCELLED broadcast then updates state and the foreground count.
                Intent intent = new Intent("com.alnerio.newsongs.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.alnerio.newsongs.extra.FROM_URI", key);
                intent.putExtra("com.alnerio.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.alnerio.newsongs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String key) {
        // Deleting also requires NetworkUtils.isReady; otherwise the call returns false and leaves
        // the item untouched.
        if (currentMap != null && key != null && key.length() > 0 && NetworkUtils.isReady()) {
            // Returns true for any cached key, even when the path is empty or the later delete
            // fails. The outcome arrives as a broadcast.
            if (currentMap.isCached(key)) {
                final String path = currentMap.getPath(key);

                // An empty path changes nothing but still returns true.
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // An existing file is deleted in FileDeleteTask. Only a successful delete
                        // resets the item and sends DELETED; a failure sends an ERROR message
                        // naming the path.
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean deleted) {
                                        if (deleted) {
                                            currentMap.setDownloaded(key, false);
                                            currentMap.setState(key, CacheItem.CacheItemState.READY);

                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        );
                        task.execute(path);
                    } else {
                        // A file already missing from disk resets the item right away, with no
                        // DELETED broadcast.
                        currentMap.setDownloaded(key, false);
                        currentMap.setState(key, CacheItem.CacheItemState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Without a map, CacheItem.empty() is returned instead of null.
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean containsItem(String key) {
        // These lookups return false, or an empty string, when the map is gone, instead of
        // failing.
        if (currentMap != null) {
            return currentMap.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getItemName(String key) {
        if (currentMap != null) {
            return currentMap.getName(key);
        } else {
            return "";
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads saved into a cache file other than the
     * current one. On SAVED, it fires autoplay and then settles the pending key and foreground
     * count the same way as FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A SAVED result without a key is ignored.
            if ("com.alnerio.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.alnerio.newsongs.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.alnerio.newsongs.extra.PATH");

                    // Start playback on completion
                    if (intent.getBooleanExtra("com.alnerio.newsongs.extra.AUTOPLAY", false)) {
                        // The autoplay PendingIntent arrives with the updater broadcast; if it has
                        // been cancelled, the exception is swallowed.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alnerio.newsongs.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Only a pending key lowers the foreground count. Otherwise the DOWNLOADED
                    // broadcast is still sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Example: two pending downloads, count 2. The first result leaves 1 and
                        // the notification stays; the second reaches 0.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Saves once the last transfer has ended, before the notification is
                            // removed.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.alnerio.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.alnerio.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A cancelled or failed update counts as finished for a pending key. It sends no
                // broadcast of its own.
                String key = intent.getStringExtra("com.alnerio.newsongs.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Relays FileDownloader progress and results. A result is applied to the current map when it
     * came from the current cache file or when the current map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // DOWNLOADING has its own if; DOWNLOADED begins a separate chain whose else branches
            // cover PROGRESS, CANCELLED and ERROR.
            String action = intent.getAction();

            // Whether the broadcast concerns the current cache file
            String filename = intent.getStringExtra("com.alnerio.newsongs.extra.AUDIO_CACHE_FILENAME");
            boolean serviceIsForeground = false;

            // Example: a download started under "a", then the cache switched to "b".
            // isCurrentCache is false, and the result touches the current map only if "b" also
            // holds the key.
            boolean isCurrentCache = filename != null && filename.equals(cacheFilename);

            if ("com.alnerio.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.alnerio.newsongs.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // Not for us if the item wasn't enqueued by us
                    if (isCurrentCache || currentMap.contains(key)) {
                        String path = intent.getStringExtra("com.alnerio.newsongs.extra.TO_PATH");

                        // Marks the item as DOWNLOADING, adds the key to the pending set and
                        // relays the broadcast with key and path.
                        currentMap.setState(key, CacheItem.CacheItemState.DOWNLOADING);

                        // A download reported here is tracked even if another request started it,
                        // but the foreground count is not raised for it.
                        addPendingDownload(key);

                        Intent outIntent = new Intent();
                        outIntent.setAction("com.alnerio.newsongs.AudioCache.broadcast.DOWNLOADING");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.alnerio.newsongs.extra.FROM_URI", key);
                        outIntent.putExtra("com.alnerio.newsongs.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(outIntent);

                    }
                }
            }

            // For DOWNLOADED, the current-map update and the hand-off to AudioCacheUpdater are
            // separate checks. When the map holds the key but the names differ, both run.
            if ("com.alnerio.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.alnerio.newsongs.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // Ignore if it wasn't enqueued by us
                    if (isCurrentCache || currentMap.contains(key)) {

                        String path = intent.getStringExtra("com.alnerio.newsongs.extra.TO_PATH");

                        // The downloaded flag is set before the state changes, so the DOWNLOADED
                        // state is only reported for an item already marked as having its file.
                        currentMap.setDownloaded(key, true);
                        currentMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);

                        // Start playback on completion
                        if (intent.getBooleanExtra("com.alnerio.newsongs.extra.AUTOPLAY", false)) {
                            // Autoplay fires before the DOWNLOADED broadcast is sent.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alnerio.newsongs.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Reduce foreground call count
                        if (isCurrentCache || isPending(key)) {
                            serviceIsForeground = true;
                        }

                        // Remove from the key map
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);


                        // The count is lowered only for current-cache or pending results, which
                        // stand for downloads this service started.
                        if (serviceIsForeground) {
                            foregroundCount--;
                            // NB: We do not want to stop this if other transfers are ongoing
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }

                    }

                    // Otherwise update the item in its own cache file
                    if (!isCurrentCache) {
                        // A download for another cache file is saved into that file by
                        // AudioCacheUpdater, and only when the file name, key and path are all
                        // non-empty.
                        String path = intent.getStringExtra("com.alnerio.newsongs.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // Just save it; don't initiate a full merge with the current cache
                            Intent outIntent = new Intent("com.alnerio.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            // All extras from the downloader broadcast are copied, so AUTOPLAY and
                            // AUTOPLAY_INTENT go along to the updater.
                            if (intent != null) {
                                outIntent.putExtras(intent.getExtras());
                            }

                            // The three named extras are set after the copy, so these values win
                            // over any copied ones.
                            outIntent.putExtra("com.alnerio.newsongs.extra.AUDIO_CACHE_FILENAME", filename);
                            outIntent.putExtra("com.alnerio.newsongs.extra.KEY", key);
                            outIntent.putExtra("com.alnerio.newsongs.extra.PATH", path);

                            // Start the foreground service
                            ContextCompat.startForegroundService(AudioCacheService.this, outIntent);
                        }
                    }
                }
            } else {
                // PROGRESS only updates the notification text and bar; item state is left alone.
                if ("com.alnerio.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                     String key = intent.getStringExtra("com.alnerio.newsongs.extra.FROM_URI");

                    if (key != null && key.length() > 0) {
                        // Ignore if it wasn't enqueued by us
                        if (isCurrentCache || currentMap.contains(key)) {
                            // Both byte counts default to 0 when missing.
                            long progress =
                                intent.getLongExtra("com.alnerio.newsongs.extra.PROGRESS_BYTES", 0);
                            long total =
                                intent.getLongExtra("com.alnerio.newsongs.extra.TOTAL_BYTES", 0);

                            // Update notification text
                            String path =
                                intent.getStringExtra("com.alnerio.newsongs.extra.TO_PATH");

                            // Uses the last path segment as the notification text. For example
                            // "dir/song.mp3" gives "song.mp3"; a path with no separator is used
                            // whole; a null path gives an empty text.
                            String file = "";
                            if (path != null) {
                                // A backslash is tried only when the path has no forward slash.
                                int slash = path.lastIndexOf('/');

                                if (slash < 0) {
                                    slash = path.lastIndexOf('\\');
                                }

                                if (slash >= 0) {
                                    file = path.substring(slash + 1);
                                } else {
                                    file = path;
                                }
                            }

                            // The byte counts are cast to int for setProgress.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(file)
                                    .setProgress((int) total, (int) progress, false).build();

                            // Posted under the foreground notification's id, so it updates that
                            // notification in place.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else {
                    // CANCELLED sets the item state. The pending key and the foreground count are
                    // settled only for current-cache or pending downloads.
                    if ("com.alnerio.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String key = intent.getStringExtra("com.alnerio.newsongs.extra.FROM_URI");

                        if (key != null && key.length() > 0) {
                            // Not for us if the item wasn't enqueued by us
                            if (isCurrentCache || currentMap.contains(key)) {

                                currentMap.setState(key, CacheItem.CacheItemState.CANCELLED);

                                // Checked before the key is removed, because isPending depends on
                                // the set.
                                boolean serviceWasForeground = isCurrentCache || isPending(key);

                                if (serviceWasForeground) {
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(key);

                                        if (pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }

                                    foregroundCount--;
                                    if (foregroundCount <= 0) {
                                        foregroundCount = 0;

                                        saveIfChanged();

                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    } else {
                        // ERROR sets the item state and relays the downloader's message; an empty
                        // message falls back to a generic error.
                        if ("com.alnerio.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                            String key = intent.getStringExtra("com.alnerio.newsongs.extra.FROM_URI");

                            if (key != null && key.length() > 0) {
                                // Not for us if the item wasn't enqueued by us
                                if (isCurrentCache || currentMap.contains(key)) {

                                    // The state is set before the error broadcast is sent.
                                    currentMap.setState(key, CacheItem.CacheItemState.ERROR);

                                    String error = intent.getStringExtra("com.alnerio.newsongs.extra.ERROR_MESSAGE");
                                    if (error != null && error.length() > 0) {
                                        Intent statusIntent = new Intent();
                                        statusIntent.setAction("com.alnerio.newsongs.AudioCache.broadcast.ERROR");
                                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        statusIntent.putExtra("com.alnerio.newsongs.extra.ERROR_MESSAGE", error);
                                        statusIntent.putExtra("com.alnerio.newsongs.extra.FILE", key);
                                        localBroadcastManager.sendBroadcast(statusIntent);
                                    } else {
                                        broadcastError();
                                    }

                                    // Same rule as CANCELLED: only current-cache or pending
                                    // downloads lower the count.
                                    serviceIsForeground = isCurrentCache || isPending(key);

                                    if (serviceIsForeground) {
                                        if (pendingDownloads != null) {
                                            pendingDownloads.remove(key);

                                            if (pendingDownloads.isEmpty()) {
                                                pendingDownloads = null;
                                            }
                                        }

                                        foregroundCount--;
                                        if (foregroundCount <= 0) {
                                            foregroundCount = 0;

                                            saveIfChanged();

                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. A result for any name other than savingFilename is
     * ignored, so an older save cannot clear a newer one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On SAVED, lastSaveTime is stamped and the SAVED broadcast is relayed.
            if ("com.alnerio.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alnerio.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the time the result arrived, not the time the save started.
                    lastSaveTime = System.currentTimeMillis();

                    Intent outIntent = new Intent();
                    outIntent.setAction("com.alnerio.newsongs.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.alnerio.newsongs.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(outIntent);

                    // Clearing the name allows the next save of this file.
                    savingFilename = "";

                    // Start a load that was queued because the save was in progress
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // Each of the three outcomes starts the waiting load, so one cancelled or
                        // failed save does not stall it.
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else {
                // CANCELLED relays a cancel broadcast and then frees the name.
                if ("com.alnerio.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.alnerio.newsongs.extra.FILENAME");

                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastCancelled(filename);

                        savingFilename = "";

                        // Start a load that was queued because the save was in progress
                        if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                            startLoader(queuedLoadFilename);
                            queuedLoadFilename = "";
                        }
                    }
                } else {
                    // ERROR sends the generic error and then frees the name.
                    if ("com.alnerio.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.alnerio.newsongs.extra.FILENAME");

                        if (filename != null && filename.equals(savingFilename)) {
                            broadcastError();

                            savingFilename = "";

                            // Start a load that was queued because the save was in progress
                            if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                                startLoader(queuedLoadFilename);
                                queuedLoadFilename = "";
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. MERGE_AND_DELETE loads, started by mergeAndDeleteCache,
     * fold a foreign cache file into the current cache; regular loads install a map for the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED result without a file name is ignored.
            if ("com.alnerio.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alnerio.newsongs.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge results for the current file name are ignored, as is a name with no
                    // registered map.
                    if (intent.getBooleanExtra("com.alnerio.newsongs.extra.MERGE_AND_DELETE", false)) {
                        boolean doNotifyForeignLoaded = false;

                        // Only a foreign file is merged, never the current cache itself.
                        if (filename != null && filename.length() > 0 && !filename.equals(cacheFilename)) {
                            // Relies on a map being registered under the loaded file's name; if
                            // none is, nothing is merged and nothing is broadcast.
                            AudioCacheMap fromCacheMap = getCacheMap(filename);

                            if (fromCacheMap != null) {
                                doNotifyForeignLoaded = true;

                                // Set up listeners for a valid map
                                if (fromCacheMap != null) {
                                    // The loaded map gets this service's listeners before it
                                    // replaces the current map.
                                    fromCacheMap.deleteListener = fileDeleteListener;
                                    fromCacheMap.statusListener = statusListener;

                                    // The current items are passed to merge on the loaded map, and
                                    // the loaded map then becomes current.
                                    if (fromCacheMap != currentMap && currentMap != null) {
                                        fromCacheMap.merge(currentMap);
                                    }

                                    currentMap = fromCacheMap;

                                    // Registered again under the current name, so getCacheMap for
                                    // cacheFilename returns the merged map.
                                    putCacheMap(cacheFilename, currentMap);
                                }

                                // Delete the loaded file
                                File file = getFileStreamPath(filename);
                                // The source file is located in the app's private file storage and
                                // deleted in the background; the delete result is ignored.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean deleted) {
                                                    // The result is not used
                                                }
                                            }
                                    );
                                    task.execute(path);
                                }

                                // Ensure this is not loaded in the future
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the unique mapping to the filename
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Drops the registry entry for the merged file, so its map is
                                    // reachable only as the current map.
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        // The LOADED broadcast goes out only when a merge actually happened.
                        if (doNotifyForeignLoaded) {
                            // Marks the cache dirty, so the next save writes the merged items into
                            // the current file.
                            lastChangeTime = System.currentTimeMillis();

                            Intent outIntent = new Intent();
                            outIntent.setAction("com.alnerio.newsongs.AudioCache.broadcast.LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.alnerio.newsongs.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(outIntent);
                        }

                    } else {
                        // A regular load for a file that is no longer current is dropped, and
                        // frees its name for the next load.
                        // setCurrentCache merges the map that was current during the load into the
                        // map registered under this name, when the two differ.
                        if (filename.equals(cacheFilename)) {
                            // Substitute in place or at least create a new one
                            setCurrentCache(filename, true);

                            // Loading a queued file
                            if (filename.equals(queuedLoadFilename)) {
                                // The waiting load is now done, so it no longer waits.
                                queuedLoadFilename = "";
                            }

                            // Marking the cache dirty after a load makes the next saveIfChanged
                            // write the map back.
                            lastChangeTime = System.currentTimeMillis();

                            Intent outIntent = new Intent();
                            outIntent.setAction("com.alnerio.newsongs.AudioCache.broadcast.LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.alnerio.newsongs.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(outIntent);

                            // Frees the name so the same file can be loaded again.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // A result for a file that is no longer current still frees its
                            // loading name.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.alnerio.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel result is broadcast only for the load currently tracked.
                String filename = intent.getStringExtra("com.alnerio.newsongs.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.alnerio.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.alnerio.newsongs.extra.FILENAME");

                // For a merge, a missing file is flagged, so mergeAndDeleteCache never tries it
                // again. For a regular load, an error is sent, and the empty map made in
                // setCurrentCache stays current.
                if (intent.getBooleanExtra("com.alnerio.newsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Only the tracked load turns into an error broadcast.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.alnerio.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alnerio.newsongs.extra.FILENAME");

                // Errors from merge loads are dropped without a broadcast, because a merge has no
                // effect on the current cache until it succeeds.
                if (!intent.getBooleanExtra("com.alnerio.newsongs.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Starts a merge load for another cache file, unless it is flagged as not found or is the
     * current file. The LOADED handler does the merge and the deletion.
     */
    public final void mergeAndDeleteCache(String fromFilename) {
        if (fromFilename.length() > 0) {
            // canLoad becomes false when the name is empty or when the not-found flag is set.
            boolean canLoad = false;

            if ((canLoad = fromFilename != null && fromFilename.length() > 0) && canLoad) {
                // Reads the same flag that markNotFound writes.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    canLoad = !prefs.getBoolean("notfound_" +
                            fromFilename, false);
                }
            }

            // But do not merge if it is the current cache
            if (canLoad && !fromFilename.equals(cacheFilename)) {
                // loadingFilename is not set here, so a merge load neither blocks nor is blocked
                // by a regular startLoader.
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.alnerio.newsongs.extra.FILENAME", fromFilename);
                // This flag sends the result to the merge branch of the loader receiver.
                intent.putExtra("com.alnerio.newsongs.extra.MERGE_AND_DELETE", true);

                // Let it free-wheel; completion or failure of this operation by itself is irrelevant
                // to the current contents of the cache
                startService(intent);
            }
        }
    }
}
