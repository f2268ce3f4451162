/*
 * A Playlist holds metadata strings and an ordered list of AudioItem, and is stored with Java
 * serialization. Both helpers extend Work, whose volatile state moves from PENDING to RUNNING to
 * DONE so other threads can poll it. PlaylistLoader wraps the playlist in a header and reads it in
 * two passes: open reads the header, read reads the body, and the cancel flag is checked in
 * between. PlaylistExpander builds a playlist from parallel arrays and can be cancelled between
 * items.
 */
package com.alnerio.newsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * A playlist and its items. PlaylistLoader keeps it in one of the app's private files, and
 * PlaylistExpander builds it from string arrays.
 */
public class Playlist implements Serializable
{
    private static final long serialVersionUID = 1L;

    String id, name, title, category, author, artworkUrl, description, version;

    /**
     * Final, so the list object lasts as long as the playlist and items are added in place.
     */
    final ArrayList<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }


    enum State
    {
        PENDING, RUNNING, DONE
    }


    /**
     * Pending until it starts, running while it works, done after.
     */
    static class Work
    {
        volatile State state = State.PENDING;

        boolean isPending()
        {
            return state == State.PENDING;
        }

        boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }


    /**
     * Reads and writes a playlist file: a header (a mark and the time the file was written), then
     * the playlist itself.
     */
    static class PlaylistLoader extends Work
    {
        enum CancelMode
        {
            NONE, CANCEL
        }

        private static final String MARK = "com.alnerio.newsongs.Playlist";

        /**
         * Checked only by read, after the header and before the body.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;

        /**
         * The time stored in the header when the file was written. Each header read sets it; write
         * does not.
         */
        long lastModified;

        private final Playlist playlist;
        private String filename;
        /**
         * Set by openHeader and never cleared, so once true it stays true for this loader.
         */
        private boolean error;

        /**
         * Leaves the loader without a playlist of its own; this form serves open and read.
         */
        PlaylistLoader()
        {
            this(null);
        }

        PlaylistLoader(Playlist p)
        {
            playlist = p;
        }

        boolean isCancelled()
        {
            return cancelMode == CancelMode.CANCEL;
        }

        boolean hasError()
        {
            return error;
        }

        /**
         * Reads the header of the app's file; a missing file throws FileNotFoundException.
         */
        void open(Context context, String filename) throws IOException
        {
            // open must come first, because it stores the file name that read reopens. After a
            // good header, state stays RUNNING until read finishes. After a non-playlist file it
            // goes to DONE and hasError becomes true.
            state = State.RUNNING;
            this.filename = filename;
            try (ObjectInputStream in = openHeader(context))
            {
                if (in == null)
                {
                    state = State.DONE;
                }
            }
            catch (IOException e)
            {
                // A missing file or a failed read also ends the work before the exception leaves.
                state = State.DONE;
                throw e;
            }
        }

        /**
         * Reads the playlist of the file given to open; null when cancelled.
         */
        Playlist read(Context context) throws IOException
        {
            // Reopens the file and reads the header again, which also refreshes lastModified.
            try (ObjectInputStream in = openHeader(context))
            {
                // Cancel is checked once, here; a readObject already under way is not interrupted.
                if (in == null || isCancelled())
                {
                    return null;
                }
                return (Playlist) in.readObject();
            }
            catch (ClassNotFoundException | ClassCastException e)
            {
                // A stream holding some other class, or a class that cannot be found, surfaces as
                // an IOException.
                throw new IOException(e);
            }
            finally
            {
                // Runs on every exit, so state is DONE whether read returns, throws or is
                // cancelled.
                state = State.DONE;
            }
        }

        void write(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
            {
                // The order of mark, time and playlist must match what openHeader and read expect.
                out.writeUTF(MARK);
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
            }
            finally
            {
                state = State.DONE;
            }
        }

        /**
         * Returns the stream past the header, or null (and hasError) when the file is not a
         * playlist file.
         */
        private ObjectInputStream openHeader(Context context) throws IOException
        {
            // Opening a missing file throws FileNotFoundException here, before any header check.
            BufferedInputStream file = new BufferedInputStream(context.openFileInput(filename));
            try
            {
                ObjectInputStream in = new ObjectInputStream(file);
                // StreamCorruptedException comes when the file is not a serialization stream, and
                // EOFException when it ends before the mark. A different mark falls through to the
                // same error path.
                if (MARK.equals(in.readUTF()))
                {
                    lastModified = in.readLong();
                    // The caller owns the returned stream, and closing it closes the file as well.
                    return in;
                }
            }
            catch (StreamCorruptedException | EOFException e)
            {
                // Not a playlist file
            }
            error = true;
            // Closed here because no stream is handed back.
            file.close();
            return null;
        }
    }


    /**
     * Builds a playlist with one item per file, taking the title, description and track type at
     * the same index.
     */
    static class PlaylistExpander extends Work
    {
        final String id, name;
        /**
         * Copied into the playlist when expand runs, so set them before calling it.
         */
        String title, category, author, artworkUrl, description, version;

        /**
         * Volatile, so a cancel from another thread is seen by the loop.
         */
        private volatile boolean cancelled;
        private Playlist playlist;

        PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = State.RUNNING;
            Playlist p = new Playlist(id, name);
            p.title = title;
            p.category = category;
            p.author = author;
            p.artworkUrl = artworkUrl;
            p.description = description;
            p.version = version;
            // Example: three files with two titles give a third item whose title is null, because
            // at returns null past the end of an array.
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = at(titles, i);
                item.description = at(descriptions, i);
                item.trackType = at(trackTypes, i);
                p.items.add(item);
            }
            // Once cancelled, the result is null even if every item was built. A cancel that comes
            // after expand returns does not undo the result.
            playlist = cancelled ? null : p;
            state = State.DONE;
            // Returns itself so a caller can chain getPlaylist.
            return this;
        }

        Playlist getPlaylist()
        {
            return playlist;
        }

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        private static String at(String[] values, int i)
        {
            return i < values.length ? values[i] : null;
        }
    }
}
