/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a file through a PlaylistLoader,
 * checks its age, hands the result to AudioService and makes it the shared static current
 * playlist. An EXPAND builds a new playlist from that current playlist and string-array resources
 * through a PlaylistExpander, and can save it; a SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * helpers can read the state without a service instance. CANCEL is taken on the main thread in
 * onStartCommand and reaches the running work through volatile fields.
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

public class Audio368290_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the last status under PREF_STATUS; setStatus writes it and
     * getStatus reads it.
     */
    private static final String PREF_FILE = "com.mivorio.dev483435.app835361.Audio368290.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; broadcastPlaylist and
     * broadcastExpandedPlaylist replace it, and EXPAND and SAVE act on whatever it holds when
     * their intent is handled.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel. The loader field is reused: loadPlaylist and savePlaylist
     * each put a fresh loader here.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; the broadcast methods read this, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written only by onStartCommand, so once a CANCEL arrives it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call, or UNKNOWN
     * if none was ever written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; a stored name must match a PlaylistStatus
     * constant, since Enum.valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * The action and broadcast names in this class start with this same prefix; the extra keys use
     * a shorter one without the Audio368290 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev483435.app835361." + "Audio368290." + "PlaylistManager.";
    }

    public Audio368290_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio368290_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * without this extra, onHandleIntent would assume one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.action.LOAD", null,
                context, Audio368290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader from savePlaylist, so it is left
        // alone and the write can finish; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for the
     * worker. CANCEL is acted on here so it reaches a load or expand already running instead of
     * waiting in the queue behind it; the intent is still passed on, and onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one queued intent at a time, dispatching on the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; this default applies only when the extra is missing, as
                // createLoadIntent sets 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, so a cancelled request
                    // reports CANCELLED_LOADING even if a playlist was read. The expander can be
                    // one left from an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // AudioService gets the playlist before the broadcast, and
                        // broadcastPlaylist is what makes it the current playlist; the status
                        // stays FRESH from loadPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            broadcastPlaylist(filename, playlist, true);
                        }
                        return;
                    } else {
                        // The NOT_LOADED broadcast carries whatever status loadPlaylist left:
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylist(filename, playlist, false);
                        return;
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expansion works on one playlist even if the
                // static field changes meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that names no string array, so callers
                    // must supply all four.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null one passes this test, but
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Checked before any work, so a CANCEL already received on this instance skips
                    // the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                // The expander starts from the current playlist's own arrays;
                                // expand is then given the resource arrays, and build yields a new
                                // Playlist.
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.titles = playlist.titles;
                                expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }

                    }
                    // Checked first, so a cancel during expand wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then broadcastExpandedPlaylist makes the
                        // result current; saving comes last, so a failed save leaves the expansion
                        // in place but replaces EXPANDED with ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastExpandedPlaylist(expandedPlaylist);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is fresh enough;
     * otherwise returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadedAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age runs from the loader's timestamp to the moment just before load.
                    // Example: a max age of 86400000 and a timestamp 90000000 ms before loadedAt
                    // give an age of 90000000, which exceeds it, so STALE. A timestamp after
                    // loadedAt gives a negative age and is also STALE.
                    long age = loadedAt - loader.timestamp;
                    // a positive max age rejects playlists older than it
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    // Reached only for a failed load that was not cancelled; a cancelled load sets
                    // no status here, and onHandleIntent reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it is caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any failure, including a null playlist or a null or empty filename, ends with ERROR_SAVING
     * and an error broadcast; success broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                success = true;
                broadcastSavedPlaylist(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first because the broadcast methods read it. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns; callers must call this before any
     * broadcast that reports a status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status plus whichever of filename and playlist id is non-null, so
     * receivers can tell which request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When okay, currentPlaylist is set before sending, so receivers calling getCurrentPlaylist
     * get the loaded playlist. The not-loaded form carries the status and filename instead of an
     * id.
     */
    private void broadcastPlaylist(String filename, Playlist playlist, boolean okay) {
        Intent intent = new Intent();
        if (okay) {
            intent.setAction("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.broadcast.PLAYLIST_LOADED");
        } else {
            intent.setAction("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (okay) {
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        } else {
            intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the current playlist before sending, for the same reason as broadcastPlaylist.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSavedPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.Audio368290.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
