/*
 * Runs MediaMetadataRetriever inside doInBackground, so both TrackCallback methods are called on
 * the AsyncTask worker thread, not the main thread. onError gets -3 for a null or empty URL and -1
 * when the retriever throws.
 */
package com.alnerio.newsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at the URL given to execute() off the main thread, and reports once
 * through its TrackCallback, unless cancelled. The result tells whether a result was reported.
 */
class TrackInfoLoader extends AsyncTask<String, Void, Boolean>
{
    interface TrackCallback
    {
        void onResult(MediaResult result);

        void onError(String message, int status_code);
    }

    private final TrackCallback callback;

    TrackInfoLoader(TrackCallback trackCallback)
    {
        callback = trackCallback;
    }

    @Override
    protected Boolean doInBackground(String... urls)
    {
        // Only the first URL is read; any further arguments to execute() are ignored.
        String url = urls[0];
        if (TextUtils.isEmpty(url))
        {
            return error("No URL", -3);
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(url, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // The MediaResult carries a TrackInfo when at least one of the three tags exists, and
            // null when all are absent. For example, artist "The Band" with no album or genre
            // gives TrackInfo("The Band", "", "").
            boolean tagged = artist != null || album != null || genre != null;
            if (!isCancelled())
            {
                callback.onResult(new MediaResult(tagged ? new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre)) : null));
            }
            return true;
        }
        catch (RuntimeException e)
        {
            // An IllegalArgumentException from setDataSource on an unreadable source ends here.
            // String.valueOf turns a null message into the text "null".
            return error(String.valueOf(e.getMessage()), -1);
        }
        finally
        {
            // Runs after both the result path and the error path, so the retriever is released
            // once the tags are read or the read fails.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing is left to release
            }
        }
    }

    private static String orEmpty(String tag)
    {
        return tag != null ? tag : "";
    }

    private Boolean error(String message, int status_code)
    {
        // A cancelled task reports nothing, but the false return still marks the failure.
        if (!isCancelled())
        {
            callback.onError(message, status_code);
        }
        return false;
    }
}
