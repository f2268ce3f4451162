/*
 * Launches the launcher activity through Robolectric's lifecycle, lets Host run the services it
 * starts, and reads the RecyclerView grid placed as the content view. Tests check the titles shown
 * on first start and from a saved playlist file, the track info dialog or toast after a tap (which
 * goes through TrackInfoLoader), and the column count ColumnGridLayoutManager picks at wider
 * widths.
 */
package com.alnerio.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity as Android starts it, with the services that it starts.
 * ShadowMediaMetadataRetriever stands in for the device's media framework.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Host host = new Host();
    private Shoutcastradio_1603181374_2934bcc195 activity;

    @Before
    public void setUp() {
        // Clears the static loaded playlist so each launch starts without a playlist left from
        // another test.
        Shoutcastradio_1603181212_5f08329f84_PlaylistManager.setLoadedPlaylist(null);
    }

    private RecyclerView launch() throws Exception {
        // setup() takes the activity through create, start and resume. host.run then lets the
        // started services and their broadcasts finish before the grid is read.
        activity = Robolectric.buildActivity(Shoutcastradio_1603181374_2934bcc195.class).setup().get();
        host.run();
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Only children that have been laid out are counted, and each is expected to be a
        // TextView.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * The first start, and the README's start command: it prints the grid's titles.
     */
    @Test
    public void firstStartExpandsSavesAndShowsPlaylist() throws Exception {
        List<String> titles = titles(launch());
        System.out.println("The grid shows: " + titles);
        assertEquals(List.of("Morning Light", "City Rain", "Last Train"), titles);
        // The first start is expected to leave a playlist file under PLAYLIST_FILENAME.
        assertTrue(activity.getFileStreamPath(Shoutcastradio_1603181374_2934bcc195.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void startWithSavedPlaylistShowsIt() throws Exception {
        Playlist saved = new Playlist("saved", "Saved");
        saved.items.add(new AudioItem());
        saved.items.get(0).title = "Saved Song";
        // The file is written before launch, so its one item takes the place of the three titles
        // from resources.
        new Playlist.PlaylistLoader(saved).write(RuntimeEnvironment.getApplication(), Shoutcastradio_1603181374_2934bcc195.PLAYLIST_FILENAME);
        assertEquals(List.of("Saved Song"), titles(launch()));
    }

    @Test
    public void tappingTaggedItemShowsItsTrackInfo() throws Exception {
        String url = "https://example.com/newsongs/city-rain.mp3";
        // Metadata is keyed by the URL of the second item, which the click on child 1 hands to
        // TrackInfoLoader.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Grey Sky");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        launch().getChildAt(1).performClick();
        // Idling runs the work posted to the main looper after the click, before the dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertEquals("Title: City Rain\nArtist: The Band\nAlbum: Grey Sky\nGenre: Rock\nComment: \nURL: " + url,
                shadowOf(dialog).getMessage().toString());
        assertTrue(activity.infoLoaded);
    }

    @Test
    public void tappingUnreadableItemGivesToast() throws Exception {
        // IllegalArgumentException is a RuntimeException, so TrackInfoLoader reports it through
        // onError with the message "unreadable" and code -1. The activity is expected to turn this
        // into the toast and errorMessage.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("https://example.com/newsongs/last-train.mp3"),
                new IllegalArgumentException("unreadable"));
        launch().getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("unreadable", activity.errorMessage);
    }

    @Test
    public void widerGridGetsMoreColumns() throws Exception {
        RecyclerView grid = launch();
        // At launch width the grid has 2 columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        RecyclerView wide = new RecyclerView(activity);
        wide.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // With a base of 2 and three times the width, 6 columns are expected, which is 2 for each
        // launch grid width.
        activity.addContentView(wide, new ViewGroup.LayoutParams(3 * grid.getWidth(), 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());

        // Attached again at the same width, it keeps the same count.
        ((ViewGroup) wide.getParent()).removeView(wide);
        // Attached again at the same width, the count is expected to stay at 6 rather than grow
        // with each attach.
        activity.addContentView(wide, new ViewGroup.LayoutParams(3 * grid.getWidth(), 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }
}
