/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as an in-process local broadcast. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences, so other components can poll it through the static getStatus, isLoading,
 * isSaving and isExpanding. The last loaded or expanded playlist lives in a static field, and
 * ACTION_EXPAND and ACTION_SAVE work on that field, so a playlist must be loaded or set first.
 * Cancellation arrives through onStartCommand on the main thread. It flips volatile flags and
 * cancels the loader or expander that the worker thread may be running.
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
 * 	An IntentService that manages playlists
 */
public class Audio368268_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this root. Extra keys use a different literal
	 * root, so receivers must use the constants rather than composing names from getPrefix.
	 */
	private static final String PREFIX = "com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.";
	public static final String ACTION_LOAD =  PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =  PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =  PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND =  PREFIX + "action.EXPAND";

	public static final String EXTRA_FILENAME =  "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =  "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =  "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =  "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra value that holds the maximum age in milliseconds of a playlist that may be loaded */
	public static final String EXTRA_MAX_AGE_MILLISECS =  "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =  "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED =  PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =  PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =  PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * 	ERROR is broadcast if loading, saving, or expanding playlists fails or is cancelled
	 */
	public static final String BROADCAST_ERROR =  PREFIX + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_SAVED =  PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Key under which setStatus stores the status enum name and getStatus reads it back.
	 */
	private static final String STATUS =  "STATUS";
	
	/**
	 * Static, so it is shared by every instance of this service in the process and outlives
	 * onDestroy. It is written after a successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and not cleared by this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last persisted status; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Audio368268_PlaylistManager() {
		super("Audio368268_PlaylistManager");
	}

	/**
	 * 	Create an intent that loads a playlist without an age limit
	 * 
	 * @param context	context (e.g., Activity)
	 * @param filename	name of file containing the tracks
	 * 
	 * @return intent that starts loading the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio368268_PlaylistManager.ACTION_LOAD, null, context, Audio368268_PlaylistManager.class);
		intent.putExtra(Audio368268_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off, because loadPlaylist tests age only when
		// maxAgeMilliSecs > 0; without this extra, onHandleIntent would default to one day.
		intent.putExtra(Audio368268_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * 	Load the playlist for the passed filename
	 * 
	 * @param filename Filename from which the playlist should be loaded 
	 * @param maxAgeMilliSecs	maximum age of the playlist (in milliseconds)
	 * 
	 * @return Playlist that corresponds to the passed filename or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before loading, so the age is measured against the time the request
				// started.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				
				// A cancelled or failed load returns null without touching the status;
				// onHandleIntent then decides between a cancel error and a not-loaded broadcast.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long loaderTimestamp = playlistLoader.timestamp;
					
					long age = now - loaderTimestamp;
					// With a one-day limit (86,400,000 ms) and a file stamped 25 hours ago, age is
					// 90,000,000, so the result is STALE and null is returned. A timestamp in the
					// future gives a negative age and is also stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * 	Get the status associated with this service
	 * 
	 * @param cw	context wrapper
	 *  
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name must match the one in setStatus; stored values come only from
		// status.name(), so valueOf gets a valid constant name.
		SharedPreferences sharedPerf = cw.getSharedPreferences("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPerf && sharedPerf.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sharedPerf.getString(STATUS, PlaylistStatus.UNKNOWN.name()));					
		}
		
		return status;
	}
	
	/**
	 * @return prefix used by this service
	 */
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * 	Set the current playlist associated with this service
	 * 
	 * @param playlist current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * 	Save the given playlist to a file
	 * 
	 * @param playlist	Playlist to save
	 * @param filename	file name where the playlist should be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onDestroy see the loader, but onDestroy leaves it running
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// No playlist id is passed, so the error broadcast carries only the status and
			// filename.
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the in-memory field and the preferences. commit is synchronous, so getStatus called
	 * by another component after it returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPerf = getSharedPreferences("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPerf) {
			SharedPreferences.Editor perfsEditor = sharedPerf.edit();
			if (null != perfsEditor) {
				perfsEditor.putString(STATUS, status.name());
				perfsEditor.commit();			
			}
		}
	}
	
	/**
	 * Callers set the failing status first, because the broadcast reports the current status as
	 * EXTRA_STATUS. Null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);                            	
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);                            	        	
        }
        broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * 	Get the current playlist associated with the service
	 * 
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * 	Determine if the service is expanding a playlist
	 * 
	 * @param cw context wrapper
	 * 
	 * @return true if the service is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Based on the persisted status, so it reports the last recorded state even when no intent
		// is being handled.
		boolean expanding = false;
		
		PlaylistStatus status = getStatus(cw);
		expanding = (status == PlaylistStatus.EXPANDING);
		
		return expanding;
	}

	/**
	 * 	Determine if the service is loading or expanding a playlist
	 * 	
	 * @param cw context wrapper
	 * 
	 * @return true if the service is loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper cw) {
		boolean loading = false;
		
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving.
		loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return loading;
	}

	
	/**
	 * 	Determine if the service is saving or expanding a playlist
	 * 
	 * @param cw context wrapper
	 * 
	 * @return true if the service is saving or expanding a playlist
	 */
	static boolean isSaving(ContextWrapper cw) {
		boolean saving = false;
		
		PlaylistStatus status = getStatus(cw);
		saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return saving;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it and
        // stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is cancelled on destroy, but a save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Clean up the PlaylistExpander if necessary
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, so queued intents are handled one at a time in arrival
		// order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// sends 0 to disable the check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked even if a playlist came back, and an expander left
					// from an earlier expand in this instance also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
								  || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else if (playlist != null) {
						// AudioService is notified before the static playlist is replaced and the
						// loaded broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {				
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            currentPlaylist = playlist;
				            
				            
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(Audio368268_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            
			            // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
			            // if the loader failed without throwing.
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(broadcastIntent);
					} 
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field; the static field is written later through
				// the class name.
				Playlist currentPlaylist = Audio368268_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// A missing extra gives resource id 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four ids are required.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveFile = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the current playlist's id and name, and
							// the lines below copy its other metadata across.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
 								String[] files = resources.getStringArray(filesResId);								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.link = currentPlaylist.link;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Catches a cancel from onStartCommand that arrived while expand ran.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {						
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            Audio368268_PlaylistManager.currentPlaylist = playlist;
				            
				            
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast, so the status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveFile) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
				} else {
					// Without a current playlist there is nothing to expand, and the error carries
					// no filename or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio368268_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, we use onStartCommand to process this intent 
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    	
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			
    			// Stops the service even with other intents still queued; super is still called,
    			// so the CANCEL intent is queued and then ignored by onHandleIntent.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
	}
}
