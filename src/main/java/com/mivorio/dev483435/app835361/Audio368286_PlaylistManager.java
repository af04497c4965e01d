package com.mivorio.dev483435.app835361;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is a service that loads, expands or saves the current playlist in its own thread.
 * 
 * The status of the current playlist is kept in shared preferences, and receivers are 
 * notified of results and errors through Android local broadcasts.
 */
public class Audio368286_PlaylistManager extends IntentService {
	
	// Actions
	private static final String ACTION_LOAD   = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.action.LOAD"; 
	private static final String ACTION_EXPAND = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.action.EXPAND"; 
	private static final String ACTION_SAVE   = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	private static final String ACTION_PLAYLIST_SAVED      = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED     = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED   = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR               = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.ERROR";
	
	// Extras, broadcast result data
	private static final String EXTRA_STATUS             = "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME           = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS	 = "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID        = "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Shared preferences holding the playlist status
	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager";
	private static final String PREFS_STATUS           = "STATUS";

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

	private android.support.v4.content.LocalBroadcastManager localBroadcast;
	
	private static Playlist currentPlaylist = null;
	
	/**
	 * Creates an instance of the playlist manager service.
	 */
	public Audio368286_PlaylistManager() {
		super("Audio368286_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is never cancelled here, even on destroy. A load is cancelled only when
		// no save is in progress. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {  // Never interrupt a save!
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued. It can therefore reach a
			// task that is already running in onHandleIntent, which handles one intent at a time.
			if (ACTION_CANCEL.equals(action)) {  // Cancel the running task and stop the service
				// Nothing resets this flag, so once it is set every later load or expand on this
				// instance reports itself cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default maximum age is 86400000 ms, which is 24
				// hours. createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// still runs until the loader stops.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						localBroadcast.sendBroadcast(broadcast);
					} else {
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							final Intent intent0 = new Intent();
							intent0.setAction(ACTION_PLAYLIST_LOADED);
							intent0.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the currently loaded playlist
							setCurrentPlaylist(playlist);
							intent0.putExtra(EXTRA_FILENAME, fileName);
							intent0.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcast.sendBroadcast(intent0);
						}
					}
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Resources resources;
				// Expanding works on the static current playlist, so a load must have succeeded
				// before this.
				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = originalPlaylist.id;
				// A missing id stays 0, which is not a valid resource id. getStringArray then
				// throws Resources.NotFoundException, so all four ids must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test. savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if ((resources = getResources()) == null
						|| (expander = new Playlist.PlaylistExpander(
								originalPlaylist.id, originalPlaylist.name)) == null) {
					playlist = null;
				} else {
					String [] files, titles, descriptions, tracktypes;
					files        = resources.getStringArray(filesResId);
					titles       = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					tracktypes   = resources.getStringArray(trackTypesResId);
					// Carry the settings of the original playlist over to the expanded one
					expander.mediaType = originalPlaylist.mediaType;
					expander.link = originalPlaylist.link;
					expander.credentials = originalPlaylist.credentials;
					expander.lastUpdated = originalPlaylist.lastUpdated;
					playlist = expander.expand(files, titles, descriptions, tracktypes).build();
				}
				// Cancellation is reported ahead of a null result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, before the current one is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent intent1 = new Intent();
						intent1.setAction(ACTION_PLAYLIST_EXPANDED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the expanded playlist as the current playlist
						setCurrentPlaylist(playlist);
						intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcast.sendBroadcast(intent1);
					}
					// The save runs in the same worker call, so the status goes from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads a playlist in this thread.
	 * 
	 * @param fileName the relative location of the playlist file to be loaded 
	 * 
	 * @param maxAgeMillis the maximum age of the playlist in milliseconds; 
	 *   zero or less means no limit
	 * 
	 * @return the deserialized playlist or null if it could not be loaded
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		// A new loader is made on every call. It is stored in the field so that cancel requests
		// can reach it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long t0 = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader is cancelled, the status stays as it was; if it has failed, the status
				// becomes ERROR_LOADING. In both cases null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when loading started. With a maximum of 86400000 and a
					// file saved 25 hours earlier, dtm is 90000000, so the playlist is STALE. A
					// negative dtm, meaning a timestamp in the future, also counts as stale.
					long dtm = t0 - loader.timestamp;
					if (maxAgeMillis > 0 && (dtm < 0 || dtm > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						// fall through to return null
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves a playlist in this thread.
	 * 
	 * @param playlist the playlist to be saved as a serialized object
	 * 
	 * @param fileName the relative location of the playlist file
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. onDestroy checks for the SAVING status so that it
			// does not cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcast.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Returns the status of the playlist that is loading or is already loaded.
	 * 
	 * @param context the ContextWrapper containing shared preferences
	 * 
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pdSharedPrefs = 
			  context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 
					  android.content.Context.MODE_PRIVATE);
		// The stored value is whatever setStatus last committed. Nothing here clears it.
		if (pdSharedPrefs != null && pdSharedPrefs.contains(PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(
					pdSharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns true if the playlist is currently expanding.
	 * 
	 * @param context the ContextWrapper containing shared preferences
	 * 
	 * @return true if the expander is running
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist is currently loading or expanding.
	 * 
	 * @param context the ContextWrapper containing shared preferences
	 * 
	 * @return true if the loader or expander is running
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the playlist is currently saving or expanding.
	 * 
	 * @param context the ContextWrapper containing shared preferences
	 * 
	 * @return true if the saver or expander is running
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sets the status of the current playlist and stores it in shared preferences.
     * 
     * @param thisStatus the new playlist status
	 */
    private void setStatus(final PlaylistStatus thisStatus) {
    	status = thisStatus;
    	SharedPreferences pdSharedPrefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, 
    			android.content.Context.MODE_PRIVATE);
    	if (pdSharedPrefs != null) {
	    	SharedPreferences.Editor pdPreferencesEditor = pdSharedPrefs.edit();
	    	if (pdPreferencesEditor != null) {
				pdPreferencesEditor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously on this worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				pdPreferencesEditor.commit();
	    	}
    	}
    }
	
	/**
	 * Performs an Android local broadcast to notify receivers that an error
	 * has occurred while performing a playlist action.
	 * 
	 * @param fileName the relative name of the playlist file 
	 * 
	 * @param playlistId the playlist identifier 
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status as it stands at the moment of the broadcast, so setStatus must be
		// called first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Creates an Intent to load a playlist in this thread, without a maximum age.
	 * 
	 * @param context the current Context instance
	 * 
	 * @param fileName the relative location of the playlist file for deserialization
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio368286_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 disables the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the package prefix, for Android local broadcasts.
	 */
	public static String getPackagePrefix() {
		// This prefix matches the start of the action and broadcast action names. It does not
		// match the extras, which use a different prefix.
		return "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.";
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so it outlives each service instance and is shared with callers in
		// the same process.
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}

}
