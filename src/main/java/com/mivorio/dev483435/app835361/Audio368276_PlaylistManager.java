/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the status name, filename or
 * playlist id. Progress is kept as a PlaylistStatus that setStatus writes both to a volatile field
 * and to a private preference file, so the static helpers can read it from any component that has
 * a context. The static currentPlaylist is set by a successful LOAD or EXPAND, is the input that
 * EXPAND widens, and is what SAVE writes out, so EXPAND and SAVE need a LOAD or setCurrentPlaylist
 * first. A CANCEL is acted on in onStartCommand on the main thread as soon as it arrives, and
 * reaches the running loader or expander through the shared volatile fields.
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

public class Audio368276_PlaylistManager extends IntentService
{
    /**
     * Request actions handled in onHandleIntent; CANCEL does its work in onStartCommand instead.
     */
    static final String ACTION_LOAD = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.action.CANCEL";

    /**
     * Reply actions sent through LocalBroadcastManager; ERROR and NOT_LOADED carry EXTRA_STATUS
     * with the status name at the moment of sending.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours in milliseconds, used by LOAD only when the intent has no EXTRA_MAX_AGE_MILLISECS;
     * createLoadIntent always puts 0, which turns the age check off.
     */
    static final long PLAYLIST_FILE_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The status is persisted under this file and key so that it outlives the service instance and
     * can be read by the static helpers.
     */
    private static final String PREFERENCE_FILE_NAME = "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager";
    private static final String PREFERENCE_NAME_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND after their work finishes.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it is shared by every service instance and caller; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio368276_PlaylistManager()
    {
        super("Audio368276_PlaylistManager");

    }

    /**
     * Every ACTION_ constant above begins with this string.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev483435.app835361.Audio368276.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio368276_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other checks, this reads the persisted status, so it reflects the last setStatus
     * call even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string is turned back into a
     * value with valueOf, so it must match a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Default return value.

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            if(sharedPreferences.contains(PREFERENCE_NAME_STATUS))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio368276_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Used for every reply, so broadcasts stay inside this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any loading or expanding still in progress (but not a running save)
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Unlike the loader, the expander is cancelled whatever the current status is.
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start request, so a CANCEL takes effect while an
        // earlier request is still inside onHandleIntent.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // Load playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra falls back to the 24-hour limit, and a value of 0 or less
                // disables the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_FILE_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of three signals counts as a cancel: the service flag, a cancelled loader,
                // or a cancelled expander left in the field by an earlier EXPAND.
                boolean cancel = (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
                if(cancel || playlist == null)
                {
                    if(cancel)
                    {
                        // Cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist == null)
                    {
                        // Broadcast message
                        Intent broadcastIntent = new Intent();
                        // By this point loadPlaylist has stored STALE, NOT_FOUND or ERROR_LOADING,
                        // and that status goes out as EXTRA_STATUS so receivers can tell why.
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                if (playlist != null)
                {
                    // On success the status stays FRESH from loadPlaylist; AudioService is told
                    // first, then currentPlaylist is replaced before the broadcast, so receivers
                    // calling getCurrentPlaylist get the new playlist.
                    AudioService.onPlaylistLoaded(playlist);
                    // Broadcast message
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand playlist
                Playlist playlist = null;
                // Expansion works on the static current playlist; when there is none, the request
                // ends with ERROR_EXPANDING and an error broadcast with no filename or id.
                Playlist currentPlaylist = getCurrentPlaylist();

                if(currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    // Each extra is an array resource id, read as 0 when absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename still passes here and is turned away later by savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if(cancelled)
                    {
                        // Cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is stored in the field so it can be cancelled from the
                            // main thread while it runs; the current index, position, shuffle and
                            // repeat modes are copied so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.currentIndex = currentPlaylist.currentIndex;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.currentPosition = currentPlaylist.currentPosition;
                                // The four arrays are handed over together, and build on the
                                // result of expand yields the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expanding because a cancel can arrive on the main thread while
                    // expand is running.
                    if(expander != null && expander.isCancelled())
                    {
                        // Cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(!cancelled)
                    {
                        if (playlist != null) {
                            // Playlist was expanded
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                // Broadcast message
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast.
                                // AudioService is told first, with the expanded playlist.
                                Audio368276_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on this same worker thread right after the broadcast,
                            // moving the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // Save playlist
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current when this request is handled; if there is
                // none, the request ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save playlist
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Stores a new loader in the field so it can be cancelled from the main thread, then maps each
     * outcome to a status: FRESH on success, STALE when too old, NOT_FOUND or ERROR_LOADING on an
     * exception or failure. It returns null for every failure and for a cancel, and a cancel
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null)
        {
            PlaylistStatus status;
            try
            {
                // Read playlist file
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancel returns null without changing the status.
                if(loader.isCancelled())
                {
                    // Cancelled while loading
                    return null;
                }
                else if(loader.hasFailed())
                {
                    // Loading failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with the 24-hour limit, a file stamped 25 hours earlier gives an age of
                // 90,000,000, which is over 86,400,000, so it is STALE; a timestamp in the future
                // gives a negative age and is rejected too.
                long age = timestamp - loader.timestamp;
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    // The loaded file is too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            }
            catch(FileNotFoundException ex)
            {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return null;
    }

    /**
     * Rejects a null playlist or an empty filename before any I/O. Otherwise it wraps the playlist
     * in a new loader, writes it, and reports SAVED with a broadcast, or ERROR_SAVING with an
     * error broadcast if an IOException is thrown.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is kept in the shared field while the status is SAVING, so onDestroy leaves
        // it alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);

            // Broadcast message
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then writes with commit, which is synchronous, so a getStatus call
     * made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(PREFERENCE_NAME_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure or cancel occurred; the
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
