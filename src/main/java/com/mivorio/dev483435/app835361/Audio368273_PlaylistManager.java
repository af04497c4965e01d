/*
 * Background service that runs playlist load, expand and save requests one at a time on a worker
 * thread and reports each outcome through local broadcasts. The most recently loaded or expanded
 * playlist is kept in a static field, so it outlives the service instance that produced it and is
 * used by later expand and save requests. Each status change goes through setStatus, which also
 * writes it to SharedPreferences. That lets the static isExpanding-style checks answer from any
 * component without a running service. Cancel requests are caught in onStartCommand on the main
 * thread, which sets flags and cancel states that the worker checks around its loader and expander
 * work.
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

public class Audio368273_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager";	
	private static final String PREFS_STATUS = "STATUS";
	
	// Request action types
	private static final String ACTION_LOAD = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.action.CANCEL";
	
	// Broadcast action types
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.ERROR";
	
	// Request extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Broadcast extras
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
	
	// This is the shared playlist, i.e the most recently loaded or expanded
	// one.
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written by the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio368273_PlaylistManager() {
		super("Audio368273_PlaylistManager");
	}
	
	/**
	 * Builds an intent that loads the playlist from the given file.
	 */
	static Intent buildLoadIntent(Context context, String filename) {		
        Intent i = new Intent(ACTION_LOAD, null,
        		context, Audio368273_PlaylistManager.class);
 	   	i.putExtra(EXTRA_FILENAME, filename);
 	   	// A max age of 0 turns off the staleness check in loadPlaylist, which needs a positive
 	   	// timeout; an intent without this extra gets the 24-hour default in onHandleIntent
 	   	// instead.
 	   	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
	}
	
	/**
	 * Returns the playlist only when the load ends without cancellation or failure and the saved
	 * copy is fresh, otherwise null. It sets STALE, NOT_FOUND or ERROR_LOADING, or leaves the
	 * caller's LOADING status if the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String playlistPath, long refreshTimeOutMillis) {		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request began rather
				// than after the read.
				long now = System.currentTimeMillis();
				loader.load(this, playlistPath);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastLoadedMillis = loader.timestamp;
					// Example: with a timeout of 86,400,000 ms (24 hours) and a file saved
					// 90,000,000 ms before now, delta exceeds the timeout, so the status is STALE
					// and null is returned.
					long delta = now - lastLoadedMillis;
					if (refreshTimeOutMillis > 0 && (delta < 0 || delta > refreshTimeOutMillis)) {
						// Too old, or saved with a clock ahead of the current one.
						setStatus(PlaylistStatus.STALE);
					} else {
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
	
	/**
	 * Reads the stored status, or UNKNOWN when none is stored; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS)) {
				String statusStr = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	/**
	 * The preferences file name followed by a dot.
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty path fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a new loader kept in the field, saved, and
	 * announced as SAVED. An IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String playlistPath) {		
		if (playlist == null || playlistPath == null || "".equals(playlistPath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistPath, null);				
		} else {
			// SAVING is set before the loader field is replaced, so onDestroy and a cancel
			// request, which both skip the loader while saving, leave this save running.
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistPath);
				setStatus(PlaylistStatus.SAVED);
			
				// Specify an action and category for the intent
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, playlistPath);
			
				broadcastManager.sendBroadcast(broadcast);
				// Returning here limits the error status and broadcast below to the IOException
				// path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistPath, null);			
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers set the failure status before
	 * calling this; filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		   // Specify an action and category for the intent
		   Intent broadcast = new Intent();
		   broadcast.setAction(BROADCAST_ERROR);
		   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		   broadcast.putExtra(EXTRA_STATUS, status.name());
		   if (filename != null) {
			   broadcast.putExtra(EXTRA_FILENAME, filename);
		   }
		   if (playlistId != null) {
			   broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		   }
		   
		   broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These checks read the stored status, not the instance field, so they work from other
	 * components without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	   @Override
	public void onDestroy() {
		// A running or pending load is marked cancelled unless a save is in progress, so a save is
		// not cut off here; the expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true until the load
				// settles on another status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is absent.
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

					// Cancellation check.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else if (playlist != null) {
						AudioService.onPlaylistLoaded(playlist);
						// Specify an action and category for the intent
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Keep the loaded playlist as the shared one.
						sharedPlaylist = playlist;

						if (playlist != null) {
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);					
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
					
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the shared playlist from an earlier load or
				// setSharedPlaylist; without one it fails with ERROR_EXPANDING and no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sharedPlaylist = Audio368273_PlaylistManager.sharedPlaylist;
				if (sharedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String sourcePlaylistId = sharedPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each id must name a string array resource; a missing extra gives id 0, for
					// which getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// If expanding, we can also save the playlist after it's been expanded
					// by passing in a filename and the save-after-expanding flag.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has been announced.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Cancellation check.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
						
					} else {
						if (sharedPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								this.expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.name);
								if (this.expander != null) {
									String [] files = r.getStringArray(filesResId);
									String [] titles = r.getStringArray(titlesResId);
									String [] descriptions = r.getStringArray(descriptionsResId);
									String [] trackTypes = r.getStringArray(trackTypesResId);
									// Carry the source playlist's properties over to the expander.
									this.expander.author = sharedPlaylist.author;
									this.expander.artwork = sharedPlaylist.artwork;
									this.expander.description = sharedPlaylist.description;
									this.expander.category = sharedPlaylist.category;
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The error broadcast carries the source playlist's id, since the expanded one
					// is discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);							
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist before the static field is switched to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
						   // Store the expanded playlist as the shared one and announce it
						   Intent broadcast = new Intent();
						   broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						   // Replaced before sending, so a receiver that calls getSharedPlaylist
						   // gets the expanded playlist.
						   Audio368273_PlaylistManager.sharedPlaylist = expandedPlaylist;
						   broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						   broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save then moves the status on from EXPANDED to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);							
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is currently shared; if none has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// A save in progress is left to finish, as in onDestroy.
				if (status != PlaylistStatus.SAVING && loader != null) {
					// Force permanent cancellation.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
