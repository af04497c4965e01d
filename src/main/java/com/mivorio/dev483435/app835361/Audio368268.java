/*
 * Runs a playlist screen whose playback is delegated to a bound AudioService and whose download
 * state comes from a bound AudioCacheService. The playlist is either built directly from four
 * parallel resource arrays or loaded and expanded through the Audio368268_PlaylistManager service,
 * which answers with local broadcasts. onCreate must run before onStart, because onStart registers
 * three receivers through broadcastManager. onStart binds both services and onStop releases them,
 * while onServiceConnected and the PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers reconcile the
 * screen's Playlist with the one the service holds. Shuffle and repeat modes persist in named
 * SharedPreferences, and ringtone setting and the track-info dialogs hold their pending request in
 * fields that survive permission round trips and recreation.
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
 * The activity is the click listener for the six player buttons and both row listeners of
 * PlaylistAdapter; refreshList passes this for all three roles when it first builds the adapter.
 */
public class Audio368268 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Each receiver is created and registered in onStart and is unregistered and set to null in
   * onStop, so a non-null field means the receiver is currently registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Set in onCreate; onStart relies on it already existing when it registers the receivers.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Assigned only when cacheConnection connects, so it can still be null while cacheBound is
   * already true; every cache action checks it and most fall back to sending an intent to
   * AudioCacheService.
   */
  private AudioCacheService cacheService;

  /**
   * Resolved once in onCreate and used to build the fallback share text from the app name.
   */
  int appNameRes = -1;
  /**
   * Holds the sound type 1 (ringtone), 2 (notification) or 3 (alarm), which also serves as the
   * permission request code; -1 means nothing is pending. It and pendingTrackIndex are always set
   * and cleared together.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private Toast toast = null;

  /**
   * Replaced in applyThemeColors, which onCreate calls, before any indicator is tinted with them.
   */
  private int textColor = -536870913;
  private int accentColor = -536870913;

  private int toolbarColor;

  /**
   * Reference taken from the binder in onServiceConnected; it is dropped only in onDestroy, so it
   * can outlive the binding after onStop.
   */
  private AudioService audioService;
  /**
   * serviceBinding is set as soon as a bind is requested and serviceBound once it connects; onStop
   * unbinds when either is true, so a bind that never connected is still released.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate both which entries onCreateContextMenu adds and whether onContextItemSelected
   * acts on them.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  private boolean cacheBound = false;
  /**
   * Flipped by the blinker runnable on each run so the current-time label alternates between
   * visible and invisible.
   */
  private boolean blinkOn = false;
  /**
   * Mirrors the text last given to setTrackTitle, even when the view is missing; it is saved in
   * instance state and compared against the no_track string to decide whether a title may be
   * replaced.
   */
  private String statusText;

  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra; it is consumed once, by
   * onServiceConnected or refreshList, and reset to -1 afterwards.
   */
  private int pendingAutoPlayTrack = -1;

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * View of the track-info dialog (id 2), inflated in onCreateDialog and filled in
   * onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the dialog's content and scroll offset so onSaveInstanceState and
   * onCreate can carry an open dialog across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingItem is the track whose info is being fetched and pendingTask the task fetching it. A
   * result handler shows its result only while pendingItem is still the same object, so clearing
   * or replacing pendingItem discards late results.
   */
  AudioItem pendingItem;
  MetadataTask pendingTask;
  boolean showingTrackInfo;
  /**
   * Volatile because task result handlers write it; isNewUrl compares against it so that a live
   * stream whose info fetch returned nothing is not fetched again and gets empty info at once.
   */
  volatile String lastBadUrl;

  /**
   * needRefresh keeps the refresh menu item; progressWhenReady records that its progress view must
   * be expanded as soon as the menu item exists.
   */
  private boolean needRefresh;
  private boolean playlistExpandable;
  /**
   * When true, refreshList and onServiceConnected start track 0 once both playlist and service are
   * available.
   */
  private boolean playFirstPending;
  private boolean progressWhenReady;
  private MenuItem refreshItem;

  /**
   * The list this screen shows; onServiceConnected may swap it for the service's own instance, and
   * the playlist-manager broadcasts may replace it with a loaded one.
   */
  private Playlist playlist;

  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoader trackInfoLoader;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChanging;

  private static boolean defaultEnabled = true;

  /**
   * One static instance shared by every instance of this activity, queried in isParentReachable.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Connection to AudioService; it first brings the UI up to date, then makes the service and this
   * screen share one playlist, then carries out a deferred autoplay request.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
      // The service reached through the binder's serviceReference may be null, so every later step
      // below checks audioService first.
      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
      serviceBound = true;

      // Runs before the playlist sync; it shows either the service's live state for this list or
      // the stopped, no-track state.
      updatePlayerUi();

      // Resumes the blinking time label when the service is paused on this screen's list.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }
      // If the service already holds a non-empty list that matches ours, its instance is adopted
      // so both sides share current index and state; if it holds none or an empty one, ours is
      // handed over. A non-empty list that does not match is left alone.
      if (Audio368268.this.playlist != null && audioService != null) {
        Playlist active = audioService.getPlaylist();
        if (active != null && active.size() != 0) {
          if (Audio368268.this.playlist.matches(active)) {
            // The service already plays this list; adopt its instance.
            Audio368268.this.playlist = active;
            // startIndex 0 and autoplay off keep the service from starting playback on its own;
            // play requests below and elsewhere pass an explicit TRACK_INDEX.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(active);
            }
          }
        } else {
          audioService.setPlaylist(Audio368268.this.playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the intent wins over playFirstPending, and both are cleared so a
        // reconnect does not replay. This runs only when both playlist and service are present.
        if (pendingAutoPlayTrack >= 0) {
          playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }
      // Indicators are redrawn from the stored modes, which are read from preferences first.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps the old reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService; cacheBound was already set by onStart when the bind was
   * requested.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
      cacheBound = true;
      // Selects the shared cache data file first, then folds the activity-specific file into it
      // and deletes that file.
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio368268_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // trackInfoLoader is dropped together with the cache binding.
      trackInfoLoader = null;
    }
  };

  // Toggles the visibility of the current time while playback is paused.
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // blinkOn starts false, so the first run hides the label and sets the flag; the next run
      // shows it again. Nothing happens until the view has been looked up.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service once a second and reposts itself only while the service reports playing, so
   * a pause or stop ends the chain; updatePlayerUi starts it. A position of -1 shows 0:00 on the
   * label.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Lowercases the prefix, giving "audio_event".
   */
  static private String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * The active mode is drawn in textColor and the inactive one in the dimmer accentColor: SHUFFLE
   * gets textColor and keeps its current drawable, while SEQUENTIAL and any other value reset the
   * icon and use accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF and unknown values show the plain repeat icon in accentColor; ONE_TRACK switches to the
   * repeat-one icon and ALL_TRACKS to the plain icon, both ending tinted with textColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the screen's list, then to the service's active list, then redraws the
   * indicator and stores the mode. The active list is shuffled separately only when there is no
   * screen list or hasSameOrder reports it differs from the one just shuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist active = null;
    if (audioService != null) {
      active = audioService.getPlaylist();
    }
    if (active != null) {
      active.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !active.hasSameOrder(playlist))) {
        active.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode parses back; commit writes
    // synchronously.
    SharedPreferences.Editor editor = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      editor = prefs.edit();
    }
    if (editor != null) {
      editor.putString("PLAYLIST_MODE", mode.name());
      editor.commit();
    }
    // Menu selections pass null, so they change the mode silently; the indicator button passes a
    // message.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern as setShuffleMode: service, screen list, indicator, then REPEAT_MODE in
   * preferences and an optional toast. Unlike shuffle, the service is told through its setter
   * rather than by changing its list.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessag) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences.Editor editor = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      editor = prefs.edit();
    }
    if (editor != null) {
      editor.putString("REPEAT_MODE", repeatMode.name());
      editor.commit();
    }
    if (toastMessag != null && toastMessag.length() > 0) {
      showToast(toastMessag);
    }
  }

  /**
   * One listener handles both buttons and tells them apart by the which argument; dismissing with
   * back goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Reuses a single Toast, so quick repeated taps replace its text instead of queueing several
   * toasts. Empty or null messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The pause button shows only when the caller passes true and the service is playing this
   * screen's list; otherwise the play button shows. For example, with the service playing another
   * list, a true argument still leaves play visible.
   */
  private void setPlayPauseVisible(boolean playVisible) {
    boolean visibleComputed = playVisible && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visibleComputed) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visibleComputed) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False when the cache service is unbound or the name is empty; otherwise checks for a file at
   * the path the cache service builds for the name.
   */
  private boolean cacheFileExists(String filename) {
    return cacheService != null && filename != null && filename.length() > 0
      && new File(cacheService.getCachePath(filename)).exists();
  }

  /**
   * False for null and for the URL last recorded as returning no stream info.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * Preferences win, defaulting to OFF; since Enum.valueOf never returns null, the fallbacks to
   * the playlist, the service and finally OFF apply only when getPrefs yields null. A stored name
   * that is not a constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode returnValue = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      returnValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (returnValue == null) {
      if (playlist != null) {
        returnValue = playlist.repeatMode;
      } else if (audioService != null) {
        returnValue = audioService.getRepeatMode();
      } else {
        returnValue = Playlist.RepeatMode.OFF;
      }
    }

    return returnValue;
  }

  /**
   * Same rules as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as key and default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode returnValue = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      returnValue = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (returnValue == null) {
      if (playlist != null) {
        returnValue = playlist.shuffleMode;
      } else if (audioService != null) {
        returnValue = audioService.getShuffleMode();
      } else {
        returnValue = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return returnValue;
  }

  /**
   * Builds a playlist skeleton carrying the name, the current modes and this class name as id,
   * publishes it through setCurrentPlaylist before starting the manager's EXPAND action, and
   * passes the ids of the four track arrays plus the JSON file name. The result arrives as a
   * PLAYLIST_EXPANDED broadcast, and the refresh spinner starts meanwhile.
   */
  private void expandPlaylist() {
    Context context = getApplicationContext();

    Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.action.EXPAND",
      null, context, Audio368268_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // onCreate builds the same name when it creates the list straight from resources.
    String playlistPath = "playlist_" + "835361_483435_368268";
    expander.name = "Audio368268" + '/' + playlistPath;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    Audio368268_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368268_track_files);
    intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368268_track_titles);
    intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368268_track_descriptions);
    intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368268_track_types);

    intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368268_playlist.json");
    // Asks the manager to write the expanded list to the JSON file, which is why the
    // PLAYLIST_EXPANDED handler does not call savePlaylist.
    intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    updateRefreshAction();
  }

  /**
   * Asks the manager to load the JSON file no older than maxAgeMillis. The outcome is
   * PLAYLIST_LOADED, handled in place, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
   * onCreate passes 0 while restoring track info and 24 hours otherwise; onRestart passes 86400000
   * ms, also 24 hours.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.action.LOAD",
      null, this, Audio368268_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368268_playlist.json");
    intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * A named preferences file holds the modes; the scroll and track state go instead to
   * getPreferences(MODE_PRIVATE), which is this activity's own file.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.mivorio.dev483435.app835361.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Maps the three RingtoneManager types to a display label for error toasts; any other value
   * throws.
   */
  private String getTypeName(int ringtoneType) {
    int rid = -1;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        rid = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        rid = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        rid = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(rid);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream and, for the ringtone type only, that the device has telephony.
   * Each failure shows a long toast; success hands item, folder and type to SetRingtoneService.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Playlist playlist = Audio368268.this.playlist;
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            Context context = this;
            Intent intent = new Intent(context, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            context.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads the ad again into contentAdLayout after the superclass's delayed load.
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)Audio368268.this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    return classNames;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the "material" argument.
    boolean returnValue = parentChecker.isReachable(this, "material");
    return returnValue;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String returnValue = getString(R.string.Audio368268_activity_title);
    return returnValue;
  }

  /**
   * statusText is updated before the view lookup so saved state and later no_track comparisons see
   * the value even if the view is not found.
   */
  private void setTrackTitle(String value) {
    statusText = value;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(value);
    }
  }

  /**
   * Views are looked up lazily and cached; onStop clears only titleView and seekBar, so those two
   * are found again afterwards.
   */
  private void setTotalTime(String value) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(value);
    }
  }

  private void setCurrentTime(String value) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(value);
    }
  }

  /**
   * Used by the Stopped state: the bar goes to 0 and the label to 0:00.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * True only with both a bound service and a playlist, and when ours matches the list the service
   * holds; it gates broadcasts, the prev and next buttons and seeking.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Stores type and index first so the permission callbacks know what to set. Without
   * WRITE_EXTERNAL_STORAGE it asks for it, after a rationale dialog if needed, using the type as
   * request code; with it granted it sets the sound at once. For example, notification for row 4
   * sets 2 and 4, requests with code 2, and a grant leads to setRingtone(4, TYPE_NOTIFICATION).
   */
  private void setSoundWithPermission(int ringtoneType, int itemIndex) {
    pendingPermissionRequest = ringtoneType;
    pendingTrackIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before asking for it.
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  // Reads the field when the button is clicked, so it uses the type stored at the
                  // start of the method.
                  ActivityCompat.requestPermissions(Audio368268.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
                }
                default: {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        // The request code carries the sound type.
        ActivityCompat.requestPermissions(Audio368268.this,
          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      }
    } else {
      // Types outside 1 to 3 set nothing, but the pending pair is still cleared below.
      switch (ringtoneType) {
        case 1:
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the one requestWriteSettingsPermission starts the settings page with. On return,
    // if writing is now allowed, the stored request goes on to the storage-permission step;
    // otherwise it is dropped.
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Explains, then opens the system write-settings page for this package with request code 50;
   * onActivityResult picks the flow up again from the stored fields. Negative, other buttons and
   * cancel clear the stored request.
   */
  private void requestWriteSettingsPermission(int ringtoneType, final int itemIndex) {
    pendingPermissionRequest = ringtoneType;
    pendingTrackIndex = itemIndex;
    // Explain why the system settings page is opened.
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev483435.app835361"));
              startActivityForResult(intent, 50);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
            }
            default: {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Before API 23 (M), writing system settings needs no runtime grant, so this returns true.
   */
  private boolean canWriteSettings() {
    boolean returnValue = false;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      returnValue = Settings.System.canWrite(this);
    } else {
      returnValue = true;
    }
    return returnValue;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Codes 1 to 3 are the sound types from setSoundWithPermission; on a grant the stored index is
    // used. The pending pair is cleared after every result, including codes passed on to the
    // superclass.
    switch (requestCode) {
      case 1:
      case 2:
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          switch (requestCode) {
            case 1:
              setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
              break;
            case 2:
              setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;
            case 3:
              setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
              break;
          }
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reread on every start so a preference changed elsewhere takes effect.
    this.streamType = PodcastPreferences.getPlayerType(this);

    // The two flags keep a repeated onStart from binding a second time. The bind intent carries
    // the START action and player type 0.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Context context = this;
      Class clazz = AudioService.class;
      Intent playIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.START", null, context, clazz);
      playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
      context.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound is set as the binding is asked for, so onStop also releases one that has not
    // connected yet.
    if (!cacheBound) {
      Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
      cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      // Listens for the service's state, now-playing text, position, track-change and error
      // broadcasts; AudioServiceReceiver ignores them unless the service is playing this list.
      IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      // Results of SetRingtoneService, which setRingtone starts.
      IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // Outcomes of the load, save and expand requests sent to the playlist manager.
      IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // The service is usually not connected yet here, so this shows the no-track state until
    // onServiceConnected calls it again.
    updatePlayerUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Only for expandable lists: after refreshing the ad, it repeats whatever the manager last
   * finished, expanding again if its status is EXPANDED or reloading a saved file no older than 24
   * hours if it is SAVED.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio368268_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * -1 in either argument means no swatch color: the background is then left as is, and
   * applyThemeColors falls back to the toolbar theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchColor) {
    if (swatchBackgroundColor != -1) {
      toolbarColor = swatchBackgroundColor;
      LinearLayout musicControlView = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControlView != null) {
        musicControlView.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(swatchColor);
  }

  /**
   * With -1 the text color comes from the toolbar theme, when one is set; otherwise the given
   * color is used. The accent is the theme's inactive color for that text color, or the text color
   * itself without a theme. Controls and labels get the text color, and the two indicators get the
   * accent until update*Indicator retints them.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
      }
    } else {
      textColor = color;
    }
    accentColor = textColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), textColor);
    }

    int defaultColor = textColor;
    ImageView v = (ImageView)findViewById(R.id.play);
    if (v != null) {
      v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    TextView t = (TextView)findViewById(R.id.track_title);
    if (t != null) {
      t.setTextColor(defaultColor);
    }
    t = (TextView)findViewById(R.id.time_current);
    if (t != null) {
      t.setTextColor(defaultColor);
    }
    v = (ImageView)findViewById(R.id.prev);
    if (v != null) {
      v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.next);
    if (v != null) {
      v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.indicator_shuffle);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.indicator_repeat);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    t = (TextView)findViewById(R.id.time_total);
    if (t != null) {
      t.setTextColor(defaultColor);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onStop() {
    super.onStop();
    // A save is started only when the manager is not already saving.
    if (playlistExpandable && !Audio368268_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // unbindService does not trigger onServiceDisconnected, so the flags are cleared here by hand.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Forces the next setTrackTitle and updatePlayerUi to look the views up again; updatePlayerUi
    // also treats a null titleView as a reason to refresh the title.
    titleView = null;
    seekBar = null;

    // Collapses the refresh spinner; progressWhenReady is reset too, so it is not restarted by the
    // next onCreateOptionsMenu.
    stopRefreshAction();
  }

  @Override
  protected void onDestroy() {
    // Cancelling the task and clearing pendingItem makes any late result fail the identity check
    // in its handler.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Writes the scroll position, playback state and current index before the activity can be
    // stopped or killed.
    savePlaylistState();
    configChanging = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called during a configuration change; the flag stays true until the next onPause.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // These keys are the ones onCreate reads back; the key for lastBadUrl must stay identical on
    // both sides.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no value
    // is stored and onCreate defaults it to 0.
    if (showingTrackInfo && trackInfoView != null) {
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while info is
    // fetched; onPrepareDialog, which runs on every showDialog, fills dialog 2 and starts the
    // fetch for dialog 3.
    Dialog returnValue = null;

    switch (id) {
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // OK and cancel both clear the flag, so a later recreation does not reopen the
              // dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });
        returnValue = builder.create();
        break;
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              // Removing the dialog makes the next showDialog(3) build a new one, so
              // onPrepareDialog starts a fresh fetch.
              removeDialog(3);
            }
          }
        });
        returnValue = progressDialog;
        break;
      }
      default: {
        returnValue = super.onCreateDialog(id);
        break;
      }
    }
    return returnValue;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each optional field (artist, album, year, stream info, description) has a heading, a
      // divider line and a text; all three are shown when the value is non-empty and hidden
      // together otherwise. A missing title shows track_has_no_title.
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          String title;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          tv.setText(title);
        }
        View lv;
        TextView tv2;
        lv = trackInfoView.findViewById(R.id.artist_heading);
        View field = trackInfoView.findViewById(R.id.artist_line);
        tv2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (lv != null) {
            lv.setVisibility(View.VISIBLE);
          }
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }
          if (tv2 != null) {
            tv2.setText(trackInfoArtist);
            tv2.setVisibility(View.VISIBLE);
          }
        } else {
          if (lv != null) {
            lv.setVisibility(View.GONE);
          }
          if (field != null) {
            field.setVisibility(View.GONE);
          }
          if (tv2 != null) {
            tv2.setVisibility(View.GONE);
          }
        }
        lv = trackInfoView.findViewById(R.id.album_heading);
        field = trackInfoView.findViewById(R.id.album_line);
        tv2 = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (lv != null) {
            lv.setVisibility(View.VISIBLE);
          }
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }
          if (tv2 != null) {
            tv2.setText(trackInfoAlbum);
            tv2.setVisibility(View.VISIBLE);
          }
        } else {
          if (lv != null) {
            lv.setVisibility(View.GONE);
          }
          if (field != null) {
            field.setVisibility(View.GONE);
          }
          if (tv2 != null) {
            tv2.setVisibility(View.GONE);
          }
        }
        lv = trackInfoView.findViewById(R.id.year_heading);
        field = trackInfoView.findViewById(R.id.year_line);
        tv2 = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (lv != null) {
            lv.setVisibility(View.VISIBLE);
          }
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }
          if (tv2 != null) {
            tv2.setText(trackInfoYear);
            tv2.setVisibility(View.VISIBLE);
          }
        } else {
          if (lv != null) {
            lv.setVisibility(View.GONE);
          }
          if (field != null) {
            field.setVisibility(View.GONE);
          }
          if (tv2 != null) {
            tv2.setVisibility(View.GONE);
          }
        }
        lv = trackInfoView.findViewById(R.id.shoutcast_heading);
        field = trackInfoView.findViewById(R.id.shoutcast_line);
        tv2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (lv != null) {
            lv.setVisibility(View.VISIBLE);
          }
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }
          if (tv2 != null) {
            tv2.setText(trackInfoShoutcast);
            tv2.setVisibility(View.VISIBLE);
          }
        } else {
          if (lv != null) {
            lv.setVisibility(View.GONE);
          }
          if (field != null) {
            field.setVisibility(View.GONE);
          }
          if (tv2 != null) {
            tv2.setVisibility(View.GONE);
          }
        }
        lv = trackInfoView.findViewById(R.id.description_heading);
        field = trackInfoView.findViewById(R.id.description_line);
        tv2 = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (lv != null) {
            lv.setVisibility(View.VISIBLE);
          }
          if (field != null) {
            field.setVisibility(View.VISIBLE);
          }
          if (tv2 != null) {
            tv2.setText(trackInfoDescription);
            tv2.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable, after layout, so the
            // description text has been measured; this happens only when a description is shown.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (lv != null) {
            lv.setVisibility(View.GONE);
          }
          if (field != null) {
            field.setVisibility(View.GONE);
          }
          if (tv2 != null) {
            tv2.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Starts the fetch for pendingItem: a live stream uses StreamInfoTask unless its URL is
      // recorded as bad, in which case empty info is shown at once; an asset uses
      // AssetMetadataTask with a descriptor from AssetManager; anything else uses RemoteInfoTask
      // on its uri.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewUrl(item.uri)) {
            pendingItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new MetadataTask.ResultHandler() {
              @Override
              public void postResult(ShoutcastInfo shoutcastInfo) {
                // Results for an item that is no longer pending are dropped.
                if (pendingItem == item) {
                  // A null result, or the same instance ShoutcastInfo.empty() returns, marks the
                  // URL as bad so the next request for this stream skips the fetch.
                  if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                    lastBadUrl = item.uri;
                  }
                  showTrackInfo(item, shoutcastInfo);
                }
              }
            });
            pendingTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = item;
          MetadataTask.ResultHandler resultHandler = new MetadataTask.ResultHandler() {
            @Override
            public void postResult(ShoutcastInfo shoutcastInfo) {
              if (pendingItem == item) {
                showTrackInfo(item, shoutcastInfo);
              }
            }
          };
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(resultHandler);
            pendingTask = assetTask;
            try {
              String path = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The asset path is prefixed with the playlist folder, for example folder "audio"
              // and uri "a.mp3" give "audio/a.mp3"; an empty or missing folder uses the uri as it
              // is.
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(item, null);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(resultHandler);
            pendingTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
          }
        }
      } else {
        // Nothing to fetch: the progress dialog is removed in a posted runnable, once the prepare
        // step has returned.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Callable from task callbacks: it clears the pending request at once, then on the main thread
   * removes the progress dialog, builds the dialog fields and shows dialog 2. For example, title
   * "Song" with stream name "Radio" gives "Song", two line separators, then "Radio".
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String nl = System.getProperty("line.separator");
          if (info != null && info != ShoutcastInfo.empty()) {
            String title;
            if (info.getName().length() > 0) {
              title = item.title + nl + nl + info.getName();
            } else {
              title = item.title;
            }
            trackInfoTitle = title;
            String statusDescription = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // One line each for status, current and unique listeners, peak listeners, max
            // listeners and bitrate, joined with the platform line separator.
            StringBuilder builder = new StringBuilder()
                .append(statusDescription).append(nl)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(nl)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl)
                .append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = builder.toString();
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blanked here, so onPrepareDialog hides those rows;
          // only the title, stream info and description come through.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewUrl(item.uri);
        }
      });
    }
  }

  /** Drops the pending track-info fetch, as a delivered result does */
  void clearTrackInfoRequest() {
    pendingTask = null;
    pendingItem = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters: broadcastManager must exist before onStart, the control views must be
    // inflated before listeners and colors are applied, and state is restored before the playlist
    // source is chosen.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio368268_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id its own root declares.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // There is no null check: the layout must contain the recycler, which refreshList later fills
    // with a PlaylistAdapter.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameRes == -1) {
      appNameRes = AppInfo.getAppNameRes(this);
    }

    boolean keepTrackInfo = false;

    // An open info dialog or a pending fetch sets keepTrackInfo, which makes the playlist load
    // below use maxAge 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      keepTrackInfo = showingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        keepTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text is pushed into the title view immediately.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // Absent extra gives -1, meaning no autoplay request.
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstPending = false;

    // When the manager is not already loading, the list is either loaded from its JSON file, if
    // expandable, or built straight from resources. If a load is already running, the outcome
    // arrives by broadcast and only the flags are recomputed.
    if (!Audio368268_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio368268_track_types,
        R.array.Audio368268_track_files);
      if (playlistExpandable) {
        needRefresh = true;

        long maxAge;
        if (showingTrackInfo || keepTrackInfo) {
          // Do not reload playlist if just showing track info.
          maxAge = 0;
        } else {
          maxAge = 24 * 60 * 60000; // 24 hours in milliseconds.
        }

        loadPlaylist(maxAge);
      } else {
        Context context = this;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        String playlistPath = "playlist_" + "835361_483435_368268";
        expander.name = "Audio368268" + '/' + playlistPath;
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio368268_track_files,
          R.array.Audio368268_track_titles,
          R.array.Audio368268_track_descriptions,
          R.array.Audio368268_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.id = getClass().getName();

        // The list is built synchronously, but the service is not bound yet, so refreshList only
        // fills the adapter and any autoplay happens in onServiceConnected.
        this.playlist = loaded.build();

        this.refreshList();
      }
    } else {
      // On recreation the restored flags stay; only a fresh start recomputes expandability.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio368268_track_types,
          R.array.Audio368268_track_files);
      }

      // Restarts the refresh spinner when an expansion is still running from before recreation.
      if (Audio368268_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // Makes the volume keys control the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)Audio368268.this.findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is kept as a permanent action when shareMenuShown is set, and the refresh
    // item is kept only for expandable lists. Keeping refreshItem lets updateRefreshAction expand
    // its progress view, and a spinner requested before the menu existed starts here.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuShown) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        updateRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean returnValue = super.onCreateOptionsMenu(inflater, menu, false);
    return returnValue;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu radio item that matches the stored mode; any repeat mode other than
    // ONE_TRACK or ALL_TRACKS checks the off item.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode checkMode = getShuffleMode();
        int itemIndex = (checkMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkItem = subMenu.findItem(itemIndex);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode checkMode = getRepeatMode();
        int itemIndex = R.id.repeat_mode_off;
        switch (checkMode) {
          case ONE_TRACK:
            itemIndex = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemIndex = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkItem = subMenu.findItem(itemIndex);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    boolean returnValue = super.onPrepareOptionsMenu(menu);
    return returnValue;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // 1 means consumed here; 0 passes the item to the superclass. The shuffle items leave it at 0,
    // and the repeat items set it only when a playlist exists.
    int handledState = 0;
    switch (id) {
      case R.id.stop: {
        if (audioService != null) {
          Context context = this;
          Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
          context.startService(intent);
        }
        handledState = 1;
        break;
      }
      case R.id.share: {
        // With a service track, the text is listening_to with the now-playing text unless that is
        // no_track, followed by the uri for remote items. Without one, it is built from the
        // playlist's current item. An empty result falls back to listening_to with the app name.
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (message.length() > 0) {
              message = message + " ";
            }
            message = message + item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(shareIntent);

        handledState = 1;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handledState = 1;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handledState = 1;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handledState = 1;
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
        handledState = 1;
        break;
      }
      case R.id.refresh: {
        // Stores the scroll position before the list is rebuilt by expansion.
        savePlaylistState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handledState = 1;
        break;
      }
    }
    if (handledState == 0) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * The item id carries the track index and the group id carries the action: 1 ringtone, 2
   * notification, 3 alarm, 4 share and 6 track info, as added in onCreateContextMenu, with groups 11
   * to 19 handled here as well. A break ends at the final return true, so a disabled or failed
   * action still counts as consumed.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem track;
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      Context context = this;
      switch (item.getGroupId()) {
        case 1: {
          // A disabled action breaks out of the switch and still returns true at the end.
          if (!ringtoneAllowed) {
            break;
          }
          int ringtoneType = 1;
          // Write-settings access is sorted out first, then the storage permission inside
          // setSoundWithPermission.
          if (canWriteSettings()) {
            setSoundWithPermission(ringtoneType, trackIndex);
          } else {
            requestWriteSettingsPermission(ringtoneType, trackIndex);
          }

          return true;
        }
        case 2: {
          if (!notificationAllowed) {
            break;
          }
          int ringtoneType = 2;
          if (canWriteSettings()) {
            setSoundWithPermission(ringtoneType, trackIndex);
          } else {
            requestWriteSettingsPermission(ringtoneType, trackIndex);
          }

          return true;
        }
        case 3: {
          if (!alarmAllowed) {
            break;
          }
          int ringtoneType = 3;
          if (canWriteSettings()) {
            setSoundWithPermission(ringtoneType, trackIndex);
          } else {
            requestWriteSettingsPermission(ringtoneType, trackIndex);
          }

          return true;
        }
        case 4: {
          if (!shareAllowed) {
            break;
          }
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null) {
              String message = buildNowPlayingText(item2);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
              }

              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }

          break;
        }
        case 6: {
          if (playlist != null) {
            final AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null) {
              item2.type.isLiveStream();
              // Setting pendingItem before showDialog(3) is what lets onPrepareDialog start the
              // fetch for this track.
              pendingItem = item2;
              showDialog(3);
            }
          }
          return true;
        }
        // Download then play: non-cacheable and live tracks are skipped. The PLAY intent carries
        // the index, player type, playlist id, manager prefix, title and a PendingIntent that
        // reloads the JSON playlist; it is wrapped in a PendingIntent the cache service fires when
        // the download is done.
        case 11:
        {
          if (playlist != null) {
            track = playlist.getItem(trackIndex);
            if (track != null) {
              if (!track.isCacheable()) {
                break;
              }
              if (track.type.isLiveStream()) {
                break;
              }
              // Fresh request codes from IdGenerator keep the two PendingIntents distinct;
              // PendingIntents with equal intents and the same request code would otherwise be the
              // same one.
              int callbackId = IdGenerator.next();
              final Playlist playlist = this.playlist;
              String title = track.title;

              Intent playIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.PLAY", null, context, AudioService.class);
              playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX", Audio368268_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", title);
              }
              Intent playlistLoadIntent = Audio368268_PlaylistManager.createLoadIntent(this, "Audio368268_playlist.json");
              playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
              PendingIntent pending = PendingIntent.getService(this, callbackId, playIntent, 0);

              if (pending != null) {
                if (cacheService != null) {
                  cacheService.download(track.uri, false, true, pending);
                } else {
                  Intent intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", track.uri);
                  intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", pending);

                  startService(intent);
                }
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
                return true;
              }

              getAnalyticsEvent();
              getActivityTitleForAnalytics();

              return true;
            }
          }

          break;
        }
        // Download only, with autoplay off; the same tracks are skipped as in the
        // download-and-play case.
        case 12: {
          if (playlist != null) {
            track = playlist.getItem(trackIndex);
            if (track != null) {
              if (!track.isCacheable()) {
                break;
              }
              if (track.type.isLiveStream()) {
                break;
              }
              if (cacheService != null) {
                cacheService.downloadFile(track.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);

                startService(intent);
              }

              return true;
            }
          }

          break;
        }
        // Cancelling needs the bound cache service; unlike the other cache actions there is no
        // intent fallback.
        case 13: {
          if (playlist != null && cacheService != null) {
            track = playlist.getItem(trackIndex);
            if (track != null) {
              cacheService.cancelDownload(track.uri);
              return true;
            }
          }
          break;
        }
        case 14:
        case 15: {
          playTrack(trackIndex);

          getAnalyticsEvent();
          getActivityTitleForAnalytics();

          return true;
        }
        // Pause, stop and rewind act on the service only when the row is the current track of the
        // list the service is playing.
        case 16: {
          if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean isCurrent = playlist.matches(activePlaylist);
            if (isCurrent && playlist.isCurrentIndex(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, context, audioService.getClass()));
              return true;
            }
          }

          break;
        }
        case 17: {
          if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean isCurrent = playlist.matches(activePlaylist);
            if (isCurrent && playlist.isCurrentIndex(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, context, audioService.getClass()));
              return true;
            }
          }

          break;
        }
        case 18: {
          if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean isCurrent = playlist.matches(activePlaylist);
            boolean refresh = false;
            if (isCurrent && playlist.isCurrentIndex(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
              }
              refresh = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
              refresh = true;
            }
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }

          break;
        }
        // Deletes the cached file directly or through a DELETE intent to the cache service.
        case 19: {
          if (playlist != null) {
            track = playlist.getItem(trackIndex);
            if (track != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(track.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", track.uri);

                startService(intent);
              }

              return true;
            }
          }

          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  private void playTrack(int trackIndex) {
    Context context = this;
    // The index is set even when the adapter has no item for it and the method then returns early.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    final AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if (trackItem == null) {
      return;
    }

    // Without a service reference nothing starts. The service gets this list and a PLAY request
    // for the index; if it is not bound, the play intent is also used to bind, and
    // onServiceConnected then refreshes the UI.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", trackIndex);

      startService(playIntent);

      // Clearing titleView makes updatePlayerUi fetch the new now-playing text.
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        context.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Menu item ids carry the row position and group ids carry the action, matching
    // onContextItemSelected. An invalid position adds no items. The ringtone entry also needs
    // telephony, and track info needs a non-null item.
    Playlist selected = playlist;
    if (selected != null && selected.isValidIndex(position)) {
      AudioItem item = selected.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
    // absent.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) {
      return true;
    }
    return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  // Hands a newly loaded playlist to the service, keeping the current track selected.
  private void syncServicePlaylist(Playlist incoming) {
    if (audioService != null && incoming != null) {
      Playlist active = audioService.getPlaylist();
      if (active != null) {
        Playlist.reset();
        // When the service holds a different list, it continues only if that list matches the
        // incoming one; otherwise it returns and the service keeps its list. The selection is kept
        // if it still points at the playing item; otherwise it is looked up in the new list by
        // item, then by uri. For example, a track playing at index 3 that moved to 5 becomes
        // current index 5.
        if (!active.isEqualTo(playlist)) {
          if (!active.matches(incoming)) {
            return;
          }
          int selIndex = active.getCurrentIndex();
          if (selIndex == -1 || !AudioItem.areSame(active.getItem(selIndex), audioService.getCurrentItem())) {
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null) {
              selIndex = incoming.indexOf(nowPlaying);
              if (selIndex == -1) {
                selIndex = incoming.indexOfUri(nowPlaying.uri);
              }
            } else {
              selIndex = -1;
            }
          }
          if (incoming.isValidIndex(selIndex)) {
            incoming.setCurrentIndex(selIndex);
          }
        }
        // Playback state is copied whenever the service had a list, and a service with no list
        // simply receives the incoming one.
        incoming.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(incoming);
      audioService.startIndex = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
        intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
        // The state arrives as an enum name; a missing or unknown name makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        switch(state) {
          case Stopped:
            resetProgress();
            setPlayPauseVisible(false);
            stopBlinking();
            // Stopping blanks the title unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updatePlayerUi();
            setPlayPauseVisible(true);
            stopBlinking();
            break;
          case Paused:
            setPlayPauseVisible(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Every state change redraws the rows so per-track indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        }
        else {
          // While stopped, a non-empty now-playing text is replaced by an empty title unless the
          // current status already reads no_track.
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);
      } else if ("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced: true when the service has no list or plays one
        // matching the old list, so the loaded list is handed over afterwards.
        boolean playing = audioService != null &&
          (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        // Modes are read from preferences before the replacement so the stored settings override
        // whatever the loaded file carries.
        Playlist.RepeatMode repeatModeSave = getRepeatMode();
        Playlist.ShuffleMode shuffleModeSave = getShuffleMode();
        Playlist incoming = Audio368268_PlaylistManager.getCurrentPlaylist();
        if (incoming != null) {
          playlist = incoming;

          playlist.repeatMode = repeatModeSave;
          playlist.shuffleMode = shuffleModeSave;

          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Writes the list back to the JSON file with the modes just applied.
          savePlaylist();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlayerUi();
          boolean startBlinking = false;
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              startBlinking = true;
            }
          }
          if (startBlinking) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or too old file falls back to building the list from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED but without a save, since the expand request already asked
        // the manager to save, and it ends the refresh spinner.
        boolean playing = audioService != null &&
          (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatModeSave = getRepeatMode();
        Playlist.ShuffleMode shuffleModeSave = getShuffleMode();
        Playlist incoming = Audio368268_PlaylistManager.getCurrentPlaylist();
        if (incoming != null) {
          playlist = incoming;

          playlist.repeatMode = repeatModeSave;
          playlist.shuffleMode = shuffleModeSave;

          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAction();
      } else if ("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.broadcast.ERROR".equals(action)) {
        // This local shadows the field of the same name. Only ERROR_EXPANDING needs action,
        // stopping the spinner; the other statuses are ignored.
        String statusText = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              stopRefreshAction();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Appends the artist, album and year that are present, in brackets after the title, followed by
   * the uri for remote items; without a title it uses the uri alone. The result is then wrapped in
   * listening_to. For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)".
   */
  private String buildNowPlayingText(AudioItem trackItem) {
    String text = "";
    if (trackItem != null) {
      String title = trackItem.title;
      if (title != null && title.length() > 0) {
        String artist = trackItem.artist;
        String album = trackItem.album;
        String year = trackItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        if (trackItem.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += trackItem.uri;
        }

        text = title;
      } else {
        String url = trackItem.uri;
        if (url != null && url.length() > 0) {
          text = trackItem.uri;
        }
      }
    }

    text = getString(R.string.listening_to, text);

    return text;
  }

  /**
   * Expanding the refresh item's action view shows its progress; before the menu exists the
   * request is remembered and started in onCreateOptionsMenu.
   */
  private void updateRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      // Remember to start the progress once the menu item exists.
      progressWhenReady = true;
    }
  }

  private void stopRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Builds the adapter once and swaps the list in afterwards, restores the scroll position
   * savePlaylistState stored, then carries out a pending autoplay.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
        this, playlist, R.layout.audio_list_row_audio368268));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore view position.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Autoplay starts only when the service is stopped, or paused on another list, so a running or
    // own-paused session is not interrupted. The request is dropped either way; for example, track
    // 2 requested while the service plays is never started.
    if (playlist != null && audioService != null) {
      boolean noPending = true;
      if (pendingAutoPlayTrack >= 0) {
        boolean playing = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
          playTrack(pendingAutoPlayTrack);
        }
        pendingAutoPlayTrack = -1;
      } else if (playFirstPending) {
        boolean playing = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
          playTrack(0);
        }
      } else {
        noPending = false;
      }
      if (noPending) {
        playFirstPending = false;
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int viewId = v.getId();
    // Play hands this list to the service and plays its current index, which may be -1 when
    // nothing is selected; without a playlist index 0 is sent.
    if (viewId == R.id.play) {
      if (audioService != null) {
        Context context = this;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        }
        intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
        context.startService(intent);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        return;
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Context context = this;
        Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
        context.startService(intent);
        return;
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Context context = this;
        Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
        context.startService(intent);
        return;
      }
    } else if (viewId == R.id.prev) {
      // When the service is playing this list, prev and next go to the service; otherwise only the
      // selection in the screen's list moves and the rows are redrawn.
      if (isPlayingThisPlaylist()) {
        Context context = this;
        Intent intent = new Intent(audioService.getPrevAction(), null, context, audioService.getClass());
        context.startService(intent);
        return;
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
        return;
      }
    } else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Context context = this;
        Intent intent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
        context.startService(intent);
        return;
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
        return;
      }
    } else if (viewId == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      return;
    } else if (viewId == R.id.indicator_repeat) {
      // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the new mode.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
        default:
          break;
      }
      return;
    }
    return;
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads this activity's fields from the worker
     * thread.
     */
    Audio368268 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      // With a bound service, cached flags are reconciled with files on disk, queued items are
      // downloaded when queueing is on, and play states are aligned with the service. Without one,
      // only the downloaded flags are reconciled. Both loops stop early on cancel.
      if (playlist != null && activity.cacheService != null) {
        boolean allowAutoCache = CacheSettings.isCacheEnabled();
        boolean allowAutoCacheQueue = CacheSettings.isQueueEnabled();
        if (activity.audioService != null) {
          boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem playingItem = null;
          if (playing) {
            playingItem = activity.audioService.getCurrentItem();
          } else {
            // When the service plays another list, the later step for the playing item is skipped
            // anyway, because playing is false.
            playingItem = AudioItem.empty();
          }
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean sameTrack = item.matches(playingItem);
              if (activity.cacheService.containsFile(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  // A downloaded entry whose file is gone, or whose caching is off, is marked not
                  // downloaded.
                  if (!(allowAutoCache && activity.cacheFileExists(cacheItem.fileName))) {
                    // Cached file is gone or caching is off.
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (allowAutoCache && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // Uses the CacheItem fetched at the start of this iteration.
                CacheItem.CacheState state = cacheItem.state;
                if (allowAutoCacheQueue && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on a track the service is not playing becomes
                  // STOPPED.
                  if (!playing || !sameTrack) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The service's current track gets STREAMING, PLAYING or PAUSED; in any other
              // service state it is skipped.
              if (playing && sameTrack) {
                CacheItem.CacheState state = null;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  state = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                activity.cacheService.setStatus(url, state);
                changed = true;
              }
            }
          }
        } else {
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.containsFile(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  if (allowAutoCache && activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  // Cached file is gone or caching is off.
                  activity.cacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (allowAutoCache && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      Boolean changed = (Boolean)result;
      // Rows are redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, under listIndex for
   * refreshList, plus the list's playback state and current index. Nothing is written without a
   * layout manager.
   */
  private void savePlaylistState() {
    // Save scroll position.
    if (layoutManager != null) {
      int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollPosition == -1) {
        scrollPosition = 0; // Top of list.
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", scrollPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Publishes the list through setCurrentPlaylist, then asks the manager to write it to the JSON
   * file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.action.SAVE",
      null, this, Audio368268_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368268_playlist.json");
    Audio368268_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updatePlayerUi() {
    // The seek bar is looked up again on every call.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // With the service on this list the bar is enabled, scaled to the duration and set to the
      // position, and the title is refreshed only when its view is unknown or the status is empty
      // or no_track. The once-a-second updater starts while playing.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          String title;
          if (titleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
            title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            title = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            title = "0:00";
          }
          setCurrentTime(title);
          position = audioService.getDuration();
          if (position != -1) {
            title = TimeFormatter.format(position);
          } else {
            title = "0:00";
          }
          setTotalTime(title);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service still plays this list; the label
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        setPlayPauseVisible(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stops only when the label has been looked up, then forces it visible so it is not left hidden
   * halfway through a blink.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }
}
