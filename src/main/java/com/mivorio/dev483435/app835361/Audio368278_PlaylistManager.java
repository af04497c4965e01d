/*
 * Runs playlist work on a background IntentService thread, one intent at a time: it loads a
 * playlist from a file, expands the current playlist from string-array resources, and saves it.
 * Each step records a PlaylistStatus in the volatile field and in private SharedPreferences under
 * "STATUS". That lets readStatus and the isLoading/isExpanding/isSaving helpers report progress
 * from any context without a service instance. Results go out as local broadcasts, and failures
 * send ACTION_ERROR carrying the status name. The static currentPlaylist is shared between
 * requests: a successful load or expand replaces it, and expand and save read it. Cancel intents
 * are acted on in onStartCommand on the main thread, where they flag the loader and expander that
 * a running request is using.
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

public class Audio368278_PlaylistManager extends IntentService {
    
    // Actions handled by this service
    public static final String ACTION_LOAD = 
            getActionPrefix() + "action.LOAD";
    /**
     * Action strings are built by calling the static getActionPrefix() during class
     * initialization, and createLoadIntent builds the same LOAD string from it.
     */
    private static final String ACTION_EXPAND = 
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = 
            getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = 
            getActionPrefix() + "action.CANCEL";
    
    // Extras
    public static final String EXTRA_FILENAME = 
            "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long: 0 means no age limit, and an intent without this extra gets one day
     * (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers learn why the
     * request ended.
     */
    private static final String EXTRA_STATUS = 
            "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
 
    /**
     * Resource IDs of the string arrays that expand reads; a missing extra is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = 
            "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
            "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries Playlist.id on loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = 
            "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";   
    
    // Broadcast Actions
    public static final String ACTION_PLAYLIST_LOADED = 
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = 
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = 
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    
    /**
     * The playlist most recently loaded or expanded by this service.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by onStartCommand on the main thread and read by the worker thread between
     * steps.
     */
    private volatile boolean cancelled;
    /**
     * Loader (also used for saving) and expander of the request in progress, kept in fields so
     * that onStartCommand and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Created in onCreate, which runs before any intent is handled; broadcasts go only to
     * receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio368278_PlaylistManager() {
        super("Audio368278_PlaylistManager");
    }
    
    /**
     * Loads the playlist stored in the given file. Returns null if loading
     * failed or was cancelled, or if maxAgeInMillis is greater than zero and
     * the stored playlist is older than that.
     * 
     * @param file The filename of the Playlist you want to load.
     * @param maxAgeInMillis The maximum number of milliseconds to allow since the 
     * playlist was stored, or 0 for no limit.
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String file, long maxAgeInMillis) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if(loader != null) {
                // Load the playlist
                long checkTimeInMillis = System.currentTimeMillis();
                // The time is taken before load runs, so time spent loading does not add to the
                // computed age.
                loader.load(this, file);
                
                // If canceled or failed, then exit
                if(loader.isCancelled() || loader.hasFailed()) {
                    // Status is left as the caller set it (LOADING), so a failure without an
                    // exception is reported with status LOADING.
                    return playlist;
                }
                
                // Example: stored at 1,000,000 and checked at 1,090,000 gives an age of 90,000;
                // with a limit of 60,000 it is stale. A negative age, meaning a timestamp in the
                // future, is also stale when a limit applies; with a limit of 0 nothing is stale.
                long ageInMillis = checkTimeInMillis - loader.timestamp;
                if(maxAgeInMillis > 0 && 
                        (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
                    // Too old, so report it as stale
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }            
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    /**
     * Builds an explicit intent to this service with a max age of 0L, so loads started through it
     * never reject a stored playlist as stale, unlike an intent lacking the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD", 
                null, context, 
                Audio368278_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME, 
                filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 
                0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            context.getSharedPreferences("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);                
        }
        
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because expansion may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.LOADING ||
                current == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.SAVING ||
                current == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Static so the static field initializers above can call it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }    
    
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    
    /**
     * Rejects a null playlist or an empty or null filename with ERROR_SAVING and an error
     * broadcast; a null filename is left out of that broadcast. Otherwise the playlist is wrapped
     * in a new loader that replaces the loader field, so a later cancel reaches this save.
     */
    private void savePlaylist(Playlist pl, String file) {
        if(pl == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if(loader != null) {
                try {
                    loader.save(this, file);
                    // SAVED is committed before the broadcast, so a receiver calling readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, file);
                    //Broadcast the Intent
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file, null);
                }
            }
        }
    }
    
    /**
     * commit() writes synchronously on the worker thread, so the stored status is in place before
     * the next step, such as a broadcast, runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        SharedPreferences prefs = 
                getSharedPreferences("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager", Context.MODE_PRIVATE);
        
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }        
    }
    
    /**
     * The status extra is read when the broadcast is built, so callers set the status first; each
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent(); 
        intent.setAction(ACTION_ERROR);    
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        // Broadcast the error Intent
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Handles load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, so queued intents are handled strictly one
        // after another.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                
                final String file = 
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeInMillis = 
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, 
                                86400000L);
                
                if(file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }

                final Playlist pl = loadPlaylist(file, maxAgeInMillis);
                // Cancellation is checked before the null result because loadPlaylist also returns
                // null when cancelled.
                if(cancelled || 
                        (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                } else if(pl == null) {
                    // The status extra tells why nothing was loaded: NOT_FOUND, STALE,
                    // ERROR_LOADING, or LOADING after a failure without an exception.
                    Intent pnl = new Intent(); 
                    pnl.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    pnl.addCategory(Intent.CATEGORY_DEFAULT);
                    pnl.putExtra(EXTRA_STATUS, status.name());  
                    pnl.putExtra(EXTRA_FILENAME, file);
                    
                    //Broadcast the Intent
                    broadcastManager.sendBroadcast(pnl);
                } else if(pl != null) {
                    // AudioService is told first, and currentPlaylist is replaced before the
                    // broadcast so receivers can read it; the status stays FRESH as set in
                    // loadPlaylist.
                    AudioService.onPlaylistLoaded(pl);
                    Intent pnl = new Intent(); 
                    pnl.setAction(ACTION_PLAYLIST_LOADED);
                    pnl.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(pl);
                    pnl.putExtra(EXTRA_FILENAME, file);
                    pnl.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    
                    //Broadcast the Intent
                    broadcastManager.sendBroadcast(pnl);
                }                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Get current playlist
                final Playlist pl = getCurrentPlaylist();
                // Expansion works on the playlist left by an earlier load or expand.
                if(pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = pl.id;
                
                final int filesResId = 
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID, 
                                0);
                final int titlesResId = 
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID, 
                                0);
                final int descriptionsResId = 
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 
                                0);
                final int trackTypesResId = 
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);
                final String file = 
                        intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename with the flag true passes this check, and savePlaylist
                // then reports ERROR_SAVING; an empty filename never saves.
                final boolean saveAfterExpanding = 
                        (!"".equals(file) && 
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null; 
                // A cancel that arrived before the expansion work starts ends the request here.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if(pl != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The expander is put in its field before expand runs, so onStartCommand
                        // can cancel it midway.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if(expander != null) {                        
                            final String[] files = 
                                    res.getStringArray(filesResId);
                            final String[] titles = 
                                    res.getStringArray(titlesResId);
                            final String[] descriptions = 
                                    res.getStringArray(descriptionsResId);
                            final String[] trackTypes = 
                                    res.getStringArray(trackTypesResId);
                            
                            // Carry the playlist's settings over to the expander
                            expander.maxTrackQty = pl.maxTrackQty;
                            expander.fileTypesFormat = pl.fileTypesFormat;
                            expander.maxCategoryQty = pl.maxCategoryQty;
                            expander.categoryOrder = pl.categoryOrder;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as cancelled even when it still returned a playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told, then currentPlaylist is replaced, then receivers are
                    // told, so the broadcast sees the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if(playlist != null) {
                        Intent pnl = new Intent(); 
                        pnl.setAction(ACTION_PLAYLIST_EXPANDED);
                        pnl.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        pnl.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        //Broadcast the Intent
                        broadcastManager.sendBroadcast(pnl);
                    }
                    // Saving runs after the expanded broadcast and moves the status from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, file);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), 
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        } 
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = 
                LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread while the worker may be busy, so a cancel takes effect at once: it
     * sets the flag, marks the loader cancelled and cancels the expander. The intent is still
     * passed to super, which queues it, and onHandleIntent does nothing for it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                
                // Stopping leads to onDestroy, which cancels work that is still pending or
                // running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A loader still pending or running is cancelled unless the status is SAVING, so a save in
     * progress is not cut off; a live expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING && loader != null && 
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && 
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
}
