/*
 * Runs playlist work (load, expand, save) one request at a time on the IntentService worker thread
 * and announces each outcome with a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is… helpers. The loaded or expanded playlist sits in a static field that outlives the
 * service instance; expand and save read it, so they depend on an earlier successful load or a
 * call to setCurrentPlaylist. A cancel request is caught in onStartCommand on the main thread,
 * which sets flags and cancels the loader or expander that the worker checks after each step.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1603181073_019b3f95d7_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix; receivers can get it through
	 * getActionPrefix to match them.
	 */
	private final static String ACTION_PREFIX ="com.alnerio.newsongs.Audioplayer_1603181073_019b3f95d7.PlaylistManager.";

	/**
	 * Names the preferences file holding the single STATUS_KEY entry, so the last status stays
	 * readable after the service stops.
	 */
	private static final String PREFS_NAME = "com.alnerio.newsongs.Audioplayer_1603181073_019b3f95d7.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD =ACTION_PREFIX +"action.LOAD";
	private static final String ACTION_SAVE =ACTION_PREFIX +"action.SAVE";
	private static final String ACTION_EXPAND =ACTION_PREFIX +"action.EXPAND";
	private static final String ACTION_CANCEL =ACTION_PREFIX +"action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =ACTION_PREFIX +"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR =ACTION_PREFIX +"broadcast.ERROR";

	private static final String EXTRA_PREFIX ="com.alnerio.newsongs.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME =EXTRA_PREFIX +"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =EXTRA_PREFIX +"MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =EXTRA_PREFIX +"FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =EXTRA_PREFIX +"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * These volatile fields are written on the worker thread and also read or written by
	 * onStartCommand and onDestroy on the main thread; volatile makes those writes visible across
	 * the two threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS_KEY = "STATUS";
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; it is replaced only by a successful load or
     * expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	public Audioplayer_1603181073_019b3f95d7_PlaylistManager() {
		super("Audioplayer_1603181073_019b3f95d7_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603181073_019b3f95d7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// however old it is; without this extra onHandleIntent would use one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Given Context, return last known status of current playlist.
	 *
	 * Retrieve last known status of current playlist from
	 * SharedPreferences, if any, else return UNKNOWN.
	 *
	 * @param contextWrapper The Context making the request
	 * @return Current playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_KEY)) {
			String statusStr = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// The stored string must be the name of a PlaylistStatus constant, since valueOf
			// throws IllegalArgumentException for any other name.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Return ACTION_PREFIX used by PlaylistManager component.
	 *
	 * @return ACTION_PREFIX used by PlaylistManager component
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Make passed playlist available to clients in package
	 * within same Context.
	 *
	 * @param playlist Playlist to make available
	 */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1603181073_019b3f95d7_PlaylistManager.currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
	 * without writing; success ends in SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the field so onDestroy can see it; onDestroy leaves the loader alone while the
		// status is SAVING, letting the write finish.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null on every failure, leaving the reason in the status: NOT_FOUND, STALE,
	 * ERROR_LOADING, or the unchanged LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before open, so the time spent opening the file does not count
			// toward its age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// An error sets ERROR_LOADING; a cancel leaves the status to the caller.
			if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasError()) return playlist;
			long age = now - loader.lastModified;
			// With a max age of 86400000 and a file changed 90000000 ms ago, age exceeds the limit
			// and the result is STALE; a negative age, from a timestamp later than now, is STALE
			// too.
			if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.read(Audioplayer_1603181073_019b3f95d7_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, while the stored copy serves readStatus in
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes at once on this worker thread, so a readStatus call made after it
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so every caller sets the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename); // Optional
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); // Optional
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * These helpers read the stored status, so callers can check progress without a reference to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A load that is pending or running gets a CANCEL mode, and a running expander is
        // cancelled, so work stops when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than one day count as stale.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// check for cancellation by onStartCommand
			if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only here on success, so a failed load leaves the earlier playlist
					// in place for expand and save.
					Audioplayer_1603181073_019b3f95d7_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already set by a load or by setCurrentPlaylist; none
			// gives ERROR_EXPANDING.
			Playlist playlist = Audioplayer_1603181073_019b3f95d7_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each of the four ids defaults to 0, so callers must supply all four string-array
			// resources for getStringArray to find them.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving after expanding; a null one reaches savePlaylist,
			// which rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = (("").equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Resources resources = null;
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				resources = getResources();
			}
			if (resources != null) {
				// Stored in the field so onStartCommand or onDestroy can cancel it while expand
				// runs.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// The source playlist's metadata is copied so the expanded playlist keeps it;
					// id and name go through the constructor.
					expander.author = playlist.author;
					expander.artworkUrl = playlist.artworkUrl;
					expander.description = playlist.description;
					expander.version = playlist.version;
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
				}
			}
			// As with loading, a cancel overrides any expanded result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first; the static playlist is then replaced before
				// receivers hear of the expansion.
				AudioService.playlistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1603181073_019b3f95d7_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					// Saving here moves the status on to SAVING and then SAVED or ERROR_SAVING, so
					// EXPANDED does not stay as the stored status.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none has been set, savePlaylist gives
			// ERROR_SAVING.
			Playlist playlist = Audioplayer_1603181073_019b3f95d7_PlaylistManager.currentPlaylist;
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, playlistFilename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the cancel arrives, so it reaches a load or
		// expand still running on the worker; the queued cancel intent itself then does nothing in
		// onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
