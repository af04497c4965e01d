/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through in-process LocalBroadcastManager
 * broadcasts. A playlist that loads or expands successfully is handed to AudioService and stored
 * in the static currentPlaylist. Later expand and save requests read that playlist, so a load must
 * succeed first; without it they only report an error. Every state change goes through setStatus,
 * which keeps the status in a volatile field for outgoing broadcasts and writes it to shared
 * preferences. The static isLoading, isExpanding and isSavingOrExpanding queries read it from
 * there, without needing a service instance. Cancel requests are caught in onStartCommand on the
 * main thread, which flags or cancels the loader and expander while the worker is busy.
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

public class Audio368263_PlaylistManager extends IntentService {

	// Actions and Broadcasts used by calling code
	private static final String PROPERTY_PREFIX = "com.mivorio.dev483435.app835361" + ".Audio368263.PlaylistManager.";

	private static final String ACTION_LOAD = PROPERTY_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PROPERTY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PROPERTY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PROPERTY_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = PROPERTY_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Extra data used by calling code
	private static final String EXTRA_PREFIX = "com.mivorio.dev483435.app835361" + ".PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * When this extra is absent, a load uses a default of 86400000 ms (24 hours); createLoadIntent
	 * always sets it to 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * the code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus and is sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance; it is replaced after a successful load or
	 * expansion and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel whatever the worker is
	 * running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio368263_PlaylistManager() {
		super("Audio368263_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audio368263_PlaylistManager.ACTION_LOAD, null, context, Audio368263_PlaylistManager.class);
		intent.putExtra(Audio368263_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio368263_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return PROPERTY_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion also counts as loading. A status persisted by an earlier run stays readable
	 * until the next setStatus.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. Otherwise it returns null and leaves
	 * STALE, NOT_FOUND or ERROR_LOADING in the status. The current time is taken before loading,
	 * so age is measured from when the request started.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long millisecsNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long diff = millisecsNow - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 3600000 ms old, diff is
					// 3600000, giving FRESH. A timestamp later than now gives a negative diff,
					// giving STALE. A maxAge of 0 or less skips the age check entirely.
					if ((maxAgeMillisecs <= 0) || ((diff >= 0) && (diff <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Load the playlist status from the shared preferences.
	 * 
	 * @param context
	 *            the context
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(Audio368263_PlaylistManager.PROPERTY_PREFIX.substring(0, Audio368263_PlaylistManager.PROPERTY_PREFIX.length() - 1), 0);
		if ((sp != null) && sp.contains("STATUS")) {
			// Enum valueOf throws IllegalArgumentException for a string that is not a constant
			// name; setStatus always stores name().
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Set the current playlist to the specified value.
	 * 
	 * @param playlist
	 *            the playlist to set as current
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio368263_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The status name lets receivers tell which failure occurred; filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio368263_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio368263_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio368263_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio368263_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader created by savePlaylist, so it is
		// not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String intentAction = intent.getAction();
		if (Audio368263_PlaylistManager.ACTION_LOAD.equals(intentAction)) {
			// Set before the filename check so that isLoading is true as soon as the worker picks
			// up the request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Audio368263_PlaylistManager.EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(Audio368263_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked before the result, so a cancel during loading reports
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// AudioService receives the playlist before currentPlaylist is replaced and the
				// loaded broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(Audio368263_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = playlist;
				loadedIntent.putExtra(Audio368263_PlaylistManager.EXTRA_FILENAME, filename);
				loadedIntent.putExtra(Audio368263_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			} else {
				// Reached when loadPlaylist returned null without cancellation; EXTRA_STATUS then
				// carries STALE, NOT_FOUND or ERROR_LOADING.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(Audio368263_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(Audio368263_PlaylistManager.EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(Audio368263_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		} else if (Audio368263_PlaylistManager.ACTION_EXPAND.equals(intentAction)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
			// partway through the expansion.
			final Playlist currentPl = currentPlaylist;
			if (currentPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String currentPlId = currentPl.id;
				// Each id defaults to 0 when missing, and all four are passed to getStringArray,
				// so each must name a string-array resource.
				final int filesResId = intent.getIntExtra(Audio368263_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio368263_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descresResId = intent.getIntExtra(Audio368263_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(Audio368263_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(Audio368263_PlaylistManager.EXTRA_FILENAME);
				// An empty filename disables saving. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio368263_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPl.id);
					return;
				} else if (currentPl != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander takes the current playlist's id and name, and below its
						// default artist, album, artwork and genre, so the built playlist keeps
						// them.
						expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descresResId);
							final String[] trackTypes = resources.getStringArray(typesResId);
							expander.defaultArtist = currentPl.defaultArtist;
							expander.defaultAlbum = currentPl.defaultAlbum;
							expander.defaultArtwork = currentPl.defaultArtwork;
							expander.defaultGenre = currentPl.defaultGenre;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion wins over any built playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist; currentPlaylist is
					// replaced only below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(Audio368263_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						expandedIntent.putExtra(Audio368263_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					// Reached when getResources returned null or nothing was built.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlId);
				}
			}
		} else if (Audio368263_PlaylistManager.ACTION_SAVE.equals(intentAction)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(Audio368263_PlaylistManager.EXTRA_FILENAME);
			// Saves whatever playlist is current; if none has been loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(Audio368263_PlaylistManager.currentPlaylist, filename);
		} else if (Audio368263_PlaylistManager.ACTION_CANCEL.equals(intentAction)) {
			// cancelling is handled in onStartCommand
			;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread even while the worker is busy, so a cancel takes
		// effect at once. super still queues the intent, and onHandleIntent does nothing with it.
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (Audio368263_PlaylistManager.ACTION_CANCEL.equals(intentAction)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field; onDestroy's SAVING check keeps this loader from being
				// marked cancelled.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(Audio368263_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(Audio368263_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Save the specified playlist status to the shared preferences.
	 * 
	 * @param status
	 *            the playlist status
	 */
	private void setStatus(final PlaylistStatus status) {
		// commit writes synchronously, so a readStatus call that follows sees the new value.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(Audio368263_PlaylistManager.PROPERTY_PREFIX.substring(0, Audio368263_PlaylistManager.PROPERTY_PREFIX.length() - 1), 0);
		if (sp != null) {
			SharedPreferences.Editor spEditor = sp.edit();
			if (spEditor != null) {
				spEditor.putString("STATUS", status.name());
				spEditor.commit();
			}
		}
	}
}
