package com.mivorio.dev483435.app835361;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener roles. OnClickListener is attached to the player buttons in onCreate.
 * ItemClickListener turns a row tap into playTrackAt. ContextMenuListener builds the long-press
 * menu whose item id is the row index and whose group id picks the action in
 * onContextItemSelected.
 */
public class Audio368278 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static MivorioActivity.ActivityHelper reachabilityHelper = new MivorioActivity.ActivityHelper();

	private static boolean defaultEnabled = true;

	/**
	 * -1 marks "not yet resolved"; onCreate fills it once from AppInfo, and the share paths use it
	 * for the app-name fallback text.
	 */
	int appNameRes = -1;
	private int toolbarSwatch;
	/**
	 * The ringtone, notification, alarm and share flags gate both the context menu entries and
	 * their handlers, so changing a flag both shows the entry and lets its action run.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Set in onCreateOptionsMenu only when needRefresh is true; showRefreshProgress and
	 * hideRefreshProgress reach the menu spinner through it, and a null here means a spinner
	 * request can only be remembered in refreshSpinning.
	 */
	private MenuItem refreshItem;
	/**
	 * True while a spinner is wanted but no menu item exists to show it. onCreateOptionsMenu
	 * starts the spinner when it sees this flag, and the flag is saved in the bundle as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh menu entry stays. onCreate sets it for expandable playlists, and
	 * it is saved as NeedRefreshAction.
	 */
	private boolean needRefresh;

	/**
	 * The last text passed to setTrackTitle. Comparing it with the no_track string tells the code
	 * whether a real title is on screen, and it is restored from the bundle in onCreate.
	 */
	private String statusText;

	/**
	 * True when the track resources need expanding through the playlist manager; onRestart and
	 * onStop act only for such playlists.
	 */
	private boolean playlistExpandable;

	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. The service
	 * connection or refreshPlaylistView plays it once and then resets it to -1, so a later
	 * reconnect does not start it again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retained;

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * bindRequested records that bindService was called for the audio service, even before it
	 * connects; onStop unbinds on this flag so every bind is released.
	 */
	private boolean bindRequested = false;
	/**
	 * Set on connect and cleared on disconnect or unbind; playTrackAt binds again when it is
	 * false.
	 */
	private boolean serviceConnected = false;
	/**
	 * Holds the return value of bindService for the cache service, so it is true from the request
	 * onward, not only once connected.
	 */
	private boolean cacheBound;
	private SyncCacheTask syncTask;

	private Playlist playlist;

	/**
	 * Reloaded from PodcastPreferences at each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private Toast toast = null;
	/**
	 * Starting tint for controls; applyToolbarColors replaces both colours once the toolbar theme
	 * or swatch is known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Flipped on each blinker tick so the time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	private View trackInfoView;

	/**
	 * The track-info fields are filled by fillTrackInfo, rendered by onPrepareDialog for dialog 2,
	 * and written to and read back from the instance bundle so an open info dialog survives
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched. It is saved as the GettingTrackInfo parcelable; when
	 * onCreate finds it restored, the playlist load is forced with a maximum age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; onDestroy and the progress dialog's cancel listener cancel it
	 * with interruption.
	 */
	MetadataTask pendingTask;
	/**
	 * URI of the last live stream whose info came back null or empty. isNewHtml compares against
	 * it so the same stream is not queried again. It is volatile so a write made on one thread is
	 * seen by reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * The three permission request codes pick the RingtoneManager type in
	 * requestRingtonePermission and onRequestPermissionsResult; REQUEST_WRITE_SETTINGS tags the
	 * system settings screen in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * pendingRequestCode and pendingTrackIndex carry one set-as-sound request across the
	 * write-settings screen and the permission dialogs, and every ending path resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * A Handler made with no Looper argument posts to the thread that built the activity. The
	 * dialog steps of the metadata callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader infoTask;

	// Toggles the current time view while playback is paused.
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// The visibility set comes from the flag before it flips, so consecutive ticks
				// give visible, hidden, visible; stopTitleBlink forces the label back to visible
				// after stopping.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second for the playback position and reposts itself only while the
	 * service reports playing. Pausing therefore ends the loop, and updatePlayerUi starts it again
	 * when playback resumes.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// seekBar is set to null in onStop, so a tick that runs after the activity stops does
			// nothing and does not repost.
			if ((audioService != null) && (seekBar != null))
			{
				int position = audioService.getPosition();
				String timeText = "";
				// -1 means the service has no position; the label then reads 0:00 instead of a
				// formatted time.
				if (position != -1)
				{
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(position);
					timeText = "0:00";
				}

				setCurrentTimeText(timeText);

				if (audioService.isPlaying())
				{
					// Posting through the seek bar ties the callback to that view's message queue;
					// the next tick rechecks the service state before going on.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Connection for the audio service. On connect it takes the service instance, syncs the UI,
	 * and then reconciles which Playlist object both sides use before consuming any pending
	 * auto-play.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The binder exposes the service through serviceReference, and get() may yield null,
			// which is why every use below checks audioService.
			audioService = (AudioService)binder.serviceReference.get();
			serviceConnected = true;

			// Runs before playlist reconciliation, so the seek bar and title first show what the
			// service already has.
			updatePlayerUi();

			if (audioService != null)
			{
				// Restarts the blinking time label when the service was left paused on this
				// playlist.
				if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			// Adopt the service's copy of this playlist, or hand ours to the service.
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					// When the service already holds a non-empty list that matches ours, this
					// activity adopts the service's instance, so the index and playback state
					// shown are the service's own. When the lists differ, neither side changes.
					// When the service list is null or empty, ours is handed over.
					if ((serviceList != null) && (serviceList.size() != 0))
					{
						if (playlist.matches(serviceList))
						{
							playlist = serviceList;
							// Each hand-off in this class sets startIndex to 0 and turns auto-play
							// off, so the service waits for an explicit play intent.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(serviceList);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// A specific track from the launching intent wins over the generic auto-play
					// flag, and both are cleared once used.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			// Indicators are redrawn from the persisted modes, not from whichever playlist was
			// adopted.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first, and then the screen-specific file is merged
			// into it and deleted; merging first would have no target file selected.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio368278_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Disconnect clears cacheBound, so the next onStart binds again.
			infoTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles audio-service broadcasts, but only while the service plays this playlist; broadcasts
	 * about any other list are dropped before the action is even checked.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String type = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(type))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
					intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);

					// Enum.valueOf throws IllegalArgumentException for an unknown state name and
					// NullPointerException when the extra is missing.
					switch (AudioService.PlaybackState.valueOf(stateString))
					{
					// Preparing shows the service's now-playing text, switches to the pause button
					// (this playlist only), stops blinking, and resets the position to 0:00.
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again here before
						// the reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A real title such as "Song A" is blanked on stop, while the no_track
						// placeholder is left as it is.
						boolean playingTitle = statusText != null && !statusText.equals(getString(R.string.no_track));
						if (playingTitle)
						{
							setTrackTitle("");
						}
						break;

					// Paused shows the play button and starts the time label blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					case Playing:
						// Playing goes through updatePlayerUi, which also restarts the
						// once-a-second progress loop.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					// Rows are redrawn after every state change so the adapter can show the new
					// state of the current track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(type))
				{
					if (seekBar != null)
					{
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(type))
				{
					String title = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
					// An empty or missing title becomes the no_track placeholder. A non-empty
					// title that arrives while the service is stopped is blanked, but only when a
					// real title is already shown, which matches the Stopped handling above.
					if ((title == null) || (title.length() == 0))
					{
						title = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						boolean playingTitle = statusText != null && !statusText.equals(getString(R.string.no_track));
						if (playingTitle)
						{
							title = "";
						}
					}
					setTrackTitle(title);
				}
				else if ("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(type))
				{
				}
				else if ("com.mivorio.dev483435.app835361.broadcast.ERROR".equals(type))
				{
					// Error messages replace the title only when the extra is present.
					String title = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
					if (title != null)
					{
						setTrackTitle(title);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String type = intent.getAction();
			if ("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(type))
			{
			}
			else if ("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(type))
			{
			}
		}
	}

	/**
	 * Receives playlist-manager results. LOADED and EXPANDED both replace the playlist while
	 * keeping the persisted shuffle and repeat modes, NOT_LOADED falls back to expansion, and an
	 * expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String type = intent.getAction();
			if ("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(type))
			{
				// autoPlay must be worked out before playlist is replaced below, because matches
				// compares the service's list with the old playlist field.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Modes are read from preferences before the swap and stamped onto the new list,
				// so a loaded file cannot override the user's choice.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Audio368278_PlaylistManager.getCurrentPlaylist();
				// If the manager has no current playlist, the broadcast changes nothing.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// handOverPlaylist runs before refreshPlaylistView, so the service already
					// holds the new list when refreshPlaylistView checks matches to decide on
					// auto-play.
					handOverPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again straight away; savePlaylist also makes it the
					// manager's current playlist.
					savePlaylist();

					// autoPlay was computed against the old list: it is true when the service had
					// no list, or had one matching what this screen showed, and in that case the
					// service is pointed at the new instance.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
									blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(type))
			{
				// A failed or stale load falls back to expanding from the resource arrays, which
				// also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(type))
			{
				// Same steps as LOADED, except that the list is not saved here, because
				// expandPlaylist already asked the manager to save after expanding. The spinner is
				// hidden even when no playlist came back.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Audio368278_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					handOverPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(type))
			{
			}
			else if ("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.ERROR".equals(type))
			{
				// The status extra uses the shorter PlaylistManager prefix, unlike the action
				// names.
				String statusString = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					// Only an expanding failure ends the refresh spinner; loading and saving
					// errors are ignored here.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings cache records in line with files on disk and with the playback
	 * state of the current track. It returns a Boolean telling onPostExecute whether to redraw the
	 * list. All state is read through owner, which must be set before execute.
	 */
	final class SyncCacheTask extends AsyncTask
	{
		Audio368278 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean hasChanged = false;

			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if ((owner.playlist != null) && (owner.cacheService != null))
			{
				boolean enableCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isQueueEnabled();
				if (owner.audioService != null)
				{
					// When the service plays some other list, currentItem is AudioItem.empty(), so
					// no row here counts as the current song.
					boolean currentSongFromThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = currentSongFromThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					// isCancelled is checked on each item so cancel from onStop ends the loop
					// early.
					for (int counter = 0; (counter < count) && (! isCancelled()); ++ counter)
					{
						AudioItem item = owner.playlist.getItem(counter);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentSong = item.matches(currentItem);

							// Items with no cache record skip the file checks; only the
							// current-song status step below can still touch them.
							if (owner.cacheService.containsFile(uri))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								// A record flagged as downloaded is cleared when its file is gone.
								// The flag is also cleared when caching is disabled, because
								// exists then stays false; for example, with the cache disabled,
								// every downloaded item is marked not downloaded.
								if (cacheItem.downloaded)
								{
									// Check if the local file is still there.
									boolean exists = false;
									if (enableCache && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										String path = owner.cacheService.getCachePath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists())
										{
											exists = true;
										}
									}

									if (! exists)
									{
										owner.cacheService.setDownloaded(uri, false);
										hasChanged = true;
									}
								}
								else
								{
									// A record in the DOWNLOADED state without the flag is
									// repaired either way: it gets the flag if the file exists,
									// and otherwise falls back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// Check if the local file is still there.
										boolean exists = false;
										if (enableCache && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											String path = owner.cacheService.getCachePath(cacheItem.fileName);
											File file = new File(path);
											if (file.exists())
											{
												exists = true;
											}
										}

										if (exists)
										{
											owner.cacheService.setDownloaded(uri, true);
										}
										else
										{
											// The file is missing so change status to NONE.
											owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}

										hasChanged = true;
									}
								}

								// If an item is queued to download and auto-downloading is enabled then start the download.
								// Otherwise if the state is PLAYING or STREAMING and the item isn't current then switch state to STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, a QUEUED item starts downloading only if
								// it is cacheable and not a live stream.
								if (autoDownload && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && ! item.type.isLiveStream())
									{
										owner.cacheService.downloadFile(item.uri);
									}
								}
								else
								{
									// A PLAYING or STREAMING record that is not the current song
									// is reset to STOPPED, which clears stale state left from
									// earlier playback.
									if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
									{
										if (! currentSongFromThisPlaylist || ! currentSong)
										{
											owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											hasChanged = true;
										}
									}
								}
							}

							// If current song and playing the set status accordingly.
							if (currentSongFromThisPlaylist && currentSong)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										hasChanged = true;
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										hasChanged = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Make sure cache state matches downloaded files.
					int count = owner.playlist.size();
					for (int counter = 0; (counter < count) && (! isCancelled()); ++ counter)
					{
						AudioItem item = owner.playlist.getItem(counter);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.cacheService.containsFile(uri))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// Check if the local file is still there.
									boolean exists = false;
									if (enableCache && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										String path = owner.cacheService.getCachePath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists())
										{
											exists = true;
										}
									}

									if (! exists)
									{
										owner.cacheService.setDownloaded(uri, false);
									}
									else
									{
										continue;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// Check if the local file is still there.
										boolean exists = false;
										if (enableCache && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											String path = owner.cacheService.getCachePath(cacheItem.fileName);
											File file = new File(path);
											if (file.exists())
											{
												exists = true;
											}
										}

										if (exists)
										{
											owner.cacheService.setDownloaded(uri, true);
										}
										else
										{
											// The file is missing so change status to NONE.
											owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
									}
									else
									{
										continue;
									}
								}

								// Reached only after setDownloaded or setStatus ran for this item.
								hasChanged = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cache = owner.cacheService;
			}

			return new Boolean(hasChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean hasChanged = (Boolean)result;
			// No redraw happens when the pass found nothing to change.
			if ((! isCancelled()) && hasChanged)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the options menu: share is forced onto the toolbar as an icon or removed, and refresh
	 * is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = true;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem refreshItem = menu.findItem(R.id.share);
			if (refreshItem != null)
			{
				refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (refreshItem != null)
			{
				refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				refreshItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keeping the refresh item in a field lets the spinner methods reach it later. A spinner
		// requested before the menu existed is started here through refreshSpinning.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The menu is passed to the base class's three-argument overload with false, and its
		// result is what this method returns.
		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	/**
	 * Marks the submenu entries that match the persisted modes each time the menu opens, so
	 * changes made with the indicator buttons show up here too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu sub = shuffle.getSubMenu();
			if (sub != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem choice = sub.findItem(id);
				if (choice != null)
				{
					choice.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu sub = repeat.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// OFF and any unknown value both check the "off" entry.
				switch (repeatMode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem choice = sub.findItem(id);
				if (choice != null)
				{
					choice.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle cases leave result false, so after changing the mode the item still goes to
		// super. The repeat cases count as handled only when a playlist exists.
		boolean result = false;
		String message = null;

		int id = item.getItemId();
		switch (id)
		{
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.stop:
			// Stopping goes through a service intent built from the service's own stop action and
			// class.
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			result = true;
			break;

		case R.id.refresh:
		{
			// The scroll position is saved before expansion replaces the list.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}

		case R.id.goto_current_track:
			// This entry only shows the no_current_track toast.
			message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.share:
		{
			// Share text comes from the service's now-playing title when it is not the
			// placeholder, followed by a space and the URI for remote items. Without a service
			// track, it uses the playlist's current item through buildListeningText, and with
			// neither it falls back to the app name.
			String text = "";
			if ((audioService != null) && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && ! title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			}
			else
			{
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem item2 = playlist.getCurrentItem();
					text = buildListeningText(item2);
				}
			}

			// With no track information at all, the text is the listening_to string around the
			// app's name.
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(sharingIntent);
			result = true;
			break;
		}
		}

		if (! result)
		{
			boolean superResult = super.onOptionsItemSelected(item);
			if (superResult)
			{
				result = superResult;
			}
		}

		return result;
	}

    /**
     * Formats an item as "title (album, artist, year)", using only the non-empty parts. For
     * example, title A, no album, artist B and year 1999 give "A (B, 1999)". Remote items get a
     * space and their URI appended. An item with no title uses its URI, and the result is wrapped
     * in the listening_to string.
     */
    private String buildListeningText(AudioItem item)
    {
        String itemText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String detail = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDetail = (detail != null) && (detail.length() > 0);
                // The brackets are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays unbracketed.
                if (hasAlbum || hasArtist || hasDetail)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", ";
                            title += artist;
                        }
                        if (hasDetail)
                        {
                            title += ", ";
                            title += detail;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasDetail)
                        {
                            title += ", ";
                            title += detail;
                        }
                    }
                    else if (hasDetail)
                    {
                        title += detail;
                    }

                    title += ")";
                }

                itemText = title;

                if (item.isRemote())
                {
                    String link = item.uri;
                    if (itemText.length() > 0)
                        itemText += " ";
                    itemText += link;
                }
            }
            else
            {
                // A title-less item with an empty URI leaves itemText empty, and the listening_to
                // string is filled with nothing.
                String link = item.uri;
                if ((link != null) && (link.length() > 0))
                {
                    itemText = item.uri;
                }
            }
        }

        String ret = getString(R.string.listening_to, itemText);
        return ret;
    }

    @Override
	protected void onDestroy()
	{
		// The metadata task is cancelled with interruption and dropped before the activity goes
		// away.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves scroll position and playback state each time the screen leaves the foreground;
		// onStop then handles the playlist file and bindings.
		savePlaybackState();

		retained = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Installs or updates the adapter, restores the saved scroll position, and consumes any
	 * pending auto-play. Auto-play starts only if the service is stopped, or is paused on a
	 * different list.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter, with this activity serving as both listeners and
			// the screen-specific row layout; later calls only swap the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368278));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Reads back the first fully visible row stored by savePlaybackState, defaulting to
			// the top.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				// If a track has been specified then start playing it.  Otherwise play the first track if
				// auto-play is pending.
				if (autoPlayTrack >= 0)
				{
					boolean sameList = playlist.matches(audioService.getPlaylist());
					// For example, with the service paused on this same list, nothing plays, yet
					// autoPlayTrack is still reset, so the request is not retried.
					if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						boolean sameList = playlist.matches(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
						{
							playTrackAt(0);
						}
					}
					autoPlayPending = false;
				}
			}
		}
	}

	// Takes over the track and playback state of the service's playlist and hands the new playlist to the service.
	private void handOverPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// Both callers pass the playlist field itself, so this compares the service list
				// against the new list. When they are equal, only the playback state is copied.
				// When the service list neither equals nor matches the new one, the method returns
				// and the service keeps its list.
				if (! servicePlaylist.isEqualTo((Object)playlist))
				{
					if (! servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise that item is searched for in the new list, first by
					// item and then by URI. For example, an item that moved to row 5 is found by
					// its URI, and index becomes 5.
					if ((index == -1) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's own index untouched.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no list, or had one equal to or matching the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0)
			return;

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Each entry uses the row index as its item id, which onContextItemSelected turns back
		// into the track. An invalid index adds no entries, and the track-info entry (group 6) is
		// added only when the item exists.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed)
			{
				// The ringtone entry also needs a phone radio, checked through hasTelephony.
				if (hasTelephony())
				{
					menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids identify the context action. Only the ringtone, notification, alarm, share and
	 * track-info groups are added in onCreateContextMenu; the rest are handled in
	 * onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO = 11;
	private static final int CONTEXT_MENU_GROUP_REDOWNLOAD_AUDIO = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_PAUSE_AND_SAVE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_AND_SAVE = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_AUDIO = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index set in onCreateContextMenu. An id of -1 goes straight to
		// super.
		int index = item.getItemId();
		if (index != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
			// Each set-as-sound group checks write-settings access first; without it, the
			// write-settings dialog runs and the request waits in the pending fields until
			// onActivityResult.
			case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_PERMISSION_SET_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						// Sharing a row uses buildListeningText for that row, not the service's
						// now-playing title.
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							String text = buildListeningText(item2);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							String message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						item2.type.isLiveStream();

						// Dialog 3's onPrepareDialog reads pendingItem and starts the fetch, so
						// the item must be set before showDialog.
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if ((item2 != null) && item2.isCacheable() && ! item2.type.isLiveStream())
					{
						// Fresh request codes from IdGenerator keep the play and load
						// PendingIntents from replacing earlier ones, because PendingIntents with
						// the same intent and request code resolve to the same token.
						int id = IdGenerator.next();
						Playlist tempPlaylist = playlist;
						String title = item2.title;

						// The play intent is handed to the cache service to fire after the
						// download. It carries the row index, player type, playlist id, manager
						// prefix, the title when non-empty, and a pending load intent for this
						// screen's playlist file.
						Intent playIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
						if (tempPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", tempPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX", Audio368278_PlaylistManager.getActionPrefix());
						if ((title != null) && ! title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio368278_PlaylistManager.createLoadIntent(this, "Audio368278_playlist.json");
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes as a DOWNLOAD intent with AUTOPLAY set.
							if (cacheService != null)
							{
								cacheService.download(item2.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
						}
						else
						{
							String message = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							// Breaking here skips the analytics calls, but the method still
							// returns true.
							break;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case CONTEXT_MENU_GROUP_REDOWNLOAD_AUDIO:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if ((item2 != null) && item2.isCacheable() && ! item2.type.isLiveStream())
					{
						// Re-downloading asks for the file again without auto-play.
						if (cacheService != null)
						{
							cacheService.downloadFile(item2.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DELETE_AUDIO:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item2.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CANCEL:
				// Cancelling needs the bound service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;

			// Groups 14 and 15 both simply play the row.
			case 14:
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_GROUP_PAUSE_AND_SAVE:
				if ((audioService != null) && (playlist != null))
				{
					// Pause, stop and reset act only when the service holds this playlist and the
					// row is playable. The pause and stop intents carry no index, so they act on
					// whatever the service is playing.
					boolean canControl = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
					if (canControl)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_STOP_AND_SAVE:
				if ((audioService != null) && (playlist != null))
				{
					boolean canControl = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
					if (canControl)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_RESET_POSITION:
			{
				boolean hasChanged = false;
				if ((audioService != null) && (playlist != null))
				{
					boolean canControl = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
					if (canControl)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						hasChanged = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							hasChanged = true;
						}
					}

					if (hasChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			default:
				// Groups this switch does not handle go to super; every handled group returns true
				// even when its guard blocked the action.
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Moves the playlist's current index first, so the list handed to the service already points
	 * at the track, and then sends a play intent with the index. If the adapter has no item at
	 * that index, nothing is sent, though the index has already moved.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
				startService(intent);
				// Setting titleView to null makes setTrackTitle look the view up again.
				titleView = null;
				// audioService can stay set after a disconnect, so a lost connection is re-bound
				// here with the same intent.
				if (! serviceConnected)
				{
					bindRequested = true;
					bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// Prev and next go through the service only when it plays this list. Otherwise
				// they just move the local cursor and redraw, with no playback.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// toast at each step.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The preferences value wins, with OFF as the default name. valueOf either returns a constant
	 * or throws for an unknown stored name, so the fallback chain runs only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same rule as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * A named preferences file for the modes, separate from getPreferences, which holds the list
	 * index and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev483435.app835361.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, such as an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a list matching this screen's. Receivers, buttons and the
	 * seek bar all use it to ignore playback of other lists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
		return result;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: EXPANDED expands again, and SAVED reloads if
		// the file is at most 86,400,000 ms (24 hours) old. Other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio368278_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before API 23 there is no separate write-settings grant, so access counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasTelephony()
	{
		boolean result = false;

		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
		if ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			result = true;
		}

		return result;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// The OK and Cancel buttons share this listener, so it switches on which. OK opens the
		// system write-settings screen for this package and waits in onActivityResult with
		// REQUEST_WRITE_SETTINGS. Cancel and dismissal drop the pending request.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev483435.app835361"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, positiveListener, cancelListener);
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set at once. If a rationale is
	 * due, a dialog asks first. Otherwise the system prompt opens, and its answer arrives in
	 * onRequestPermissionsResult with the same request code.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permStatus = ContextCompat.checkSelfPermission(this, permission);
		if (permStatus != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
							// The request code comes from the pending field, because the listener
							// runs later than this method's parameters are in scope.
							ActivityCompat.requestPermissions(Audio368278.this, permissions, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, positiveListener, cancelListener);
			}
			else
			{
				String[] permissions = new String[] { permission };
				ActivityCompat.requestPermissions(Audio368278.this, permissions, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
			case REQUEST_PERMISSION_SET_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_PERMISSION_SET_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: if access is now granted and a request is waiting,
		// it moves on to the storage permission step; otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_PERMISSION_SET_RINGTONE:
			// The track comes from pendingTrackIndex, which the request methods stored. The
			// pending fields are cleared after every code, including ones passed to super.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_PERMISSION_SET_ALARM_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Needs mounted external storage and a playlist. Live streams are refused, and ringtones also
	 * need telephony. When all checks pass, the item, the playlist folder and the sound type go to
	 * SetRingtoneService, which reports back by broadcast.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		String message = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(service);
						}
						else
						{
							message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		String name = null;

		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the title still reaches the
		// instance bundle.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// The same listener is given to both buttons, so callers tell them apart by the which
		// argument.
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// The keys written here must match the reads in onCreate exactly, including LastBad7Html.
		// The scroll offset is stored only while the info dialog is open and its scroll view is
		// found; otherwise onCreate reads its default of 0.
		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Hands the manager a playlist built without resource tracks, carrying the persisted modes,
	 * and starts an EXPAND request with the screen's resource array ids and file name. The result
	 * comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist in the playlist manager service.
		Intent service = new Intent("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368278_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio368278/playlist_835361_483435_368278";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio368278_PlaylistManager.setCurrentPlaylist(expander.build());
		service.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368278_track_files);
		service.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368278_track_titles);
		service.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368278_track_descriptions);
		service.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368278_track_types);
		service.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368278_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// save again.
		service.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		showRefreshProgress();
	}

    private void savePlaylist()
    {
        Intent service = new Intent("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.action.SAVE", null, this, Audio368278_PlaylistManager.class);
        service.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368278_playlist.json");
        // The manager works on its static current playlist, so this playlist is set there before
        // the SAVE request starts.
        Audio368278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * A maximum age of 0 forces a stale result, which leads the manager to PLAYLIST_NOT_LOADED and
     * so to expansion; onCreate passes 0 while track info is restored.
     */
    private void loadPlaylist(long maxAgeMillis)
	{
		// Load the playlist in the playlist manager service.
		Intent service = new Intent("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.action.LOAD", null, this, Audio368278_PlaylistManager.class);
		service.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368278_playlist.json");
		service.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(service);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position. OK or cancel clears showingTrackInfo
			// so a later recreation does not reopen it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setOnCancelListener(cancelListener);

			return builder.create();
		}

		case 3:
		{
			ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			// Cancelling the progress dialog stops the running task and removes dialog 3, so the
			// next showDialog(3) builds it again. Nothing happens when no task is pending.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDlg;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields each time it is shown. An optional field
		// shows its heading, divider and text only when non-empty, and hides all three otherwise.
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
						view.setText(text);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting defers scrollTo until after the view has been laid out
								// with the new description, restoring the saved offset or 0 for a
								// new dialog.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Preparing dialog 3 starts the fetch. Live streams query the stream unless their URI
			// matches lastBadHtml, in which case empty info is shown at once. Other items read
			// tags from an asset or a remote file. With no pending item, the dialog is just
			// removed.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					boolean isNew = isNewHtml(item.uri);

					if (isNew)
					{
						pendingItem = item;

						OnMetadataComplete callback = new OnMetadataComplete()
						{
							@Override
							public void onComplete(Object info)
							{
								ShoutcastInfo si = (ShoutcastInfo)info;
								if (si != null)
								{
									// The result is compared by reference with the empty()
									// instance; an empty or null result records the URI, so the
									// next request for that stream skips the query.
									if (si == ShoutcastInfo.empty())
									{
										lastBadHtml = item.uri;
										Audio368278.this.pendingItem = null;
									}
								}
								else
								{
									lastBadHtml = item.uri;
									Audio368278.this.pendingItem = null;
								}

								showTrackInfo(item, si);
							}

							@Override
							public void onPostStatus(String message)
							{
								// The status path clears lastBadHtml and the pending fields, and
								// removes the progress dialog on the handler's thread.
								Audio368278.this.lastBadHtml = null;
								Audio368278.this.pendingItem = null;
								Audio368278.this.pendingTask = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}

							@Override
							public void onUpdateStatus(String statusMessage)
							{
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(callback);
						pendingTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;

					OnMetadataComplete callback = new OnMetadataComplete()
					{
						@Override
						public void onComplete(Object info)
						{
							TrackMetadata data = (TrackMetadata)info;
							// A null result or the empty() instance leaves the item's own fields
							// unchanged.
							if ((data != null) && (data != TrackMetadata.empty()))
							{
								// The tags overwrite the item's fields, the year
								// included.
								item.title = data.title;
								item.album = data.album;
								item.artist = data.artist;
								item.year = data.year;
								item.description = data.description;
							}

							showTrackInfo(item, ShoutcastInfo.empty());
						}

						@Override
						public void onPostStatus(final String message)
						{
							Audio368278.this.pendingItem = null;
							Audio368278.this.pendingTask = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}

						@Override
						public void onUpdateStatus(String message)
						{
						}
					};

					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						pendingTask = assetTask;
						try
						{
							String basePath = item.uri;
							String path = basePath;
							// Asset items are opened relative to the playlist folder; for example,
							// folder audio and URI a.mp3 open audio/a.mp3.
							String folder = playlist.folder;
							if (folder != null && ! "".equals(folder))
							{
								path = folder + "/" + basePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						pendingTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
		}
	}

	/**
	 * For a live stream with info, the stream name follows the title after two line separators,
	 * and online status, listener counts and bitrate fill the shoutcast text, with any nonzero
	 * online value meaning online. Without info, only the title and description are used. Artist,
	 * album and year are cleared in both cases.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			if (info.getName().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			String onlineText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastText = onlineText + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending state at once, then on the handler's thread swaps the progress dialog for
	 * dialog 2 with freshly filled fields and the scroll offset reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
	}

	/** Drops the pending track-info fetch, as a delivered result does */
	void clearTrackInfoRequest() {
		pendingTask = null;
		pendingItem = null;
	}

	/** A newly shown track info opens scrolled to the top */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is loaded into the same content layout that onCreate uses.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is reread each time, though the bind intent below still sends type 0.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds only when neither connected nor already requested, so repeated onStart calls do
		// not stack bindings; BIND_AUTO_CREATE creates the service if needed.
		if (! serviceConnected && ! bindRequested)
		{
			bindRequested = true;

			// Automatically create the service if it doesn't exist.
			Intent intent = new Intent("com.mivorio.dev483435.app835361.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);

			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set as the binding is asked for, so onStop also releases one that has not
		// connected yet.
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null and is cleared in onStop.
		// broadcastManager must already be set, which onCreate does first.
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				broadcastManager.registerReceiver(serviceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev483435.app835361.Audio368278.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlayerUi();
	}

	/**
	 * SEQUENTIAL shows the shuffle icon tinted with inactiveColor, and SHUFFLE keeps the current
	 * icon tinted with activeColor. The local activeColor starts from the field and is changed
	 * only for this call.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		int activeColor = this.activeColor;
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				activeColor = inactiveColor;
				break;

			case SHUFFLE:
				break;

			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF tints the repeat icon with inactiveColor and ONE_TRACK switches to the repeat-one icon;
	 * the filter set after the switch is the one left on the view.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		int activeColor = this.activeColor;
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (mode)
			{
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				activeColor = inactiveColor;
				break;

			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;

			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				break;

			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean flag)
	{
		// The pause button shows only when playback is active and on this playlist; anything else
		// shows play.
		flag = flag && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (flag)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (flag)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call, because onStop clears it. With this playlist
	 * active, it shows the service's duration, position and title, starts the progress loop if
	 * playing, and attaches seeking. Otherwise it resets every control to the idle state.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// A real title already on screen is kept instead of being replaced by the
					// service's text. The service title is used when the view is not cached yet or
					// the placeholder is showing.
					boolean skipTitleReset = (titleView != null) && (statusText != null) && ! statusText.equals(getString(R.string.no_track));
					if (! skipTitleReset)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String timeText = "";
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					timeText = "";
					if (duration != -1)
					{
						timeText = TimeFormatter.format(duration);
					}
					else
					{
						timeText = "0:00";
					}

					setTotalTimeText(timeText);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call. Only user drags seek, and only
				// on this playlist's playback.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// Wipe the selected item in case the playlist has changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && ! Audio368278_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding whenever a bind was requested matches the bind in onStart, even before it
		// connects. Resetting bindRequested lets the next onStart bind again.
		if (bindRequested)
		{
			unbindService(playlistConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views cached here are set to null so the next start looks them up again.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	private void stopTitleBlink()
	{
		// Blinking stops only when the time label has been found; the label is then forced
		// visible.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio368278_activity_title);

		// The music-control stub is inflated first so the button lookups below can find their
		// views.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the track-info fields, title, spinner and refresh flags from the keys written
		// in onSaveInstanceState, and remembers whether a fetch was in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending is reset here; only autoPlayTrack carries a request from the intent.
		autoPlayPending = false;

		// When the manager is already loading, no new load starts. Without saved state the flags
		// are recomputed from the resources, and the spinner shows while an expansion is running.
		boolean playlistLoading = Audio368278_PlaylistManager.isLoading(this);
		if (! playlistLoading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio368278_track_types, R.array.Audio368278_track_files);

			if (! playlistExpandable)
			{
				// The playlist is static so use the built-in resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio368278/playlist_835361_483435_368278";
				expander = expander.fromResources(this, R.array.Audio368278_track_files, R.array.Audio368278_track_titles, R.array.Audio368278_track_descriptions, R.array.Audio368278_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
			else
			{
				needRefresh = true;

				// A restored info dialog or fetch forces a maximum age of 0 and so a fresh
				// expansion; otherwise a saved file up to 86,400,000 ms old is accepted.
				boolean forceExpansion = showingTrackInfo || gettingTrackInfo;
				loadPlaylist(forceExpansion ? 0 : 86400000L);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio368278_track_types, R.array.Audio368278_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio368278_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * A swatch of -1 means "take the toolbar theme's text colour". The inactive colour is derived
	 * from that theme; the shuffle and repeat indicators get the inactive colour, and the other
	 * controls and labels get the active one.
	 */
	private void applyToolbarColors(int swatch)
	{
		if (swatch == -1)
		{
			int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tbTheme != 0)
			{
				swatch = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, tbTheme));
				activeColor = swatch;
			}
		}
		else
		{
			activeColor = swatch;
		}

		// Without a toolbar theme the inactive colour equals the active one, so the indicators
		// look the same in both states.
		inactiveColor = activeColor;
		int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tbTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, tbTheme), activeColor);
		}

		ImageView controlView = (ImageView)findViewById(R.id.play);
		if (controlView != null)
		{
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView)findViewById(R.id.pause);
		if (controlView != null)
		{
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		controlView = (ImageView)findViewById(R.id.prev);
		if (controlView != null)
		{
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView)findViewById(R.id.next);
		if (controlView != null)
		{
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (controlView != null)
		{
			controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView)findViewById(R.id.indicator_repeat);
		if (controlView != null)
		{
			controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * One Toast is reused, so a quick second message replaces the first instead of queueing behind
	 * it.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Turning shuffle on reorders this screen's list.
				playlist.shuffle();
			}
		}

		Playlist actualPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (actualPlaylist != null)
		{
			actualPlaylist.shuffleMode = mode;
			// The service's list is shuffled only when it does not already share this list's
			// order, so a list that was shuffled once is not reordered a second time.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || ! actualPlaylist.hasSameOrder(playlist)))
			{
				actualPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is persisted, so getShuffleMode returns it from then on.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service, the local list and the preferences all receive the new repeat mode, so
		// every reader agrees.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// -1 means no swatch was found; the controls' background keeps its colour, but text and
		// icon colours are still applied from textColor.
		boolean swatchFound = swatch != -1;
		if (swatchFound)
		{
			toolbarSwatch = swatch;
		}

		if (swatchFound)
		{
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatch);
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] ret = getResources().getStringArray(R.array.activity_000_classes);
		return ret;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio368278_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * With a menu item, it expands the item now and records refreshSpinning as false. Without one,
	 * it sets refreshSpinning to true so onCreateOptionsMenu starts the spinner once the item
	 * exists.
	 */
	private void showRefreshProgress()
	{
		boolean started = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			started = false;
		}

		refreshSpinning = started;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		// Clearing the flag also stops a later onCreateOptionsMenu from starting the spinner.
		refreshSpinning = false;
	}

	private boolean isNewHtml(String html)
	{
		// A null URI is never new, and any other URI is new unless it equals lastBadHtml; with
		// lastBadHtml null, every non-null URI counts as new.
		boolean ret = html != null && !html.equals(lastBadHtml);
		return ret;
	}

	private static String getEventName()
	{
		// Always returns audio_event.
		String ret = "Audio".toLowerCase() + "_event";
		return ret;
	}
}
