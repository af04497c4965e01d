/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step's status is kept in the volatile field
 * and also written to private shared preferences under STATUS, so the static helpers such as
 * readStatus can answer from any context without a running service. The loaded or expanded
 * playlist lives in a static field shared through getCurrentPlaylist and setCurrentPlaylist, and
 * EXPAND and SAVE work on whatever that field holds, so a load or setCurrentPlaylist has to come
 * first. Cancel intents are acted on in onStartCommand on the main thread, which flags the running
 * loader and expander instead of waiting in the worker queue.
 */
package com.mivorio.dev483435.app835361;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev483435.app835361.Playlist.PlaylistExpander;
import com.mivorio.dev483435.app835361.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368283_PlaylistManager extends IntentService {

    /** action intent to expand the currently loaded playlist */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** action intent to load a playlist from the given filename */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** action intent to save the current playlist to the given filename */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** action intent to cancel loading or expansion of a playlist */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // broadcast actions, all sent with CATEGORY_DEFAULT
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Sent after a successful load, carrying the FILENAME and PLAYLIST_ID extras.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a load ends without cancellation but gives no playlist; the STATUS extra says why,
	 * for example STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Carries only PLAYLIST_ID, the id of the expanded playlist.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Carries the FILENAME the playlist was written to.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";

	/**
	 * A value of zero or less turns off the age check in loadPlaylist; if the extra is missing,
	 * onHandleIntent uses SOONEST_RELOAD_AFTER_MILLIS instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Holds a PlaylistStatus name(), so receivers can turn it back into the enum with valueOf.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Read only by EXPAND; the save also needs a FILENAME extra.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This and the three res-id extras below are read by EXPAND and passed to
	 * Resources.getStringArray; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * This is the action prefix without its trailing dot, e.g.
	 * "com.mivorio.dev483435.app835361.Audio368283.PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_NAME = getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.'));

	private static final String PREF_STATUS = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it is the default max age when a load intent
	 * has no MAX_AGE extra.
	 */
	static final long SOONEST_RELOAD_AFTER_MILLIS = 1000 * 60 * 60 * 24;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * each new service instance starts at UNKNOWN, while the copy in preferences persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and save, so onStartCommand and onDestroy cancel the most recent one.
	 */
	private volatile PlaylistLoader playlistLoader;

	/**
	 * Replaced on every expansion; the load branch also checks whether it is cancelled.
	 */
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process see them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel intent in onStartCommand; the load branch checks it after loading and
	 * the expand branch checks it before building the expander.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives the service instance that loaded it and is visible to
	 * callers outside the service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor for the intent service.
	 */
	public Audio368283_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super(Audio368283_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Keeps its trailing dot, which SHARED_PREFERENCES_NAME strips off.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev483435.app835361.Audio368283.PlaylistManager."; }


	/**
	 * Returns an intent to load a playlist from the given file name.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component sends the intent to this service. The max age of 0L turns off the
		// staleness check, so the file is accepted whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio368283_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null for a stale, missing or unreadable file, or when the loader reports cancelled
	 * or failed. In those last two cases the status stays at the LOADING that the caller set.
	 * Example: with a max age of 86,400,000 and a file timestamp two days old, the age is
	 * 172,800,000, which is over the limit, so the status becomes STALE and null is returned. A
	 * negative age, meaning a timestamp after now, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load runs, so the time spent loading does not count toward the
				// playlist's age.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
					long playlistAgeMillis = nowMillis - playlistLoader.timestamp;
					if (maxAgeMillis > 0L &&
							(playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						// The playlist is only built once the age check has passed.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass; in
				// the other order a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Read the status from the preferences manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored. Enum.valueOf throws
		// IllegalArgumentException if the stored text is not a constant name, but setStatus only
		// stores name() values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharePrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharePrefs != null && sharePrefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharePrefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	/**
	 * These helpers read the stored status, so they report the last state written by any instance,
	 * even when no service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio368283_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Saves a playlist with the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// ok stays false for a null playlist, a null or empty filename, or an IOException; each of
		// these ends in ERROR_SAVING and an error broadcast.
		boolean ok = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Storing the save's loader in the shared field makes it the one a cancel intent
			// flags; onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				// SAVED is stored before the broadcast, so a receiver that calls readStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				ok = true;

			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (! ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * commit() writes synchronously, so readStatus returns the new value as soon as this method
	 * returns, before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharePrefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharePrefs != null) {
			SharedPreferences.Editor prefsEditor = sharePrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}


	/**
	 * The STATUS extra comes from the current field, so callers call setStatus first, and every
	 * caller shown does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the manager is ready for every
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; a loader or expander is flagged only while it is
		// running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent, for example when it restarts the service; nothing
		// is done in that case.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any work starts, so isLoadingOrExpanding is true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						SOONEST_RELOAD_AFTER_MILLIS);
				Playlist playlist = null;
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and wins over a loaded
					// playlist, so a cancel during the load discards the result and reports
					// CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// AudioService is told first; after that the static playlist is updated
						// and the broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sendBroadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A missing or empty filename is reported as a loading error with no filename
					// extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field, so a setCurrentPlaylist call during expansion
				// does not change the input.
				Playlist unexpandedPlaylist = currentPlaylist;
				String unexpandedId = null;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					unexpandedId = unexpandedPlaylist.id;

					// resource ids of the string arrays used to expand the playlist
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = (! "".equals(savePlaylistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// An earlier cancel stops the expansion before the expander is built; the
					// service returns right away.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(unexpandedPlaylist.id,
									unexpandedPlaylist.name);
							if (playlistExpander != null) {
								// These four arrays feed expand(); the playlist metadata is copied
								// from the unexpanded playlist just below.
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.artwork = unexpandedPlaylist.artwork;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.copyright = unexpandedPlaylist.copyright;
								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the expander was cancelled, that wins over any playlist built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the static field is updated before the broadcast
							// goes out.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast and overwrites the status
						// with SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				} else {
					// No current playlist: the error broadcast has no id, only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or goes straight to ERROR_SAVING if the current
				// playlist or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, so a cancel takes effect while the
	 * worker thread is still busy; super is still called, so IntentService queues the intent as
	 * usual, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String actionStr = intent.getAction();
			if (ACTION_CANCEL.equals(actionStr)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
