/*
 * Runs playlist work one intent at a time on the IntentService worker thread: onHandleIntent
 * dispatches LOAD, EXPAND and SAVE actions to loadPlaylist, a PlaylistExpander or savePlaylist,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * Progress is kept in the status field and, through setStatus, in private SharedPreferences, so
 * the static getStatus and isXxx helpers can read it from another component. A loaded or expanded
 * playlist is held in a static field that EXPAND and SAVE read back, so EXPAND needs an earlier
 * successful LOAD or a setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous expansion and saving of Playlists.
 */
public class Audio368279_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance for as long as the process lives;
     * LOAD and EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Prefixes every action and broadcast; with its trailing dot removed it also names the
     * SharedPreferences file used by getStatus and setStatus.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.";
    }

    public Audio368279_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio368279_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every reply goes through broadcastManager, and onCreate runs before any intent is
        // delivered, so it is set before onHandleIntent first uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // loadPlaylist sees this state through isCancelled once load returns and then
                    // returns null.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only while status is not SAVING, so a save in progress is left to
        // finish; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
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
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 1000*60*60*24 = 86,400,000 ms, one day;
            // createLoadIntent passes 0, which turns the age check off.
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

            // load the playlist
            if (filename == null || "".equals(filename)) {
                // The filename is null or empty here; broadcastError omits a null filename from
                // the reply.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Returns a playlist only when the status ends up FRESH; otherwise it leaves STALE,
            // NOT_FOUND, ERROR_LOADING, or LOADING after a cancel.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // if loading was cancelled, report that and stop here.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // Cancellation wins even if a playlist came back; it is discarded and an ERROR
                // broadcast carries CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // otherwise, broadcast a status update and send the playlist back in the reply intent
            if (playlist != null) {
                // if this is the playlist used by AudioService, update it
                AudioService.onPlaylistLoaded(playlist);
                // The broadcast carries only the filename and id; receivers fetch the playlist
                // itself through getCurrentPlaylist, which is set before the send.
                if (playlist != null) {
                    final Intent replyIntent = new Intent();
                    replyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;

                    replyIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
                    replyIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(replyIntent);
                }
            } else {
                // The STATUS extra tells receivers why nothing loaded, for example STALE or
                // NOT_FOUND.
                final Intent replyIntent = new Intent();
                replyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                replyIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS", status.name());
                replyIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(replyIntent);
            }

            return;

        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // the first step is to get the current playlist and report an error if none is available.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Captured here so the later cancel and error broadcasts still name the source
            // playlist.
            final String playlistId = currentPlaylist.id;

            // Get the expansion parameters from the intent.
            final int fileResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String expansionFileName = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveExpandedPlaylist = (!"".equals(expansionFileName))
                    && intent.getBooleanExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist=null;
            
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {

                // perform expansion
                if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(fileResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = expander;
                            // copy the playlist's settings to the expander
                            playlistExpander.artist = currentPlaylist.artist;
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.genre = currentPlaylist.genre;
                            playlistExpander.artworkUrl = currentPlaylist.artworkUrl;
                            // The four arrays come from the intent's resource ids and are passed
                            // together to expand; build produces the new Playlist.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // if expansion was cancelled, report that with an error broadcast.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // otherwise, broadcast a status update and send the expanded Playlist back to the user
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, before the static playlist is
                // replaced two steps later.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent replyIntent = new Intent();
                    replyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // A later SAVE intent now stores the expanded playlist, not the original one.
                    setCurrentPlaylist(expandedPlaylist);

                    replyIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcastManager.sendBroadcast(replyIntent);
                }
                // Runs after the EXPANDED broadcast; savePlaylist moves the status on to SAVED or
                // ERROR_SAVING and sends its own broadcast.
                if (saveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, expansionFileName);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;

        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // load the current playlist and save it
            final Playlist currentPlaylist = getCurrentPlaylist();
            final String filename = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME");
            // A missing current playlist or filename ends in ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist, filename);

        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Saves a {@link Playlist} to a file.
     * @param playlist The {@link Playlist} to save
     * @param filename The name of the file to store it in
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejected before any loader is made, so the loader field keeps whatever it held before.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // actually save the playlist
        loader = playlist != null ? new Playlist.PlaylistLoader(playlist) : null;
        if (loader == null) {
            return;
        }

        try {
            // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
            // IOException gives ERROR_SAVING and an error broadcast instead.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // send a broadcast with a reply intent
            Intent replyIntent = new Intent();
            replyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

            replyIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(replyIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status persisted by setStatus, so any context of the app can check progress
     * without a reference to the service; a missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit writes synchronously, so getStatus from another thread sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor !=null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Every error reply carries the current status name, so receivers can tell ERROR_LOADING,
     * CANCELLED_EXPANDING and the rest apart; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent replyIntent = new Intent();
        replyIntent.setAction(getActionPrefix() + "broadcast.ERROR");

        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

        replyIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            replyIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            replyIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(replyIntent);
    }

    /**
     * With maxAgeMillisecs 86,400,000 and a file timestamp 90,000,000 ms before now, the age
     * exceeds the maximum, so the status becomes STALE and null is returned. A timestamp in the
     * future gives a negative age and is also STALE, while a maximum of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before load, so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // if the load was cancelled or failed, get out of here now
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled open returns null without changing the status, which stays
                    // LOADING. A failed open sets ERROR_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                final long ageMillisecs = now - loader.timestamp;

                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);

                // FRESH is the only outcome that returns a non-null playlist.
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, since FileNotFoundException is its
                // subclass; it maps a missing file to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Like the two helpers below, this reflects the last persisted status, so it turns false as
     * soon as EXPANDED or an error status is written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service; the maximum age of 0 disables the staleness
     * check, so any readable file loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, final String playlistPath) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio368279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", playlistPath);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }
}
