/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * goes through loadPlaylist, EXPAND builds a fuller playlist from four string-array resources with
 * Playlist.PlaylistExpander, and SAVE (or EXPAND with the save flag) goes through savePlaylist.
 * Each step records a PlaylistStatus in the volatile field and in app-private SharedPreferences,
 * so the static is* helpers can read it from any activity. The static currentPlaylist is read by
 * EXPAND and SAVE, and is replaced after a successful load or expand. CANCEL is handled in
 * onStartCommand on the main thread, where it can flag the loader or expander that the worker is
 * running.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio368282_PlaylistManager extends IntentService {

	/**
	 * Action names start with the prefix returned by getActionPrefix; the extra keys use a
	 * different prefix without Audio368282.
	 */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
	public static final String ACTION_LOAD =
			"com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.action.CANCEL";
	/**
	 * Preferences key under which setStatus stores the status enum's name and getStatus reads it
	 * back.
	 */
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and outlives a single instance
	 * while the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send this in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and nothing resets it, so LOAD or EXPAND requests still
	 * queued on this instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy can mark the running
	 * job cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns an Intent which will load the playlist with the specified filename,
	 * without any limit on the age of the file.
	 * 
	 * @param context
	 *            the context
	 * @param filename
	 *            the filename of the playlist to load
	 * @return the newly created intent
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// A max age of 0 disables the staleness check in loadPlaylist, unlike an intent without
		// the extra, which onHandleIntent gives a 24-hour limit.
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio368282_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the specified file.
	 * 
	 * @param filename
	 *            the filename of the playlist to load
	 * @param maxAgeMillisecs
	 *            the maximum age of the file which is allowed before it is
	 *            considered to be stale - values <= 0 mean there is no limit
	 * @return the playlist that was loaded, if successful - otherwise null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns a playlist only when the file loads, the loader is neither cancelled nor failed,
		// and the age check passes; stale, missing or unreadable files set a status and return
		// null.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// need to record this time before attempting file access
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 10,000, timestamp 4,000 gives age 6,000, which is STALE under a
					// 5,000 limit; a negative age (a timestamp after now) is also STALE whenever a
					// limit is set.
					long age = now - loader.timestamp;
					// check whether it's older than the maximum age allowed, if any
					if (maxAgeMillisecs > 0
							&& (age < 0L || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public Audio368282_PlaylistManager() {
		super("Audio368282_PlaylistManager");
	}

	/**
	 * These helpers read the status from preferences rather than from a service instance, so they
	 * work with no service running but may return a status written by an earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with an
	 * error broadcast; an IOException during save also falls through to that same ending.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// create a loader attached to this playlist, which writes it out
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent
						.setAction("com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent
						.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value in preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// use the shared preferences for the app, so that several activities in the same app can refer
		// to the same status
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev483435.app835361.Audio368282.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/*
	 * Prefix shared by this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// use the shared preferences for the app, so that several activities in the same app can refer
		// to the same status
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev483435.app835361.Audio368282.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_KEY)) {
				String s = prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	/**
	 * The status extra comes from the field, so each caller sets the status before calling this;
	 * the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent
				.setAction("com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			intent.putExtra(
					"com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it has to exist before onHandleIntent runs, which
		// IntentService ensures by calling onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here, so stopping the service does not
		// interrupt a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than 86,400,000 ms (24 hours) are treated as stale.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist that did load is
				// discarded if a CANCEL arrived meanwhile.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// AudioService is told about the new playlist before currentPlaylist is
					// replaced and PLAYLIST_LOADED is broadcast.
					AudioService.onPlaylistLoaded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent
								.putExtra(
										"com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
										filename);
						broadcastIntent
								.putExtra(
										"com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager
								.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader failed without an exception.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent
							.setAction("com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent
							.putExtra(
									"com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
									filename);
					broadcastManager
							.sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist has to come first;
			// with none it ends in ERROR_EXPANDING with no filename or id.
			Playlist shortPlaylist = currentPlaylist;
			if (shortPlaylist != null) {
				final String playlistId = shortPlaylist.id;
				// An id missing from the intent stays 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saveAfter can be true and
				// savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfter = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shortPlaylist.id);
					return;
				} else if (shortPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								shortPlaylist.id, shortPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The short playlist's creator, image, annotation and info are copied
							// onto the expander before expand and build produce the new playlist.
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.creator = shortPlaylist.creator;
							currentExpander.image = shortPlaylist.image;
							currentExpander.annotation = shortPlaylist.annotation;
							currentExpander.info = shortPlaylist.info;
							expandedPlaylist = currentExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// Checked after expand returns, so a CANCEL during expansion discards the result
				// and reports CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction("com.mivorio.dev483435.app835361.Audio368282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent
								.putExtra(
										"com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
						broadcastManager
								.sendBroadcast(expandedIntent);
					}
					// Saving follows the broadcast, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfter)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy; after the flags are set, stopSelf
		// leads to onDestroy, and super still queues the intent, which onHandleIntent ignores.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
