/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome to local receivers by broadcast. Each step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences under the key
 * "STATUS", so other components can poll progress through readStatus and the isX helpers without
 * binding to the service. A loaded or expanded playlist is kept in the static currentPlaylist and
 * also handed to AudioService; the expand and save actions take currentPlaylist as their input, so
 * a load or setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the
 * main thread, which flags and cancels the running loader or expander while the worker is busy.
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

public class Audio368264_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast read it to tell
	 * receivers which step ended the job.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only from onStartCommand on the main thread; volatile so the worker thread sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander of the current job sit in fields so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;

	/**
     * Creates an IntentService.
     */
	public Audio368264_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio368264_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio368264_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private static final String ACTION_LOAD =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager.broadcast.ERROR";
	/**
	 * Also the base of getActionPrefix, so every action and broadcast string above begins with
	 * that prefix, while the extra keys, which lack the Audio368264 part, do not.
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev483435.app835361.Audio368264.PlaylistManager";

	/**
	 * Returns a playlist only when it loaded and is fresh; on every other outcome it returns null,
	 * with the reason left in status, except cancellation, which sets no status and is detected by
	 * the caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured from a time taken before loading; with a max age of
					// 86400000, a playlist stamped 2 hours earlier (age 7200000) is FRESH, one
					// stamped 25 hours earlier is STALE, and a timestamp in the future (negative
					// age) is STALE unless max age is 0 or less.
					final long playlistAge = (now - playlistLoader.timestamp);
					// a max age of 0 or less accepts a playlist of any age
					if (maxAgeMillis <= 0
							|| (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Works from any context, even when the service is not running, and gives UNKNOWN until a
	 * status has been written; because the value persists, it shows the last status set even after
	 * the service has stopped.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result =
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		}
		return result;
	}

	public static String getActionPrefix() {
		return PREFS_NAME + '.';
	}

	/**
	 * Lets callers supply the playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast;
	 * otherwise status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on
	 * an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the next step or
	 * broadcast; this blocks only the worker thread.
	 */
	private void setStatus(final PlaylistStatus s) {
		status = s;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which step failed; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every branch of onHandleIntent broadcasts, and onCreate runs before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left to finish; otherwise a pending or running
		// loader is cancelled by setting its state, and the expander through cancel().
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and wins over any result, whether it
					// came from the flag, the loader or the expander.
					if (cancelled || (playlistLoader == null ? false : playlistLoader.isCancelled())
							|| (playlistExpander == null ? false : playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						// currentPlaylist is set before the broadcast, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						AudioService.onPlaylistLoaded(result);
						if (result != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// Not cancelled and no playlist: loadPlaylist has already set STALE,
						// NOT_FOUND or ERROR_LOADING, and that name goes out in EXTRA_STATUS.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setCurrentPlaylist from another thread cannot
				// change the template during expansion.
				final Playlist templatePlaylist = currentPlaylist;
				Playlist result = null;
				String playlistId = null;
				if (templatePlaylist != null) {
					playlistId = templatePlaylist.id;
					// All four ids are required: 0 names no resource, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a missing filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter =
						(!("".equals(filename))
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Checked before any resource is read, so a cancel sent before expansion
					// starts skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the template's id and name, takes its
							// description, album, artist and artwork, and combines the four arrays
							// into the new playlist's tracks.
							playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = templatePlaylist.description;
								playlistExpander.album = templatePlaylist.album;
								playlistExpander.artist = templatePlaylist.artist;
								playlistExpander.artworkUrl = templatePlaylist.artworkUrl;
								result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						// EXPANDED is set before the optional save, which then moves status on to
						// SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(i);
						}
						if (saveAfter) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded, expanded or set; with none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist templatePlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(templatePlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread for every start request, while onHandleIntent takes queued
		// intents one at a time, so a cancel handled only there would wait for the running job to
		// finish.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent matches no branch for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
