/*
 * Runs a music player screen: it gets a playlist, shows it in a RecyclerView and controls playback
 * by binding to AudioService and sending it action intents. onStart binds the audio and cache
 * services and registers local receivers for player state, ringtone results and playlist manager
 * events; onStop saves an expandable playlist when the manager is not already saving, cancels the
 * sync task, unbinds both services and unregisters the receivers. Player broadcasts update the
 * title, seek bar, times and play/pause buttons, but only while the service holds a playlist
 * matching this one. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both the activity's playlist and the service's playlist. Row context menus cover sharing,
 * setting ringtones after permission checks, cache downloads and a track info dialog filled by
 * background metadata tasks.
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
 * The activity is its own click listener for the control buttons and the adapter's item click and
 * context menu listener, so row taps and row menus arrive in onItemClick and onCreateContextMenu
 * here.
 */
public class Audio368288 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues the ringtone request that was waiting for that permission.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 50;

    /**
     * Ids of the managed dialogs, built in onCreateDialog and filled in onPrepareDialog each time
     * they are shown.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int SHOW_PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids. The three ringtone ids also serve as runtime permission request
     * codes, so onRequestPermissionsResult can tell ringtone, notification and alarm apart, and
     * codes other than these three go to super.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    private static boolean ready = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    int appNameRes = -1;
    /**
     * The ringtone request waiting on a permission answer: the menu group id and the row index.
     * Both are -1 when nothing waits, and every dialog cancel, permission result or denied
     * write-settings check puts them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Control tints. applyThemeColors replaces both from the toolbar theme; the active color goes
     * on play, pause, prev, next and the texts, the inactive one on shuffle and repeat when they
     * are off.
     */
    private int activeColor =  0xDFFFFFFF;
    private int inactiveColor =  0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives; onStart tests both so no second bind is issued while one is pending, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Main-thread handler used to run dialog changes posted from metadata callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    // Buttons and bits
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    // Configuration-selectable settings
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The playlist this screen shows. It can be replaced by the service's own list when the two
     * match on connect, or by the playlist manager's last playlist after a load or expansion.
     */
    private Playlist playlist;

    // This keeps communication with the service
	private AudioService audioService;

    /**
     * Created and registered in onStart, unregistered and set back to null in onStop, so a
     * non-null value means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // This keeps communication with the ringtone setter
    private SetRingtoneReceiver setRingtoneReceiver;

    // This controls progress bar blinking
    private boolean progressVisible = false;

    // This listens for playlist loads, saves and expansions
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService cacheService;

    /**
     * Set from bindService's return value in onStart and cleared on disconnect; cacheService
     * itself is not cleared on disconnect, so the code tests cacheService for null before using
     * it.
     */
    private boolean cacheBound;

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask syncTask;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Track to play once the playlist and service are ready
    private int autoPlayTrack = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found and saved
     * across recreation; several checks compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;

    /**
     * Whether the playlist comes through the playlist manager; saved in the bundle and used by
     * onStop and onRestart to decide whether to save or reload.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first row to be played once both a playlist and a bound service exist;
     * onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    // This sets and clears progress blinking
    private Blinker progressBlinker = new Blinker(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; stopBlinking stops
        // the blinker and forces the view visible again so it never stays hidden after a pause
        // ends.
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    // Updates the seekbar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself on the seek bar every 1000 ms only while the service reports playing, so
        // the chain ends on pause or stop and updatePlaybackUi starts it again. A position of -1
        // shows 0:00.
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // This keeps track of the menu item while we expand the playlist
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressPending;
    /**
     * Saved in the bundle so a recreated activity keeps or removes the refresh menu item without
     * recomputing it.
     */
    private boolean needRefreshAction; // True if this instance has to ever refresh the playlist manually.

    /**
     * Track info dialog contents, held in fields and written by onSaveInstanceState so the dialog
     * can be filled again after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and saved so
     * that onCreate treats the screen as still fetching.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask metadataTask;
    /**
     * Compared with a stream's uri by isNewHtml; when they are equal the stream info fetch is
     * skipped and empty info is shown. Declared volatile so writes are visible across threads.
     */
    volatile String lastBadHtml;

    private PlaylistLoader pendingProgress;

    // This gets data from the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder carries the service in serviceReference; the result of get() is tested for
        // null before each use below.
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this playlist gets the blinking time display at once,
			// the same as a Paused broadcast would give.
			if ((audioService != null)
                    && isPlayingThisPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
                if (progressBlinker != null) progressBlinker.start();
			}
            // An empty or missing service list is given this playlist without autoplay. A
            // non-empty one that matches replaces the activity's list, so both sides share one
            // object and the adapter shows the service's current item. A non-matching one is left
            // as it is.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track asked for by the launching intent wins over a general pending autoplay;
                // both are consumed here so refreshPlaylistView will not play them again. This
                // only runs when a playlist exists; otherwise refreshPlaylistView handles them
                // once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // This gets data from the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");

            // Merge the activity-specific cache file into the shared one.
            cacheService.mergeAndDelete("Audio368288_cache.dat");
        }

        // Only the flag and the pending loader are reset; cacheService keeps its last reference.
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingProgress = null;
        }
    };

    /** Updates UI when player status changes. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return; // Only change UI when the service is actually playing a track from the current playlist.

            // STATE_CHANGED carries the state's name; PlaybackState.valueOf throws on a missing or
            // unknown name, so the sender must put a valid PlaybackState name in the STATE extra.
            if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the bar and time to zero before
                    // a duration is known.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop sets the field to null. The
                    // title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    // updatePlaybackUi sets the bar's max, position and total time, and starts the
                    // once-a-second progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time, which Playing,
                    // Preparing and Stopped stop again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar and time to 0.
                    int position = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // branch.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; a row tap plays that row at once through playTrack.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Fills and shows audio track item context menu. */
    @Override public final void onCreateContextMenu(ContextMenu menu, int menuId) {
        // menuId is the row index and is stored as each entry's item id, while the group id names
        // the action; onContextItemSelected reads them back that way. An invalid index leaves the
        // menu empty, and track info is offered only when the row has an item.
        if (playlist != null && playlist.isValidIndex(menuId)) {
            AudioItem selectedItem = playlist.getItem(menuId);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(MENU_TRACK_INFO, menuId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, since setAsRingtone refuses ringtones
            // without one.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(MENU_SET_RINGTONE, menuId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_SET_NOTIFICATION, menuId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_SET_ALARM, menuId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, menuId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the display string used in error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    /**
     * Checks in order mounted external storage, a playlist, a valid item, not a live stream, and a
     * phone radio when the type is ringtone, showing a toast and stopping at the first failure.
     * Only then is SetRingtoneService started with the item, the playlist folder and the type; its
     * outcome arrives as a local broadcast.
     */
    private void setAsRingtone(int menuId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(menuId) ? playlist.getItem(menuId) : null;
                if (item != null) {
                    // Can't set ringtones from live streams.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Queue a ringtone set request.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestCode is one of the three ringtone group ids and doubles as the permission request
     * code, so onRequestPermissionsResult can pick the type from it. The pending fields are set
     * first because the permission flow finishes later, through the dialog or the system callback.
     */
    private void requestStoragePermissionAndSet(int requestCode, int menuId) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = menuId;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The system reports that a rationale should be shown when the user has refused
            // before; the request then waits for the user to confirm.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once it is confirmed.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio368288.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Any button other than OK, including cancel, drops the waiting
                            // request.
                            default:
                                // Clear pending values
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Clear pending values
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the ringtone is set at once. A code outside the three ids
            // does nothing here but the pending values are still cleared.
            switch(requestCode) {
                case MENU_SET_RINGTONE:
                    setAsRingtone(menuId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION:
                    setAsRingtone(menuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM:
                    setAsRingtone(menuId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending values
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Saves file as ringtone after user grants WRITE_EXTERNAL_STORAGE permission. */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The row comes from pendingTrackIndex and the type from requestCode. A denial or an empty
        // result leaves the ringtone unset, and the pending values are cleared afterwards in every
        // case.
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Since request is done, clear holding variables.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings screen for this
     * package with SET_RINGTONE_REQUEST_CODE; onActivityResult then checks again and continues to
     * the storage permission step with the saved pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuId) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = menuId;

        // Display explanation string and button to change setting.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start activity to allow user to change setting.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev483435.app835361"));
                        startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User cancels this request. Reset any waiting request.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialogInterface) {
                // User cancels this request. Reset any waiting request.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so writing counts as allowed and
     * the settings screen is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gate for most UI updates: true only with a service reference whose playlist matches this one
     * by Playlist.matches; the service need not be playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Resolves the name through the cache service's path and checks the file on disk; a null or
     * empty name or a missing service gives false.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive tint, SHUFFLE the active tint over the
     * existing icon. Any other value takes the default branch, which tints with the inactive color
     * and returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. OFF
     * takes the inactive tint, ONE_TRACK and ALL_TRACKS the active tint set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        int color;
        if (repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the activity playlist and the indicator, then stores its
     * name under REPEAT_MODE, the key getRepeatMode reads; commit writes synchronously. A null or
     * empty message shows no toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both the activity list and the service list get the new mode; choosing SHUFFLE reshuffles
     * the activity list right away. The name is stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }
        // This local hides the field: from here on playlist means the service's list and
        // this.playlist the activity's.
        Playlist playlist;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service list is shuffled on its own only when there is no activity list, or the
            // service list doesn't share its order. Otherwise the shuffle above is taken as covering
            // it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) playlist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast object, changing its text for each message; null or empty messages are
     * ignored.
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
     * Stores the first fully visible row, or 0 when none is, under listIndex in the activity's
     * private preferences so refreshPlaylistView can scroll back to it. The playback state and
     * current track are stored only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Play hands this playlist to the service and sends the play action with the playlist's
     * current index, or 0 without a playlist; pause and stop just send their actions. Nothing is
     * sent while no service is bound.
     */
    @Override public void onClick(View source) {
        if (source == null) return;
        String action;
        int id = source.getId();
        if (id == R.id.play) {
            AudioService service = audioService;
            if (service != null) {
                // Play replaces the service's playlist even when the service is playing a
                // different list.
                service.setPlaylist(this.playlist);
                service.startIndex = 0;
                action = service.getPlayAction();
                Intent intent = new Intent(action, null, this, service.getClass());
                intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            AudioService service = audioService;
            if (service != null) {
                action = service.getPauseAction();
                Intent intent = new Intent(action, null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            AudioService service = audioService;
            if (service != null) {
                action = service.getStopAction();
                Intent intent = new Intent(action, null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Prev and next go through the service only when it holds this playlist; otherwise
            // they just move the playlist's current row and redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                action = audioService.getPrevAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous(); // Make previous on the playlist current, but don't autoplay.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL); // Make next on the playlist current, but don't autoplay.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        String action;
        Intent intent;
        int itemId = item.getItemId();
        // An item id of -1 goes straight to super. Handled groups return true even when they did
        // nothing, such as a disabled switch or a missing playlist; unknown groups fall through to
        // super.
        if (itemId != -1) {
            boolean actionTaken = false;
            // The group id picks the action and the item id is the track index, as
            // onCreateContextMenu adds them. Groups 11 to 19 are handled with the same
            // convention.
            int menuId = item.getGroupId();
            switch(menuId) {
                // Sends a plain-text ACTION_SEND built from the row's details; a missing playlist
                // or item shows a toast and nothing is sent.
                case MENU_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    actionTaken = true;
                    break;
                // Without write-settings access the user is first sent to the settings screen;
                // with it, the storage permission step follows and then setAsRingtone.
                case MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_SET_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_SET_RINGTONE, itemId);
                        }
                    }
                    actionTaken = true;
                    break;
                case MENU_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_SET_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_SET_NOTIFICATION, itemId);
                        }
                    }
                    actionTaken = true;
                    break;
                case MENU_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_SET_ALARM, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_SET_ALARM, itemId);
                        }
                    }
                    actionTaken = true;
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch
                // for the stored item.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(SHOW_PROGRESS_DIALOG);
                        }
                    }
                    actionTaken = true;
                    break;
                // Builds a PLAY intent for AudioService with the row index, playlist id, manager
                // prefix, title and a PendingIntent that reloads the saved playlist file, then
                // wraps it in a PendingIntent the cache service fires once the download completes.
                // Rows that are not cacheable or are live streams do nothing.
                case 11: {
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int itemIntentId = IdGenerator.next(); // Use different ID values for different actions.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                            if (playlist != null) playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX", Audio368288_PlaylistManager.prefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", title);

                            // Intent used by the player to load this playlist.
                            Intent loadIntent = Audio368288_PlaylistManager.loadIntent(this, "Audio368288_playlist.json");
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Fired by the cache service once the download completes
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, itemIntentId, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent carrying the autoplay
                                // extras.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(Audio368288.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    actionTaken = true;
                    break;
                }
                // Same cacheability and live-stream checks as group 11, but no play intent is
                // attached and AUTOPLAY is false.
                case 12:
                    // Download the track without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    actionTaken = true;
                    break;
                case 13:
                    // Cache cancel requested
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    actionTaken = true;
                    break;
                // Both groups play the row at once.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    actionTaken = true;
                    break;
                // Pause is sent only when this row is the current one on the playlist the service
                // holds; startIndex and autoplay are reset first.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        action = audioService.getPauseAction();
                        Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    actionTaken = true;
                    break;
                // Same condition as pause, sending the stop action instead.
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        action = audioService.getStopAction();
                        Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    actionTaken = true;
                    break;
                // For the current row on the service's list, playback seeks to 0 and the cached
                // progress for its uri is reset; for any other row only the cached progress is
                // reset, which needs a bound cache service. Rows are rebound only when something
                // changed.
                case 18:
                    // Restart the track from the beginning
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            update = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    actionTaken = true;
                    break;
                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when none is bound.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    actionTaken = true;
                    break;
                default:
                    break;
            }
            if (actionTaken) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

	/**
	 * Only user drags act. The time text follows the thumb, but seeking happens only while the
	 * service holds this playlist. updatePlaybackUi attaches the listener once the service is on
	 * this playlist.
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }
	};

    /** Syncs cache item states with the playlist and the player in the background. */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's fields through it
         * without a null check.
         */
        Audio368288 activity;

        /**
         * Walks every playlist row that has a cache entry and corrects it: downloaded marks are
         * kept only while caching is on and the file exists, queued rows start downloading when
         * queuing is on, and with a bound player the PLAYING, STREAMING and PAUSED states are
         * aligned with the player's current item. Returns whether anything changed so
         * onPostExecute can rebind rows; the loops stop early once cancelled.
         */
        @Override protected final Boolean doInBackground(Void... ignored) {
            boolean anythingChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isQueueEnabled();

                // Update UI based on service state if it is running. Else use simple sync.
                if (activity.audioService != null) {
                    boolean playServiceHasFile = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of a real current item, and playServiceHasFile being false already
                    // keeps the player-state branches from running.
                    AudioItem item = playServiceHasFile ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean matchesCurrent = audioItem.matches(item);
                            if (activity.cacheService.containsFile(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // An item marked downloaded stays so only while cached files are kept
                                // and its file still exists.
                                if (cacheItem.downloaded) {
                                    // Does this file still exist?
                                    if (!(keepFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        anythingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Does this file still exist?
                                    if (keepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    anythingChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued row is downloaded only if queuing is on and the row is
                                // cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playServiceHasFile || !matchesCurrent)) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    anythingChanged = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING from
                            // isStreaming, or PAUSED; a stopped player leaves its state as it is.
                            if (playServiceHasFile && matchesCurrent) {
                                // Ensure playback state is current based on audio service.
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(filename, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    anythingChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded marks are corrected: a downloaded row
                    // loses the mark when caching is off or its file is gone, and a DOWNLOADED
                    // state becomes the mark when the file is there, else NONE. Rows needing no
                    // change are skipped with continue so they do not set anythingChanged.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.cacheService.containsFile(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    // Does this file still exist?
                                    if (keepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Does this file still exist?
                                    if (keepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                anythingChanged = true;
                            }
                        }
                    }
                }
            }
            return anythingChanged;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * Rebinds all rows only when the task was not cancelled and something changed.
         */
        @Override protected final void onPostExecute(Boolean anythingChanged) {
            if (!isCancelled() && anythingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Applies playlists loaded, expanded or saved by the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both take the manager's last playlist, reapply the stored repeat and
         * shuffle modes, sync it with the service and redraw; LOADED also saves it and restarts
         * the blinker when paused. NOT_LOADED falls back to expanding from resources, and errors
         * only stop the refresh animation for expansion failures.
         */
        @Override public void onReceive(Context context, Intent intent) {
            boolean keepAudioService;
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service keeps following this screen
                // only if it had no list or a list matching the old one.
                keepAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio368288_PlaylistManager.getLastPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // A service that followed the old list is given the new one with startIndex
                    // back at 0.
                    if (keepAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                keepAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio368288_PlaylistManager.getLastPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (keepAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                 }

                // The refresh animation stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current row and playback state into a new playlist that matches the
     * service's list, then hands the new list to the service with startIndex 0. A service list
     * that neither equals the activity's list nor matches the new one is left as it is and nothing
     * is handed over.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is kept only while it still points at the item the service
                    // is playing. Otherwise the item is looked up, first as an item and then by
                    // uri. -1 means not found, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) index = playlist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the new list's own current row in
                    // place.
                    if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar, wires the buttons and list, restores track info and title from
        // the bundle, then gets the playlist: through the manager when it is expandable, or
        // straight from the resource arrays otherwise. When the manager is already loading only
        // the refresh flags and animation are set, and the playlist arrives later by broadcast.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio368288_activity_title);

        // setInflatedId(View.NO_ID) keeps the inflated root's own id instead of giving it a new
        // one.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true when the info dialog was showing or a fetch was pending;
        // it decides the playlist's maximum age further down.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Each key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; the track is played once both playlist and service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio368288_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio368288_track_types, R.array.Audio368288_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately when returning to a track info request, else accept a day-old playlist.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the file, title, description
                // and type arrays, with the stored modes and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio368288/playlist_835361_483435_368288";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio368288_track_files,
                        R.array.Audio368288_track_titles, R.array.Audio368288_track_descriptions,
                        R.array.Audio368288_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Without a bundle the flags are recomputed here; with one they already came from the
            // saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio368288_track_types, R.array.Audio368288_track_files);
            }
            if (Audio368288_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display's rotation is recorded when the default display is available.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause, so refreshPlaylistView returns to it after
        // recreation or reload.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The scroll offset is saved only while the info
        // dialog is showing, so otherwise onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START action and the cache service, and registers three
        // local receivers, each guarded by its field so repeated starts do not register twice;
        // onStop undoes each step.
        super.onStart();

        // Set player type from user preference.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the connection result
            // arrives in serviceConnection.
            Intent audioIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set as the binding is asked for, so onStop also releases one that has not
        // connected yet.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Tell player UI what the audio source is currently doing
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
        }

        if (setRingtoneReceiver == null) {
            // Get notification that the ringtone has been set or had an error.
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            // Get notification that the playlist has been loaded, saved or expanded.
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        }

        // Draws the controls from whatever service reference is already held; a fresh bind draws
        // them again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
    protected void onStop() {
        super.onStop();

        // Persist playlist if it might need Web interaction again.
        if (playlistExpandable && !Audio368288_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the task, and its loops stop at the next isCancelled check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind that was only requested is unbound too, since the connection is registered from
        // the moment bindService is called.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // Cached views are dropped; the setters and updatePlaybackUi look them up again when
        // needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // Returning to an expandable playlist checks the manager's saved status: EXPANDED starts a
        // new expansion, SAVED reloads the file accepting one up to a day old, and other statuses
        // do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio368288_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change before returning
        // super's retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the pending item and service reference before
        // the activity is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; the permission is checked again with canWriteSettings, and a
        // request is continued only if both pending values are set.
        switch(requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Settings may be written; continue with the pending request.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    // Writing settings was not allowed. Cancel any waiting request.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the title survives until
        // the view exists and across recreation.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);

    }

    private void setCurrentTimeText(String title) {
        // The view is looked up once and cached; onStop does not clear this field.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(title);
    }

    private void setTotalTimeText(String title) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(title);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file no older than
     * maxAgeMillis; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.action.LOAD", null, this, Audio368288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368288_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a playlist built from an expander with only name, source, modes and id set into the
     * manager's last-playlist slot, then asks the manager to expand the resource arrays and save
     * the result to the same file. The refresh animation runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368288_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio368288/playlist_835361_483435_368288";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio368288_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368288_track_files);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368288_track_titles);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368288_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368288_track_types);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368288_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved listIndex. With a playlist and a bound service it also settles a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368288));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Restore previous navigation position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when
                // it is paused on a different playlist. The pending request is used up either way,
                // even when nothing plays.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            }
            else return;
            autoPlayPending = false;
        }
    }

	/**
	 * Sets the playlist's current index, takes the item from the adapter, gives the playlist to
	 * the service and starts it with a PLAY action for that index. Nothing is sent when the
	 * adapter has no item or no service reference is held. Without a bound connection it binds
	 * with the same intent and leaves the redraw to onServiceConnected.
	 */
	private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = audioAdapter != null ? (AudioItem)audioAdapter.getItem(index) : null;
        if (item != null && audioService != null) {

            // Connect audio service to this playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look up the title view again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * A title with details becomes title (artist, album, year), skipping missing parts: title T
     * with album A and year Y but no artist gives "T (A, Y)". Remote items append a space and the
     * uri, and an item without a title uses its uri alone. The text is always passed through the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Controls are enabled only for a service holding this playlist. With a track the bar's max is
     * the duration, positions and total time are shown with -1 read as 0:00, and the progress
     * updater starts while playing. Otherwise the bar is disabled, times reset, title set to
     * no_track, blinking stopped and rows rebound.
     */
    private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when the view has not been looked up yet or
					// the stored title is missing or no_track, so a title set by an ERROR
					// broadcast stays.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
					String currentTime;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
                    setCurrentTimeText(currentTime);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
    }

    /**
     * Shows play or pause depending on whether this playlist is the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag counts only for this playlist, so playback of another list shows the play
        // button here.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
	    	if (playing) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
	    }
	    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null) {
	    	if (playing) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
	    }
    }

    /**
     * The manager takes the list from its shared last-playlist slot, so the slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
    	Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368288.PlaylistManager.action.SAVE", null, this, Audio368288_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368288_playlist.json");
    	Audio368288_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
		// Does nothing while the time view has not been looked up, which leaves the blinker
		// running.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE); // Make progress visible when not blinking
		}
    }

    /**
     * A fixed-name preference file, separate from the per-activity getPreferences file that holds
     * the scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app835361.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name with OFF as default; valueOf throws on a stored name that is not a
     * RepeatMode. The playlist, service and OFF fallbacks apply only when no preferences are
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            result = null;
        }

        if (result == null) {
            if (playlist != null) return playlist.repeatMode;
            if (audioService != null) return audioService.getRepeatMode();
            result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as default under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            result = null;
        }

        if (result == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no swatch color: the control bar keeps its background but the tints are still
        // recomputed from titleColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    private void applyThemeColors(int color) {
        // Set UI colors to use high contrast based on toolbar color.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is dimmed through the toolbar theme when
        // one exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        // Color the media controls based on high-contrast colors.

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(activeColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) totalView.setTextColor(activeColor);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368288_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar when sharing is on and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If this session needs a refresh action (has expandable tracks), keep it. Else remove it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu opens, with
        // repeat defaulting to the off entry.
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu submenu = subItem.getSubMenu();
            if (submenu != null) {
                int selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = submenu.findItem(selectedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu submenu = subItem.getSubMenu();
            Playlist.RepeatMode repeatMode;
            int selectedId;
            if (submenu != null) {
                repeatMode = getRepeatMode();
                selectedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                subItem = submenu.findItem(selectedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Items left false here, including the shuffle entries and unknown ids, also get super's
        // handling; the result is true if either side handled them.
        boolean result = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Save current state before we rebuild the list
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                AudioService service = audioService;
                if (service != null) {
                    String action = service.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, service.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                // Share information about what we're listening to.
                String nowPlayingText = "";

                AudioService audioService = this.audioService;
                // The title of a service with a track is used unless it is empty or the no-track text.
                // Otherwise the playlist's current item is used, and if neither gives text the app
                // name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            // Mode changes from the menu show no toast; onPrepareOptionsMenu checks the matching
            // entry the next time the menu opens.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries go to super and nothing is stored.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the animation; progressPending is cleared
        // because the request has been carried out.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Start the animation once the menu item exists.
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also drops a start that was waiting for the menu item.
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back
     * presses go to the cancel listener.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * False for a null uri or the uri recorded in lastBadHtml; a false answer makes
     * onPrepareDialog show empty stream info without fetching.
     */
    private boolean isNewHtml(String infoUrl) {
        return infoUrl != null && !infoUrl.equals(lastBadHtml);
    }

    @SuppressWarnings("deprecation")
    @Override protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        switch (id) {
            case SHOW_PROGRESS_DIALOG:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Back on the progress dialog cancels a running fetch, forgets its item and
                // discards the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(SHOW_PROGRESS_DIALOG);
                        }
                    }
                });
                return progress;
            case SHOW_TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, so the info dialog reflects the current track info fields.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Each section's heading, line and text are shown only when its field is
                // non-empty; otherwise all three are set to GONE.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView nameView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (nameView != null)
                    nameView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistView != null) artistView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumView != null) albumView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearView != null) yearView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionView != null) descriptionView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored through post so it runs after the dialog's
                        // layout, when the content has its height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            case SHOW_PROGRESS_DIALOG:
                // With no pending item the progress dialog is removed through a post to the UI
                // handler and no fetch starts.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(SHOW_PROGRESS_DIALOG);
                            }
                        });
                    }
                    break;
                }
                // Live streams fetch station info with StreamInfoTask unless the uri equals
                // lastBadHtml; other items read tag metadata.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    ShoutcastParseCallback callback = new ShoutcastParseCallback() {
                        @Override public void parseComplete(ShoutcastInfo shoutcastInfo, String html) {
                            showTrackInfo(item, shoutcastInfo);
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(callback);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                }
                else {
                    pendingTrackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback() {
                        // Dialog changes are posted to uiHandler rather than done in the callback.
                        // A null metadata result closes the progress dialog without showing any
                        // info.
                        @Override public void metadataComplete(final TrackMetadata metadata) {
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(SHOW_PROGRESS_DIALOG);
                                        if (metadata != null) {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(SHOW_TRACK_INFO_DIALOG);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Local assets are read from the asset file, anything else remotely.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The path is folder/uri when the playlist has a non-empty folder, so
                            // folder music with uri a.mp3 gives music/a.mp3; otherwise the uri
                            // alone is used.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd also throws for assets stored compressed in the package,
                            // which ends in the same catch with a toast.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) uiHandler.post(new Runnable() {
                                @Override public void run() {
                                    removeDialog(SHOW_PROGRESS_DIALOG);
                                    Toast.makeText(Audio368288.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the pending fetch, then on the UI thread fills the dialog fields: with station info
     * the title gains the station name and a status block lists online state, current and unique
     * listeners, peak, maximum and bitrate. ShoutcastInfo.empty() is matched by identity and gives
     * the title alone. Artist, album and year are always cleared.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(SHOW_PROGRESS_DIALOG);
                    String crlf = System.getProperty("line.separator");
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // For title T and station name N the title becomes T, two line separators,
                        // then N; an empty name leaves just T.
                        trackInfoTitle = shoutcastInfo.getName().length() > 0 ? item.title + crlf + crlf + shoutcastInfo.getName() : item.title;
                        trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + crlf;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + crlf;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + crlf;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Drops the pending track-info fetch, as a delivered result does */
    void clearTrackInfoRequest() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /** A newly shown track info opens scrolled to the top */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
}
