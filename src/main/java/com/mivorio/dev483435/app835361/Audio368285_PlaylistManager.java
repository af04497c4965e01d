/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome as a local broadcast. A load reads a file and keeps the
 * result only if it is new enough. An expand builds a fuller playlist from the current one plus
 * four string-array resources, and can save it afterward. A save writes the current playlist to a
 * file. Results go to the static currentPlaylist and to AudioService, progress is stored in shared
 * preferences for the static status queries, and cancel intents are caught early in
 * onStartCommand.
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

public class Audio368285_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = 
			"com.mivorio.dev483435.app835361.Audio368285.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev483435.app835361.PlaylistManager.";

	// Intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOADED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX 
			+ "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_SAVED";
	
	// Intent extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// Preferences
	private static final String PREFERENCES_NAME =
					"com.mivorio.dev483435.app835361.Audio368285.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Default age limit for a load, used only when the load intent carries no max-age extra.
	 */
	private static final int MAX_PLAYLIST_AGE = 86400000; // 1 day in milliseconds
	
	/** 
	 * The one and only current playlist
	 *
	 */
	private static Playlist currentPlaylist = null;
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Reads the status last written to preferences, not the instance field, so any component can
	 * call it while the service runs or after it stops; returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = appContext.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			ret = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = Audio368285_PlaylistManager.getStatus(appContext);
		return status == PlaylistStatus.LOADING || 
			 status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = Audio368285_PlaylistManager.getStatus(appContext);
		return status == PlaylistStatus.SAVING || 
			 status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper appContext) {
		return Audio368285_PlaylistManager.getStatus(appContext) ==
				 PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by every service instance and by callers outside it: expand reads it as input, and
	 * save writes it out.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio368285_PlaylistManager.currentPlaylist = playlist;
	}

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent l_intent = new Intent(ACTION_LOAD, null, 
				appContext, 
				Audio368285_PlaylistManager.class);
		l_intent.putExtra(EXTRA_FILENAME, filename);
		l_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return l_intent;
	}
	

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so a
	 * getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	public Audio368285_PlaylistManager() {
		super("Audio368285_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get a reference to the LocalBroadcastManager
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled  = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so stopping the service does not mark an
		// in-progress save as cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && 
				(this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && 
			(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent always carry 0 here; the one-day default
				// applies only to intents built some other way.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before the result, so a playlist read before a cancel
				// arrived is still discarded.
				if (this.cancelled ||
					(this.loader != null && this.loader.isCancelled()) || 
					(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					AudioService.onPlaylistLoaded(playlist);
					if (playlist != null) {
						Audio368285_PlaylistManager.currentPlaylist = playlist;
						Intent result = new Intent();
						result.setAction(ACTION_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(result);
					}
				} else {
					// Broadcast intent indicating that no playlist was loaded
					Intent result = new Intent();
					result.setAction(ACTION_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(result);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String listId = null;
				String saveFileName = null;
				boolean saveAfterExpand = false;
				if (playlist != null) {
					listId = playlist.id;
					// Extract info from intent
					int filesId = intent.getIntExtra( 
							Audio368285_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(
							Audio368285_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							Audio368285_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							Audio368285_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
						// The same filename extra doubles as the save target when expanding.
						saveFileName = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this check; savePlaylist later rejects null or
						// empty names by setting ERROR_SAVING.
						if (!"".equals(saveFileName)) {
							saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}
						if (this.cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else if (playlist != null) {
							Resources res = this.getResources();
							if (res != null) {
								// Stored in the field so a cancel in onStartCommand or onDestroy
								// can reach the running expander.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.expander != null) {
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);
									// The expander starts from the current playlist's metadata,
									// and the four resource arrays supply the track data.
									this.expander.description =
											playlist.description;
									this.expander.author =
											playlist.author;
									this.expander.category =
											playlist.category;
									this.expander.imageUrl =
											playlist.imageUrl;
									expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}								
							}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Cancellation takes priority over a built result, as in the load path.
				if ((this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						// The expanded playlist replaces the current one and is broadcast before
						// any save, so listeners hear EXPANDED first and then SAVED or ERROR.
						Audio368285_PlaylistManager.currentPlaylist = expanded;
						Intent result = new Intent();
						result.setAction(ACTION_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcastManager.sendBroadcast(result);
					}
					if (saveAfterExpand) {
						savePlaylist(expanded, saveFileName);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
				// ERROR_SAVING.
				savePlaylist(
					currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// We already handled this in onStartCommand()
			}
		}
	}
	
	/**
	 * Sends the current status field, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(result);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Create a loader
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the age.
				long now = System.currentTimeMillis();
				// Load the playlist
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// Example: maxAge 86400000 and a timestamp two hours old give age 7200000, so
					// the playlist is FRESH. A timestamp later than now gives a negative age,
					// which is STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before the broader IOException, so a missing
				// file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field with a loader wrapping the playlist; together with the
			// SAVING status, onDestroy then leaves it running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(result);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached by every path that does not return after a successful save: a null playlist, a
		// bad filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
