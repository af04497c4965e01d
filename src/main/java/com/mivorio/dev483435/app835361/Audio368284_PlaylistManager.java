/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the current playlist in a static field that other code reads and replaces through the
 * static accessors. Each step writes a PlaylistStatus to a field and to SharedPreferences, so the
 * static status helpers can answer with only a Context. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved or error. On load and expand, AudioService is told before
 * the broadcast is sent. A CANCEL intent is acted on at once in onStartCommand on the main thread,
 * and the worker rechecks the cancel flags after each step.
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

public class Audio368284_PlaylistManager extends IntentService {

	/**
	 * Holds the loader of the current load or save. The worker thread assigns it while
	 * onStartCommand and onDestroy, on the main thread, mark it cancelled, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Last status set by setStatus; error and not-loaded broadcasts copy it into their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; the worker checks it after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED can fetch the playlist
     * through getSharedPlaylist. EXPAND and SAVE intents carry no playlist and both start from
     * this field.
     */
    private static Playlist sharedPlaylist;

	public Audio368284_PlaylistManager() {
		super("Audio368284_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The getString default is never used
	 * because contains was checked first. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
	    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev483435.app835361.Audio368284.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
    	    String statusName = prefs.getString("STATUS", status.name());
    	    status = PlaylistStatus.valueOf(statusName);
        }
	    
	    return status;
	}

	/**
	 * Every action and broadcast name used here is this prefix plus a suffix, for example prefix +
	 * "action.LOAD".
	 */
	public static String getActionPrefix() {
        return "com.mivorio.dev483435.app835361.Audio368284.PlaylistManager.";
    }
	
	static Playlist getSharedPlaylist() {
	    return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
	    sharedPlaylist = playlist;
	}
	
	/**
	 * Sets the max-age extra to 0, which turns off the staleness check in loadPlaylist. An intent
	 * without that extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, 
	        String playlistFilename) {

        Intent loadIntent = new Intent(
	            getActionPrefix() + "action.LOAD",
	            null,
	            context,
	            Audio368284_PlaylistManager.class
	            );
	    loadIntent.putExtra(
	            "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", 
	            playlistFilename
	            );
        loadIntent.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                0l
                );
        
        return loadIntent;
	}

    /**
     * These checks read the persisted status rather than the field. They therefore work without a
     * running service instance and report whatever setStatus last committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.SAVING
	    || status == PlaylistStatus.EXPANDING;
	}
    
    /**
     * broadcastManager is set here, before any intent is handled, because every result path sends
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is marked cancelled unless the status is SAVING; in that case the
     * loader holds a save and is left as it is. A pending or running expansion is cancelled
     * regardless of status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent. stopSelf then asks for the service to stop, and
     * onDestroy flags any work still pending or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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
        
        // Every intent is passed on, CANCEL included, so IntentService still queues it and tracks
        // the start id. The queued CANCEL later reaches onHandleIntent and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do Nothing
            } 
            else if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME"
                        );
                // The default of 86,400,000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        24*60*60*1000
                        );
                
                // A null or empty filename skips loading and reports ERROR_LOADING with whatever
                // filename was given.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel may arrive from the main thread at any point during the load, so
                    // all three cancel signals are rechecked here. If any is set, the result is
                    // dropped and CANCELLED_LOADING replaces whatever status loadPlaylist set.
                    if (!cancelled 
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            // AudioService is told first, and sharedPlaylist is assigned before
                            // sending, so receivers calling getSharedPlaylist get this playlist.
                            AudioService.onPlaylistLoaded(playlist);
                            // Broadcast that playlist is loaded
                            final Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            // Broadcast that playlist is not loaded
                            final Intent broadcastIntent;
                            // status here is what loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expansion works on the currently shared playlist. If there is none, it ends with
                // ERROR_EXPANDING and an error broadcast with no extras beyond the status.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getSharedPlaylist();
                final Playlist expanded;
                final int saveAfterExpanding;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Ids of the four string-array resources passed to expand; a missing extra
                    // gives 0.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String sourceFilename = intent.getStringExtra(
                            "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");

                    // Only an empty filename forces saveAfterExpanding to 0. A null filename still
                    // reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(sourceFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false)
                                ? 1
                                : 0;
                    }
                    else {
                        saveAfterExpanding = 0;
                    }

                    // A cancel that arrived before this point skips expansion and returns without
                    // creating an expander.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } 
                    else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before expand() runs, so a
                                // CANCEL or onDestroy can reach it mid-way. Creator, info, image
                                // and annotation are copied from the source playlist.
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id,
                                        playlist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.creator = playlist.creator;
                                    expander.info = playlist.info;
                                    expander.image = playlist.image;
                                    expander.annotation = playlist.annotation;

                                    expanded = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                                else {
                                    expanded = null;
                                }
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }

                    // A cancel during expand() is seen through the expander's own flag. In that
                    // case the result is reported as CANCELLED_EXPANDING even if a playlist was
                    // built.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            // EXPANDED is committed before the broadcast and any save. An optional
                            // save then moves the status on to SAVING, then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expanded);

                            // Broadcast that playlist is expanded
                            final Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so later SAVE or
                            // EXPAND intents use it.
                            sharedPlaylist = expanded;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            if (saveAfterExpanding != 0) {
                                savePlaylist(expanded, sourceFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Writes the currently shared playlist to the filename extra. A missing playlist
                // or filename ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
        }
    }
	
	/**
	 * Returns the playlist and sets FRESH only when the loader is neither cancelled nor failed and
	 * the data is fresh enough. Otherwise it returns null, after setting STALE, NOT_FOUND or
	 * ERROR_LOADING. It leaves the status unchanged when the loader reports cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;

        // Load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load(), so age = loadMillis - loader.timestamp does not
                // include the time spent loading.
                final long loadMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = loadMillis - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // loadMillis, the age of 90,000,000 is greater than the limit, so the result
                    // is STALE and null. A timestamp after loadMillis gives a negative age, which
                    // also counts as stale. A maxAge of 0 or less skips the check.
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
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
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader held in the loader field, which onDestroy leaves alone while
     * the status is SAVING. It broadcasts PLAYLIST_SAVED on success, or an error on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null 
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } 
        else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that playlist is saved
                    final Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } 
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the new value is stored before any broadcast sent after
     * this call, and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Keep the current status
        this.status = newStatus;
        
        // Save the status for later
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev483435.app835361.Audio368284.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("STATUS",newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR with the current status field, so callers set the status first. The
     * filename and playlist-id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent;
        errorIntent = new Intent();
        errorIntent.setAction(
                getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra(
                    "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
