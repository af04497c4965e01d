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
 * IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each result as a local broadcast. The status is also persisted, so the static helpers
 * can read it from any context without a service instance.
 */
public class Audio368271_PlaylistManager extends IntentService {

    /**
     * The status is stored in this private preferences file rather than only in a field, so
     * getStatus can read it from outside the service.
     */
    private static final String PREFERENCES_FILENAME =
            "com.mivorio.dev483435.app835361.Audio368271.PlaylistManager";

    // Constants for intent actions handled by this service.
    private static final String ACTION_PREFIX =
            "com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Constants for intent actions broadcast by this service.
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // The extra names used by this service and the broadcasts sent by it.
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev483435.app835361.PlaylistManager.";
    /**
     * Extras use a prefix without the Audio368271 segment that actions carry; senders and
     * receivers must use these exact names.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // The preferences key under which the current status of the service is stored.
    private static final String STATUS = "STATUS";

    // The current playlist.
    private static Playlist currentPlaylist;

    // Set when cancellation of the pending work has been requested.
    private volatile boolean cancelled;

    // The playlist loader and expander tasks.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand reads them on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // A local broadcast manager used to send broadcasts within the application process only.
    private LocalBroadcastManager broadcastManager;

    // The current state of this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio368271_PlaylistManager() {
        super(Audio368271_PlaylistManager.class.getSimpleName());
    }

    // Create an Intent that starts the service to load the given playlist file.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio368271_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off. If this extra were absent, onHandleIntent
        // would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load a playlist file, marking it stale if it is older than the given maximum age.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Open the playlist file.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before opening, so age is measured from when this load began.
                long currentTimestampMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // Quit if cancellation requested.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Returns null here; a failure sets ERROR_LOADING, and on a cancellation
                    // onHandleIntent reports CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Set the status according to whether the loaded playlist is older than its
                // maximum age.
                long ageMillis = currentTimestampMillis - loader.timestamp;
                // A max age of 0 or less never marks the playlist stale. A negative age, where the
                // file timestamp is in the future, counts as stale. Example: max 86400000 and a
                // file written 25 hours earlier gives age 90000000, so the result is STALE and
                // null is returned without reading.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }

                // Set the currently loaded playlist.
                else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this catch has to stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Get the current load and/or expand status.
    static PlaylistStatus getStatus(ContextWrapper context) {
        // If nothing has been stored yet, the result is UNKNOWN. Stored values are enum names, so
        // renaming a PlaylistStatus constant makes valueOf throw IllegalArgumentException on an
        // older stored value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME,
                MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status =
                    PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN
                            .name()));
        }
        return status;
    }

    /**
     * This is static and shared by all instances; EXPAND and SAVE operate on whatever was set
     * last.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save a playlist to a file with the given path.
    private void savePlaylist(Playlist playlist, String filename) {
        // Verify input.
        if (playlist == null || filename == null || "".equals(filename)) {
            // A null playlist, or a null or empty filename, reports ERROR_SAVING without touching
            // any file; the broadcast filename may be null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing so that onDestroy leaves the loader running during the
            // save.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Send a response via a local broadcast Intent.
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_SAVED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Set the current status and store it in preferences.
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads it. commit() writes
        // synchronously, so the next getStatus call already sees the new value.
        this.status = status;
        SharedPreferences preferences =
                this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status, so setStatus must be called before this.
     * Filename and id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send an error response via a local broadcast Intent.
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * All of these helpers read the persisted status, not the field, so they reflect the last
     * state written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading unless saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel if expanding.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // The IntentService onHandleIntent method is run on a background thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Every branch sets its in-progress status first, so the static helpers report the work
        // while it runs.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist freshPlaylist = null;

                // Read the intent parameter.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is 86400000 ms, which is 24 hours.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // Verify input.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist.
                    freshPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Send a failure response and exit if the operation was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // This overrides any status loadPlaylist set, because a cancel from
                        // onStartCommand can arrive while the load is in progress.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Send a result via a local broadcast Intent.
                if (freshPlaylist != null) {
                    AudioService.onPlaylistLoaded(freshPlaylist);
                    // Store the loaded playlist in case further actions are pending for it.
                    currentPlaylist = freshPlaylist;

                    // Send a response via a local broadcast Intent.
                    Intent response = new Intent();
                    // currentPlaylist is already set at this point, so a receiver calling
                    // getCurrentPlaylist gets the loaded list.
                    response.setAction(BROADCAST_PLAYLIST_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_FILENAME, filename);
                    response.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);
                    broadcastManager.sendBroadcast(response);
                } else {
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells the receiver why nothing was loaded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    response.putExtra(EXTRA_STATUS, status.name());
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String currentPlaylistId = null;
                // Expansion needs a playlist that an earlier load or setCurrentPlaylist provided.
                if (playlist != null) {
                    currentPlaylistId = playlist.id;
                } else {
                    // Send a failure response and exit if there's no pending playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Read the intent parameters.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving requires both the flag and a non-empty filename. A null filename passes
                // this check, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Send a failure response if cancellation requested.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // Otherwise expand the playlist from the given resource arrays.
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Each request gets a fresh expander. Id and title go through the
                        // constructor, and the other metadata is copied so the expanded list keeps
                        // it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.annotation = playlist.annotation;
                            expander.info = playlist.info;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Send a failure response and exit if the operation was cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // Store the expanded playlist and send a response via a local broadcast Intent.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Store the expanded playlist in case further actions are pending for it.
                    if (expandedPlaylist != null) {
                        // Send a response via a local broadcast Intent.
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded list replaces the current one before broadcasting, so a
                        // later SAVE or EXPAND uses it.
                        currentPlaylist = expandedPlaylist;
                        response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(response);
                    }

                    // Save the playlist if instructed to do so.
                    if (save) {
                        // The receiver gets PLAYLIST_EXPANDED first and then the save result as a
                        // separate broadcast.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever list the last load or expand left; if none exists, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist.
                Playlist playlist = currentPlaylist;

                // Read the intent parameter.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand, which runs on the main thread.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here because this method runs on the main thread while
        // onHandleIntent may still be busy on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This stays set for the rest of this instance's life.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even if other intents are still
                // queued, so those are dropped as well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
