/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService, and manages
 * their cached copies through a bound AudioCacheService. onCreate either builds the playlist
 * straight from resource arrays or asks Audio368279_PlaylistManager to load or expand it, and the
 * result comes back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters them. When
 * the playback service connects, the activity and the service agree on one Playlist object, and
 * its state broadcasts then drive the seek bar, times, title and play/pause buttons. Context-menu
 * actions set system sounds through permission round trips, share text, start cache downloads or
 * show a track-info dialog. The pendingRequestType/pendingTrackIndex pair and the trackInfo*
 * fields carry state across those round trips and across activity re-creation.
 */
package com.mivorio.dev483435.app835361;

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

public class Audio368279 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultFlag = true;

	/**
	 * Static, so every instance shares it; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Set from onToolbarSwatchReady when a real background color arrives, and painted onto the
	 * music-controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and
	 * updateControls and the receivers compare it with the no_track string to decide whether the
	 * title must be replaced.
	 */
	private String statusText;
	/**
	 * Comes from the binder in onServiceConnected and may still be null after that, because the
	 * reference lookup can return null; it is dropped in onDestroy. Most uses test it for null
	 * first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set to the result of bindService in onStart, and cleared when onStop unbinds or the cache
	 * service disconnects, so the next onStart binds again.
	 */
	private boolean cacheBound;
	/**
	 * While this is null, cache actions from the context menu fall back to starting
	 * AudioCacheService with an explicit action intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The track-info dialog's content, inflated in onCreateDialog(2); onPrepareDialog fills it and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description ScrollView. It is saved on re-creation and restored by a
	 * posted scrollTo, and set to 0 whenever new track info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * These six strings are the dialog's content, kept outside the view so they survive
	 * re-creation through the saved-instance bundle. A null or empty value hides that section's
	 * heading, rule and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
	 * bundle, so a restored activity knows a fetch was underway, and it is cleared whenever a
	 * result, error or cancel arrives.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. Cancelling progress dialog 3 or destroying the activity cancels it.
	 */
	MetadataTask metadataTask;
	/**
	 * A live-stream uri equal to this value is not queried again; isNewHtml makes that check and
	 * the value is restored from the bundle. Volatile because task callbacks may touch it from
	 * another thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist is produced by the playlist manager service rather than built in
	 * place from resources. It gates the reload in onRestart and the save in onStop and is kept in
	 * the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are ready, and
	 * then the flag is cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean activityRetained;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built with a refresh item; without it the start and stop
	 * calls fall back to the startProgressWhenReady flag.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a refresh-animation request made before the menu existed; onCreateOptionsMenu
	 * replays it. Saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is on screen. OK and cancel clear it; while it is true
	 * onCreate loads the playlist with a zero maximum age and onPrepareDialog refills the dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown by the adapter. It can be swapped for the service's matching instance or for
	 * the manager's loaded list, and it is handed to the service before playback.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheCallback;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id of the app name used in share text; -1 until onCreate resolves it.
	 */
	int appNameRes = -1;
	/**
	 * Pending sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. The type doubles as the
	 * permission request code, and both fields hold their values across the dialog, the permission
	 * prompt and the system settings screen.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in onStart; the intents built here still send PLAYER_TYPE
	 * 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick mode changes replace the text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * applyToolbarTheme overwrites both colors when a text color is given or a toolbar theme is
	 * found; otherwise these initial values stay in use.
	 */
	private int defaultIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBindPending is set when a bind is requested and serviceBound when it connects; onStop
	 * unbinds if either is set, so a binding that never connected is still released.
	 */
	private boolean serviceBound = false;
	boolean serviceBindPending = false;
	/**
	 * Feature switches for the context menu: the ringtone, notification and alarm entries are
	 * neither added nor handled while these stay false, and sharing is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick so the current-time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so work posted to it from task callbacks runs
	 * there.
	 */
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
	 * refreshList consumes it once, and it takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service through serviceReference; get() may yield null, which
			// is why the code below tests audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateControls();
			isSeekBarLoggingEnabled();
			// A service that is paused on this same list makes the elapsed time blink right away.
			if ((audioService != null) && isPlayingCurrent() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}
			// The two lists are reconciled. If the service holds a non-empty list that matches
			// ours, the activity adopts the service's instance so both share its current index and
			// state. If the service holds nothing or an empty list, it gets ours. A non-empty list
			// that does not match is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCacheLoggingEnabled());
						isCacheLoggingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheLoggingEnabled());
				}
				isCacheLoggingEnabled();
				// Auto-play runs after the sync so the index refers to the list the service now
				// holds. An explicit track index wins over the generic pending flag, and both are
				// used up here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder gives the service instance; selectFile is called before mergeAndDelete,
			// with the shared and the activity-specific file names shown.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio368279_cache.dat");
			isCacheLoggingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			cacheCallback = null;
			isCacheLoggingEnabled();
		}
	};

	/**
	 * Each tick toggles the current-time view between visible and invisible; startBlink and
	 * stopBlink start and stop the Blinker that runs it.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then posts itself again after
	 * 1000 ms for as long as the service reports playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar runs the update on the UI thread;
						// updateControls starts the same chain.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isSeekBarLoggingEnabled();
			}
		}
	};

	// Fixed flags; most callers ignore the result.
	private static boolean isControlUpdateEnabled()
	{
		return true;
	}

	private static boolean isSeekBarLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingLoggingEnabled()
	{
		return true;
	}

	private static boolean isCacheLoggingEnabled()
	{
		return false;
	}

	/**
	 * Thin wrapper so every position-to-text conversion goes through TimeFormatter.
	 */
	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	@SuppressWarnings("deprecation")
	private static String eventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. On return, if the permission is now held, the stored sound
	 * request resumes through requestSoundPermission; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					requestSoundPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the player bar buttons. Play, pause and stop always go to the service as action
	 * intents, while prev and next go to the service only when it is playing this list and
	 * otherwise move the local cursor.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this activity's list before play, so the track index in
					// the intent refers to it; without a playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
												null,
												this,
												audioService.getClass());
					intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on another list, only the local cursor moves and the adapter
				// is redrawn so the highlighted row follows.
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows the matching toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a
				// press while ONE_TRACK is active selects ALL_TRACKS.
				switch (mode)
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Before API 23 there is no runtime WRITE_SETTINGS grant to check, so the answer is true.
	 */
	@SuppressWarnings("deprecation")
	private boolean canWriteSettings()
	{
		boolean rc = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			rc = Settings.System.canWrite(this);
		}
		return rc;
	}

	/**
	 * Expanding the action view shows the refresh progress. Without a menu item yet, the request
	 * is remembered and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh progress and drops any deferred request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Stores the request first so later callbacks can finish it. Without the storage permission it
	 * either shows a rationale dialog whose OK asks for the permission, or asks directly; with it,
	 * it sets the sound at once and clears the pending pair. Example: type 2 with index 5 sets
	 * item 5 as the notification sound.
	 */
	private void requestSoundPermission(int type, int trackIndex)
	{
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending type is the request code, so
										// onRequestPermissionsResult can tell which sound to set.
										ActivityCompat.requestPermissions(Audio368279.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The type is also the request code here, with no rationale shown.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		switch (type) {
			case 1:
				setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need first; OK opens the system screen for this package with request code 50,
	 * and onActivityResult continues from there. Negative or cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex)
	{
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev483435.app835361"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The menu item id carries the playlist index and the group id chooses the action, matching
	 * the ids that onCreateContextMenu adds. Group 6 opens track info; 1 to 3 set sounds; 4
	 * shares; 11 to 13 download with auto-play, download, or cancel; 14 and 15 play; 16 and 17
	 * pause and stop; 18 rewinds; 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			// Track info: the item is stored before showDialog(3), and onPrepareDialog starts the
			// fetch for it.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
				return true;
			}
			// Set only for the download-and-play and play actions, which log the analytics calls
			// after the switch.
			boolean logEvent = false;
			switch (groupId) {
				case 1:
					// When a sound feature is off, the case breaks and the method still returns
					// true at the end.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String message = describeTrack(item);
								// describeTrack output that is empty falls back to a "listening
								// to" line with the app name.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// Download, then play: the play intent for this index and playlist is wrapped in a
				// PendingIntent that the cache service fires when the file is ready. It also
				// carries a second PendingIntent that loads the saved playlist JSON, so playback
				// can rebuild the list.
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
							PendingIntent readyIntent = null;
							// Each PendingIntent gets its own IdGenerator request code; Android
							// treats PendingIntents with equal intents and equal request codes as
							// the same one, so distinct codes keep them apart.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;

							Intent playIntent =
								new Intent("com.mivorio.dev483435.app835361.audio.action.PLAY",
										null,
										this,
										AudioService.class);

							playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX", Audio368279_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", title);
							}

							Intent loadIntent = Audio368279_PlaylistManager.createLoadIntent(this,
									"Audio368279_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
									IdGenerator.next(),
									loadIntent,
									0);

							playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							readyIntent = PendingIntent.getService(
									this,
									requestCode,
									playIntent,
									0);

							if (readyIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, readyIntent);
								} else {
									Intent cacheIntent =
											new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);

									cacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);

									cacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", readyIntent);

									startService(cacheIntent);
								}
								logEvent = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				// Plain download with AUTOPLAY false. Live streams and items that are not
				// cacheable fall through to the final return.
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.uri);
							} else {
								Intent intent =
										new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					logEvent = true;
					break;
				case 16:
					// Acts only when the service plays this list and the chosen row is its current
					// track. Auto-play is switched off before the pause intent goes out.
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent =
								new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent =
								new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 18:
					// Rewind: for the current track the service seeks to 0 and any cached progress
					// is zeroed; for other tracks only the cached progress is zeroed. The list is
					// redrawn when something changed.
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// Deletes through the bound service if there is one, otherwise by an
							// explicit DELETE intent.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
								return true;
							} else {
								Intent intent =
										new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item.uri);
								startService(intent);
								return true;
							}
						}
					}
					break;
				default:
					// Groups not listed go to the base class.
					return super.onContextItemSelected(menuItem);
			}
			if (logEvent) {
				eventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Builds the player bar and list, restores dialog and menu state from the bundle, then obtains
	 * the playlist by one of three paths: load through the manager, build from resources, or wait
	 * for a manager that is already expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio368279_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// setInflatedId(-1) is View.NO_ID, so the inflated controls keep the id given in their
			// layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View contentView = stub.inflate();
			if (contentView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean gettingTrackInfo;
		// A restored pendingItem means a fetch was cut short by re-creation; gettingTrackInfo then
		// counts as true, so the load below uses a zero maximum age.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Putting the restored title back at once avoids a blank title until the service
			// connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already expanding, an expandable list is loaded with a maximum
		// age of 86,400,000 ms, which is 24 hours, or 0 while track info is shown or being
		// fetched.
		if (!Audio368279_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio368279_track_types,
								R.array.Audio368279_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0L;
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				// A list that cannot expand is built right away from the resource arrays. The
				// name must match the one in expandPlaylist, so both paths describe the same
				// playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio368279/playlist_835361_483435_368279";
				Playlist.PlaylistExpander expander = builder.fromResources(this,
								R.array.Audio368279_track_files,
								R.array.Audio368279_track_titles,
								R.array.Audio368279_track_descriptions,
								R.array.Audio368279_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();

				this.refreshList();
			}
		} else {
			// On a fresh start the expandable flag is worked out again; on re-creation the bundle
			// has already restored it. The refresh animation shows while the manager is loading or
			// expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
									R.array.Audio368279_track_types,
									R.array.Audio368279_track_files);
			}

			if (Audio368279_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme read its colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track-info sheet and dialog 3 the indeterminate "getting info" progress. The
	 * dialogs are managed, so onPrepareDialog fills them and showDialog can recreate them after
	 * rotation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so a re-created activity does
								// not show the sheet again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default: {
				break;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is forced into the action bar and given its icon, or removed. The refresh
	 * item is kept only when the playlist can be refreshed, and a deferred animation request is
	 * replayed once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Codes 1 to 3 are the pending sound types. A grant sets that sound for pendingTrackIndex, and
	 * the pending pair is cleared afterwards whatever the result and whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Needs mounted external storage and a valid index. Live streams are refused, and so is a
	 * ringtone on a device without telephony; otherwise SetRingtoneService receives the item,
	 * playlist folder and RingtoneManager type, and reports back by broadcast.
	 */
	@SuppressWarnings("deprecation")
	private void setSystemSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String unableFormat = getString(R.string.unable_to_set_live_stream);
						// soundTypeName turns the type into the word placed in the format string,
						// for example the ringtone string for TYPE_RINGTONE.
						String unableText = String.format(unableFormat, soundTypeName(type));
						Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String unableFormat = getString(R.string.unable_to_set_no_external_storage);
			String unableText = String.format(unableFormat, soundTypeName(type));
			Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout	contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}


	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch and drops the service and pending item references.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu. Refresh saves the scroll state and asks the manager to rebuild the
	 * list; share builds a text from what is playing; the repeat and shuffle items set modes
	 * without toasts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String message = "";
				// Share text comes first from the service's now-playing text, with the uri
				// appended for remote items, then from the list's current item, then falls back to
				// the app name.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)) {
						boolean noTrack = title.equals(getString(R.string.no_track));
						if (!noTrack) {
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						message = describeTrack(currentItem);
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 =
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;
			default:
				break;
		}
		// Anything not handled here is offered to the base class.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Scroll position and playback state are written on every pause so refreshList can restore
		// them.
		savePlaylistState();

		activityRetained = false;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or the list
	 * is empty, and that is stored as 0. The list index, playback state name and current track go
	 * into the activity's own preferences with a synchronous commit.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playbackState;
						String	stateName = state.name();
						editor.putString("playerState", stateName);
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Dialog 2 is filled from the trackInfo* fields each time it is shown. Dialog 3 starts the
	 * fetch that will later replace it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {

			case 2:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing title shows the "no title" text instead of an empty line.
						titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section shows its heading, rule and text together, or hides
					// all three when the value is null or empty.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog has laid out its
								// content; before that there is nothing to scroll.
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
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Live streams are queried for stream stats unless their uri equals lastBadHtml,
				// in which case the sheet opens at once with empty info. Other items are read for
				// title, artist, album and year, from an asset descriptor or over the remote path.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							RemoteInfoTask.ShoutcastInfoSink sink =
									  new RemoteInfoTask.ShoutcastInfoSink()
							{
								@Override
								public void setShoutcastInfo(ShoutcastInfo info)
								{
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(sink);
							metadataTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						// The sink stores the tag values as they arrive. postExecute then swaps
						// the progress dialog for the sheet, using the item's title when no tag
						// title came, and the item's own description.
						MetadataTask.MetadataSink sink =
								new MetadataTask.MetadataSink()
						{
							@Override
							public void setTitle(String title)
							{
								trackInfoTitle = title;
							}

							@Override
							public void setArtist(String artist)
							{
								trackInfoArtist = artist;
							}

							@Override
							public void setAlbum(String album)
							{
								trackInfoAlbum = album;
							}

							@Override
							public void setYear(String year)
							{
								trackInfoYear = year;
							}

							@Override
							public void showError(String error)
							{
								metadataTask = null;
								pendingItem = null;
								showTrackInfo(item, ShoutcastInfo.empty());
							}

							@Override
							public void onCancelled()
							{
								// The dialog is removed through uiHandler because the cancel
								// callback may not be on the main thread.
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable()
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
							public void postExecute()
							{
								metadataTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
												trackInfoTitle = item.title;
											}
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// An asset uri is relative to the playlist folder; for example folder
						// "audio" and uri "a.mp3" open "audio/a.mp3". If the asset cannot be
						// opened, the basic sheet is shown instead.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(sink);
							metadataTask = task;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								task.execute(getAssets().openFd(uri));
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(sink);
							metadataTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no pending item, for example when the dialog is re-created after the
					// fetch ended, the progress dialog is simply removed.
					if (uiHandler != null) {
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Info that is null or is the very object returned by ShoutcastInfo.empty() counts as no
	 * stream data. Otherwise the stream name goes under the title after a blank line, and status,
	 * listeners, peak, maximum and bitrate fill the stream section one per line. Artist, album and
	 * year are cleared.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			final String newline = System.getProperty("line.separator");
			if (info.getName().length() > 0) {
				trackInfoTitle = item.title + newline +
				                   newline +
				                   info.getName();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcastText = getString(info.online != 0 ?
														R.string.metadata_status_online :
														R.string.metadata_status_offline) +
				                    newline +
				                    getString(R.string.metadata_current_listeners,
				                            info.currentListeners,
				                            info.uniqueListeners) +
				                    newline +
				                    getString(R.string.metadata_peak_listeners,
				                            info.peakListeners) +
				                    newline +
				                    getString(R.string.metadata_max_listeners,
				                            info.maxListeners) +
				                    newline +
				                    getString(R.string.metadata_bitrate,
				                            info.bitrate);
		} else {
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
	 * Clears the fetch state at once, then posts the dialog swap to the main thread, so it can be
	 * called from a task callback on any thread.
	 */
	void showTrackInfo(final AudioItem name, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(name, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(name.uri);
				}
			});
		}
	}

	/** Drops the pending track-info fetch, as a delivered result does */
	void clearTrackInfoRequest() {
		metadataTask = null;
		pendingItem = null;
	}

	/** A newly shown track info opens scrolled to the top */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewHtml(String uri)
	{
		boolean rc = false;
		if ((uri != null) && (!uri.equals(lastBadHtml))) {
			rc = true;
		}
		return rc;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's cache path exists.
	 */
	private boolean cachedFileExists(String filename)
	{
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable lists are refreshed on return. EXPANDED means the list is rebuilt, SAVED
	 * means the saved copy is loaded with a 24-hour maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio368279_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.action.LOAD",
				null,
				this,
				Audio368279_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368279_playlist.json");
		loadIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		activityRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores what onCreate reads back: the pending fetch item, the dialog flag and contents, the
	 * scroll offset read from the live view while the sheet is shown, and the menu and playlist
	 * flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds both services, and registers the receivers only if they are not
	 * yet registered; onStop nulls them, so each start registers them once.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev483435.app835361.audio.action.START",
										null,
										this,
										AudioService.class);
			intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// cacheBound is set as the binding is asked for, so onStop also releases one that has not
		// connected yet.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// Shows the idle or current state at once; onServiceConnected refreshes it again when the
		// service arrives.
		updateControls();

	}
	
	/**
	 * Moves the local cursor, then starts the track only if the adapter has an item at that index
	 * and the service is bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
										null,
										this,
										audioService.getClass());
			intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes updateControls treat the title as stale and
			// fetch the now-playing text again.
			trackTitleView = null;
			// If the service is not bound, the play intent itself is used to bind, so
			// onServiceConnected picks up the new state.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent,
							serviceConnection,
							Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, then appends the uri for
	 * remote items. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without
	 * a title the uri alone is used. The result is wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Named preferences for the shuffle and repeat modes, separate from the activity preferences
	 * that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev483435.app835361.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins and defaults to OFF; the playlist, service and OFF fallbacks apply only
	 * when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name =
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name =
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
												DialogInterface.OnClickListener listener,
												DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sets the mode on the local list and, when turning shuffle on, reshuffles it. The service's
	 * list is reshuffled only when its order differs from the local list, so a list the two share
	 * is shuffled once. The mode is saved as PLAYLIST_MODE and the toast shows when there is text.
	 */
	@SuppressWarnings("deprecation")
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String name = mode.name();
				editor.putString("PLAYLIST_MODE", name);
				editor.commit();
			}
		}
		if ((feedbackText != null) && (feedbackText.length() > 0)) {
			showToast(feedbackText);
		}
	}

	private void showToast(String feedbackText)
	{
		if ((feedbackText != null) && (feedbackText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(feedbackText);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon, saves it as
	 * REPEAT_MODE, and shows the toast when there is text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String name = mode.name();
				editor.putString("REPEAT_MODE", name);
				editor.commit();
			}
		}
		if ((feedbackText != null) && (feedbackText.length() > 0)) {
			showToast(feedbackText);
		}
	}

	private void startBlink()
	{
		if (blinkTask != null) {
			blinkTask.start();
		}
	}
	
	/**
	 * Stopping also forces the time text visible, so it is never left hidden mid-blink; nothing
	 * happens before the view is found.
	 */
	private void stopBlink()
	{
		if ((blinkTask != null) && (currentTimeView != null)) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * True only when the service is bound and its list matches this activity's list; most control
	 * updates depend on this.
	 */
	private boolean isPlayingCurrent()
	{
		boolean rc = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				rc = playlist.matches(audioPlaylist);
			}
		}
		return rc;
	}
	
	/**
	 * Looks up the seek bar again on each call, because onStop drops it. When the service plays
	 * this list, the bar is enabled with the track's duration as maximum, position and times
	 * shown, and the progress loop started while playing. Otherwise everything resets to the idle
	 * "no track" state and the list is redrawn.
	 */
	private void updateControls() {
		this.seekBar =
				(SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((audioService != null) && isPlayingCurrent()) {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					boolean needNewTitle = true;
					// The title is kept only when a title view is cached and it already shows a
					// real title.
					if ((trackTitleView != null) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						needNewTitle = false;
					}
					if (needNewTitle) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String position = "";
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						this.seekBar.setProgress(currentPos);
						position = TimeFormatter.format(currentPos);
					} else {
						this.seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTime(position);
					String duration = "";
					int durationValue = audioService.getDuration();
					if (durationValue != -1) {
						duration = TimeFormatter.format(durationValue);
					} else {
						duration = "0:00";
					}
					setTotalTime(duration);
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,
													int progress,
													boolean fromUser)
					{
						// A user drag always updates the time text, but it seeks the service only
						// if the service still plays this list.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							String	position = formatTime(progress);
							setCurrentTime(position);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				this.stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTime(String position)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	private void setTotalTime(String duration)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause is shown only when playing and the service
	 * is on this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying;
		if (showPauseButton && !isPlayingCurrent()) {
			showPauseButton = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * An expandable list is saved unless the manager is still saving or expanding it. The task is
	 * cancelled, both services unbound, the receivers unregistered, and cached views dropped so
	 * they are looked up again later.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (this.playlistExpandable && !Audio368279_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindPending) {
			unbindService(this.serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The list travels to the manager through its static setCurrentPlaylist before the SAVE intent
	 * starts it.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.action.SAVE",
				null,
				this,
				Audio368279_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368279_playlist.json");
		Audio368279_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Throws for any type other than the three RingtoneManager constants used here.
	 */
	private String soundTypeName(int type) {
		String typeName = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Item ids carry the index, and group ids match the cases in onContextItemSelected. The
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheLoggingEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing this activity's list.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrent()) {
				return;
			}
			if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
				intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
				// Preparing shows pause and resets the time; Stopped resets progress and clears a
				// real title; Playing refreshes all controls; Paused shows play and starts the
				// blink. The list is then redrawn so row states follow.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isControlUpdateEnabled();
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String	position = formatTime(pos);
					setCurrentTime(position);
					return;
				}
				isSeekBarLoggingEnabled();
				return;
			}
			if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingLoggingEnabled();
				String nowPlaying = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// Text that arrives while the service is stopped and a real title is showing
					// becomes an empty title.
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if ("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// The error message takes the title's place in the player bar.
			if ("com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
				return;
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's list with the stored modes, merge it with
		 * the service state and redraw. LOADED also saves the list, and EXPANDED stops the refresh
		 * animation. NOT_LOADED falls back to expanding.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isSameAs is worked out before the local list is replaced, so it compares the
				// service's list with the old one; a service with no list counts as the same.
				boolean isSameAs = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					isSameAs = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist myList = Audio368279_PlaylistManager.getCurrentPlaylist();
				if (myList != null) {
					playlist = myList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);

					refreshList();

					updateModeIcons();

					savePlaylist();

					if (isSameAs) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isControlUpdateEnabled();
					updateControls();
					isSeekBarLoggingEnabled();

					if ((audioService != null) && isPlayingCurrent() &&
									(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlink();
					}
					isCacheLoggingEnabled();
				}
			} else if ("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameAs = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					isSameAs = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist myList = Audio368279_PlaylistManager.getCurrentPlaylist();
				if (myList != null) {
					playlist = myList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);

					refreshList();

					updateModeIcons();

					if (isSameAs) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheLoggingEnabled();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
				if (statusName == null) {
					return;
				}
				// Only an expansion error stops the refresh animation; load and save errors are
				// ignored here.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the service's playback
	 * state, off the main thread. owner must be set before execute, since nothing here assigns it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio368279 owner;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Object... object) {
			Boolean rc;

			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			// An entry marked downloaded whose file is missing is unmarked. While isCacheEnabled
			// is false, fileExists is always false, so every downloaded entry is unmarked.
			if ((ownerPlaylist != null) && (owner.audioCacheService != null)) {
				boolean haveNetworks = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isQueueEnabled();

				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.audioCacheService.containsFile(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = haveNetworks && owner.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = haveNetworks && owner.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										owner.audioCacheService.setDownloaded(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when isQueueEnabled is true; a
								// PLAYING or STREAMING entry that is not the service's current
								// item becomes STOPPED.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || 
												(state == CacheItem.CacheState.STREAMING)) &&
									(!isCurrentPlaylist || !isCurrentItem)) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing, or PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									owner.audioCacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.containsFile(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = haveNetworks && owner.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = haveNetworks && owner.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										owner.audioCacheService.setDownloaded(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}

			rc = new Boolean(changed);
			return rc;
		}

		/**
		 * The list is redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			boolean changed = result.booleanValue();
			if (!isCancelled() && changed && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty list carrying the name, id and modes, then sends the
	 * resource array ids so it can fill the list. It asks the manager to save afterwards, so the
	 * EXPANDED handler does not save again.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev483435.app835361.Audio368279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368279_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio368279/playlist_835361_483435_368279";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio368279_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368279_track_files);
		expandIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368279_track_titles);
		expandIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368279_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368279_track_types);
		expandIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368279_playlist.json");
		expandIntent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and only swaps its list after that, then scrolls to
	 * the saved row.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368279));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only if the service is stopped, or if it is paused on a different
			// list. The explicit track index is used up here even when nothing starts.
			if (autoPlayTrack >= 0) {
				boolean isSameAs = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit index or a pending request, nothing more is done.
				if (!autoPlayPending) {
					return;
				}
				boolean isSameAs = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio368279_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * -1 means no background swatch; the text color is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * -1 means the text color is taken from the toolbar theme. inactiveIconColor holds that theme's
	 * inactive tint and is used for the off states of the shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(int textColor)
	{
		// A given color becomes the icon color. For -1 it comes from the toolbar theme, and if
		// there is no theme the previous color stays.
		if (textColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
				defaultIconColor = textColor;
			}
		} else {
			defaultIconColor = textColor;
		}

		inactiveIconColor = defaultIconColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), defaultIconColor);
		}

		// Play, pause, prev, next and the time and title texts use the active color; the shuffle
		// and repeat indicators start in the inactive tint.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(defaultIconColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(defaultIconColor);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * SHUFFLE tints the icon with the active color and SEQUENTIAL with the inactive one, resetting
	 * the drawable.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				case SHUFFLE:
					color = defaultIconColor;
					break;
				default:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive tint. ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS to the plain one, both in the active color.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			int color;
			switch (mode) {
				case OFF:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultIconColor;
					break;
				case ALL_TRACKS:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = defaultIconColor;
					break;
				default:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Copies the service's playing state onto a new list. When the service list is neither equal
	 * to the current list nor a match for the new one, nothing changes. Otherwise the current
	 * index is taken from the service list, or, if that index does not hold the service's current
	 * item, searched in the new list by item and then by uri. Example: the service is on "b.mp3"
	 * at index 3 and the new list holds it at 5, so the index becomes 5. The service then receives
	 * the list.
	 */
	private void mergePlaylist(Playlist list) {
		if ((audioService != null) && (list != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(list)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				list.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}

}
