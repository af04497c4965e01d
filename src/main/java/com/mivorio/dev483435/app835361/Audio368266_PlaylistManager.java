/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast whose action is getActionPrefix() plus a broadcast
 * name. LOAD reads a file through Playlist.PlaylistLoader and stores the result in the static
 * sharedPlaylist. EXPAND rebuilds that shared playlist from four string-array resources with
 * Playlist.PlaylistExpander and replaces it, and SAVE writes the shared playlist to a file, so
 * both need a playlist put there first by LOAD, EXPAND or setSharedPlaylist. Each status change is
 * committed to private SharedPreferences, and cancellation arrives through onStartCommand on the
 * main thread.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * in the background and reports the results through local broadcasts.
 */
public class Audio368266_PlaylistManager extends IntentService {

	private static final String _PlaylistManager_ACTION_LOAD = "com.mivorio.dev483435.app835361.Audio368266.PlaylistManager.action.LOAD";
	private static final String _PlaylistManager_ACTION_EXPAND = "com.mivorio.dev483435.app835361.Audio368266.PlaylistManager.action.EXPAND";
	private static final String _PlaylistManager_ACTION_SAVE = "com.mivorio.dev483435.app835361.Audio368266.PlaylistManager.action.SAVE";
	private static final String _PlaylistManager_ACTION_CANCEL = "com.mivorio.dev483435.app835361.Audio368266.PlaylistManager.action.CANCEL";
	private static final String _PlaylistManager_EXTRA_FILENAME = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
	private static final String _PlaylistManager_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String _PlaylistManager_EXTRA_STATUS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
	private static final String _PlaylistManager_EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";
	private static final String _PlaylistManager_EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
	private static final String _PlaylistManager_EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
	private static final String _PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String _PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String _PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String _PlaylistManager_PREFS_NAME = "com.mivorio.dev483435.app835361.Audio368266.PlaylistManager";
	private static final String _PlaylistManager_STATUS = "STATUS";

	/**
	 * Set in onCreate, which runs before any intent is handled; every broadcast depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by all instances in the process and hands a playlist from one
	 * request to the next.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Latest status written by setStatus; broadcasts read this copy, while the static helpers read
	 * the persisted one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and not reset afterwards within this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns a playlist only when the loader neither was cancelled nor failed and the file passes
	 * the age check; otherwise it returns null with the reason in status. A cancellation, or a
	 * failure reported without an exception, leaves status as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				final long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long playlistAge = currentTime - this.loader.timestamp;
					// A maxAge of 0 or less skips the check; otherwise the age must lie in
					// 0..maxAge. With maxAge 86400000 and a file 90000000 ms old, the status
					// becomes STALE and null is returned; a timestamp later than currentTime gives
					// a negative age and is also STALE.
					if ((maxAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAge))) {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This handler must precede the IOException one because FileNotFoundException is
				// its subclass; a missing file is reported as NOT_FOUND, not ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Saves through a new loader that wraps the playlist; success leaves SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Cleared only after the save and its broadcast succeed, so a null playlist, a null or
		// empty filename or an IOException all end in ERROR_SAVING and an error broadcast.
		boolean errorSaving = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(_PlaylistManager_EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					errorSaving = false;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (errorSaving) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(_PlaylistManager_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(_PlaylistManager_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	/**
	 * The status name tells receivers which step failed; filename and playlist id are attached
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(_PlaylistManager_EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(_PlaylistManager_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(_PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(_PlaylistManager_ACTION_LOAD, null, context, Audio368266_PlaylistManager.class);
		intent.putExtra(_PlaylistManager_EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so the file loads however old it is;
		// leaving the extra out would apply the one-day default instead.
		intent.putExtra(_PlaylistManager_EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(_PlaylistManager_PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(_PlaylistManager_STATUS)) {
			// The stored name must match a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException; with nothing stored the result is UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(_PlaylistManager_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static void setSharedPlaylist(final Playlist playlist) {
		Audio368266_PlaylistManager.sharedPlaylist = playlist;
	}
	static Playlist getSharedPlaylist() {
		return Audio368266_PlaylistManager.sharedPlaylist;
	}
	/**
	 * Reads the persisted status, so this helper and the two below work from any context without a
	 * service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return Audio368266_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio368266_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio368266_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get prefix for action (similar to java package name).
	 */
	public static String getActionPrefix() {
		// Broadcast actions append names such as broadcast.ERROR to this prefix, so receivers must
		// match the full concatenated string.
		return "com.mivorio.dev483435.app835361.Audio368266.PlaylistManager.";
	}
	
	public Audio368266_PlaylistManager() {
		super("Audio368266_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left untouched; otherwise a pending or running
		// loader is cancelled by setting its state directly.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (_PlaylistManager_ACTION_LOAD.equals(action)) {
				{
					// Published before the filename is checked, so isLoadingOrExpanding is true
					// for the whole request.
					this.setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(_PlaylistManager_EXTRA_FILENAME);
					// defaults to one day
					final long maxAge = intent.getLongExtra(_PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 86400000L);
					if ((filename != null) && !"".equals(filename)) {
						final Playlist playlist = this.loadPlaylist(filename, maxAge);
						// Cancellation through the flag, the loader or the expander takes
						// precedence over any loaded playlist.
						if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || (this.expander != null) && this.expander.isCancelled()) {
							this.setStatus(PlaylistStatus.CANCELLED_LOADING);
							this.broadcastError(filename, null);
						}
						else {
							if (playlist != null) {
								// AudioService is told first; status stays FRESH as set by
								// loadPlaylist.
								AudioService.onPlaylistLoaded(playlist);
								if (playlist != null) {
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is replaced before sending, so a
									// receiver calling getSharedPlaylist gets this playlist.
									Audio368266_PlaylistManager.setSharedPlaylist(playlist);
									broadcastIntent.putExtra(_PlaylistManager_EXTRA_FILENAME, filename);
									broadcastIntent.putExtra(_PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
									this.broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
							else {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Carries the reason from loadPlaylist, such as STALE, NOT_FOUND
								// or ERROR_LOADING, or LOADING when the loader reported failure
								// without throwing.
								broadcastIntent.putExtra(_PlaylistManager_EXTRA_STATUS, this.status.name());
								broadcastIntent.putExtra(_PlaylistManager_EXTRA_FILENAME, filename);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
						this.broadcastError(filename, null);
					}
				}
			}
			else if (_PlaylistManager_ACTION_EXPAND.equals(action)) {
				{
					this.setStatus(PlaylistStatus.EXPANDING);
					// With no shared playlist the request ends in ERROR_EXPANDING and an error
					// broadcast with no filename or id.
					Playlist playlist = Audio368266_PlaylistManager.getSharedPlaylist();
					if (playlist != null) {
						// Kept so error broadcasts can still name the source playlist when nothing
						// is built.
						final String loadedPlaylistId = playlist.id;
						Playlist expandedPlaylist = null;
						// All four array ids must be supplied: the default 0 names no resource,
						// and Resources.getStringArray throws NotFoundException for it.
						final int filesResId = intent.getIntExtra(_PlaylistManager_EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(_PlaylistManager_EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(_PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(_PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(_PlaylistManager_EXTRA_FILENAME);
						// An empty filename turns saving off whatever the extra says; otherwise
						// SAVE_AFTER_EXPANDING decides, defaulting to false.
						final boolean forceSave = "".equals(filename) ? false : intent.getBooleanExtra(_PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);
						// Checked before any resources are read, so an earlier CANCEL skips the
						// expansion.
						if (this.cancelled) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlist.id);
							return;
						}
						else if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// Built from the source playlist's id and name; its description,
								// author, image URL and link are copied over next, and the four
								// resource arrays supply the tracks.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									this.expander.description = playlist.description;
									this.expander.author = playlist.author;
									this.expander.imageUrl = playlist.imageUrl;
									this.expander.link = playlist.link;
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						// A cancel that reached the expander during expand() overrides any result
						// it built.
						if ((this.expander != null) && this.expander.isCancelled()) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, loadedPlaylistId);
						}
						else {
							if (expandedPlaylist != null) {
								this.setStatus(PlaylistStatus.EXPANDED);
                                                                // AudioService is told and the shared playlist
                                                                // replaced before PLAYLIST_EXPANDED is broadcast,
                                                                // all before any save starts.
                                                                AudioService.onPlaylistExpanded(expandedPlaylist);
								if (expandedPlaylist != null) {
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									Audio368266_PlaylistManager.setSharedPlaylist(expandedPlaylist);
									broadcastIntent.putExtra(_PlaylistManager_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									this.broadcastManager.sendBroadcast(broadcastIntent);
								}
								// The save runs inside this request, so the final status becomes
								// SAVED or ERROR_SAVING instead of EXPANDED.
								if (forceSave) {
									this.savePlaylist(expandedPlaylist, filename);
								}
							}
							else {
								this.setStatus(PlaylistStatus.ERROR_EXPANDING);
								this.broadcastError(null, loadedPlaylistId);
							}
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
					}
				}
			}
			else if (_PlaylistManager_ACTION_SAVE.equals(action)) {
				{
					this.setStatus(PlaylistStatus.SAVING);
					// Saves the shared playlist as it stands, expanded or not.
					final Playlist expandedPlaylist = Audio368266_PlaylistManager.getSharedPlaylist();
					final String filename = intent.getStringExtra(_PlaylistManager_EXTRA_FILENAME);
					this.savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (_PlaylistManager_ACTION_CANCEL.equals(action)) {
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would only reach it
		// after the running request ends; the flag and the cancel calls reach the worker through
		// the volatile fields.
		if ((intent != null) && _PlaylistManager_ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
