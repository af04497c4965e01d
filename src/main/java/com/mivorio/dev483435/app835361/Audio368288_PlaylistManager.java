/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * from the Intent's action, and reports each outcome through local broadcasts. The playlist most
 * recently loaded or expanded is kept in a static field, so a later expand or save request works
 * on it. Progress is kept in a volatile field and also written to a private SharedPreferences
 * entry, so the static helpers can read the state from any ContextWrapper. A cancel intent is
 * handled in onStartCommand on the main thread, so it can flag the loader and expander while the
 * worker thread is busy with another intent.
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

public class Audio368288_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. A successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static Playlist lastPlaylist = null;
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	// Declare the constants
	public static String prefix() {
		return "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.";
	}
	
	private static final String ACTION_EXPAND = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.action.SAVE";
	
	/**
	 * The extra keys lack the Audio368288 segment that the action and broadcast names have, so
	 * they don't start with prefix(); receivers must use these exact strings.
	 */
	private static final String STATUS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Name of the preferences file. Its single key, SP_STATUS, holds the name() of a
	 * PlaylistStatus.
	 */
	private static final String SP_FILENAME = "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
		
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a stored playlist of any
	 * age is accepted. A load intent without this extra gets a default of one day in
	 * onHandleIntent.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio368288_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	

	/**
	 * The status comes from preferences, not from a running instance, so it is the last value
	 * persisted, and it stays until another setStatus overwrites it.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading, and isSaving treats it the same way.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	// The current status: Loading, Saving, Expanding
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio368288_PlaylistManager() {
		super("Audio368288_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and the stored copy
	 * is young enough. For example, with maxAgeMillis 86400000 a copy saved 2 hours ago (elapsed
	 * 7200000) is FRESH and returned, while one saved 25 hours ago is STALE and null is returned.
	 * A timestamp in the future gives a negative elapsed time and also counts as STALE. When the
	 * loader is cancelled or fails without throwing, status stays at the caller's LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		Playlist playlist = null;
		PlaylistStatus newStatus;

		// Kept in the field so that onStartCommand and onDestroy can cancel this load while it
		// runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				// Load the playlist synchronously
				loader.load(this, filename);
				
				// If the loader hasn't been cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Age of the stored playlist, in milliseconds
					long elapsedTime = now - loader.timestamp;
					
					// If there is no maximum age or the playlist is recent enough
					if (maxAgeMillis <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeMillis)) {
						// Get the playlist
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// The playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it. Keeping it first lets a missing file report NOT_FOUND
				// rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = cw.getSharedPreferences(
				SP_FILENAME, MODE_PRIVATE);
		if (playlistManagerPrefs != null
				&& playlistManagerPrefs.contains(SP_STATUS)) {
			status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(
					SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * A null or empty filename, or a null playlist, ends in ERROR_SAVING and an error broadcast
	 * carrying whatever filename was given, which may be null. Otherwise it writes through a
	 * loader and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Notify error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING. onDestroy skips cancelling the loader in
			// that state, so destroying the service does not cut this write off, but a cancel
			// intent still marks it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify that the playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that the
	 * caller sends next.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences playlistManagerPrefs = getSharedPreferences(
				SP_FILENAME, MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		// Notify that there was an error and pass the status with the intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress finishes. A pending or
		// running load or expansion is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * IntentService runs this on one worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * requests are handled in the order they arrive.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default max age is one day (86400000 ms).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					// Notify error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A result is published only when neither the service flag nor the loader or
					// expander reports cancellation. Otherwise the request ends as
					// CANCELLED_LOADING with an error broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							// Notify that the playlist has been loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers that react to it find the
								// new playlist in getLastPlaylist().
								lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify that the playlist hasn't been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is NOT_FOUND, STALE or ERROR_LOADING. It stays
							// LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(Audio368288_PlaylistManager.STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = lastPlaylist;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// All four extras must name string-array resources: getStringArray throws
					// Resources.NotFoundException for an ID that doesn't exist, which includes the
					// default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					Playlist newPlaylist = null;
					// An empty filename turns saving off. A null filename passes this check, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Notify cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// read in the new files: read the data into newFiles, newTitles, etc. 
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String[] newFiles = resources.getStringArray(filesResId);
									final String[] newTitles = resources.getStringArray(titlesResId);
									final String[] newDescriptions = resources.getStringArray(descriptionsResId);
									final String[] newTrackTypes = resources.getStringArray(trackTypesResId);
									// The expander starts from the existing tracks, current track,
									// order and position of the playlist being expanded.
									expander.tracks = playlist.tracks;
									expander.currentTrack = playlist.currentTrack;
									expander.trackOrder = playlist.trackOrder;
									expander.currentPosition = playlist.currentPosition;
									// Expand the old playlist with the new data
									final Playlist.PlaylistExpander newExpander = expander.expand(newFiles, newTitles, newDescriptions, 
											newTrackTypes);
									newPlaylist = newExpander.build();
								}
							}
						}
					}
					// Cancellation is checked again after the expansion returns, so a playlist
					// built after a cancel is neither broadcast nor stored.
					if (expander != null && expander.isCancelled()) {
						// Notify cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							// Notify that the playlist has been expanded
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the stored playlist means a later SAVE writes the
								// expanded version.
								lastPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);

							}
							// The save runs after the EXPANDED broadcast, so receivers get that
							// first and then SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							// Notify error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					// Notify error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// When no playlist has been loaded or expanded yet, lastPlaylist is null and
				// savePlaylist switches this to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy. The
	 * cancel intent is still passed to super and queued, where onHandleIntent treats it as a
	 * no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		} 
		return super.onStartCommand(intent, flags, startId);
	}
}
