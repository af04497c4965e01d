/*
 * Audio368271 shows a playlist built from the Audio368271_track_* resource arrays and plays it
 * through a bound AudioService. Lists that can expand are loaded, expanded and saved as a JSON
 * file by Audio368271_PlaylistManager; other lists are built in place. onStart binds AudioService
 * and AudioCacheService and registers three local broadcast receivers, and onStop undoes all of
 * it, so service events reach the controls only while the activity is started. The field playlist
 * is the activity's own list. Seek bar, title and play/pause follow the service only while
 * playlist.matches reports that the service holds the same list. Shuffle and repeat modes live in
 * shared preferences and are copied onto both lists, and a per-row context menu offers track info,
 * sound settings, sharing and cache actions.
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
 * Listens to row clicks and row context menus from PlaylistAdapter, and to clicks on the transport
 * and mode buttons through a single onClick.
 */
public class Audio368271 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for managed dialogs, used with showDialog and removeDialog. Dialog 3 is the progress
     * dialog, whose onPrepareDialog starts the metadata fetch. Dialog 2 shows the fields that the
     * fetch collected.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int RC_SET_RINGTONE = 1;
    /**
     * Each menu entry uses one of these values as its group id and the row position as its item
     * id. The three sound codes also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int RC_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_SET_ALARM_SOUND = 3;
    private static final int RC_SHARE = 4;
    private static final int RC_TRACK_INFO = 6;
    private static final int RC_PLAY_NOW = 11;
    private static final int RC_DOWNLOAD_FILE = 12;
    private static final int RC_CANCEL_DOWNLOAD = 13;
    /**
     * Play and resume share one branch in onContextItemSelected, which starts the row through
     * playTrack.
     */
    private static final int RC_PLAY = 14;
    private static final int RC_RESUME = 15;
    private static final int RC_PAUSE = 16;
    private static final int RC_STOP = 17;
    private static final int RC_MARK_UNPLAYED = 18;
    private static final int RC_DELETE_FILE = 19;

    private static boolean debugEnabled = true;
    /**
     * One helper shared by every instance. isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Background colour for the music controls, taken from the toolbar swatch when it is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlaylistLoader mediaCheckTask;
    /**
     * A cache sync task. onStop cancels it and sets this field back to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The refresh menu item, kept only while needRefreshAction holds; it is null before the menu
     * is built or once the item is removed, and then showRefreshAction can only set
     * refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for while no menu item existed. onCreateOptionsMenu
     * then replays showRefreshAction. The value is saved under the StartProgressWhenActionReady
     * key.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for the resource arrays. It decides whether onRestart
     * reloads or re-expands the list and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When true, index 0 is played once, either on service connection or in
     * refreshPlaylistView, and then cleared.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    /**
     * The activity's own list. Receivers, menu handlers and playTrack replace it or push it to the
     * service, and the service's list is compared with it to decide what the controls show.
     */
    private Playlist playlist;

    /**
     * The views below are looked up lazily by their setters and reused. onStop drops titleView and
     * seekBar so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * View of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings are the fields the info dialog shows. They are saved in
     * onSaveInstanceState so a recreated activity can show the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as
     * GettingTrackInfo, and a non-null restored value makes onCreate load the list with a max age
     * of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Scroll offset of the info dialog. It is saved only while that dialog shows and is reapplied
     * when the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Stream URL whose last lookup returned ShoutcastInfo.empty(). isNewUrl rejects it, so a
     * second request for that stream shows empty info without fetching again. It is saved under
     * the LastBad7Html key.
     */
    volatile String lastBadUrl;

    /**
     * -1 means not looked up yet. onCreate fills it from AppInfo, and share texts use it for the
     * app name.
     */
    int appNameRes = -1;

    /**
     * Pending sound request: the RC_* code and the row position, which is held in
     * pendingSoundType. Both stay set across the permission dialogs and the system settings
     * screen, and -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so repeated status messages replace each other's text.
     */
    private Toast toast = null;
    /**
     * Starting value, replaced by applyToolbarTheme when a toolbar theme is found or an accent is
     * passed in. tintColor is derived from it.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set when bindService is called.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Holds the result of bindService, so it is true while a cache binding is requested or
     * connected.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;


    /**
     * Switches for the context menu entries and their handlers. With these values only track info
     * and share appear, and the three sound branches do nothing when their switch is off.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True keeps the share item in the options menu as an always-shown icon; false removes it.
     */
    private boolean shareMenuShown = true;

    /**
     * Visibility to apply on the blinker's next tick; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity object is built, so runnables posted to it run on that thread.
     * Fetch results are passed back to the dialogs through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Blinks the current time while paused. Paused states start it, and stopTimeBlink stops it and
     * forces the label visible again.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies the stored state and then flips it, so the label alternates between
                // visible and invisible on each tick.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time label to the service position. It reschedules itself every
     * 1000 ms only while the service reports isPlaying, so it stops after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and the label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the row menu only for a valid row. The item id of each entry is the row position,
     * which onContextItemSelected reads back as its key. Rows whose item is null get a generic
     * header and no track info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(RC_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, so a device whose phone type is NONE
            // never offers it.
            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(RC_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(RC_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(RC_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(RC_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true when there is no TelephonyManager or when its phone type is anything other than
     * PHONE_TYPE_NONE. For example, a tablet with no radio reports NONE and gets false, which
     * blocks ringtones both in the menu and in setAsSound.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step for a sound request when system settings cannot be written. It records the
     * pending request and asks for confirmation. OK opens the write-settings screen for this
     * package with request code 50, and onActivityResult continues from there. Cancel, back or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingSoundType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev483435.app835361"));
                        startActivityForResult(intent, 50);
                    } else {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                }
            }
        );
    }

    /**
     * Second step: storage permission. Without the permission, the system request is shown either
     * after a rationale dialog or at once, using the RC_* code as its request code, and
     * onRequestPermissionsResult finishes the job. With the permission granted, the sound is set
     * immediately and the pending request is cleared here.
     */
    private void requestSetSound(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The field still equals requestCode, which was set on entry,
                                    // unless another request replaced it while the dialog was
                                    // open.
                                    ActivityCompat.requestPermissions(
                                        Audio368271.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    Audio368271.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Maps the RC_* code to the RingtoneManager type. Any other code sets nothing but
            // still clears the pending request.
            switch (requestCode) {
                case RC_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_SET_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingSoundType = -1;

        }
    }

    /**
     * Label for a sound type, used in the failure toasts. Only RINGTONE, NOTIFICATION and ALARM
     * are accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the row is valid,
     * the item is not a live stream, and a ringtone is not requested on a device without a phone
     * radio. The first failed check shows a long toast and stops. If every check passes, the item,
     * the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position gives null here and leads to the
                // could-not-get-selected-item toast instead of an exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative indexes, such as a row with no adapter position, are ignored. Otherwise the row is
     * played at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368271_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities, read from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the one passed to startActivityForResult for the write-settings screen.
     * The grant is read from canWriteSettings, not from resultCode. With the grant and a pending
     * request, control goes on to the storage permission step. Without it, the pending request is
     * dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission to modify settings was granted
                if (permissionRequestCode != -1 && pendingSoundType != -1) {
                    requestSetSound(permissionRequestCode, pendingSoundType);
                }

            } else {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running metadata fetch and drops the references to it and to the service before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs on every move out of the foreground. It stores the first visible row and the playlist's
     * state so refreshPlaylistView can scroll back to the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Applies only to lists that can expand. The manager's status decides what happens: EXPANDED
     * expands the list again, and SAVED reloads the file, accepting one up to 86400000 ms (24
     * hours) old. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio368271_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each key here is read back in onCreate. TrackInfoScrollY is written only while the info
     * dialog is showing, so after any other save onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        // refreshAnimating is stored under the StartProgressWhenActionReady key, which onCreate
        // reads back into the same field.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; the next onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Null or empty messages are ignored. The single toast is created on first use and then only
     * has its text replaced before each show.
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
     * Every broadcast is ignored unless the service's list matches this activity's list. That way,
     * playback of another list cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label. If the service is stopped and the title
                // already shows something other than no_track, the title is blanked instead. For
                // example, with the service stopped and the title showing "Song", the new title is
                // "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);

            } else if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
                // throws on null or on any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        // Preparing: shows the new track's title, shows the pause button, stops
                        // the blink and rewinds the bar and the label to zero.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // Playing: updatePlaybackUi reloads duration and position and restarts the
                        // one-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused: shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so a broadcast that arrives after a restart may
                        // need to look it up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A title that is not already no_track is blanked when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }

                // The rows are refreshed after every state change so each row can draw the new
                // playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0. The bar and the label use the same
                    // value that TimeFormatter.format expects.
                    int position = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
                // Playback errors replace the track title, and statusText records the message.
                if (errorMessage != null) {
                    // Show the error to the user...
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio368271_PlaylistManager. It swaps in the manager's current list and pushes it to the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. The service is updated only if it had no list or was
                // playing this activity's previous list.
                boolean needToUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes come from preferences and overwrite the ones in the loaded list, so
                // the user's last choice wins over what the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio368271_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylists moves the service's current track position onto the new list
                    // and gives the list to the service. After that, the rows, the indicators and
                    // the saved file are refreshed in that order.
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateTrackState();
                    savePlaylist();

                    if (needToUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this list, the time blink is started again,
                    // because the UI refresh above stopped it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist wasn't loaded from the file, expand it
                expandPlaylist();

            } else if ("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but the list is not saved here: the EXPAND
                // request itself asked for a save after expanding.
                boolean needToUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio368271_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateTrackState();
                    if (needToUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh progress even when the manager returned no list.
                hideRefreshAction();

            } else if ("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING needs action, because only the expand path shows refresh
                // progress.
                String statusStr = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Builds an empty named list from the expander and registers it as the manager's current list.
     * The EXPAND request then passes the four resource array ids and the JSON file name. The
     * refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368271_PlaylistManager.class);
        // Build playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio368271.this);
        // This name must stay identical to the one used for the direct build in onCreate.
        expander.name = "Audio368271/playlist_835361_483435_368271";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Uses the same name and id as the direct build in onCreate.
        expander.id = getClass().getName();

        Audio368271_PlaylistManager.setCurrentPlaylist(expander.build());

        // These are resource ids for the arrays, not their contents; the manager service reads the
        // arrays itself.
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368271_track_files);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368271_track_titles);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368271_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368271_track_types);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368271_playlist.json");
        // Save after expanding so that next time we can load it from the file
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress
        showRefreshAction();
    }

    /**
     * The item id is the row position set in onCreateContextMenu. Every group below returns true
     * once it is matched, even when its checks let nothing happen, while unmatched groups and an
     * id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int key = item.getItemId();
        if (key != -1) {
            switch (item.getGroupId()) {
                // Only stores the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog for DIALOG_GET_TRACK_INFO.
                case RC_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(key);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;
                case RC_SET_RINGTONE:
                    // For each sound type: when system settings are writable, the flow goes
                    // straight to the storage permission step; otherwise it first asks for
                    // write-settings access.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(RC_SET_RINGTONE, key);
                        } else {
                            requestWriteSettingsPermission(RC_SET_RINGTONE, key);
                        }
                    }
                    return true;
                case RC_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(RC_SET_NOTIFICATION_SOUND, key);
                        } else {
                            requestWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, key);
                        }
                    }
                    return true;
                case RC_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(RC_SET_ALARM_SOUND, key);
                        } else {
                            requestWriteSettingsPermission(RC_SET_ALARM_SOUND, key);
                        }
                    }
                    return true;
                case RC_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(key);
                            if (audioItem != null) {
                                // The share text comes from the item's title, artist, album, year
                                // and remote URI. If it came back empty, the app-name text would
                                // replace it.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);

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
                    return true;
                case RC_PLAY:
                case RC_RESUME:
                    playTrack(key);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case RC_DOWNLOAD_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(key);
                        // Only cacheable items that are not live streams can be downloaded. A
                        // bound cache service is called directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY false starts the service.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case RC_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(key);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache service, deletion goes through a DELETE
                                // intent to AudioCacheService.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Play now downloads the file and then plays it. A PLAY intent for AudioService,
                // with the row index, the playlist id, the title and a pending load request, is
                // wrapped in a PendingIntent that the cache service receives as the autoplay
                // action.
                case RC_PLAY_NOW:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(key);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents that differ only in extras would otherwise match an
                            // earlier one, and with flags 0 the earlier one would be returned with
                            // its old track index.
                            int requestCode = IdGenerator.next();
                            Playlist newPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", key);
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                            if (newPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", newPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX", Audio368271_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the item has a non-empty title.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio368271_PlaylistManager.createLoadIntent(this, "Audio368271_playlist.json");
                            // Gives the play request a PendingIntent for the manager's LOAD
                            // request on the same JSON file.
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case RC_MARK_UNPLAYED:
                    // If the service is playing this list and the row is playable, the player
                    // seeks to 0 and stops autoplay, and the saved progress for the row is reset
                    // to 0. Otherwise only the saved progress is reset, and only when the cache
                    // service is bound. The rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(key)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(key), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(key), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case RC_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(key);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case RC_PAUSE:
                    // Pause and stop act only when the service is playing this list and the row is
                    // playable. They are sent as intents built from the service's own action
                    // names.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(key)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case RC_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(key)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout is set by the base class through setContentView before the view lookups
        // below, so the stub and the buttons can be found.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio368271_activity_title);

        // Replaces the stub with the music_controls layout. An inflated id of -1, which is
        // View.NO_ID, lets the inflated root keep its own id. If nothing was inflated, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached fields are still null on a first create. The lookups find the buttons that
        // were just inflated from the stub.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is assumed to exist. Its adapter is created later in refreshPlaylistView,
        // once a list is available.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // True when a metadata fetch was running when the state was saved. A fetch in progress or
        // an open info dialog makes the list load with a max age of 0 instead of 24 hours.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The saved title is shown again at once, before the service connects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no autoplay. A value of 0 or more is played
            // once, either on service connection or in refreshPlaylistView, and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, a list that can expand is loaded from its file and arrives
        // through PlaylistManagerReceiver. Any other list is built directly from the four arrays.
        // When the manager is busy, only the flags are set and its pending result is awaited.
        if (!Audio368271_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio368271_track_types, R.array.Audio368271_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 if track info was showing or being fetched; otherwise it is
                // 86400000 ms, that is 24 hours.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // Build playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio368271.this);
                expander.name = "Audio368271/playlist_835361_483435_368271";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio368271_track_files, R.array.Audio368271_track_titles, R.array.Audio368271_track_descriptions, R.array.Audio368271_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated activity already restored these flags from the bundle, so they are
            // computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio368271_track_types, R.array.Audio368271_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh progress now; PLAYLIST_EXPANDED or an
            // expand error hides it.
            if (Audio368271_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the accent from the toolbar theme's text colour.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On connection, the service object is taken from the binder's reference, "audio_cache.dat" is
     * selected, and "Audio368271_cache.dat" is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio368271_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Clearing cacheServiceBound lets the next onStart bind again after the service goes
            // away.
            mediaCheckTask = null;
        }
    };

    /**
     * On connection, the UI first shows the service's state. Then the two lists are reconciled: a
     * service with no list or an empty one gets the activity's list; a service holding a matching
     * list makes the activity adopt the service's instance, so both share one current index and
     * state. A service playing some other list is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A connection made while the service is paused on this list starts the blink again.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Keep the service's playlist if it is same list
                boolean sameList;
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    sameList = false;
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else {
                    sameList = playlist.matches(newPlaylist);
                    if (sameList) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }

                }

                // Autoplay runs after reconciling the lists, so playTrack gives the service the
                // right instance. An explicit track wins over playing the first one, and both
                // requests are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are drawn from the stored modes even when there is no playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * An accent of -1 takes the toolbar theme's text colour; if there is no theme, accentColor
     * keeps its previous value. tintColor is the theme's inactive variant of the accent, or the
     * accent itself without a theme. Transport buttons, the title and both time labels use the
     * accent, while the shuffle and repeat indicators use the tint.
     */
    private void applyToolbarTheme(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background unchanged. The text colour always
        // goes to applyToolbarTheme, where -1 again means to use the theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        // Binds AudioService only if no binding is connected or in progress, binds the cache
        // service, and registers each receiver only if its field is null. onStop nulls the fields
        // again, so a stop and start pair registers each receiver exactly once.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0, bound with BIND_AUTO_CREATE so the service is
            // created if needed.
            Intent startIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound is set as the binding is asked for, so onStop also releases one that
        // has not connected yet.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet at this point, so the controls show the empty
        // no_track state until onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either shown as an always-visible icon or removed. The refresh item is
        // kept only when needRefreshAction holds, and progress that was asked for before the menu
        // existed is shown now. The base class's overload receives the inflater, the menu and
        // false.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the menu based on the current state
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle "off" entry for SEQUENTIAL and the "on" entry for any other mode.
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int menuItemId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checked = submenu.findItem(menuItemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Starts at "off" so a mode missing from the switch still checks a valid entry.
                int menuItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checked = submenu.findItem(menuItemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item. The shuffle entries leave it
        // false, and the repeat entries set it only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Stores the scroll position and the playback state first, then asks the manager
                // to expand the list again, showing refresh progress.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The text comes from the service's track when it has one: the track name unless
                // it is empty or no_track, followed by the item's URI for remote items. Otherwise
                // it is built from the playlist's current item, and if it is still empty the app
                // name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * With a menu item, progress is shown by expanding its action view and the flag is cleared.
     * Without one, the flag records the request for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists. The flag is cleared in either case so a later
     * menu rebuild does not restart the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the tint colour, and SHUFFLE only switches the filter
     * to the accent. A mode not listed resets the icon and the tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the tint colour, ONE_TRACK shows the repeat-one icon in the
     * accent, and ALL_TRACKS shows the repeat icon ending with the accent filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With a title, artist, album and year are added in parentheses, joined by commas, skipping
     * empty parts. For example, title "Song", artist "Band", album "Live" and no year give "Song
     * (Band, Live)". Remote items add a space and the URI. Without a title the URI alone is used,
     * and a null item gives an empty text. The result is always passed through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && (item.title != null && item.title.length() > 0)) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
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

            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            text = title;

        } else if (item != null && (item.uri != null && item.uri.length() > 0)) {
            text = item.uri;

        }

        String nowPlayingText = getString(R.string.listening_to, text);
        return nowPlayingText;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play gives the activity's list to the service, then sends PLAY for its current
            // index, or for index 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
                startIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent mediaIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(mediaIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent mediaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(mediaIntent);
            }

        } else if (id == R.id.prev) {
            // When the service plays this list, prev and next go to the service. Otherwise only
            // the local list's current index moves and the rows are redrawn, with nothing played.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            String statusMsg;
            // Clicking the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
            // to OFF, showing a toast for each step.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    statusMsg = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, statusMsg);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    statusMsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, statusMsg);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    statusMsg = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, statusMsg);
                    break;
            }
        }
    }

    /**
     * The local list takes the mode and is reordered when the mode is SHUFFLE. The service's list
     * also takes the mode, and is shuffled only when there is no local list or hasSameOrder is
     * false for the two. The mode is then drawn, stored with a synchronous commit under
     * PLAYLIST_MODE, and announced when a status is given.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * The mode goes to the service and to the local list, then to the indicator and to preferences
     * under REPEAT_MODE. getRepeatMode reads that key first, so the stored value decides the mode
     * from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise it is the result of matches
     * against the service's list, which may itself be null.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean sameList = false;
        if (audioService != null && playlist != null) {
            Playlist newPlaylist = audioService.getPlaylist();
            sameList = playlist.matches(newPlaylist);
        }
        return sameList;
    }

    /**
     * Looks up the seek bar again on every call. If the service is missing or playing some other
     * list, everything is reset to zero and no_track. Otherwise, with a track loaded, the bar's
     * maximum, its position, both time labels and the play/pause buttons follow the service.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Nothing to show unless this activity's playlist is the one in the service
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached,
                    // nothing was shown yet, or no_track is showing. An error message or a blank
                    // title set by a receiver stays. playTrack clears titleView to force this
                    // update.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackName = audioService.getNowPlayingText();
                        setTitleText(trackName);
                    }
                    int position = audioService.getPosition();
                    int durationSecs;
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    durationSecs = audioService.getDuration();
                    String durationText;
                    if (durationSecs != -1) {
                        durationText = TimeFormatter.format(durationSecs);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);

                    // Starts the one-second progress updates while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on each call. Only moves made by the user seek, and only when the
                // service plays this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateTrackState() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it forces the label visible,
     * so stopping mid-blink cannot leave it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives newPlaylist to the service. When the service's list is not equal to the activity's
     * current list but matches the new one, the current track position moves across: the service's
     * index is kept if it still points at the playing item; otherwise the item is searched for,
     * and then its URI. The service's playback state is also copied onto the new list.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.reset();

            if (!serviceList.isEqualTo(playlist)) {
                if (!serviceList.matches(newPlaylist)) {
                    return;
                }
                int currentIndex = serviceList.getCurrentIndex();
                // For example, the service's index may be 3 while its playing item is no longer at
                // 3. indexOf then finds the item, say at 5, in the new list. If that fails,
                // indexOfUri tries, and -1 leaves the new list's index as it is.
                if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        currentIndex = newPlaylist.indexOf(current);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // Sync state
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Sets the local current index, then starts playback only if the adapter has an item at that
     * row and the service object exists. The service receives the list and a PLAY intent with the
     * index. If the service is not bound, it is bound with the same intent and the UI refresh
     * waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Creates the adapter on first use and otherwise hands it the new list. It then scrolls to the
     * row saved by savePlaybackState, defaulting to row 0, and finally runs any pending autoplay
     * request.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368271)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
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

        if (playlist != null && audioService != null) {
            // A pending autoplay runs only when the service is stopped, or paused on another list.
            // The requested position is used once either way.
            if (autoPlayTrack >= 0) {
                // For example, a stopped service plays the requested row, and a service paused on
                // another list plays it too. A service that is playing, or paused on this list, is
                // left alone, and the request is still dropped.
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * per-activity preferences that store the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app835361.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to the name of OFF, so a fresh install starts with repeat off.
     * valueOf throws if a stored name no longer matches a constant. The playlist, the service and
     * OFF are consulted only if no value was read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible and the call
     * reports -1. With a playlist, it also saves the state name and the current index, all in one
     * synchronous commit.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * the saved state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Registers the list as the manager's current list, then sends a SAVE request for the JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.action.SAVE", null, this, Audio368271_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368271_playlist.json");
        Audio368271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 means no autoplay is pending; onCreate sets it from the launch intent.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * The age limit is passed through to the manager as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long expiresInMillis) {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368271.PlaylistManager.action.LOAD", null, this, Audio368271_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368271_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresInMillis);
        startService(intent);
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks for a
     * file at the cache path returned for the name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Clears the pending fetch at once, then on the UI thread closes the progress dialog and fills
     * the info fields for a stream. Artist, album and year are blanked, and the scroll offset
     * resets.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String br = System.getProperty("line.separator");
                    // Empty info is recognised by identity with ShoutcastInfo.empty(), and then
                    // only the item's title is shown.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = item.title;
                        // A non-empty stream name follows the title after two line separators; for
                        // example "Song" and "Radio" give "Song", a blank line, then "Radio".
                        if (info.getName().length() > 0) {
                            trackInfoTitle += br + br + info.getName();
                        }
                        // The online flag counts as true when non-zero. Listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Drops the pending track-info fetch, as a delivered result does */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A newly shown track info opens scrolled to the top */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Null gives false, and so does the URL recorded as bad; any other URL gives true.
     */
    private boolean isNewUrl(String sourceUrl) {
        return sourceUrl != null && !sourceUrl.equals(lastBadUrl);
    }

    /**
     * Both buttons share one listener, so callers check which == BUTTON_POSITIVE. Back or a touch
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the pause button while the current playlist is playing, else the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, while another activity's list is playing, this one still shows the play
        // button.
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time the dialog is shown, so the fields are refilled from the saved strings. A
        // section with empty text hides its heading, divider and text.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after the new text is laid out,
                        // restoring the offset from before recreation.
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
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch stream info unless their URL is the last one that came back
            // empty, in which case empty info is shown at once. Other items read tags: asset files
            // through a file descriptor and remote ones by URI. With no pending item, the dialog
            // is dismissed.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final String origUrl = item.uri;
                    if (isNewUrl(origUrl)) {
                        pendingTrackItem = item;
                        MivorioActivity.ShoutcastCallback callback = new MivorioActivity.ShoutcastCallback() {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo info, boolean hasNext) {
                                // An empty result records the URL, so the next request for this
                                // stream skips the network.
                                if (info == ShoutcastInfo.empty()) {
                                    lastBadUrl = origUrl;
                                }
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    MivorioActivity.RemoteMetadataCallback callback = new MivorioActivity.RemoteMetadataCallback() {
                        @Override
                        public final void onMetadata(String title, String artist, String album, String trackNumber, String year, String genre) {
                            // Clears the pending fetch before swapping the progress dialog for the
                            // info dialog, so a later state save stores no pending item.
                            clearTrackInfoRequest();
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTitle = title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor fd = null;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // Asset names are relative to the playlist's folder; for example,
                            // folder "music" and file "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            fd = getAssets().openFd(filename);
                            AssetFileDescriptor[] fds = {fd};
                            task.execute(fds);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // The removal is posted because this dialog is still being prepared for display.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The inflated view is kept in trackInfoView for onPrepareDialog. OK and cancel clear
        // showingTrackInfo so the dialog is not restored after recreation.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }
            ).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
            );
            return builder.create();
        } else if (id == DIALOG_GET_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the running fetch and drops its item;
                    // with no task running, nothing changes.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves a list that can expand unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio368271_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a binding is connected or was requested, so a bind still waiting to
        // connect is also released.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Dropped so the views are looked up again after a restart.
        titleView = null;
        seekBar = null;
        // Clears refreshAnimating, so a menu rebuilt after restart shows no progress unless a new
        // request sets it.
        hideRefreshAction();
    }

    /**
     * Brings the cache state of the playlist's items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity. It must be set before execute, since the background work reads its
         * fields without a null check.
         */
        Audio368271 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsCheck = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWifi = CacheSettings.isCacheEnabled();
                boolean dataAllowed = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in, so no row
                    // counts as the current track.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean currentTrack = item.matches(currentItem);
                        if (activity.audioCacheService.containsFile(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                            if (cacheItem.downloaded) {
                                // found is false whenever caching is off. With caching off,
                                // downloaded records are marked not downloaded, and DOWNLOADED
                                // states reset to NONE.
                                boolean found = onWifi && activity.cachedFileExists(cacheItem.fileName);
                                if (!found) {
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    needsCheck = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = onWifi && activity.cachedFileExists(cacheItem.fileName);
                                if (found) {
                                    activity.audioCacheService.setDownloaded(filename, true);
                                } else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                                needsCheck = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued files start downloading only while queuing is allowed, and
                            // only for cacheable non-stream items.
                            if (dataAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!sameList || !currentTrack) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    needsCheck = true;
                                }
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while the service
                        // plays, and PAUSED while it is paused. Stopped leaves the record as it
                        // is.
                        if (sameList && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                                needsCheck = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                needsCheck = true;
                            }
                        }
                    }

                } else {
                    // With no player object, only the downloaded flags are checked against the
                    // files.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        if (activity.audioCacheService.containsFile(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                            if (cacheItem.downloaded) {
                                boolean found = onWifi && activity.cachedFileExists(cacheItem.fileName);
                                if (!found) {
                                    // The file was deleted
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    needsCheck = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = onWifi && activity.cachedFileExists(cacheItem.fileName);
                                if (found) {
                                    activity.audioCacheService.setDownloaded(filename, true);
                                } else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                                needsCheck = true;
                            }
                        }
                    }
                }

            }

            return needsCheck;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The rows are redrawn only when the task was not cancelled and at least one record
            // changed.
            boolean needsRefresh = (Boolean) obj;
            if (!isCancelled() && needsRefresh) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }
}
