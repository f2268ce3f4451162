/*
 * Builds a RecyclerView grid in code, listens for playlist broadcasts and starts the playlist
 * manager service to load the saved playlist. When the load fails, it seeds an empty playlist and
 * starts an expand from resource arrays. A loaded or expanded playlist fills the grid. A tap opens
 * progress dialog 3 and starts a TrackInfoLoader with a five-second timeout, and results arrive
 * through onTrackInfoReceived. Dialog 2 shows the six track strings when the menu item is chosen.
 */
package com.alnerio.newsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: a grid of the playlist's items; tapping one shows its track info.
 */
public class Shoutcastradio_1603181374_2934bcc195 extends Activity
{
    static final String PLAYLIST_FILENAME = "playlist";

    private static final int DEFAULT_COLUMNS = 2;

    private static final long TRACK_INFO_TIMEOUT_MS = 5000;

    /**
     * Dialog 2 formats these six strings, in this order, through R.string.track_info_text each
     * time it opens.
     */
    String trackTitle = "", trackArtist = "", trackAlbum = "", trackGenre = "", trackComment = "", trackUrl = "";
    /**
     * Gates the track info menu item, which stays disabled and faded until this is true.
     */
    boolean infoLoaded;
    String errorMessage;

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ItemAdapter adapter = new ItemAdapter();
    private TrackInfoLoader trackInfoLoader;
    private Runnable trackInfoTimeout;
    private MenuItem trackInfoItem;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Shoutcastradio_1603181212_5f08329f84_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
            {
                // First start, or the file can't be read: build the playlist from the resources
                // and save it, so the next start loads it.
                Shoutcastradio_1603181212_5f08329f84_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                startService(Shoutcastradio_1603181212_5f08329f84_PlaylistManager.createExpandIntent(context,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, PLAYLIST_FILENAME, true));
            }
            else
            {
                // Covers both LOADED and EXPANDED. The adapter shares the playlist's own list
                // rather than a copy.
                adapter.items = Shoutcastradio_1603181212_5f08329f84_PlaylistManager.getLoadedPlaylist().items;
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
        grid.setAdapter(adapter);
        setContentView(grid);

        // Registered before the load service starts, so the first result broadcast cannot be
        // missed.
        IntentFilter filter = new IntentFilter(Shoutcastradio_1603181212_5f08329f84_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Shoutcastradio_1603181212_5f08329f84_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Shoutcastradio_1603181212_5f08329f84_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Shoutcastradio_1603181212_5f08329f84_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }


    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Removes a pending timeout and cancels the loader, so neither acts on a destroyed
        // activity.
        stopTrackInfoRequest();
        super.onDestroy();
    }


    /**
     * Shows dialog 3 and looks the item's track up; ItemTrackRunnable ends the wait when no answer
     * comes in time.
     */
    void startTrackInfoRequest(AudioItem item)
    {
        // Ends any earlier request first, so at most one loader and one timeout are pending.
        stopTrackInfoRequest();
        // showDialog reuses the dialog that onCreateDialog built on first use.
        showDialog(3);

        trackInfoTimeout = new ItemTrackRunnable(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MS);

        trackInfoLoader = new TrackInfoLoader(new ItemTrackCallback(this, item))
        {
            @Override
            protected void onPostExecute(Boolean reported)
            {
                // stopTrackInfoRequest cancels with cancel(false), and AsyncTask then calls
                // onCancelled instead of onPostExecute. A stopped request therefore never reaches
                // this failure path.
                if (!reported)
                {
                    stopTrackInfoRequest();
                    new TrackInfoFailedRunnable(Shoutcastradio_1603181374_2934bcc195.this).run();
                }
            }
        };
        trackInfoLoader.execute(item.url);
    }


    void stopTrackInfoRequest()
    {
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(false);
            trackInfoLoader = null;
        }

        if (trackInfoTimeout != null)
        {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
    }


    void onTrackInfoReceived(final AudioItem item, final MediaResult result)
    {
        // May be called off the main thread, so the dialog callback is moved to the UI thread. A
        // null result becomes null info.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new ItemDialogCallback(Shoutcastradio_1603181374_2934bcc195.this, item).onTrackInfo(result != null ? result.trackInfo : null);
            }
        });
    }


    void refreshOptionsMenu()
    {
        // Makes the system call onPrepareOptionsMenu again, which reapplies infoLoaded.
        invalidateOptionsMenu();
    }


    void setIconsEnabled()
    {
        if (trackInfoItem != null)
        {
            // Full opacity; onPrepareOptionsMenu uses 96 for the disabled look.
            trackInfoItem.getIcon().setAlpha(255);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 2 is the id that onOptionsItemSelected maps to dialog 2.
        trackInfoItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.track_info).setIcon(android.R.drawable.ic_menu_info_details);
        // Mutating gives this item its own drawable state, so the alpha changes do not alter the
        // same icon elsewhere.
        trackInfoItem.getIcon().mutate();
        trackInfoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // trackInfoItem is set in onCreateOptionsMenu, which runs before the first prepare.
        trackInfoItem.setEnabled(infoLoaded);
        trackInfoItem.getIcon().setAlpha(infoLoaded ? 255 : 96);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 2)
        {
            showDialog(2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 3)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog with back stops both the loader and the timeout.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    stopTrackInfoRequest();
                }
            });
            return progress;
        }

        if (id == 2)
        {
            // The empty message at creation gives the dialog a message to replace, which
            // onPrepareDialog fills in.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }

        return super.onCreateDialog(id);
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing of dialog 2, so it always shows the current field values.
        if (id == 2)
        {
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info_text, trackTitle, trackArtist,
                    trackAlbum, trackGenre, trackComment, trackUrl));
        }
    }


    /**
     * One title a cell; a tap starts the item's track info request.
     */
    private final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * The receiver replaces this with the playlist's list; until then it is empty and the grid
         * has no cells.
         */
        List<AudioItem> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TextView view = new TextView(parent.getContext());
            view.setMinHeight(getResources().getDimensionPixelSize(R.dimen.grid_cell_height));
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view)
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set again on every bind, so a recycled view starts the request for
            // the item it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    startTrackInfoRequest(item);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }
}
