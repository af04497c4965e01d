/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. Every
 * step records a PlaylistStatus in a volatile field and under the "STATUS" key in private shared
 * preferences, and the static query methods read that key without a service instance. The static
 * currentPlaylist is the shared hand-off: expand and save read it, and each successful load or
 * expand replaces it inside broadcastPlaylist. Cancellation arrives through onStartCommand on the
 * main thread and sets flags that the worker checks once loading or expanding returns.
 */
package com.mivorio.dev483435.app835361;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368281_PlaylistManager extends IntentService
{
	private static final String EXTRA_FILENAME = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by setCurrentPlaylist and by broadcastPlaylist after a load or expand, and read by the
	 * EXPAND and SAVE handlers.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_LOAD = "com.mivorio.dev483435.app835361.Audio368281.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev483435.app835361.Audio368281.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev483435.app835361.Audio368281.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev483435.app835361.Audio368281.PlaylistManager.action.CANCEL";
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before either one sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String ACTION_PREFIX = "com.mivorio.dev483435.app835361.Audio368281.PlaylistManager.";
	/**
	 * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND handled
	 * by the same service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save, and read from the main thread by onStartCommand and onDestroy
	 * to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Receivers match this prefix followed by "broadcast.PLAYLIST_LOADED",
	 * "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_SAVED"
	 * or "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not the name of a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev483435.app835361.Audio368281.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is never reported STALE. Without the extra, onHandleIntent falls back to
	 * 86,400,000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio368281_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio368281_PlaylistManager() {
		super("Audio368281_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running. A pending or running load is marked cancelled, and
		// an active expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while an earlier intent is still being handled on the worker.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Intent broadcastIntent;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// All three cancellation signals are checked after loading returns, so a CANCEL
				// that arrives mid-load turns even a successful load into CANCELLED_LOADING.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if (loadedPlaylist != null)
					{
						AudioService.onPlaylistLoaded(loadedPlaylist);
						// broadcastPlaylist also replaces currentPlaylist with the loaded
						// playlist.
						broadcastPlaylist(PlaylistStatus.FRESH, loadedPlaylist, filename);
						return;
					}

					// The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE,
					// or ERROR_LOADING.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever playlist was last loaded, expanded or set. A null playlist
				// ends in ERROR_EXPANDING, and the broadcast carries no filename or id.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				// All four ids must name string-array resources. The default 0 is not a valid
				// resource id, so getStringArray would throw Resources.NotFoundException.
				final int fileUrlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename still turns saving on here, because "".equals(null) is false;
				// savePlaylist then rejects the null name with ERROR_SAVING. Only an empty string
				// skips the save.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The new expander is stored in the field before expanding, so
						// onStartCommand and onDestroy can cancel it mid-expansion.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							final String[] fileUrls = resources.getStringArray(fileUrlsResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.artist = playlist.artist;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.album = playlist.album;
							playlistExpander.genre = playlist.genre;
							expandedPlaylist = playlistExpander.expand(fileUrls, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Only the expander's own cancel state is checked here. A CANCEL that arrives
				// after the earlier cancelled check is seen only through playlistExpander.
				if (playlistExpander == null || !playlistExpander.isCancelled())
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylist(PlaylistStatus.EXPANDED, expandedPlaylist, null);
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before a PLAYLIST_SAVED or ERROR broadcast follows.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}

			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist or a missing filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is fresh enough.
	 * Otherwise it returns null and leaves the status as ERROR_LOADING, STALE or NOT_FOUND. On
	 * cancellation the status stays LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load, so the age is measured from when the request started rather
				// than after the file I/O.
				long startLoadTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A failed load ends in ERROR_LOADING; a cancelled one is marked by the caller.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				final long timeSinceLastUpdate = startLoadTime - playlistLoader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
				// startLoadTime, the playlist is STALE. A timestamp later than the start gives a
				// negative age and is also treated as stale. A maxAge of 0 or less skips the
				// check.
				if (maxAge > 0 && (timeSinceLastUpdate < 0 || timeSinceLastUpdate > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every failure falls through to ERROR_SAVING and an error broadcast carrying the filename.
	 * This covers a null playlist, a null or empty filename, and an IOException from save.
	 */
	private void savePlaylist(final Playlist newPlaylist, final String filename)
	{
		if (newPlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(newPlaylist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus already sees the stored status before any
	 * broadcast that follows this call.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev483435.app835361.Audio368281.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylist(final PlaylistStatus status, final Playlist playlist, final String filename)
	{
		final Intent broadcastIntent;
		if (playlist != null)
		{
			broadcastIntent = new Intent();
			// FRESH marks a load and carries the filename as well as the id. Any other status is
			// sent as an expansion with the id only.
			if (status == PlaylistStatus.FRESH)
			{
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
			}
			else
			{
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			}
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Every playlist broadcast here also becomes the current playlist used by later EXPAND
			// and SAVE intents.
			currentPlaylist = playlist;
			if (status != PlaylistStatus.FRESH)
			{
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	//Playlist ID.
			}
			else
			{
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	//Playlist ID.
			}
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The status extra is the current field value, so callers set the error status first. The
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
