/*
 * Shows one screen's list of audio tracks with transport controls, a seek bar, shuffle and repeat
 * toggles, and per-track context actions: play, share, set as a system sound, show track info, and
 * cache downloads. Playback runs in the bound AudioService, and cached files come from the bound
 * AudioCacheService. The playlist is either built directly from array resources or loaded,
 * expanded and saved through Audio368273_PlaylistManager. The service and the manager answer
 * through local broadcasts handled by the inner receivers, which update the shared playlist field
 * and the cached views. Binding and receiver registration happen in onStart and are undone in
 * onStop, so every service-dependent path first checks audioService or audioCacheService for null.
 * Shuffle and repeat modes are persisted in a named preferences file and reapplied to each newly
 * loaded playlist.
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
 * Implements the button click, row click and row context-menu callbacks itself, so the play
 * controls and the PlaylistAdapter rows all report back to this one instance.
 */
public class Audio368273 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; used only by isParentReachable.
     */
    private static ActivityHelper themeHelper = new ActivityHelper();

    /**
     * Set only when onToolbarSwatchReady receives a real colour, meaning anything other than -1,
     * and applied to the controls bar there.
     */
    private int controlsBackgroundColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view could not be found.
     * Several paths compare it with the no_track string to decide whether to replace or blank the
     * title, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Null until audioConnection connects, and set back to null in onDestroy; each use below
     * checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value as the binding is asked for, not when the connection
     * arrives; onStop relies on this to unbind.
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection; when it is null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. Each newly shown info resets it to 0,
     * onSaveInstanceState captures it from the live view, and onPrepareDialog reapplies it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * These strings back the sections of dialog 2; a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable,
     * so a recreated activity that still has it runs the fetch again when dialog 3 is prepared.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch. StreamInfoTask, AssetMetadataTask and RemoteInfoTask are all stored
     * here, so cancelling the progress dialog or destroying the activity can cancel whichever one
     * is active.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch returned null; isNewBadHtml skips a new fetch
     * for that same uri, and the value is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list is managed through Audio368273_PlaylistManager (load, expand,
     * save); false when onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are available;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean playFirstPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item from the options menu. It is null until the menu is created and also
     * when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run but the menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item exists. It is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Track list this screen shows. It may be replaced by the service's own instance when both
     * lists match, or by a list the playlist manager loads or expands.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheObserver;
    /**
     * Views in this group are looked up lazily. onStop and playTrackAt null some of them so that
     * the next lookup finds the current view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until AppInfo.getAppNameRes fills it in onCreate.
     */
    int appNameRes = -1;
    /**
     * Pending system-sound request: 1 ringtone, 2 notification, 3 alarm. The same value doubles as
     * the permission request code, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending sound request applies to; -1 when none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours start as white with alpha 0xdf and are replaced by applyThemeColor, which runs
     * from onCreate and again when the toolbar swatch is ready.
     */
    private int toolbarTint = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound becomes true only when the connection arrives; bindRequested becomes true as
     * soon as bindService is called. Checking both keeps onStart and playTrackAt from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The ringtone, notification and alarm entries are left out of the row context menu while
     * these flags are false. Share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blinker applies to the current time text; it flips on every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper, which here is the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Row to play automatically, taken from the launching intent's AutoPlayTrack extra; -1 means
     * none. It takes precedence over playFirstPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. Binding completes asynchronously, so playlist hand-off and
     * pending auto-play wait for onServiceConnected.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Assumes the service's binder is a ServiceBinder. The reference's get() may return
            // null, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Redraws controls first so the seek bar and buttons reflect whatever the service was
            // already doing before this screen attached.
            refreshPlaybackUi();

            // Start the blink if necessary.
            if (audioService != null && isPlaybackForPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // When the service already holds a matching non-empty list, its instance is adopted so
            // that both sides share one object and its current index. Otherwise the service
            // receives this screen's list. In both cases startIndex goes to 0 and auto-play is
            // turned off, so connecting never starts playback by itself.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Use the service's playlist instance if both lists are the same.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must be pointed at the adopted instance, or rows would draw
                        // from the old object and its stale current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over playFirstPending, and both
                // flags are cleared so the request fires once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // Make sure the indicators match the current modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on each connection it selects the cache data file and
     * merges in the screen-specific one, always in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio368273_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping cacheBound here lets the next onStart bind again.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Toggles the current-time text between visible and invisible on each tick; it runs while
     * playback of this list is paused and is stopped by stopTimeBlink.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, then reschedules itself after
     * 1000 ms only while the service reports playing, so the loop ends on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Build a friendly string describing the now-playing track.
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String title = item.title;
            if ( (title != null) && (title.length() > 0) ) {
                trackTitle = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) trackTitle += ", " + artist;
                        if (hasYear) trackTitle += ", " + year;
                    }
                    else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) trackTitle += ", " + year;
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Also put the URL after the title for streams.
                if (item.type.isLiveStream()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += item.uri;
                }
            }
            else {
                if ( (item.uri != null) && (item.uri.length() > 0) ) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /*
    *   Check for the permission, prompting user if necessary.
    *   On success, the appropriate setTrackAs variant is called.
    */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // No permission. See if we should show rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Both dialog buttons share one listener; only the positive button requests the
                // permission, and negative or cancel clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode as the request code,
                                        // so onRequestPermissionsResult can map the answer back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio368273.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {

                // No explanation necessary, just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {

            // The permission is granted, so we can go ahead and set the ringtone, alarm, etc.
            switch (soundType) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The age limit travels in
     * the MAX_AGE_MILLISECS extra; callers pass 86400000, which is 24 × 60 × 60 × 1000 ms or one
     * day, or 0. The answer arrives as a LOADED or NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long autoExpireSecs) {
        Intent intent = new Intent(
                "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.action.LOAD",
                null, this, Audio368273_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
                "Audio368273_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS",
                autoExpireSecs);

        startService(intent);
    }

    // Fill in the track info dialog fields from the item and its stream info.
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        // Compares by reference with the shared empty instance. When the station name is
        // non-empty, the title becomes the item title, a blank line, then the name. The stream
        // block lists status, listeners, peaks, maximum and bitrate on separate lines.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (info.getName().length() > 0) ? item.title + newLine + newLine + info.getName() : item.title;

            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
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
     * Delivers stream info for a live item. The pending fetch is cleared at once, and the dialog
     * work is posted to the UI handler, so it runs on the main thread whatever thread delivers the
     * info. Removing dialog 3 before showing dialog 2 makes the progress dialog give way to the
     * result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so its next showDialog(3)
                    // creates a fresh one and runs onPrepareDialog again.
                    removeDialog(3);
                    setTrackInfo(item, info);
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
        pendingInfoItem = null;
    }

    /** A newly shown track info opens scrolled to the top */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /*
    *   Show the shuffle indicator with the correct image and color.
    */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, persists it under
     * PLAYLIST_MODE for getShuffleMode, updates the indicator, and shows an optional toast. The
     * local list is shuffled before the service list is checked, because the matches test below
     * depends on the order the local shuffle produced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Keep the local and service copies of the playlist shuffled alike
        // so that track indices match.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // If the service's list matches ours, it already holds the order produced above, and a
        // second shuffle would give it a different order.
        boolean needShuffle = true;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // With no local playlist, needShuffle stays true and the service list is
                    // shuffled on its own.
                    needShuffle = ! servicePlaylist.matches(playlist);
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeStr = mode.name();
                editor.putString("PLAYLIST_MODE", modeStr);
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /*
    *   Show the repeat indicator with the correct image and color.
    */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this filter, so the toolbar tint is
                    // the colour that shows.
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first and then the local list, so both agree. It
     * persists the mode under REPEAT_MODE, where getRepeatMode reads it, and toasts only a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeStr = mode.name();
                editor.putString("REPEAT_MODE", modeStr);
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /**
     * Positive and negative buttons share the same listener and are told apart by the which
     * argument; the cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when usePause is true and the
     * service is playing this screen's list. For example, while the service plays another screen's
     * list, play stays visible even if usePause is true.
     */
    private void updatePlayPauseButtons(boolean usePause) {

        boolean controlsUsePause = usePause && isPlaybackForPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (controlsUsePause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (controlsUsePause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no cache service or with a null or empty name; otherwise it checks the path the
     * cache service gives for the name on the file system.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. For example, with lastBadHtml
     * "s1", uri "s1" gives false and "s2" gives true. onPrepareDialog uses it to skip refetching
     * info for a stream whose last fetch failed.
     */
    private boolean isNewBadHtml(String currentHtml) {
        boolean result = currentHtml != null;
        if (result) {
            boolean not7html = !currentHtml.equals(lastBadHtml);
            result = result && not7html;
        }
        return result;
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50
     * after a confirm dialog; onActivityResult resumes the pending sound request from the stored
     * fields.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        String buttonAction = getString(R.string.write_settings_permission_request);

        showConfirmDialog(buttonAction,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev483435.app835361"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hand the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3, but the row there is no longer the playing
                    // item, and the playing item is found at 5 in the new list, so the new list's
                    // current index becomes 5.
                    if ( (index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so an item not found leaves the
                    // new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's live playback state, so row rendering shows the
                // correct state once the service adopts it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The Toast is created once and its text replaced, so a
     * quick second message updates the visible toast instead of stacking.
     */
    private void showToast(String message) {
        if ( (message != null) && (message.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(Audio368273.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An appBarColor of -1 means the tint is derived from the toolbar theme's text colour; with no
     * toolbar theme, toolbarTint keeps its previous value. The accent starts equal to the tint and
     * becomes the theme's inactive variant when a toolbar theme exists. The tint then goes to the
     * transport buttons and time texts, and the accent to the shuffle and repeat indicators.
     */
    private void applyThemeColor(int appBarColor) {
        if (appBarColor == -1) {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                Context toolbarContext = ThemeUtils.obtainTheme(this, style);
                toolbarTint = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else {
            toolbarTint = appBarColor;
        }

        accentColor = toolbarTint;

        // See if there's an explicitly requested toolbar theme.
        int requestedToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (requestedToolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.obtainTheme(this, requestedToolbarTheme);
            accentColor = ThemeUtils.getInactiveColor(toolbarContext, toolbarTint);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(toolbarTint);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(toolbarTint);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        // Make sure the shuffle indicator has the correct color.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(toolbarTint);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failed check shows its own toast. On success, SetRingtoneService does the
     * work with the item, the playlist folder and the RingtoneManager type, and its result comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int soundType) {
        // See if the sd card is mounted (required for setting user sounds)
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // See if the selected item is a stream.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    // See if we have telephony hardware.
                    else if ( (!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE) ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Do the work on a background thread.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index first, then reads the item from the adapter, so the adapter and
     * the playlist must agree on positions. When both an item and the service exist, it hands the
     * playlist over and starts the service with the play action and TRACK_INDEX. Nulling
     * trackTitleView forces refreshPlaybackUi to take the service's now-playing text. recyclerView
     * must already exist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if ( (item != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            // Not yet connected: binding is requested and onServiceConnected refreshes the UI.
            // When connected, the refresh happens at once.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": the type name lower-cased with the suffix added.
     */
    private static String getAnalyticsEventName() {
        String result = "Audio";
        return result.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int soundType) {
        int name;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(name);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes an empty playlist carrying this screen's name, id, source and current modes in the
     * manager's shared slot before starting the EXPAND request. The intent passes the four
     * parallel track arrays by resource id and asks for a save after expanding. The result arrives
     * as PLAYLIST_EXPANDED or ERROR, and updateRefreshItem starts the spinner now or defers it
     * until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio368273_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio368273/playlist_835361_483435_368273";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio368273_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio368273_track_files);
        intent.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio368273_track_titles);
        intent.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio368273_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio368273_track_types);
        intent.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
                "Audio368273_playlist.json");
        intent.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row savePlaybackState stored under listIndex, where a missing value gives row 0. The
     * auto-play part runs only with both a playlist and a service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368273));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ( (playlist != null) && (audioService != null) ) {
            // The requested track plays only if the service is stopped, or is paused on a
            // different list. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if ( (audioService.isStopped()) || (audioService.isPaused() && (! sameList) ) ) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if ( (audioService.isStopped()) || (audioService.isPaused() && (! sameList) ) ) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing is pending, so playFirstPending is already false and the reset below is
                // skipped.
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * Named file shared with other screens that use the same name; the list scroll position lives
     * separately in this activity's getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app835361.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so the result is non-null whenever preferences
     * exist. valueOf throws IllegalArgumentException if a stored name matches no constant. The
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION becoming 0 so refreshList always
     * scrolls to a real row. It also stores the playlist's playback state name and current index.
     * Nothing is written when there is no layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True if the service is playing from this screen's playlist.
    private boolean isPlaybackForPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
            }
        }

        return result;
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. Before the menu exists,
     * the request is recorded in refreshSpinning and onCreateOptionsMenu replays it.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes the bar and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Collapsing the action view hides the spinner; the flag is cleared even with no menu so it is
     * not replayed later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Looks up the seek bar on every call because onStop clears it. When the service is missing or
     * playing another list, the controls are disabled and reset to "0:00" and no_track, the blink
     * stops, and rows are redrawn. Otherwise it loads duration and position from the service,
     * restarts the progress loop while playing, installs the seek listener, and matches play/pause
     * to the service state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || (!isPlaybackForPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Use the service's title if we don't have a track title yet.
                    if ( (trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means the service does not know it yet and is shown as
                    // "0:00".
                    String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // Set again on each refresh, replacing the previous listener. Only user drags
                // seek, and only while this list is the one playing; otherwise the drag just moves
                // the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlaybackForPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the list from its shared slot, so setSharedPlaylist must run before the
     * SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                    "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.action.SAVE",
                        null, this, Audio368273_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
                "Audio368273_playlist.json");
        Audio368273_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Restores visibility because the blinker may have stopped on its invisible phase; with no
     * time view found yet, the blinker is left running.
     */
    private void stopTimeBlink() {
        if ( (timeBlinker != null) && (currentTimeView != null) ) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored. The analytics helpers are
     * called only for their side effects, and their return values are unused.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id: 1 ringtone,
     * 2 notification, 3 alarm, 4 share, 6 track info. onContextItemSelected decodes them. The
     * ringtone entry also requires telephony hardware.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ( (playlist != null) && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368273_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * permission is now granted and a request is pending, it continues with the storage-permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ( (pendingRequestCode != -1) && (pendingTrackIndex != -1) ) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control by view id. Play hands the list to the service and starts the current
     * row (0 with no playlist) with player type 0. Prev and next go through the service when it is
     * playing this list, and otherwise only move the local cursor and redraw. The indicators
     * toggle shuffle and cycle repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlaybackForPlaylist()) {
                        startService(
                                new Intent(audioService.getPrevAction(), null,
                                        this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        // Without service playback of this list, only the highlighted row moves;
                        // nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio368273.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaybackForPlaylist()) {
                        startService(
                                new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio368273.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action, as set up in
     * onCreateContextMenu. An id of -1 and unknown groups go to the superclass. Groups 1 to 3 need
     * write-settings permission first and then storage permission. Group 6 shows the progress
     * dialog, whose preparation starts the info fetch. Groups 11 to 19 cover downloading, pausing,
     * stopping, resetting progress and deleting cached files.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        boolean trackAnalytics = false;

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int errorMessage = 0;

                    if (playlist != null) {
                        // getItem's behaviour for an out-of-range position is left to Playlist;
                        // only a null result is handled here.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String messageText = buildNowPlayingText(item);
                            // buildNowPlayingText formats listening_to, so this fallback to the
                            // app name applies only if that formatted text comes out empty.
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio368273.this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            // Add data to the intent.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }

                    if (shareIntent == null) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Setting pendingInfoItem before showDialog(3) matters: onPrepareDialog
                        // reads it to decide which fetch to start.
                        pendingInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download the track and play it once the download completes.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ( (item != null) && item.isCacheable() && !item.type.isLiveStream() ) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // PendingIntents for different rows are not treated as the same one and
                        // replaced.
                        int requestCode = IdGenerator.next();

                        // Queue the playlist on completion of the download.
                        Playlist localPlaylist = playlist;
                        String songTitle = item.title;
                        Intent intent = new Intent(
                                "com.mivorio.dev483435.app835361.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);

                        if (localPlaylist != null) {
                            intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio368273_PlaylistManager.getPrefix());
                        if ((songTitle != null) && (!songTitle.isEmpty())) {
                            intent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", songTitle);
                        }

                        Intent loadIntent = Audio368273_PlaylistManager.buildLoadIntent(
                                this, "Audio368273_playlist.json");
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // PendingIntent.getService can return null, so the download is not started
                        // without a play request.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Calls the bound cache service directly when connected; otherwise it
                        // starts the service with a DOWNLOAD intent carrying the same uri,
                        // auto-play flag and play request.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, playIntent);
                        }
                        else {
                            Intent audioIntent = new Intent(
                                    "com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            audioIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item.uri);
                            audioIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);
                            audioIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", playIntent);
                            startService(audioIntent);
                        }
                        trackAnalytics = true;
                    }
                }
                break;

            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Live streams and items that are not cacheable are skipped silently.
                    if ( (item != null) && item.isCacheable() && !item.type.isLiveStream() ) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent audioCacheIntent = new Intent(
                                    "com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item.uri);
                            audioCacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;

            case 13:
                if ( (playlist != null) && (audioCacheService != null) ) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);
                trackAnalytics = true;
                break;

            // Pause and stop (17) act only when the service is playing this list and the row is
            // playable, and they leave auto-play off.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                }
                break;

            case 18:
                // Reset the saved playback position of the track.
                if ((audioService != null) && (playlist != null)) {

                    // Both branches clear the stored progress for the row's uri; the seek to 0
                    // happens only when this list is the one playing.
                    boolean needRefresh = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent audioCacheIntent = new Intent(
                                    "com.mivorio.dev483435.app835361.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (trackAnalytics) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler view is set up before any path calls refreshList. Saved state is restored before
     * deciding how to obtain the playlist, because the restored track-info flags change how long a
     * loaded playlist may be cached. Ends with theme colours taken from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Audio368273.this);

        setToolbarTitle(R.string.Audio368273_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls layout keeps the id from its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are fixed height, so changing the adapter contents does not force the list to
        // re-measure itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // See if the activity is returning with track info showing or pending.
        boolean restoringTrackInfo = false;
        // Restores the track-info state, title text, refresh flags and expandability. A saved
        // pendingInfoItem marks track info as restoring, because dialog 3 will run the fetch
        // again.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no automatic playback was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // The manager is idle. An expandable list is loaded from its saved file; otherwise the
        // list is built synchronously from the four track arrays and shown at once.
        if (! Audio368273_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio368273_track_types, R.array.Audio368273_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist, forcing a refresh unless track info is being restored.
                long expirationTime = (!showingTrackInfo && !restoringTrackInfo) ?
                        86400000L : 0L;
                requestPlaylistLoad(expirationTime);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio368273/playlist_835361_483435_368273";
                Playlist.PlaylistExpander expander = builder.fromResources(
                        this,
                        R.array.Audio368273_track_files,
                        R.array.Audio368273_track_titles,
                        R.array.Audio368273_track_descriptions,
                        R.array.Audio368273_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {

            // The manager is still working, so its broadcast will deliver the list. A fresh start
            // computes the flags here, a restore keeps the bundle's values, and a running
            // expansion turns the spinner on.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio368273_track_types, R.array.Audio368273_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio368273_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, and onPrepareDialog
     * fills it before every display. Id 2 is the track info view, and id 3 is an indeterminate
     * progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels the running fetch and clears the
                    // pending item, so a recreated activity does not restart it.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh is kept only
     * for expandable lists, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the pending item before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Menu items that leave result false, including the two shuffle items, are also passed to the
     * superclass. Share prefers the service's now-playing text, adding the uri for live streams,
     * then the local current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String messageText;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.share:
                messageText = "";

                if ( (audioService != null) && audioService.hasTrack() ) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves messageText
                    // empty for the fallbacks.
                    if ( (trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track)) ) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( (audioItem != null) && audioItem.type.isLiveStream() ) {
                        if (messageText.length() > 0) messageText += " ";
                        messageText += audioItem.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                }
                result = true;
                break;
        }

        if (!result) return super.onOptionsItemSelected(item) ? true : false;
        return result;
    }

    /**
     * Saves list position and playback state on every pause so refreshList can return to them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Dialog 2 shows each section (artist, album, year, stream statistics, description) with its
     * heading and divider only when its text is non-empty. The scroll offset is reapplied in a
     * posted runnable so it runs after layout. Dialog 3 starts the fetch that fits the pending
     * item, and with no pending item it only removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // After recreation the managed dialog may be prepared before onCreateDialog has
                // inflated trackInfoView; in that case nothing is filled.
                if (!showingTrackInfo || (trackInfoView == null)) return;
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                View descrDivider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if (descrHeading != null) descrHeading.setVisibility(View.VISIBLE);
                    if (descrDivider != null) descrDivider.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descrHeading != null) descrHeading.setVisibility(View.GONE);
                    if (descrDivider != null) descrDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;

            case 3:
                final AudioItem item = pendingInfoItem;

                if (item != null) {
                    // Live streams fetch stream statistics unless the uri is the one whose last
                    // fetch returned null; that case shows the dialog straight away with the empty
                    // info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(ShoutcastInfo info) {
                                    if (info == null) {
                                        // A null result records the uri so the next request for it
                                        // skips the fetch.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingInfoItem = item;
                        // Shared by the asset and remote fetches. It clears the pending state and
                        // posts the result to the main thread. A non-empty metadata title replaces
                        // the item title, while album, artist and year are taken as given even
                        // when empty.
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadata(final TrackMetadata metadata) {
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            setTrackInfo(item, null);
                                            if (metadata != null) {
                                                if ( (metadata.title != null) && (metadata.title.length() > 0) ) {
                                                    trackInfoTitle = metadata.title;
                                                }
                                                trackInfoAlbum = metadata.album;
                                                trackInfoArtist = metadata.artist;
                                                trackInfoYear = metadata.year;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened as file descriptors relative to the playlist folder.
                        // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                        // or null folder uses the uri alone.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;

                            try {
                                String assetPath = item.uri;
                                String base = (playlist != null) ? playlist.folder : null;
                                if ( (base != null) && (!"".equals(base)) ) {
                                    assetPath = base + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;

                                if (uiHandler != null) {
                                    // Show what we know about the track without its metadata.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending item, such as after recreation once the result was already
                    // delivered, so the progress dialog is dismissed without fetching.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleItemId);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem item;
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(repeatItemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used by setSoundWithPermission. An empty
     * grantResults means the request was interrupted and is treated as a denial. The pending
     * request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react. An EXPANDED status runs the expansion again, and a SAVED status
     * reloads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status;

            status = Audio368273_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is saved and onCreate restores 0.
        if ( (showingTrackInfo) && (trackInfoView != null) ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action and player type 0 unless bound or binding
     * already, then binds the cache service. It registers the three local receivers only when they
     * are null, so repeated starts do not register twice. The final refresh shows the idle state
     * until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if ( (! serviceBound) && (! bindRequested) ) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev483435.app835361.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set as the binding is asked for, so onStop also releases one that has not
        // connected yet.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, and unregisters the receivers. It
     * then clears cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( (playlistExpandable) && (! Audio368273_PlaylistManager.isSavingOrExpanding(this)) ){
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if connected or binding, and resets both bind flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Colours the controls bar when a real colour arrives and always reapplies the text tint,
     * which can be -1 to fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions are accepted but nothing is done with them.
            if ("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the shared playlist with the
     * persisted modes, resync the service and redraw. NOT_LOADED falls back to expanding. Errors
     * stop the spinner only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before playlist is replaced, so it compares the service list with the
                // list shown until now; a service with no list is also updated.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                // Get the current values for these settings so we can reapply them
                // to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio368273_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Mirror the playlist modes in the UI.
                    updateModeIndicators();

                    // The loaded list is saved right away, so the file carries the reapplied
                    // modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // Start the blink if necessary.
                    if (audioService != null && isPlaybackForPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except there is no explicit save, because the expand
                // request asked the manager to save after expanding; the spinner stops either way.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio368273_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Mirror the playlist modes in the UI.
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev483435.app835361.Audio368273.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorStatus = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {

                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts, but only while the service plays this screen's list, so a
     * screen does not react to another screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackForPlaylist()) return;

            if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears a real title to blank but keeps the no_track text as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                }

                // Rows are redrawn after any state change so each row's playback indicator
                // updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action)) {

                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, a real title is replaced with blank,
                // matching the Stopped state handling above.
                String text = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
                if ( (text == null) || (text.length() == 0) ) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action)) {

                // Get and display the error message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's fields from the worker
         * thread.
         */
        Audio368273 activity;

        /**
         * Checks each row's cache entry in turn and stops early when cancelled. A downloaded flag
         * without the file, or with caching off, is cleared; a DOWNLOADED state without the flag
         * gains the flag if the file exists and otherwise becomes NONE. With the service present,
         * it also starts queued downloads when auto-cache is on, stops PLAYING or STREAMING
         * entries that are not the current track, and marks the current track as streaming,
         * playing or paused. It returns true when anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if ( (currentPlaylist != null) && (activity.audioCacheService != null) ) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {

                    boolean playListMatched = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the lists differ, isCurrentItem is computed against AudioItem.empty(),
                    // and each use of it below is also guarded by playListMatched.
                    AudioItem currentItem = playListMatched ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;

                    for (int i = 0; (i < count) && (!isCancelled()); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.containsFile(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(file, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(file, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Start queued downloads if auto-cache is on; stop tracks
                                // that are no longer the current one.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ( ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playListMatched || !isCurrentItem) ) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            if (playListMatched && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    result = false;

                    for (int i = 0; (i < count) && (!isCancelled()); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;

                            if (activity.audioCacheService.containsFile(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(file, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(file, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService2 = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows only when the task was not cancelled and changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean updated = (Boolean)object;
            if ( (! isCancelled()) && updated && (activity.recyclerView != null) ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
