/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread,
 * keeping the current playlist in a static field that other components read and replace. Each
 * command records its progress as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so the static helpers can report it to any context without a service instance.
 * Results go out as local broadcasts (loaded, not loaded, expanded, saved or error), and each
 * error carries the status name. Cancel intents are handled at once in onStartCommand on the main
 * thread, setting flags that the worker checks between steps.
 */
package com.alnerio.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1603181212_5f08329f84_PlaylistManager extends IntentService
{
    /**
     * Action names, broadcast names and the preferences file name all derive from this prefix, so
     * changing it renames every one of them and leaves status stored under the old preferences
     * file unread.
     */
    private static final String ACTION_PREFIX = "com.alnerio.newsongs.Shoutcastradio_1603181212_5f08329f84.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD", ACTION_SAVE = ACTION_PREFIX + "action.SAVE", ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND", ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED", BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED", BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED", BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED", BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so receivers should read them
     * through these constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "com.alnerio.newsongs.PlaylistManager.extra.";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID", EXTRA_STATUS = EXTRA_PREFIX + "STATUS", EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS", EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID", EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot from ACTION_PREFIX, giving the name of the shared preferences file
     * that holds the status.
     */
    private static final String PREF_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String PREF_STATUS = "STATUS";

    /**
     * Used only when a load intent lacks EXTRA_MAX_AGE_MS; createLoadIntent always sets that extra
     * to 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MS = 86400000l; // 86,400,000 msecs = 1 day

    private LocalBroadcastManager localBroadcaster;

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread (or the other way round); volatile makes each write visible across threads
     * without locking.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus on this instance; a new instance starts at
     * UNKNOWN even when preferences still hold an older status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared across the process: written by a successful load or expand and by setLoadedPlaylist,
     * and read by expand and save as their input.
     */
    private static Playlist loadedPlaylist;

    public Shoutcastradio_1603181212_5f08329f84_PlaylistManager()
    {
        super("Shoutcastradio_1603181212_5f08329f84_PlaylistManager");
    }


    /**
     * Creates a load intent which loads the specified filename. This does not limit the age of the playlist file being loaded.
     *
     * @param context The activity context.
     * @param filename The playlist file to be loaded.
     *
     * @return A non-null Intent that will start this service with the command to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 makes loadPlaylist accept the file whatever its modification time.
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1603181212_5f08329f84_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }


    /**
     * Creates an expand intent which builds the loaded playlist's items from string-array
     * resources, and optionally saves the expanded playlist.
     *
     * @param context The activity context.
     * @param files_res_id The string array of the items' URLs.
     * @param titles_res_id The string array of the items' titles.
     * @param descriptions_res_id The string array of the items' descriptions.
     * @param track_types_res_id The string array of the items' track types.
     * @param filename The playlist file to save to; empty for none.
     * @param save_after_expanding Whether to save the expanded playlist.
     *
     * @return A non-null Intent that will start this service with the command to expand the playlist.
     */
    static Intent createExpandIntent(Context context, int files_res_id, int titles_res_id, int descriptions_res_id, int track_types_res_id, String filename, boolean save_after_expanding)
    {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Shoutcastradio_1603181212_5f08329f84_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, files_res_id);
        intent.putExtra(EXTRA_TITLES_RES_ID, titles_res_id);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptions_res_id);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, track_types_res_id);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save_after_expanding);
        return intent;
    }


    /**
     * These helpers read the persisted status, so they reflect the last setStatus of any instance,
     * including one already destroyed; after a failed expand, for example, all three return false
     * because the status is ERROR_EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns null until a load or expand succeeds or setLoadedPlaylist stores a playlist.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }


    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }


    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = wrapper.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        // A missing key yields UNKNOWN; a stored name is mapped back with valueOf, so stored names
        // must match the enum's constants.
        if (pref != null && pref.contains(PREF_STATUS))
        {
            String statusName = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    static public String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts stay inside this app's process; onCreate runs before any onHandleIntent call,
        // so the broadcaster is ready for every command.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING) // A running load is cancelled, but a save is left to finish.
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String command = intent.getAction();
            // Runs on the main thread while the worker may be inside onHandleIntent, so a cancel
            // takes effect at once instead of waiting behind queued commands; the volatile fields
            // carry it across threads.
            if (ACTION_CANCEL.equals(command))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which again cancels whatever pending or
                // running work its own rules allow.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, which queues it; onHandleIntent then does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles the commands to load, expand and save the playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so an empty or null filename
                // leaves ERROR_LOADING as the persisted status rather than LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the one-day default applies: a file modified two days
                // ago (age 172,800,000 ms) then comes out STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING
                // when the loader was cancelled.
                Playlist newplaylist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation takes precedence over a result, so even a playlist read before the
                // cancel arrived is discarded; the expander test looks at whatever expander an
                // earlier expand left on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (newplaylist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before sending, so receivers that call getLoadedPlaylist get the new
                    // playlist.
                    loadedPlaylist = newplaylist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);

                    localBroadcaster.sendBroadcast(broadcast);
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the rest of the command works on one playlist
                // even if setLoadedPlaylist replaces it meanwhile.
                Playlist loadedplaylist = loadedPlaylist;
                if (loadedplaylist != null)
                {
                    Playlist playlist = null;
                    // Kept so that error broadcasts name the playlist that was being expanded.
                    String old_playlist_id = loadedplaylist.id;

                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only the flag is checked here, before any resource is read; a cancel during
                    // expansion is caught by expander.isCancelled below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedplaylist.id);
                        return;
                    }
                    else if (loadedplaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes the loaded playlist's id, name, title, category,
                            // description and version, so the result keeps its identity and
                            // metadata while its items come from the four string arrays.
                            expander = new Playlist.PlaylistExpander(loadedplaylist.id, loadedplaylist.name);
                            if (expander != null)
                            {
                                String [] files = resources.getStringArray(files_res_id);
                                String [] titles = resources.getStringArray(titles_res_id);
                                String [] descriptions = resources.getStringArray(descriptions_res_id);
                                String [] track_types = resources.getStringArray(types_res_id);
                                expander.title = loadedplaylist.title;
                                expander.category = loadedplaylist.category;
                                expander.description = loadedplaylist.description;
                                expander.version = loadedplaylist.version;
                                playlist = expander.expand(files, titles, descriptions, track_types).getPlaylist();
                            }
                        }
                    }

                    // Checked first, so a cancelled expansion is reported as cancelled even if it
                    // produced a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist; the static reference is switched to it
                        // just below.
                        AudioService.playlistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Switched before broadcasting so receivers see the expanded playlist; any
                        // save runs only after the broadcast, moving the status from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        loadedPlaylist = playlist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcaster.sendBroadcast(broadcast);

                        if (save_after_expanding)
                        {
                            // savePlaylist sends its own saved or error broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    }
                }
                else
                {
                    // No playlist is loaded, so the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }


    /**
     * Opens the file through a new PlaylistLoader kept in the field, where cancel and onDestroy
     * can reach it, and reads it only if its age passes; the playlist is returned only with status
     * FRESH, otherwise null is returned and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Create a loader for the playlist file.
        loader = new Playlist.PlaylistLoader();
        Playlist newplaylist = null;
        if (loader != null)
        {
            try
            {
                // Taken before open, so the age is measured from when loading started.
                final long timestamp = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled())
                {
                    // Loading was cancelled.
                }
                else if (loader.hasError())
                {
                    // The loader reported an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // A max age of zero or less disables the age check.
                    long age = timestamp - loader.lastModified;
                    // With a max of 86,400,000 and a file modified 3,600,000 ms earlier, the age
                    // is within range and the file is read; a lastModified in the future gives a
                    // negative age, which is STALE unless the check is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        newplaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts it.
                        AudioService.playlistLoaded(newplaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch comes before the IOException one, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newplaylist;
    }


    /**
     * Writes through a PlaylistLoader wrapping the playlist and replaces the loader field, so
     * onDestroy's SAVING test and the cancel path act on the writer.
     */
    private void savePlaylist(Playlist loadedplaylist, String filename)
    {
        if (loadedplaylist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because an expand with saving reaches this method without ACTION_SAVE
        // having set it, and onDestroy depends on SAVING to let the write finish.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(loadedplaylist);
        if (loader != null)
        {
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * The status comes from the field, so callers must set it first; filename and playlist id are
     * added only when non-null, and receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlist_id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        localBroadcaster.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * The field serves this instance and its broadcasts, while the preferences serve the static
     * helpers.
     */
    private void setStatus(PlaylistStatus newstatus)
    {
        status = newstatus;
        putStatus(PREF_STATUS, newstatus);
    }


    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences pref = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null)
            {
                ed.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast, and a getStatus called right after sees it.
                ed.commit();
            }
        }
    }
}
