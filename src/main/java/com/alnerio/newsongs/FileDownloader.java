/*
 * Download requests run one by one on the worker. Cancel requests are recorded on the main thread
 * as they arrive, so a cancel can reach work that is already queued or running. A download intent
 * has no action and supplies the source URL, the target path, a request timestamp and options for
 * overwrite, the Accept header and refused MIME types. Every broadcast copies the request's extras
 * under an action ending in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.alnerio.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH one intent at a time on its worker thread, and reports the
 * progress and outcome through local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.alnerio.newsongs.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.alnerio.newsongs.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.alnerio.newsongs.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.alnerio.newsongs.extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Time of the latest cancel by URL; it cancels the downloads requested up to that time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, so a cancel reaches a download that is queued or
        // running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp uses the current time, which cancels every earlier
            // request for that URL.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand queues cancel intents too; any intent with an action ends here
        // without work.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        File to = new File(intent.getStringExtra("com.alnerio.newsongs.extra.TO_PATH"));
        // A request without a timestamp counts as 0, so any cancel ever recorded for its URL stops
        // it.
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(from, requested)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // This error is raised before the try block, so the existing file is kept.
        if (to.exists() && !intent.getBooleanExtra("com.alnerio.newsongs.extra.OVERWRITE", false)) {
            broadcastError(intent, to + " exists");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.alnerio.newsongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.alnerio.newsongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the part before the first semicolon is compared, lowercased: audio/mpeg;
            // charset=x becomes audio/mpeg. The refused list must therefore hold lowercase types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable type " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk always report. Later reports are at least 500 ms
            // apart, so the last bytes read may go unreported before DOWNLOADED.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before each write, so a cancel stops the copy within one buffer.
                    if (isCancelled(from, requested)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = System.currentTimeMillis();
                        broadcast(new Intent(intent)
                                .putExtra("com.alnerio.newsongs.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.alnerio.newsongs.extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // Checked again because the loop ends the same way on cancel and on end of stream. A
            // cancel that arrives after the last read still deletes the finished file.
            if (isCancelled(from, requested)) {
                to.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException | RuntimeException e) {
            to.delete();
            broadcastError(intent, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path once the connection is open, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a cancel for the URL is stamped at or after this request's time.
     */
    private boolean isCancelled(String from, long requested) {
        Long cancelled = cancelTimes.get(from);
        return cancelled != null && cancelled >= requested;
    }

    private void broadcastError(Intent request, String message) {
        broadcast(new Intent(request).putExtra("com.alnerio.newsongs.extra.ERROR_MESSAGE", message), "ERROR");
    }

    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so receivers can match a broadcast to its
        // URL and path.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
