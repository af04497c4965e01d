package com.mivorio.dev483435.app835361;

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
 * This class is responsible for loading, saving and expanding playlists.
 * Progress and results are reported through local broadcasts, and the
 * current status is also stored in the shared preferences.
 * <p>
 * Intents are handled one at a time in the order they are received, except
 * for CANCEL, which is handled as soon as it arrives.
 */
public class Audio368280_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev483435.app835361.Audio368280.PlaylistManager";
	static final String ACTION_PREFIX = PACKAGE_PREFIX + ".";
	private static final String BROADCAST_INTENT_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * This will broadcast a Intent informing that a playlist has been loaded.
	 * The loaded playlist will be available as "loadedPlaylist" static field of
	 * this class. The Intent will have extra parameters as defined by the constants
	 * in this file. They can be obtained from the Intent using Intent.getStringExtra.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_INTENT_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_INTENT_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_INTENT_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_INTENT_PREFIX + "PLAYLIST_EXPANDED";
	// Will be broadcast if there is an error while loading, saving or expanding
	// a playlist
	private static final String BROADCAST_ERROR = BROADCAST_INTENT_PREFIX + "ERROR";
	/**
	 * This Action will load a playlist, using the loadPlaylist method.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Constants for extras to be associated with intents sent to and from
	// this class.
	static final String EXTRA = "com.mivorio.dev483435.app835361.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";

	/**
	 * getStatus and setStatus must use this same preferences name for the stored status to be
	 * found.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX;
	private static final String PREF_STATUS = "STATUS";

	public Audio368280_PlaylistManager() {
		super("Audio368280_PlaylistManager");
	}

	/**
	 * Utility method that makes it easy to create an Intent that can be
	 * used to load a saved playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadSavedIntent = new Intent(ACTION_LOAD, null,
				context, Audio368280_PlaylistManager.class);
		loadSavedIntent.putExtra(EXTRA_FILENAME, filename);
		// Set max age to 0 to ensure that saved playlist is always loaded.
		loadSavedIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadSavedIntent;
	}

	/**
	 * Static, so it outlives each service instance. It is set by LOAD and EXPAND and read by
	 * EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	// The status of the last operation; it is also stored in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	// Will be set if a PlaylistLoader is in use.
	private volatile Playlist.PlaylistLoader loader;
	// Will be set if a PlaylistExpander is in use.
	private volatile Playlist.PlaylistExpander expander;
	// Set from onStartCommand when a CANCEL action arrives.
	private volatile boolean cancelled;

	/**
	 * Attempts to load the playlist from the specified file, returning it
	 * if it's found.
	 *
	 * @param filename
	 *            The file from which the playlist will be loaded.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before reading, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed read returns null without changing the status. From
				// onHandleIntent it stays LOADING.
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A max age of zero or less skips the age check, so the 0 from
					// createLoadIntent always accepts the file. Otherwise the age must be between
					// 0 and the limit. A file stamped later than now counts as STALE. Example:
					// with the 24-hour default, a file 25 hours old is STALE.
					if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Reads the status saved by setStatus, so callers need no service instance. Returns UNKNOWN if
	 * nothing is stored. valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * This is used to store the loaded playlist in a statically accessible way.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Reached only after a successful write; returning skips the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// There was a problem.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then saved with commit(). commit() writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Creates the Intent that will be broadcast to indicate some kind of error
	 * occurred during the load, save or expand processes. The status is always
	 * put as an extra in the Intent; the file name and playlist id are put
	 * as extras if they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so setStatus must be called before this for the right
		// cause to be reported.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper c) {
		// EXPANDING counts as both loading and saving, so an expansion makes both checks return
		// true.
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expansion that is still in progress, unless a
		// save is running.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending()
						|| loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending()
						|| expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * An Intent can be received with an associated Action to perform one of 4 tasks:
	 * 1. Load a saved playlist from a local file.
	 * 2. Create a new playlist object by expanding the loaded playlist with
	 *    the tracks given by string array resources.
	 * 3. Save a playlist object to local storage.
	 * 4. Cancel either the loading or expanding of a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null
						&& !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result. A cancel that lands after the
					// file was read reports CANCELLED_LOADING even though a playlist was created.
					if (cancelled
							|| loader != null
								&& loader.isCancelled()
							|| expander != null
								&& expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the playlist as static field to make it more
							// accessible to the caller.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The input is the playlist stored by the last LOAD or EXPAND in this process.
				// Without one, this reports ERROR_EXPANDING with no id.
				Playlist inputPlaylist = loadedPlaylist;
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;
					// A missing resource id defaults to 0. getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel received before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = inputPlaylist.artist;
								expander.album = inputPlaylist.album;
								expander.artworkUrl = inputPlaylist.artworkUrl;
								expander.genre = inputPlaylist.genre;
								playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					if (expander != null
							&& expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the playlist as static field to make it more
							// accessible to the caller.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast. Listeners see EXPANDED
						// before SAVED or the save error.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE always writes the static loadedPlaylist. If none is loaded, it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles the CANCEL Action as soon as it arrives, so that it can stop an
	 * operation that onHandleIntent is still performing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent runs on the worker thread, so
				// the shared fields are volatile. The flag is never cleared, so any later LOAD or
				// EXPAND handled by this instance also reports cancelled.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// still active.
				stopSelf();
			}
		}

		// Every intent is still queued for onHandleIntent, CANCEL included; there CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
