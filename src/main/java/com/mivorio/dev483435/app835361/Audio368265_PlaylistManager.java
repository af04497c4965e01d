/*
 * Runs playlist load, save and expand jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The progress state is held in a volatile
 * field and also stored in private SharedPreferences under "STATUS", so the static helpers can
 * read it from any ContextWrapper without a service instance. The static currentPlaylist is shared
 * state: SAVE writes it to a file, and a successful LOAD or EXPAND replaces it after AudioService
 * has been told. EXPAND only works after a playlist has been loaded or set. CANCEL takes effect in
 * onStartCommand on the main thread, so it can flag a running loader or expander without waiting
 * in the queue.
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

public class Audio368265_PlaylistManager extends IntentService {
	/**
	 * Holds the current load or save job; onDestroy and CANCEL flag it from the main thread while
	 * the worker thread runs it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value passed to setStatus; every broadcast that carries a STATUS extra
	 * reads it from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	/**
	 * Set by a CANCEL intent and never cleared on this instance, so later LOAD and EXPAND intents
	 * still queued on the same instance are also treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcaster;

	public Audio368265_PlaylistManager() {
		super("Audio368265_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		// The preferences file name must match the one in setStatus, or this always reads UNKNOWN.
		if ((prefs = c.getSharedPreferences("com.mivorio.dev483435.app835361.Audio368265.PlaylistManager", Context.MODE_PRIVATE)) != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio368265_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without
		// this extra gets one day instead.
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	public static String getPrefix() {
		return "com.mivorio.dev483435.app835361.Audio368265.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; a pending or running
		// load is flagged cancelled.
		if (status != PlaylistStatus.SAVING) {
 			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would only see CANCEL after the current job had finished.
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
	        cancelled = true;

	        if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME"));
			} else if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation takes priority, so a playlist that finished loading just before
					// a cancel is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// AudioService gets the playlist before currentPlaylist is replaced and
						// the broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", fileName);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// See onStartCommand()
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				
				Playlist oldPlaylist = currentPlaylist;
				// Without a current playlist there is nothing to expand, so the error carries
				// neither a file name nor an id.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalId = oldPlaylist.id;

				Playlist newPlaylist = null;

				// The four array ids default to 0, which is not a valid resource id, so callers
				// must supply all four.
				int filesResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFileName = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");
				// A null file name passes this test; savePlaylist then reports ERROR_SAVING for
				// it.
				boolean doSaveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the old id and name and copies folder and source
							// fields, so the expanded playlist keeps the original id.
							if ((expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name)) != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.folder = oldPlaylist.folder;
								expander.sourceType = oldPlaylist.sourceType;
								expander.source = oldPlaylist.source;
								expander.extra = oldPlaylist.extra;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								// AudioService receives the built playlist, which also
								// becomes currentPlaylist.
								expandedPlaylist = newPlaylist;
							}
						}
					}
				}
				
				// Catches a cancel issued by CANCEL or onDestroy while expand() was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
				} else {
					if (newPlaylist != null) {
						// The order is: status EXPANDED, AudioService, currentPlaylist plus
						// broadcast, then an optional save, which moves the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}

						if (doSaveAfterExpanding) {
							savePlaylist(newPlaylist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
			}
		}
	}

	/**
	 * Adds the current status name so receivers can tell which operation failed; file name and id
	 * are added only when non-null.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", fileName);
		}
		if (id != null) {
			broadcastIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The new loader replaces the field, so a CANCEL or onDestroy arriving now targets
			// this save job.
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", fileName);
					localBroadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Example: maxAge 86400000 and a saved timestamp two days before now gives an age of
	 * 172800000, which exceeds the limit, so the status is STALE and null is returned. A timestamp
	 * later than now also counts as stale, and a maxAge of 0 skips the check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is read before load() runs, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// If the loader was cancelled without failing, the status stays LOADING;
					// onHandleIntent then turns it into CANCELLED_LOADING.
					return playlist;
				}

				long loaderAgeMillisecs = now - loader.timestamp;

				if (maxAgeMillisecs > 0 && (loaderAgeMillisecs < 0 || loaderAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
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

	/**
	 * Updates both copies of the status; commit() writes synchronously, so getStatus sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if ((prefs = getSharedPreferences("com.mivorio.dev483435.app835361.Audio368265.PlaylistManager", Context.MODE_PRIVATE)) != null && (editor = prefs.edit()) != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
}
