/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast and stores the current PlaylistStatus in
 * SharedPreferences, so other components can query it through readStatus and the is* helpers. A
 * load reads a file through a PlaylistLoader, rejects results older than a maximum age, and puts
 * the result in the static sharedPlaylist. Expand and save both work on whatever sharedPlaylist
 * holds, so a load or setSharedPlaylist must come first. Cancel requests are caught in
 * onStartCommand, ahead of the queue, by flagging the volatile fields that the worker thread
 * checks.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio368289_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * change the cancel state of the loader and expander, while onHandleIntent reads them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never reset to false here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * This playlist is static, so it outlives service instances. A successful load or expand sets
     * it, as does setSharedPlaylist, and expand and save read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * The status is persisted in this preferences file under the key STATUS, so readStatus can
     * work from any ContextWrapper even when the service is not running.
     */
    private final static String PREFS_NAME = "com.mivorio.dev483435.app835361.Audio368289.PlaylistManager";
    private final static String STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.mivorio.dev483435.app835361.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAge > 0; an intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio368289_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio368289_PlaylistManager() {
        super("Audio368289_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader field holds the saver created in savePlaylist, so
        // it is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Cancel the loader unless a save is in progress
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel the expander if it is running
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
                // The result is checked only after the load returns, because a cancel may arrive
                // from onStartCommand during the load. The expander check looks at whatever
                // expander an earlier expand request left in the field.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist means it was not found, was stale, or failed; NOT_LOADED
                    // carries the status that loadPlaylist set. A failure without an exception
                    // leaves the status at LOADING.
                    if (playlist != null) {
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            // Load completed and ended up with a playlist
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers that
                            // call getSharedPlaylist see the new playlist. The status stays FRESH,
                            // as set by loadPlaylist.
                            Audio368289_PlaylistManager.sharedPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        // Load completed, but playlist doesn't exist
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                }
            } else {
                // A missing or empty filename is reported as a load error without touching the
                // file system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by the last load, expand or setSharedPlaylist
            // call; if there is none, the request ends in ERROR_EXPANDING.
            Playlist playlist = sharedPlaylist;
            if (playlist != null) {
                String originalPlaylistId = playlist.id;
                boolean saveAfterExpanding = false;
                // All four resource ids are required, because the default of 0 is not a valid
                // resource and getStringArray would throw.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save flag set savePlaylist is
                // still called; it then rejects the name with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    // Only save the expanded playlist if save after expanding is true
                    saveAfterExpanding = true;
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    // Already cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Expand the playlist
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so that onStartCommand or onDestroy
                        // can cancel it while expand is running.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] fileArray = resources.getStringArray(filesResId);
                            String[] titleArray = resources.getStringArray(titlesResId);
                            String[] descriptionArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander gets only the id and name in its constructor, so the
                            // remaining metadata is copied across from the source playlist.
                            this.expander.description = playlist.description;
                            this.expander.artwork = playlist.artwork;
                            this.expander.author = playlist.author;
                            this.expander.link = playlist.link;
                            expandedPlaylist = this.expander.expand(fileArray, titleArray, descriptionArray, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion discards any built result, and the error names the
                // original playlist id.
                if (expander != null && expander.isCancelled()) {
                    // Cancelled during processing
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Playlist successfully expanded
                    setStatus(PlaylistStatus.EXPANDED);

                    // Passes the expanded playlist to the audio service.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so a later save
                        // request writes the expanded version.
                        sharedPlaylist = expandedPlaylist;
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // Expanded playlist should be saved now
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Playlist expansion failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else {
                // No playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = sharedPlaylist;
            // Saving uses the shared playlist, so if no playlist is loaded the result is
            // ERROR_SAVING.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a loader
        // or expander that is busy on the worker thread. The cancel intent is still queued by
        // super, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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


    /**
     * Returns null when the load is cancelled or fails, when the playlist is stale, or when the
     * file is missing or unreadable. Only the last three set a status, and a success sets FRESH.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request. For example, a timestamp of 1,000,000 and a now of 90,000,000 give an
                // age of 89,000,000, which is more than 86,400,000, so the result is STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or error loading playlist
                    return playlist;
                }

                final long age = now - loader.timestamp;
                // A negative age, meaning a timestamp in the future, also counts as stale whenever
                // a max age is set.
                if (maxAge > 0L && (age < 0 || age > maxAge)) {
                    // Loaded playlist is old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The loader field is replaced with one that wraps the playlist; onDestroy leaves it alone
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted one in step. Mode 0 is MODE_PRIVATE, and commit
     * writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctxWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(STATUS)) {
            newStatus = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    /**
     * The current status is included so that receivers can tell which step failed; the filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_ERROR);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loadIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(loadIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio368289_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so if the service stops mid-load, LOADING stays
     * stored until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
