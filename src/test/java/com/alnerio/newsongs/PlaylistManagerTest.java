/*
 * Runs the same playlist tests against both playlist manager services. Each parameter row gives
 * the service class, its action prefix, and its static status reader, setter and getter. send()
 * starts one action intent, lets Host run it, and returns the last broadcast name joined with the
 * status, so each check is a single string. The static playlist is cleared in setUp and between
 * steps, so a load has to read the file.
 */
package com.alnerio.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Both playlist managers, run from their intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.alnerio.newsongs.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds five values in constructor order. The method references are cast so they
        // fit the functional types the constructor takes.
        return Arrays.asList(new Object[][]{
                {Audioplayer_1603181073_019b3f95d7_PlaylistManager.class, Audioplayer_1603181073_019b3f95d7_PlaylistManager.getActionPrefix(),
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1603181073_019b3f95d7_PlaylistManager::readStatus,
                        (Consumer<Playlist>) Audioplayer_1603181073_019b3f95d7_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1603181073_019b3f95d7_PlaylistManager::getCurrentPlaylist},
                {Shoutcastradio_1603181212_5f08329f84_PlaylistManager.class, Shoutcastradio_1603181212_5f08329f84_PlaylistManager.getActionPrefix(),
                        (Function<ContextWrapper, PlaylistStatus>) Shoutcastradio_1603181212_5f08329f84_PlaylistManager::getStatus,
                        (Consumer<Playlist>) Shoutcastradio_1603181212_5f08329f84_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Shoutcastradio_1603181212_5f08329f84_PlaylistManager::getLoadedPlaylist},
        });
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Host host = new Host();
    private List<Intent> broadcasts;

    public PlaylistManagerTest(Class<? extends Service> manager, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                               Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.manager = manager;
        this.prefix = prefix;
        this.status = status;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void setUp() {
        // Clears the static playlist so nothing carries over from another test or another row.
        setPlaylist.accept(null);
        broadcasts = Host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private String send(String action, Intent extras) throws Exception {
        broadcasts.clear();
        RuntimeEnvironment.getApplication().startService(
                new Intent(prefix + "action." + action).setClass(RuntimeEnvironment.getApplication(), manager).putExtras(extras));
        host.run();
        // Only the last broadcast counts; a save, for example, gives "PLAYLIST_SAVED SAVED". An
        // empty list throws IndexOutOfBoundsException, so every action sent here must broadcast.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(prefix.length() + "broadcast.".length())
                + " " + status.apply(RuntimeEnvironment.getApplication());
    }

    private static Intent file(String filename) {
        return new Intent().putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void loadReadsFreshFilesOnly() throws Exception {
        Playlist playlist = new Playlist("id", "name");
        playlist.items.add(new AudioItem());
        playlist.items.get(0).title = "One";
        setPlaylist.accept(playlist);
        // After saving, the playlist is cleared, so the next LOAD has to read file "p".
        assertEquals("PLAYLIST_SAVED SAVED", send("SAVE", file("p")));
        setPlaylist.accept(null);

        assertEquals("PLAYLIST_LOADED FRESH", send("LOAD", file("p")));
        assertEquals("One", getPlaylist.get().items.get(0).title);

        // After this 5 ms sleep the file is older than the 1 ms MAX_AGE_MILLISECS, so the load is
        // expected to be STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", send("LOAD", file("p").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send("LOAD", file("missing")));
        // An empty filename is expected to give an ERROR broadcast with ERROR_LOADING.
        assertEquals("ERROR ERROR_LOADING", send("LOAD", file("")));
        // Mode 0 is MODE_PRIVATE; this writes a file that exists but does not hold a playlist.
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("text", 0)) {
            out.write("not a playlist".getBytes());
        }
        // A file that cannot be read as a playlist gives PLAYLIST_NOT_LOADED with the same
        // ERROR_LOADING status.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send("LOAD", file("text")));
    }

    @Test
    public void expandBuildsItemsFromArraysAndSaves() throws Exception {
        setPlaylist.accept(new Playlist("id", "name"));
        // SAVE_AFTER_EXPANDING is expected to make the manager broadcast EXPANDED and then SAVED.
        // The four resource arrays give each item's file, title, description and track type.
        send("EXPAND", file("expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        // Index 1 is the second entry of each array, with its fields joined by spaces for one
        // comparison.
        AudioItem item = getPlaylist.get().items.get(1);
        assertEquals("City Rain https://example.com/newsongs/city-rain.mp3 Drums under a grey sky mp3",
                item.title + " " + item.url + " " + item.description + " " + item.trackType);
        // AudioService is expected to hold the very same playlist object, not a copy.
        assertSame(getPlaylist.get(), AudioService.playlist);

        setPlaylist.accept(null);
        // Reloading "expanded" after clearing returns all three items, showing that the save wrote
        // the expanded list.
        assertEquals("PLAYLIST_LOADED FRESH", send("LOAD", file("expanded")));
        assertEquals(3, getPlaylist.get().items.size());
    }

    @Test
    public void expandOrSaveWithoutPlaylistFails() throws Exception {
        // setUp left no playlist, so EXPAND and SAVE each fail with their own status.
        assertEquals("ERROR ERROR_EXPANDING", send("EXPAND", file("x")));
        assertEquals("ERROR ERROR_SAVING", send("SAVE", file("x")));
    }

    @Test
    public void cancelBeforeLoad() throws Exception {
        // CANCEL is started without a run, so it is handled before the LOAD in send(), in start
        // order. The load then reports CANCELLED_LOADING and leaves no playlist.
        RuntimeEnvironment.getApplication().startService(new Intent(prefix + "action.CANCEL").setClass(RuntimeEnvironment.getApplication(), manager));
        assertEquals("ERROR CANCELLED_LOADING", send("LOAD", file("p")));
        assertNull(getPlaylist.get());
    }
}
