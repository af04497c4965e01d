/*
 * Runs playlist work on the background worker of an IntentService, handling each LOAD, EXPAND or
 * SAVE intent in turn in onHandleIntent. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a larger playlist from four string-array resources
 * through Playlist.PlaylistExpander, and SAVE writes the current playlist back to a file. Each
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static getStatus helpers can read progress from any ContextWrapper. Results go out as local
 * broadcasts and to AudioService. A successful load or expand replaces the static currentPlaylist
 * that EXPAND and SAVE later work on. CANCEL is acted on in onStartCommand, so it can flag the
 * loader and expander the worker thread is using.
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

public class Audio368287_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on ACTION_PREFIX, and extras on KEY_PREFIX plus
     * "PlaylistManager.extra.". PREFS_NAME and PREF_STATUS locate the persisted status that
     * setStatus writes and getStatus reads.
     */
    private static final String
        ACTION_PREFIX =
            "com.mivorio.dev483435.app835361.Audio368287.PlaylistManager.",
        KEY_PREFIX =
            "com.mivorio.dev483435.app835361.",
        ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD",
        ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL",
        ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND",
        ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE",
        BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.",
        BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED",
        BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR",
        BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
        EXTRA_PREFIX =
            KEY_PREFIX + "PlaylistManager.extra.",
        EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID",
        EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME",
        EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS",
        EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS",
        EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID",
        EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        PREFS_NAME =
            "com.mivorio.dev483435.app835361.Audio368287.PlaylistManager",
        PREF_STATUS =
            "STATUS";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is used when a LOAD intent
     * carries no max-age extra.
     */
    private static final long
        DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static, so it outlives this service instance and other classes can read or replace it. It is
     * replaced after a successful load or expand and is the source for both EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only CANCEL sets this, and nothing resets it, so every LOAD or EXPAND this instance handles
     * afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio368287_PlaylistManager() {
        super("Audio368287_PlaylistManager");
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the data is
     * not stale. Otherwise it returns null. Stale, missing-file and IO-error cases set their own
     * status, while a cancel or reported failure leaves the status at LOADING. The loader is kept
     * in a field so that CANCEL and onDestroy can reach it.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taking the time before load means the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Only use the loaded data if loading was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
                    // before now, the age exceeds the limit, so the result is STALE and null is
                    // returned. A future timestamp (negative age) also counts as stale. A max age
                    // of 0 or less turns the check off.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return loadedPlaylist;
    } 

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
     * broadcast. Otherwise the playlist is written and PLAYLIST_SAVED is broadcast with the
     * filename, while an IOException also ends in ERROR_SAVING. The loader field is replaced by
     * one wrapping the playlist, which onDestroy then inspects.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String filename) {
        boolean errorOccurred = false;
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            errorOccurred = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; } 
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (final IOException ex) {
                errorOccurred = true;
                ex.printStackTrace();
            }
        }
        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } 

    /**
     * commit writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this to describe the
     * failure. Null filename or id extras are left out.
     */
    private void broadcastError(
            final String  filename,
            final String  playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    } 

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any file that
     * reads successfully is accepted.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        final Intent intent =
            new Intent(
                    ACTION_LOAD,
                    null,
                    context,
                    Audio368287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    } 

    /**
     * Returns UNKNOWN when no status has been stored. setStatus writes the value with name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            playlistStatus =
                PlaylistStatus.valueOf(
                        preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING
                 || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING
                 || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } 

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio368287_PlaylistManager.currentPlaylist = currentPlaylist;
    } 

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every outcome ends in a broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } 

    /**
     * Runs on the worker thread, one intent at a time and in arrival order.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist contents from a file.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default, not zero.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING, without touching
                // the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a load cancelled after data
                    // was read still reports CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null      && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // AudioService is notified before currentPlaylist is replaced below, so
                        // during this call getCurrentPlaylist still returns the previous playlist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        // Broadcast that the playlist has been loaded.
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Unable to load and refresh the playlist.
                        final Intent broadcastIntent = new Intent();
                        // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader reported failure without throwing.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist contents.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // source partway through.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra gives 0, which getStringArray cannot resolve, so all four
                    // resource ids need to be supplied.
                    final int
                        filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean willSaveAfterExpanding =
                        !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that CANCEL in onStartCommand or onDestroy
                            // can cancel it mid-expand.
                            expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[]
                                    fileIds	= resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    seriesDescriptions = resources.getStringArray(descriptionsResId),
                                    trackTypeIds = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist, so the expanded one
                                // keeps its description, album, artist and artwork.
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist       = playlist.artist;
                                expander.artworkUrl     = playlist.artworkUrl;
                                expandedPlaylist =
                                    expander.expand(
                                            fileIds,
                                            titles,
                                            seriesDescriptions,
                                            trackTypeIds).build();
                            }
                        }
                    }
                    // Cancellation wins over a built result, as in LOAD.
                    if (expander != null
                            && (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast that the playlist has been expanded.
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later EXPAND and SAVE intents work on the expanded playlist from
                            // here on.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (willSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist contents.
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    } 

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is busy. The CANCEL intent is still queued by super and later ignored in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly marks the loader cancelled, which loadPlaylist
                    // and onHandleIntent then see through isCancelled.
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

    /**
     * A loader in use during SAVING is not cancelled, so a save in progress is not cut short, but
     * a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                 && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null
             && (expander.isPending()|| expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
