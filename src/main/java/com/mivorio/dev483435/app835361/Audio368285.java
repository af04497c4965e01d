/*
 * Runs an audio playlist screen: it builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView and controls playback by sending action intents to a bound AudioService. Loading,
 * saving and expanding run in Audio368285_PlaylistManager, which hands the playlist back through
 * its static current playlist and a local broadcast that PlaylistManagerReceiver handles.
 * AudioServiceReceiver keeps the controls in step with playback broadcasts. The playlist,
 * audioService and cacheService fields are shared by all these paths, so most code checks each for
 * null: the bindings made in onStart connect later and are dropped in onStop.
 */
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
 * Serves as its own button, row-click and row context-menu listener; refreshList passes this
 * activity as all three listener arguments when it creates the PlaylistAdapter.
 */
public class Audio368285
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar progressBar;
	/**
	 * When set, the next service connection or refreshList starts track 0 and clears it; onCreate
	 * resets it so a recreated screen does not restart playback on its own.
	 */
	private boolean reloadPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. PlaylistManagerReceiver replaces it after a load or
	 * expansion, and onServiceConnected may swap in the service's own matching instance so that
	 * list and service work on one object.
	 */
	private Playlist playlist;
	private PlaylistLoader loadTask;
	private MenuItem refreshItem;

	/**
	 * Whether the track resource arrays must go through the playlist manager. It decides whether
	 * onCreate loads or builds the playlist directly, whether onStop saves it, and whether
	 * onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Static, so every instance of this activity shares one helper for isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Created along with the activity. showTrackInfo and the failure paths of onPrepareDialog post
	 * to it, so dialog changes requested from task callbacks run on the handler's thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is played once by whichever of
	 * onServiceConnected or refreshList first sees both a playlist and a service, and is then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Resolved once in onCreate. Both share paths use it to name the app when no track can be
	 * described.
	 */
	int appNameRes = -1;

	// Dialog data
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved across recreation and, when present, makes
	 * onCreate treat the info dialog as showing. showTrackInfo, cancelling dialog 3 and onDestroy
	 * clear it.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task for dialog 3, kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it.
	 */
	MetadataTask trackInfoTask;
	private View infoView;
	/**
	 * True while dialog 2 is up. onPrepareDialog fills the fields only when it is set, and both
	 * the OK button and a cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a posted
	 * scroll in onPrepareDialog; showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;

	/**
	 * -1 means no pending request. pendingRequestCode holds the context-menu group (1 to 3), and
	 * pendingTrackIndex holds the track index, as assigned in checkPermissionAndSave and
	 * requestWriteSettingsPermission.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Uri of the last live stream whose info fetch failed or returned something other than
	 * ShoutcastInfo. isNewBadHtml compares against it, so the same stream is not queried again. It
	 * is written from the metadata listener callbacks and kept in the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
	 * and restored from saved state.
	 */
	private boolean needRefresh;
	/**
	 * Set when the refresh action should be running but the menu item does not exist yet.
	 * onCreateOptionsMenu starts the action once the item is found, and stopRefreshAction clears
	 * the flag.
	 */
	private boolean progressStartPending;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored so that the title survives
	 * recreation, and several paths compare it with the no_track text to tell an idle title from a
	 * real one.
	 */
	private String statusText;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Lower-cases "Audio" and appends "_event", giving audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Set in onCreate before onStart runs, which registers all three receivers through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created on the first showToast call and reused afterwards, with only its text replaced.
	 */
	private Toast toast = null;
	/**
	 * Initial tint for the controls. applyThemeColors replaces it in onCreate and again when
	 * onToolbarSwatchReady delivers a palette color.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators, and for their off state in
	 * updateShuffleIndicator and updateRepeatIndicator.
	 */
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * These four flags decide which entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them. With the initial values, sharing is the only one
	 * enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Visibility the blink runnable applies next; it flips on every run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each run sets the current-time text to the stored visibility and then flips it, so repeated
	 * runs make the time flash while playback is paused. showCurrentTime stops the Blinker and
	 * leaves the text visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View
					.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the time label. It reposts itself one
	 * second later only while the service reports playing, so the updates stop once playback
	 * pauses or stops. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{
						progressBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						progressBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						progressBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Bound in onStart and, when needed, in playTrack. The connect callback is where the
	 * activity's playlist and the service's playlist are reconciled.
	 */
	private ServiceConnection serviceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(
				ComponentName name,
				IBinder binder)
			{
				// The binder carries a reference to the running service. audioService is assigned
				// before the calls below read it.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

				serviceBound = true;

				// updateControls runs before the playlist handover below, so at this point it only
				// shows progress if the service already holds a matching playlist.
				updateControls();

				// A session of this playlist that is already paused makes the time text start
				// blinking at once, as the Paused broadcast would.
				boolean paused =
					audioService != null
						&& isPlayingThisPlaylist()
						&& audioService.getPlaybackState() ==
						AudioService.PlaybackState.Paused;

				if (paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}

				// If the service already holds a non-empty playlist that matches this one, the
				// activity adopts the service's instance and rebinds the adapter to it. If the
				// service holds no playlist or an empty one, it is given this activity's playlist.
				// A non-empty service playlist that does not match is left untouched.
				if (playlist != null && audioService != null)
				{
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist != null && newPlaylist.size() != 0)
					{
						if (playlist.matches(newPlaylist))
						{
							playlist = newPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter =
								(PlaylistAdapter) trackList.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(newPlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A pending autoplay index takes precedence over a pending reload; either
					// request is consumed, so it plays only once.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						reloadPending = false;
					}
					else if (reloadPending)
					{
						playTrack(0);
						reloadPending = false;
					}
				}

				// The indicators are redrawn from the stored modes now that the service can be
				// asked as well.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Bound in onStart and released in onStop. Once connected, cacheService is available to the
	 * context-menu download, cancel, progress and delete actions and to CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(
				ComponentName name,
				IBinder binder)
			{
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

				cacheBound = true;

				// These two calls run on every connection, right after cacheService is set.
				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio368285_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				// The cached reference to the load task is dropped together with the binding.
				loadTask = null;
			}
		};

	private AudioCacheService cacheService;
	/**
	 * Set as soon as bindService is asked for, not when the connection arrives, so that onStart
	 * does not bind again and onStop unbinds.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so that onStart does not issue a second bind
	 * while a connection is still pending. onServiceConnected does not clear it.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
	private CacheSyncTask cacheTask;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here must match the ones onCreate reads back; the track info strings and
	 * flags let the info dialog be rebuilt after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise no TrackInfoScrollY entry is written, and onCreate reads 0.
		if (showingTrackInfo && infoView != null)
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio368285_activity_title);

		boolean showingInfo = false;

		// The stub is inflated before the buttons are looked up, so the finds below also see the
		// views of the music_controls layout. If inflation yields nothing, the stub is hidden.
		ViewStub controlsStub =
			(ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View stubView = controlsStub.inflate();
			if (stubView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat =
			(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// setHasFixedSize assumes that changes to the adapter's contents do not change the
		// RecyclerView's own size.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getAppNameRes(this);
		}

		// Everything restored here mirrors onSaveInstanceState. The restored title is shown at
		// once, before any service connection can supply one.
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem =
				(AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A fetch that was still pending counts as a showing info dialog, which makes the
			// playlist load below pass a maximum age of 0.
			if (pendingItem != null)
			{
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending =
				savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");

			needRefresh =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		// The AutoPlayTrack extra is -1 when absent, which means no autoplay.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		reloadPending = false;

		// This screen starts its own load only when the manager is not already loading or
		// expanding. Otherwise it relies on that running job, and shows the refresh action if the
		// job is an expansion.
		if (!Audio368285_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio368285_track_types,
					R.array.Audio368285_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// While the info dialog is involved, the maximum age passed is 0 instead of
				// 86,400,000 ms (1000 × 60 × 60 × 24).
				loadPlaylist((showingInfo || showingTrackInfo) ? 0
					: 1000 * 60 * 60 * 24); // 24 hours
			}
			else
			{
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays. It takes the stored shuffle and repeat modes and uses the class name as
				// its id, and it is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio368285/playlist_835361_483435_368285";
				Playlist.PlaylistExpander tracks =
					expander.fromResources(this,
						R.array.Audio368285_track_files,
						R.array.Audio368285_track_titles,
						R.array.Audio368285_track_descriptions,
						R.array.Audio368285_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, only the flags are computed here; a
			// restored state already carries them.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio368285_track_types,
						R.array.Audio368285_track_files);
				needRefresh = playlistExpandable;
			}

			// The action view starts right away if the menu item exists, or is marked pending for
			// onCreateOptionsMenu.
			if (Audio368285_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Hardware volume keys act on the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm =
			(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display currentDisplay = wm.getDefaultDisplay();
		if (currentDisplay != null)
		{
			// The current rotation is recorded, or the field keeps -1 when there is no default
			// display.
			displayRotation = currentDisplay.getRotation();
		}

		// Passing -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a
		// palette color.
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio368285_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
	 * scrolls to the listIndex stored by savePlaybackState and finally handles a pending autoplay
	 * or reload.
	 */
	private void refreshList()
	{
		if (null == trackList)
		{
			return;
		}

		if (null == trackList.getAdapter())
		{
			trackList.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio368285));
		}
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Playback starts only when the service is stopped, or paused on a different playlist, so
		// a session of this playlist that is playing or paused is not restarted. Either way the
		// request is consumed.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				reloadPending = false;
			}
			else if (reloadPending)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isCurrent))
				{
					playTrack(0);
				}
				reloadPending = false;
			}
		}
	}

	private void applyThemeColors(int paletteColor)
	{
		// -1 means the color is taken from the toolbar theme
		if (paletteColor == -1)
		{
			int toolbarTheme =
				ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(
					ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = paletteColor;
		}

		// secondaryColor starts equal to primaryColor and becomes the theme's inactive shade of it
		// when a toolbar theme exists. Only the shuffle and repeat indicators use it here.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor =
				ThemeUtils.getInactiveColor(
					ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(
				primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(
				primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(
				primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(
				primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle =
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(
				secondaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(
				secondaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int buttonId = v.getId();
		if (buttonId == R.id.play)
		{
			// Play hands this activity's playlist to the service and starts it at the playlist's
			// current index, or at 0 without a playlist. Nothing happens until the service is
			// bound.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent serviceIntent =
					new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				serviceIntent.putExtra(
					"com.mivorio.dev483435.app835361.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra(
					"com.mivorio.dev483435.app835361.extra.PLAYER_TYPE",
					0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent =
					new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (buttonId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent =
					new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (buttonId == R.id.prev)
		{
			// With this playlist on the service, prev is sent to the service. Otherwise only the
			// playlist's own cursor moves and the rows redraw, so the next Play press starts from
			// the new position.
			if (isPlayingThisPlaylist())
			{
				Intent serviceIntent =
					new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else if (buttonId == R.id.next)
		{
			// Next mirrors prev: the service advances when it is playing this playlist, otherwise
			// the local cursor advances with the MANUAL reason.
			if (isPlayingThisPlaylist())
			{
				Intent serviceIntent =
					new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else if (buttonId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (buttonId == R.id.indicator_repeat)
		{
			// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
			// with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
					Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			// When sharing is visible, the share item is pinned to the toolbar with the share
			// icon.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and its reference is stored so
		// that updateRefreshAction and stopRefreshAction can expand and collapse it.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// The refresh action was requested before this item existed, so it is started now.
			if (progressStartPending)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		if (itemId == R.id.refresh)
		{
			// The list position and playback state are saved before the expansion replaces the
			// playlist.
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent =
					new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
		}
		else if (itemId == R.id.share)
		{
			// The share text comes from the service's now-playing text when it has a track.
			// Failing that it comes from the playlist's current item through describeItem, and
			// failing both it names the app. For a remote item the uri follows after a space; with
			// now-playing text T that gives listening_to(T), a space, then the uri.
			String listeningTo = "";

			if (audioService != null
				&& audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();

				// The no_track text is the idle title, so it is not shared as a track name.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					listeningTo = getString(R.string.listening_to, title);
				}

				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null)
				{
					if (nowPlayingItem.isRemote())
					{
						if (listeningTo.length() > 0)
						{
							listeningTo += " ";
						}
						listeningTo += nowPlayingItem.uri;
					}
				}
			}
			else if (playlist != null)
			{
				int index = playlist.getCurrentIndex();

				if (index != -1)
				{
					listeningTo = describeItem(playlist.getCurrentItem());
				}
			}

			if (listeningTo.length() == 0)
			{
				String appName = AppInfo.getAppName(this, appNameRes);
				listeningTo = getString(R.string.listening_to, appName);
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

			startActivity(shareIntent);
			handled = true;
		}

		// Anything not handled above goes to the superclass, and its answer is returned.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Each time the menu is shown, ticks the submenu entry that matches the stored shuffle and
	 * repeat modes. Repeat falls back to the off entry for any mode other than ONE_TRACK and
	 * ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update shuffle mode
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null)
			{
				shuffleMode =
					shuffleSubMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMode != null)
				{
					shuffleMode.setChecked(true);
				}
			}
		}

		// Update repeat mode
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int selectedItem = R.id.repeat_mode_off;

				switch (repeat)
				{
				case ONE_TRACK:
					selectedItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedItem = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				repeatMode = repeatSubMenu.findItem(selectedItem);
				if (repeatMode != null)
				{
					repeatMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is started with its START action and bound in one step. serviceBinding
		// stops this from running again before the connection arrives.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent startService =
				new Intent(
					"com.mivorio.dev483435.app835361.audio.action.START",
					null,
					this,
					AudioService.class);
			startService.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
			bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set as the binding is asked for, so onStop also releases one that has not
		// connected yet.
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are registered with LocalBroadcastManager here and unregistered in onStop,
		// so broadcasts are handled only while the activity is started.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter(
					"com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter(
					"com.mivorio.dev483435.app835361.SetRingtoneService."
						+ "RINGTONE_SET");
			filter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService." + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter(
					"com.mivorio.dev483435.app835361.Audio368285.PlaylistManager."
						+ "broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager."
					+ "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager."
					+ "broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager."
					+ "broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager."
					+ "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The controls are brought up to date even before the connection arrives; without a
		// service they show the idle state.
		updateControls();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving in onPause keeps the list position even if the process ends before onStop.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding; expandPlaylist
		// asks the manager to save once it finishes.
		if (playlistExpandable &&
			!Audio368285_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling the cache task ends its loop at the next entry check.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The bound and binding cases are both released, so a connection that never arrived is
		// also unbound.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These are cleared so that setTrackTitle and updateControls look the views up again after
		// a restart.
		titleView = null;
		progressBar = null;

		stopRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the info task here means a late result no longer has a pending fetch to
		// report to.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, work resumes from the manager's recorded status: EXPANDED
		// runs the expansion again and SAVED reloads with the 24-hour maximum age. Any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status =
				Audio368285_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24); // 24 hours
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreateContextMenu(
		ContextMenu menu,
		int itemIndex)
	{
		// Item ids carry the track index and group ids carry the action, which
		// onContextItemSelected decodes: 6 is track info, 1 ringtone, 2 notification sound, 3
		// alarm sound and 4 share. An invalid index or a missing playlist adds nothing.
		if (playlist == null || !playlist.isValidIndex(itemIndex))
		{
			return;
		}

		AudioItem item = playlist.getItem(itemIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the flag and a device with a phone type.
		if (ringtoneEnabled && isPhoneCapable())
		{
			menu.add(
				1,
				itemIndex,
				0,
				R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(
				2,
				itemIndex,
				0,
				R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(
				3,
				itemIndex,
				0,
				R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(
				4,
				itemIndex,
				0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateContextMenu. -1 is not a track, so such
		// items go to the superclass.
		int selectedIndex = item.getItemId();
		if (selectedIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
		// Groups 1 to 3 need the write-settings grant first. Without it, the request is parked in
		// the pending fields and resumed in onActivityResult when the user returns from the
		// settings screen.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					checkPermissionAndSave(1, selectedIndex);
				}
				else
				{
					requestWriteSettingsPermission(1, selectedIndex);
				}
			}
			return true;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					checkPermissionAndSave(2, selectedIndex);
				}
				else
				{
					requestWriteSettingsPermission(2, selectedIndex);
				}
			}
			return true;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					checkPermissionAndSave(3, selectedIndex);
				}
				else
				{
					requestWriteSettingsPermission(3, selectedIndex);
				}
			}
			return true;
		case 4:
			if (shareEnabled)
			{
				Intent sendIntent = null;
				int message = 0;

				// A share that cannot be built shows a toast instead: one for a missing playlist
				// and another for an index with no item.
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(selectedIndex);
					if (playlistItem != null)
					{
						String listeningTo = describeItem(playlistItem);

						// Use default if no info
						if (listeningTo.length() == 0)
						{
							String appName = AppInfo.getAppName(this, appNameRes);
							listeningTo = getString(R.string.listening_to, appName);
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(
							Intent.EXTRA_TEXT,
							listeningTo);
					}
					else
					{
						message = R.string.error_could_not_get_selected_item;
					}
				}
				else
				{
					message = R.string.error_no_playlist;
				}

				if (sendIntent != null)
				{
					startActivity(sendIntent);
					return true;
				}

				if (message != 0)
				{
					Toast.makeText(
						this,
						message,
						Toast.LENGTH_LONG)
						.show();
				}
			}
			return true;
		// Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
		case 6: // Track info
			if (playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(selectedIndex);
				if (playlistItem != null)
				{
					playlistItem.type.isLiveStream();
					pendingItem = playlistItem;
					showDialog(3);
				}
			}
			return true;
		// Builds a PendingIntent that later plays this track in AudioService. It carries the track
		// index, the playlist id, the manager prefix, the title and a nested PendingIntent that
		// loads the saved playlist, and is given to the cache service's download. When the cache
		// service is not bound, the same request goes out as a DOWNLOAD intent.
		case 11: // Download, then play
		{
			if (playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(selectedIndex);
				if (playlistItem != null
					&& playlistItem.isCacheable()
					&& !playlistItem.type.isLiveStream())
				{
					int pendingId = IdGenerator.next();
					Context context = this;

					Playlist currentPlaylist = playlist;
					String title = playlistItem.title;
					Intent playIntent = new Intent(
						"com.mivorio.dev483435.app835361.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					playIntent.putExtra(
						"com.mivorio.dev483435.app835361.extra.TRACK_INDEX",
						selectedIndex);
					playIntent.putExtra(
						"com.mivorio.dev483435.app835361.extra.PLAYER_TYPE",
						0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra(
							"com.mivorio.dev483435.app835361.extra.PLAYLIST_ID",
							currentPlaylist.id);
					}
					playIntent.putExtra(
						"com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX",
						Audio368285_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra(
							"com.mivorio.dev483435.app835361.extra.TITLE",
							title);
					}
					Intent loadIntent = Audio368285_PlaylistManager.createLoadIntent(this,
						"Audio368285_playlist.json");
					playIntent.putExtra(
						"com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent autoPlayIntent =
						PendingIntent.getService(this, pendingId, playIntent, 0);

					if (autoPlayIntent != null)
					{
						if (cacheService != null)
						{
							cacheService.download(
								playlistItem.uri,
								false,
								true,
								autoPlayIntent);
						}
						else
						{
							Intent serviceIntent = new Intent(
								"com.mivorio.dev483435.app835361.AudioCache."
									+ "action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							serviceIntent.putExtra(
								"com.mivorio.dev483435.app835361.extra.FROM_URI",
								playlistItem.uri);
							serviceIntent.putExtra(
								"com.mivorio.dev483435.app835361.extra.AUTOPLAY",
								true);
							serviceIntent.putExtra(
								"com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT",
								autoPlayIntent);
							startService(serviceIntent);
						}
						// break leaves the switch and reaches the return true at the end.
						break;
					}

					// Reached only when PendingIntent.getService returned null.
					Toast.makeText(
						context,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG)
						.show();
					return true;
				}
			}
			return true;
		}
		case 12: // Download
		{
			if (playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(selectedIndex);
				if (playlistItem != null
					&& playlistItem.isCacheable()
					&& !playlistItem.type.isLiveStream())
				{
					// A plain download without autoplay goes straight to the bound cache service,
					// or else through a DOWNLOAD intent with AUTOPLAY set to false.
					if (cacheService != null)
					{
						cacheService.downloadFile(playlistItem.uri);
					}
					else
					{
						Intent serviceIntent = new Intent(
							"com.mivorio.dev483435.app835361.AudioCache."
								+ "action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						serviceIntent.putExtra(
							"com.mivorio.dev483435.app835361.extra.FROM_URI",
							playlistItem.uri);
						serviceIntent.putExtra(
							"com.mivorio.dev483435.app835361.extra.AUTOPLAY",
							false);
						startService(serviceIntent);
					}
				}
			}
			return true;
		}
		case 13:
		{
			// Cancelling a download is possible only through a bound cache service; there is no
			// intent fallback here.
			if (playlist != null && cacheService != null)
			{
				AudioItem playlistItem = playlist.getItem(selectedIndex);
				if (playlistItem != null)
				{
					cacheService.cancelDownload(playlistItem.uri);
				}
			}
			return true;
		}
		case 14: // Start playback
		case 15:
			// Both groups play the selected row, and break then reaches the final return true.
			playTrack(selectedIndex);
			break;
		case 16: // Pause playback
		{
			// Pause acts only when the selected row is the current track of this playlist on the
			// service; any other row is ignored.
			if (audioService != null && playlist != null)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				boolean selectionPlaying = isCurrent && playlist.isCurrentIndex(selectedIndex);
				if (isCurrent && selectionPlaying)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent =
						new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
			}
			return true;
		}
		case 17: // Stop playback
		{
			if (audioService != null && playlist != null)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				boolean selectionPlaying = isCurrent && playlist.isCurrentIndex(selectedIndex);
				if (isCurrent && selectionPlaying)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent =
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
			}
			return true;
		}
		case 18:
		{
			// Rewinds the selected track. If it is the current track of this playlist on the
			// service, the service seeks to 0 and the cached progress is reset. For any other
			// track only the cached progress is reset, which needs the cache service.
			if (audioService != null && playlist != null)
			{
				boolean modified = false;
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				boolean selectionPlaying = isCurrent && playlist.isCurrentIndex(selectedIndex);

				if (isCurrent && selectionPlaying)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(selectedIndex), 0);
					}
					modified = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(selectedIndex), 0);
					modified = true;
				}

				if (modified)
				{
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case 19: // Delete cached copy
		{
			// Removing the cached copy goes to the bound cache service, or else through a DELETE
			// intent.
			if (playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(selectedIndex);
				if (playlistItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(playlistItem.uri);
					}
					else
					{
						Intent serviceIntent = new Intent(
							"com.mivorio.dev483435.app835361.AudioCache."
								+ "action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						serviceIntent.putExtra(
							"com.mivorio.dev483435.app835361.extra.FROM_URI",
							playlistItem.uri);
						startService(serviceIntent);
					}
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		// A negative position is not a row and is ignored above.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
										int foregroundColor)
	{
		// A background of -1 means the swatch has no color, so the control strip keeps its current
		// one. The foreground still goes to applyThemeColors, where -1 again falls back to the
		// theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		LayoutInflater inflater = null;

		// Dialog 2 shows the gathered track info in infoView, and dialog 3 is the indeterminate
		// progress dialog shown while the info is fetched. infoView is kept in a field so that
		// onPrepareDialog and onSaveInstanceState can reach its child views.
		switch (id)
		{
		case 2:
			inflater = LayoutInflater.from(this);
			infoView =
				inflater.inflate(R.layout.audio_track_info, null);
			dialog =
				new AlertDialog.Builder(this)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
							DialogInterface dialog,
							int whichButton)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog
				.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so a later
			// request creates a fresh one.
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		// Each optional field shows its heading, rule and text only when it has a value. Otherwise
		// all three are set to GONE, so an empty field leaves no gap.
		case 2:
			if (showingTrackInfo && infoView != null)
			{
				TextView titleText =
					(TextView) infoView
						.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or null title is replaced by the track_has_no_title text.
					titleText
						.setText(
							(trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
								: getString(R.string.track_has_no_title));
				}

				View artistHeading =
					infoView.findViewById(R.id.artist_heading);
				View artistLine =
					infoView.findViewById(R.id.artist_line);
				TextView artistText =
					(TextView) infoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading =
					infoView.findViewById(R.id.album_heading);
				View albumLine =
					infoView.findViewById(R.id.album_line);
				TextView albumText =
					(TextView) infoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading =
					infoView.findViewById(R.id.year_heading);
				View yearLine =
					infoView.findViewById(R.id.year_line);
				TextView yearText =
					(TextView) infoView.findViewById(R.id.year_text);

				if (trackInfoYear != null
					&& trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading =
					infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
					infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
					(TextView) infoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading =
					infoView.findViewById(R.id.description_heading);
				View descriptionLine =
					infoView.findViewById(R.id.description_line);
				TextView descriptionText =
					(TextView) infoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText
							.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView) infoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted rather than applied directly. It restores the
							// offset saved in onSaveInstanceState, or 0 for freshly fetched info.
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView
											.scrollTo(
												0,
												trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Preparing dialog 3 starts the fetch for pendingItem. Every path ends in
			// showTrackInfo, which swaps the progress dialog for dialog 2.
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;

				// Live streams are queried for stream status through StreamInfoTask. Any failure
				// or unexpected result records the uri in lastBadHtml and shows the item without
				// stream details.
				if (item.type.isLiveStream())
				{
					// A stream whose uri equals lastBadHtml skips the fetch and shows the item's
					// own details straight away.
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						MetadataTask.MetadataListener listener =
							new MetadataTask.MetadataListener()
							{
								@Override
								public void onError(
									Exception error,
									Object handle)
								{
									lastBadHtml = item.uri;
									showTrackInfo(item, ShoutcastInfo.empty());
								}

								@Override
								public void onResult(
									Object result,
									Object handle)
								{
									if (result instanceof ShoutcastInfo)
									{
										showTrackInfo(item, (ShoutcastInfo) result);
									}
									else
									{
										lastBadHtml = item.uri;
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								}
							};

						StreamInfoTask infoTask =
							new StreamInfoTask(listener);
						trackInfoTask = infoTask;

						infoTask.execute(new String[]
					{ item.uri });
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					// For items that are not live streams, the listener shows empty stream info
					// whatever the task returns, so the dialog carries title and description only.
					MetadataTask.MetadataListener listener =
						new MetadataTask.MetadataListener()
						{
							@Override
							public void onError(
								Exception error,
								Object handle)
							{
								showTrackInfo(item, ShoutcastInfo.empty());
							}

							@Override
							public void onResult(
								Object result,
								Object handle)
							{
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};

					// Asset items are opened as an AssetFileDescriptor, under the playlist folder
					// when one is set. For example, folder music and uri a.mp3 open music/a.mp3.
					if (item.isAsset())
					{
						AssetMetadataTask assetTask =
							new AssetMetadataTask(listener);
						trackInfoTask = assetTask;

						try
						{
							String filename = item.uri;

							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}

							assetTask
								.execute(new AssetFileDescriptor[]
									{ getAssets().openFd(filename) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and
							// empty info is shown through the handler.
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask =
							new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;

						remoteTask.execute(new String[]
					{ item.uri });
					}
				}
			}
			else
			{
				// Without a pending item, for example after the fetch was cancelled, dialog 3 is
				// removed on a later handler pass instead of during prepare.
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
			break;

		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	void showTrackInfo(
		final AudioItem item,
		final ShoutcastInfo info)
	{
		// The pending fetch is cleared at once, even before the posted runnable swaps the dialogs.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String message = "";
					removeDialog(3);

					// Only real stream info adds the status lines; ShoutcastInfo.empty() is
					// compared by identity. A stream name R makes the title item.title, two line
					// separators, then R.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String lineSeparator =
							System
								.getProperty("line.separator");
						if (info.getName().length() > 0)
						{
							trackInfoTitle =
								item.title + lineSeparator
									+ lineSeparator
									+ info.getName();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// online != 0 selects the online status text. The listener counts, peak,
						// maximum and bitrate follow, one per line.
						message =
							getString(info.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
									R.string.metadata_current_listeners,
									info.currentListeners,
									info.uniqueListeners)
								+
								lineSeparator
								+ getString(R.string.metadata_peak_listeners,
									info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
									info.maxListeners)
								+
								lineSeparator
								+ getString(R.string.metadata_bitrate,
									info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = message;
					// Artist, album and year are blanked so that values from an earlier item do
					// not show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/** Drops the pending track-info fetch, as a delivered result does */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** A newly shown track info opens scrolled to the top */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	private boolean isNewBadHtml(String html)
	{
		// After a failure on uri U, isNewBadHtml(U) returns false and any other non-null uri
		// returns true. A null uri returns false.
		if (html != null && !html.equals(lastBadHtml))
		{
			return true;
		}

		return false;
	}

	/**
	 * The placeholder goes through setCurrentPlaylist before startService. The resource arrays and
	 * file name must match those used by loadPlaylist and savePlaylist, and SAVE_AFTER_EXPANDING
	 * asks the manager to save the result.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio368285_PlaylistManager.class);

		// Placeholder playlist for the playlist manager to fill while expanding
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio368285/playlist_835361_483435_368285";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio368285_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio368285_track_files);

		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio368285_track_titles);

		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio368285_track_descriptions);

		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio368285_track_types);

		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
			"Audio368285_playlist.json");

		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		// The refresh action runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast reaches
		// PlaylistManagerReceiver.
		updateRefreshAction();
	}

	/**
	 * expirationTime goes to the manager as MAX_AGE_MILLISECS. PlaylistManagerReceiver handles
	 * PLAYLIST_LOADED by installing the playlist and PLAYLIST_NOT_LOADED by falling back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long expirationTime)
	{
		Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager.action.LOAD", null,
			this, Audio368285_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
			"Audio368285_playlist.json");

		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS",
			expirationTime);

		startService(intent);
	}

	/**
	 * False when either side is missing. Compares with matches rather than by instance.
	 */
	boolean isPlayingThisPlaylist()
	{
		// Used throughout to decide whether a control talks to the service or only moves the local
		// playlist.
		return (audioService != null)
			&& (playlist != null)
			&& (playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Before API 23 there is no separate write-settings grant, so it counts as given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyService =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony service counts as capable; only PHONE_TYPE_NONE rules the device
		// out.
		return telephonyService == null
			|| telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSound(int trackIndex, int soundType)
	{
		// The checks run in this order: external storage mounted, a playlist, a valid item, not a
		// live stream, and, for ringtones, a phone-capable device. Each failure shows its own
		// toast. The work itself goes to SetRingtoneService with the item, the playlist folder and
		// the RingtoneManager type.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem trackItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					trackItem = playlist.getItem(trackIndex);
				}

				if (trackItem != null)
				{
					if (trackItem.type.isLiveStream())
					{
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)),
							Toast.LENGTH_LONG)
							.show();
						return;
					}

					if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
						return;
					}

					// Set as sound of selected type
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService."
							+ "AUDIO_ITEM",
						trackItem);

					intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService."
							+ "AUDIO_FOLDER",
						playlist.folder);

					intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService."
							+ "RINGTONE_TYPE",
						soundType);

					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
				Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Stores the menu group in pendingRequestCode and the track index in pendingTrackIndex, then
	 * asks the user to open the system write-settings screen. Any answer other than the positive
	 * button, or a cancel, clears both back to -1.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType,
												final int selectedIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = selectedIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev483435.app835361"));
						// 50 is the request code that onActivityResult matches when the user comes
						// back from the settings screen.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		// Back from the settings screen: if the grant now exists and a request is pending, it
		// resumes through checkPermissionAndSave. If the grant is still missing, the pending
		// request is dropped.
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 &&
					pendingTrackIndex != -1)
				{
					checkPermissionAndSave(pendingRequestCode,
						pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu group that checkPermissionAndSave passed on, and
	 * pendingTrackIndex holds the track index. Group 3 maps to sound type 4, matching
	 * getSoundTypeName. Both pending values are cleared after every result, including codes handed
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// A denial or an empty result array sets nothing; the pending fields are still cleared
			// below.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode,
				permissions,
				grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void checkPermissionAndSave(int requestCode,
										int selectedIndex)
	{
		// The request is stored first, so that the rationale dialog and onRequestPermissionsResult
		// can still reach the track after this method returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED)
		{
			// Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. With
			// storage already granted the sound is set immediately and the pending fields are
			// cleared.
			switch (requestCode)
			{
			case 1:
				setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			// Without storage permission, the system request uses the menu group as its request
			// code. When the platform asks for a rationale, a confirmation dialog comes first and
			// only its OK button makes the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio368285.this,
									new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]
				{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
	}

	private String getSoundTypeName(int soundType)
	{
		String name = "";

		// Only the three RingtoneManager types used by setAsSound have names; any other value
		// throws IllegalArgumentException.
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
			throw new IllegalArgumentException("Invalid type: "
				+ soundType);
		}

		return name;
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the title view cannot be found, so the saved state still
		// carries the latest title.
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named preference file holding PLAYLIST_MODE and REPEAT_MODE. The list position and
		// playback state go to getPreferences instead.
		return getSharedPreferences(
			"com.mivorio.dev483435.app835361.AudioActivity", Context.MODE_PRIVATE);
	}

	private void savePlaybackState()
	{
		// Records the first fully visible row as listIndex, or 0 when no row is fully visible,
		// together with the playlist's playback state name and current index. refreshList reads
		// listIndex back. Nothing is saved while layoutManager is null, and commit writes
		// synchronously.
		int firstIndex = 0;
		if (layoutManager != null)
		{
			firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
			{
				firstIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstIndex);

					if (playlist != null)
					{
						editor.putString(
							"playerState",
							playlist.playbackState.name());
						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// The stored name wins. mode stays null only when prefs is null, and then falls back
			// to the playlist, the service and finally SEQUENTIAL. A stored name that is not a
			// ShuffleMode constant makes valueOf throw IllegalArgumentException.
			mode =
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// Resolves like getShuffleMode: the stored REPEAT_MODE name first, OFF when none is
			// stored, and the playlist, service and OFF fallbacks only when prefs is null.
			repeat =
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode is applied to the activity playlist and, when the service is bound, to the
		// service's playlist. Then the indicator is updated and the mode is stored for
		// getShuffleMode.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service copy is shuffled only when its order differs from the activity playlist,
			// or when there is no activity playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Unlike shuffle, repeat goes through the service's setter rather than by editing its
		// playlist directly.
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

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			int color;
			// SEQUENTIAL resets the icon and uses secondaryColor. SHUFFLE keeps the current icon
			// and tints it with primaryColor.
			switch (mode)
			{
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				shuffle.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			int color;
			// ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat
			// icon and differ only by tint: secondaryColor when off, primaryColor otherwise.
			switch (mode)
			{
			case OFF:
				repeat.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				repeat.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Hands the loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// reset runs before isEqualTo; keep that order.
				Playlist.reset();

				// When the service playlist is not equal to the activity's current playlist, it
				// must at least match the new one; otherwise the method returns and the service
				// keeps its own playlist.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's own current index is reused if it still points at the playing
					// item. Otherwise the playing item is looked up in the new playlist, first as
					// an item and then by uri. If the item is found at position 5, the new
					// playlist's current index becomes 5; -1 leaves its index unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
						|| !AudioItem.areSame(
							servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null)
						{
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(trackItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state, so a paused or playing
				// session stays marked as such.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager.action.SAVE", null,
			this, Audio368285_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
			"Audio368285_playlist.json");

		// The playlist reaches the manager through setCurrentPlaylist, which must happen before
		// startService.
		Audio368285_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updatePlayPauseButtons(boolean status)
	{
		// The pause button shows only when the caller reports playing and the service holds this
		// playlist; in every other case the play button shows.
		boolean playing = (status && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showConfirmDialog(final String message,
		final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument. The
		// separate cancel listener covers back presses and touches outside the dialog.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void playTrack(final int index)
	{
		// Moves the playlist to index and reads the item through the adapter. Playback starts only
		// when the adapter has an item there and a service is bound.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter) trackList.getAdapter();
		AudioItem audioItem =
			(adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent =
				new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra(
				"com.mivorio.dev483435.app835361.extra.TRACK_INDEX",
				index);
			startService(intent);

			// Cleared so that updateControls takes the title from the service's now-playing text.
			titleView = null;

			// When the service is not yet bound, the play intent is reused for bindService, and
			// the connection callback refreshes the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(
					intent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	private void updateControls()
	{
		// The seek bar is looked up again on every call because onStop clears the field.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				progressBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					final int duration = audioService.getDuration();

					progressBar.setMax(duration);

					// The title is taken from the service only when there is no title view yet, no
					// title at all, or the idle no_track title, so a newer title from a broadcast
					// is kept.
					if (titleView == null
						|| statusText == null
						|| statusText
							.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int seekPos = audioService.getPosition();

					String position = "0:00";
					String remaining = "0:00";

					if (seekPos != -1)
					{
						progressBar.setProgress(seekPos);
						position = TimeFormatter.format(seekPos);
					}
					else
					{
						progressBar.setProgress(0);
					}

					setCurrentTime(position);

					int time = audioService.getDuration();

					if (time != -1)
					{
						remaining = TimeFormatter.format(time);
					}

					setTotalTime(remaining);

					// Starts the once-a-second progress updates; progressUpdater keeps reposting
					// itself while playback lasts.
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(
							progressUpdater,
							1000);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}

				progressBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser)
						{
							// Only drags by the user seek, and only when the service is playing
							// this playlist. The time label follows the drag either way.
							if (fromUser && audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
							// do nothing
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							// do nothing
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: controls disabled and zeroed, play button shown, no_track title,
				// blinking stopped, and rows redrawn.
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				showCurrentTime();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updateRefreshAction()
	{
		boolean pending;

		// Without a menu item yet, the request is remembered in progressStartPending and started
		// by onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			pending = true;
		}

		progressStartPending = pending;
	}

	private void stopRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	private void showCurrentTime()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private String describeItem(final AudioItem item)
	{
		// Builds "title (album, artist, year)", leaving out empty parts, and appends the uri after
		// a space for remote items. An item with no title falls back to its uri. For example,
		// title Song, album A, no artist and year 1999 give Song (A, 1999). The result is wrapped
		// in the listening_to string.
		String output = "";
		AudioItem playlistItem = item;

		if (playlistItem != null)
		{
			String title = playlistItem.title;
			if (title != null && title.length() > 0)
			{
				String album = playlistItem.album;
				String artist = playlistItem.artist;
				String year = playlistItem.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					StringBuilder details = new StringBuilder(title);
					details.append(" (");
					if (hasAlbum)
					{
						details.append(album);
						if (hasArtist)
						{
							details.append(", ");
							details.append(artist);
						}
						if (hasYear)
						{
							details.append(", ");
							details.append(year);
						}
					}
					else if (hasArtist)
					{
						details.append(artist);
						if (hasYear)
						{
							details.append(", ");
							details.append(year);
						}
					}
					else if (hasYear)
					{
						details.append(year);
					}
					details.append(")");

					title = details.toString();
				}

				output =
					playlistItem.isRemote() ?
						(title.length() > 0 ? title + " " : title) + playlistItem.uri : title;
			}
			else if (playlistItem.uri != null && playlistItem.uri.length() > 0)
			{
				output = playlistItem.uri;
			}
		}

		return getString(R.string.listening_to, output);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that follow a setAsSound
	 * request.
	 */
	public class SetRingtoneReceiver
		extends
		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver
		extends
		BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isCurrent is computed before the playlist is replaced. It is true when the
				// service holds no playlist or one matching the activity's previous playlist.
				boolean isCurrent =
					(audioService != null)
					&& ((audioService.getPlaylist() == null)
					|| (audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist arrives through the manager's static current playlist rather
				// than in the intent.
				Playlist newPlaylist = Audio368285_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The stored repeat and shuffle modes override whatever the loaded playlist
					// carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					// The time starts blinking if this playlist's session is already paused,
					// matching what onServiceConnected does.
					if (audioService != null
						&& isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, it is rebuilt by expanding the
				// resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrent =
					(audioService != null)
					&& ((audioService.getPlaylist() == null)
					|| (audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio368285_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Same handover as PLAYLIST_LOADED, minus the save, since expandPlaylist
					// already asked the manager to save after expanding. The refresh action stops
					// in every case.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAction();
			}
			else if ("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev483435.app835361.Audio368285.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager."
						+ "extra.STATUS");

				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// needs handling, to stop the refresh action.
					PlaylistStatus statusValue =
						PlaylistStatus.valueOf(status);
					switch (statusValue)
					{
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends
		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	public class AudioServiceReceiver
		extends
		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another playlist's playback does not move these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action))
			{
				String state =
					intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
				intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE",
					0);

				// Preparing shows the new title and resets the progress display. Playing refreshes
				// all controls. Paused starts the blink. Stopped resets the controls and blanks
				// any real title. The rows redraw after every state change.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showCurrentTime();
					if (progressBar != null)
					{
						progressBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					showCurrentTime();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					break;

				case Stopped:
					if (progressBar == null)
					{
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null)
					{
						progressBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					showCurrentTime();
					if (statusText != null
						&& !statusText
							.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					final int seekPos =
						intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION",
							0);

					progressBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String songTitle =
					intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. After a stop, a non-empty text shows
				// as blank instead, so a stopped track keeps no title.
				if (songTitle == null || songTitle.length() == 0)
				{
					songTitle = getString(R.string.no_track);
				}
				else if (audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
				{
					songTitle = "";
				}

				setTrackTitle(songTitle);
			}
			else if ("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action))
			{
				String errorMessage =
					intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					// An error message replaces the title line, and stays there until the next
					// title update.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist entry's cache record with the file on disk and
	 * with what the service is playing. It returns whether anything changed, so onPostExecute
	 * redraws the rows only then. It reads the activity's fields through activity.
	 */
	final class CacheSyncTask
		extends
		AsyncTask<Void, Void, Object>
	{
		Audio368285 activity;

		@Override
		protected Object doInBackground(Void... params)
		{
			int size;

			boolean updated = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// With local caching turned off, keepLocal is false and every downloaded entry
				// counts as missing: downloaded true with keepLocal false leads to
				// setDownloaded(url, false).
				boolean keepLocal = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isQueueEnabled();

				boolean isPlayingThisPlaylist = false;

				if (activity.audioService != null)
				{
					isPlayingThisPlaylist =
						activity.playlist
							.matches(activity.audioService.getPlaylist());

					AudioItem playingItem =
						isPlayingThisPlaylist ? activity
							.audioService.getCurrentItem()
							: AudioItem.empty();

					size = activity.playlist.size();

					for (int ii = 0; ii < size; ii++)
					{
						// Cancellation is checked before every entry, so cancel(true) in onStop
						// ends the loop early.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(ii);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem =
								item.matches(playingItem);

							if (activity.cacheService.containsFile(url))
							{
								CacheItem localCopy =
									activity.cacheService
										.getCacheItem(
											url);

								if (localCopy.downloaded)
								{
									boolean isLocalFilePresent =
										(keepLocal
											&& activity.cacheService != null
											&& localCopy.fileName != null
											&& localCopy.fileName.length() > 0
											&& new File(
													activity.cacheService.getCachePath(localCopy.fileName))
												.exists());

									if (!isLocalFilePresent)
									{
										// The local file is missing, so the entry is no longer cached
										activity.cacheService.setDownloaded(url, false);

										updated = true;
									}
								}
								else if (localCopy.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isLocalFilePresent =
										(keepLocal
											&& activity.cacheService != null
											&& localCopy.fileName != null
											&& localCopy.fileName.length() > 0
											&& new File(
													activity.cacheService.getCachePath(localCopy.fileName))
												.exists());

									if (isLocalFilePresent)
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService
											.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState currentState = localCopy.state;
								// With queueing enabled, QUEUED entries start downloading. PLAYING
								// or STREAMING entries that are not the current item of this
								// playlist on the service become STOPPED.
								if (autoQueue
									&& currentState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable()
										&& !item.type
											.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (((currentState == CacheItem.CacheState.PLAYING)
									||
									(currentState == CacheItem.CacheState.STREAMING))
									&&
									(!isPlayingThisPlaylist || !isCurrentItem))
								{
									activity.cacheService
										.setStatus(url,
											CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (isPlayingThisPlaylist && isCurrentItem)
							{
								if (activity.audioService
									.isPlaying())
								{
									activity.cacheService
										.setStatus(url,
											activity.audioService
												.isStreaming() ? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if (activity.audioService
									.isPaused())
								{
									activity.cacheService
										.setStatus(url,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// With no service bound, only the file-presence checks run; no playback states
					// are touched.
					size = activity.playlist.size();

					for (int ii = 0; ii < size; ii++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(ii);
						if (item != null)
						{
							String url = item.uri;

							if (activity.cacheService.containsFile(url))
							{
								CacheItem localCopy =
									activity.cacheService.getCacheItem(url);

								if (localCopy.downloaded)
								{
									boolean isLocalFilePresent =
										(keepLocal
											&& activity.cacheService != null
											&& localCopy.fileName != null &&
											localCopy.fileName.length() > 0
											&& new File(
													activity.cacheService.getCachePath(localCopy.fileName))
												.exists());

									if (!isLocalFilePresent)
									{
										// The local file is missing, so the entry is no longer cached
										activity.cacheService.setDownloaded(url, false);

										updated = true;
									}
								}
								else if (localCopy.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isLocalFilePresent =
										(keepLocal
											&& activity.cacheService != null &&
											localCopy.fileName != null &&
											localCopy.fileName.length() > 0
											&& new File(
													activity.cacheService.getCachePath(localCopy.fileName))
												.exists());

									if (isLocalFilePresent)
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService
											.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(updated);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground returns a Boolean on every path, so the cast holds. A cancelled task
			// does not redraw.
			boolean updated = (Boolean) result;
			if (!isCancelled() && updated)
			{
				if (activity.trackList != null)
				{
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

}
