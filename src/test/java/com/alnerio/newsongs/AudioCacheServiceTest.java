/*
 * Drives AudioCacheService end to end. Each test calls the bound AudioCacheApi or starts intents,
 * then calls received(), which lets the Host finish the queued work and deliver local broadcasts,
 * and then checks broadcast names, item states and files on disk. The local HTTP server supplies
 * the bytes that are downloaded. The Host field is built before setUp, so the listener registers
 * on a fresh LocalBroadcastManager. Downloads only run inside received(), which lets a test cancel
 * a download or switch cache files while it is still queued.
 */
package com.alnerio.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService, run through its intents and its bound AudioCacheApi, with its helper
 * services; a server on this machine serves the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * received() strips this prefix, so tests compare short names such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.alnerio.newsongs.AudioCache.broadcast.";

    private final Host host = new Host();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private AudioCacheApi api;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Each path is served as its own content: audio, or a page for .html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the path itself, so downloading song.mp3 stores the bytes "/song.mp3".
            // The .html type gives refusedTypeIsAnError a response the service rejects.
            byte[] body = path.getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        broadcasts = Host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() throws Exception {
        service = host.service(AudioCacheService.class);
        // onBind is called directly with an empty Intent, and the binder's getService result is
        // cast to the API the tests use.
        api = (AudioCacheApi) ((LocalBinder<?>) service.onBind(new Intent())).getService();
    }

    /**
     * The names of the broadcasts received since the last call.
     */
    private List<String> received() throws Exception {
        // Runs started services, their worker queues and the main looper first, so every broadcast
        // they cause is already in the list.
        host.run();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(BROADCAST.length()));
        }
        // Clearing means each call returns only the broadcasts since the previous call, so some
        // tests call received() just to discard them.
        broadcasts.clear();
        return names;
    }

    private String download(String name) throws Exception {
        // The request must be accepted here; the download itself runs only at the next received().
        assertTrue(api.startDownload(base + name, false, false, null));
        return base + name;
    }

    @Test
    public void downloadThenAlreadyInCache() throws Exception {
        String url = download("song.mp3");
        assertEquals(List.of("DOWNLOADED"), received());
        assertTrue(api.isCached(url));
        assertEquals("/song.mp3", new String(Files.readAllBytes(new File(api.getFilePath(url)).toPath())));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, api.getItem(url).state);

        download("song.mp3");
        assertEquals(List.of("ALREADY_IN_CACHE"), received());
        // After the second request is answered from the cache, the service is expected to have
        // left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeIsAnError() throws Exception {
        String url = download("page.html");
        assertEquals(List.of("ERROR"), received());
        assertEquals(CacheItem.CacheItemState.ERROR, api.getItem(url).state);
        assertFalse(api.isCached(url));
        assertFalse(new File(api.getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        String url = download("cancelled.mp3");
        // The cancel comes before any Host run, while the download intent is still queued, so no
        // broadcast at all is expected.
        api.cancelDownload(url);
        assertEquals(List.of(), received());
        assertEquals(CacheItem.CacheItemState.CANCELLED, api.getItem(url).state);
        assertFalse(new File(api.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        String url = download("deleted.mp3");
        received();
        // The path is read while the item still exists, so the file can be checked after deletion.
        String path = api.getFilePath(url);
        assertTrue(api.deleteItem(url));
        assertEquals(List.of("DELETED"), received());
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackOnSwitch() throws Exception {
        api.switchCacheFile("saved");
        String url = download("kept.mp3");
        received();
        // SAVE_CACHE is sent through the application the way the app would send it, and it is
        // handled at the next received().
        RuntimeEnvironment.getApplication().startService(new Intent("com.alnerio.newsongs.AudioCache.action.SAVE_CACHE")
                .setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        assertEquals(List.of("SAVED"), received());

        // A new process: nothing is registered and a new service starts.
        AudioCacheService.putCacheMap("saved", null);
        // stop runs onDestroy, and the new service from start() sees neither the old map nor the
        // old instance, so only the file can bring the item back.
        host.stop(AudioCacheService.class);
        start();
        assertFalse(api.containsItem(url));
        api.switchCacheFile("saved");
        assertEquals(List.of("LOADED"), received());
        assertTrue(api.isCached(url));
    }

    @Test
    public void switchKeepsEachFilesItems() throws Exception {
        api.switchCacheFile("first");
        String url = download("first.mp3");
        received();
        api.switchCacheFile("second");
        received();
        // Leaving the file "first" writes it to the app's files directory.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("first").exists());
        assertFalse(api.containsItem(url));
        api.switchCacheFile("first");
        received();
        assertTrue(api.isCached(url));

        // A load that ends after its file stopped being current does not hold up the next one.
        Intent load = new Intent("com.alnerio.newsongs.AudioCache.action.LOAD_CACHE").setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        api.switchCacheFile("second");
        // The switch to "second" has already happened by the time this queued LOAD_CACHE for
        // "first" is handled inside received().
        RuntimeEnvironment.getApplication().startService(new Intent(load).putExtra("com.alnerio.newsongs.extra.FILENAME", "first"));
        assertFalse(received().contains("LOADED"));
        api.switchCacheFile("first");
        // This copy has no FILENAME extra; with "first" current, LOADED is expected.
        RuntimeEnvironment.getApplication().startService(load);
        assertTrue(received().contains("LOADED"));
    }

    @Test
    public void mergeAndDeleteCacheTakesOtherFilesItems() throws Exception {
        api.switchCacheFile("from");
        String from = download("from.mp3");
        received();
        api.switchCacheFile("into");
        String into = download("into.mp3");
        received();
        // Called on the service directly rather than through an intent; its LOADED broadcast
        // appears at the next received().
        service.mergeAndDeleteCache("from");
        assertEquals(List.of("LOADED"), received());
        assertTrue(api.isCached(from) && api.isCached(into));
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("from").exists());
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedThere() throws Exception {
        api.switchCacheFile("other");
        String url = download("other.mp3");
        // The switch happens while the download is still queued. DOWNLOADED still arrives, and the
        // item is expected both in the in-memory map for "other" and in the file AudioCacheLoader
        // reads.
        api.switchCacheFile("current");
        assertTrue(received().contains("DOWNLOADED"));
        assertFalse(api.containsItem(url));
        assertTrue(AudioCacheService.getCacheMap("other").isCached(url));
        assertTrue(AudioCacheLoader.load(RuntimeEnvironment.getApplication(), "other").isCached(url));
    }

    @Test
    public void pastCapacityOldestFileIsDeleted() throws Exception {
        String url = download("oldest.mp3");
        received();
        String path = api.getFilePath(url);
        // With a capacity of N, this adds N queued keys, key0 to keyN-1, after the one downloaded
        // item, making N+1 in all. The oldest item, the downloaded one, is expected to be evicted
        // with DELETED and its file removed.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            api.setItemState("key" + i, CacheItem.CacheItemState.QUEUED);
        }
        assertEquals(List.of("DELETED"), received());
        assertFalse(new File(path).exists());
        assertFalse(api.containsItem(url));
    }
}
