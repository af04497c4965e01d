/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and a status stored in SharedPreferences. Load
 * makes the loaded playlist the static currentPlaylist, expand builds a larger playlist from it
 * and replaces it, and save writes a given playlist to a file. A cancel intent is handled in
 * onStartCommand on the main thread, which sets volatile fields that the worker checks between
 * steps. Static helpers let other components read the last stored status and the current playlist
 * without holding an instance.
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

public class Audio368277_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file where setStatus writes, and readStatus reads, the "STATUS" key.
     */
    private static final String PREFS_NAME="com.mivorio.dev483435.app835361."+"Audio368277.PlaylistManager";
    /**
     * Static, so a playlist loaded by one service instance is still there for a later expand or
     * save after IntentService has stopped itself between requests.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel in onStartCommand on the main thread and read by the worker; nothing
     * here sets it back to false, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the loader of the most recent load or save, so a cancel or onDestroy acts on whichever
     * of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Action and broadcast names all start with actionPrefix(), so they share one namespace.
     */
    private static final String ACTION_LOAD = actionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix()+"action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = actionPrefix()+"broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Audio368277_PlaylistManager() {
        super("Audio368277_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running its loader is left alone so the file write can finish; an
        // expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load the specified Playlist
                // first, record our state
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86400*1000 = 86,400,000 ms (one day);
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400*1000);
                Playlist playlist = null;
                // A null or empty file name fails at once, with ERROR_LOADING and no load attempt.
                if (playlistFile != null && !("".equals(playlistFile))) {
                    playlist = loadPlaylist(playlistFile,maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile,null);
                    return;
                }

                // Checked after loading, because a cancel can arrive on the main thread while
                // load() runs; the playlist is dropped if this service, the loader or an earlier
                // expander was cancelled.
                if (!cancelled && (loader == null || !loader.isCancelled())
                    && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // AudioService is told about the playlist before currentPlaylist is
                        // replaced and before receivers hear of it.
                        AudioService.onPlaylistLoaded(playlist);
                        // broadcast load message
                        if (playlist != null) {
                            Intent load = new Intent();
                            load.setAction(BROADCAST_PLAYLIST_LOADED);
                            load.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            load.putExtra(EXTRA_FILENAME, playlistFile);
                            load.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(load);
                        }
                    } else {
                        // broadcast load failed message
                        Intent load = new Intent();
                        load.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        load.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is the reason loadPlaylist recorded, such as
                        // NOT_FOUND or STALE.
                        load.putExtra(EXTRA_STATUS, status.name());
                        load.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(load);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the existing Playlist
                // first, record our state
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so a setCurrentPlaylist call from elsewhere during
                // expansion does not change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // then expand the currentPlaylist
                    Playlist playlist = null;
                    String currentPlaylistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;
                    String playlistFile = null;
                    // Each resource id falls back to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a file name other than "";
                    // savePlaylist also rejects null or empty names with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.name);
                            if (expander != null) {
                                final int resId = filesResId;
                                final String[] files = resources.getStringArray(resId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the source's location and existing
                                // entries, so expand() adds the resource arrays to what is already
                                // loaded.
                                expander.directory = sourcePlaylist.directory;
                                expander.folder = sourcePlaylist.folder;
                                expander.baseUrl = sourcePlaylist.baseUrl;
                                expander.entries = sourcePlaylist.entries;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // broadcast an expanded message
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before it replaces the source as
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast the expanded playlist values and notify observer
                        if (playlist != null) {
                            Intent extend = new Intent();
                            extend.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            extend.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here, later expand or save requests work on the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            extend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(extend);
                        }
                        // and, optionally, SAVE it now (in the right thread)
                        if (saveAfterExpanding) {
                            // The save runs on this worker thread right after the broadcast, so
                            // status moves through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, playlistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,currentPlaylistId);
                    }
                } else {
                    // No loaded playlist to expand, so no playlist id can go in the error
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save the current playlist
                // first, record our state
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded this is null, and savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the loaded playlist, or null after recording why: ERROR_LOADING, STALE, NOT_FOUND,
     * or no change when the loader was cancelled. It assigns the loader field first, so a cancel
     * during load() reaches this loader.
     */
    private Playlist loadPlaylist(final String playlistFile, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // load the playlist from the given file
            try {
                // The time is taken before load(), so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    // Example: with maxAgeMilliSecs 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE; a timestamp
                    // later than now gives a negative age, which is also STALE.
                    long loadedAgeMilliSecs = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0
                        && (loadedAgeMilliSecs < 0 || loadedAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fx) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to differ from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist with a loader wrapped around it, then broadcasts PLAYLIST_SAVED on
     * success; any failure ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        // SAVE it if we have a playlist AND a filename
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy and cancel now see this save rather than the
        // earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            // save the playlist
            try {
                loader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                // broadcast a save message
                Intent save = new Intent();
                save.setAction(BROADCAST_PLAYLIST_SAVED);
                save.addCategory(Intent.CATEGORY_DEFAULT);
                save.putExtra(EXTRA_FILENAME, playlistFile);
                broadcastManager.sendBroadcast(save);
                // The return skips the error report below, which runs only when save() threw.
                return;
            } catch (IOException iox) {
                iox.printStackTrace();
            }
        } else {
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile,null);
    }

    /**
     * Overridden to cancel the service (as soon as possible)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel the loader and/or expander...
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // and stop ourselves
                stopSelf();
            }
        }
        // The cancel intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and stores the name with commit(), which writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise maps the stored name back to
     * its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String actionPrefix() {
        return "com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.";
    }
    /**
     * Builds a load request with max age 0, so the saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Audio368277_PlaylistManager.ACTION_LOAD,null,context,Audio368277_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * These checks read the stored status, not a live instance, so they reflect the last setStatus
     * call even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends the current status name with the error, so callers set the status before calling; file
     * name and id are added only when not null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        // broadcast an error message
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            error.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
}
