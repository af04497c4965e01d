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
 * Serves as click listener for the control buttons and as the row click and context-menu listener
 * of PlaylistAdapter, so every row action ends in onItemClick, onCreateContextMenu or
 * onContextItemSelected below.
 */
public class Audio368286 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable is its
     * only user here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background color of the music controls, taken from onToolbarSwatchReady whenever that
     * reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state, and comparisons with the no_track string decide whether a later title may
     * replace it.
     */
    private String statusText;
    /**
     * Set from the binder in serviceConnection and cleared only in onDestroy, so after onStop it
     * can still point at a service this screen is no longer bound to; callers test it for null or
     * use isPlayingCurrentPlaylist before acting.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService from onStart rather than the connection state, and is
     * cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The receiver fields are non-null exactly while their receiver is registered with
     * broadcastManager; onStart creates and registers them, onStop unregisters and clears them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a sync does not run on after the cache
     * binding it reads from is released.
     */
    private Audio368286.CacheSyncTask cacheSyncTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset of the track-info dialog, written by fillShoutcastInfo or
     * RemoteInfoCallback, saved in onSaveInstanceState and read back in onCreate so the dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched, with pendingTask as its fetch; both are cleared when a
     * result or error arrives or the progress dialog is cancelled, and pendingItem is saved so a
     * fetch in progress is started again after recreation.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Restored from instance state; a live stream whose uri equals it skips the stream-info fetch
     * in onPrepareDialog and gets empty info instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it decides whether
     * onCreate loads from file, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and both the playlist and the service are ready, track 0 is played once; every
     * path that acts on it resets it to false, and autoPlayTrack takes precedence over it.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only when needRefreshAction was set as the menu was built;
     * while it is null, showRefreshProgress only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made while refreshMenuItem was null;
     * onCreateOptionsMenu replays it, and it is saved in instance state.
     */
    private boolean showRefreshProgress;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists in onCreate and
     * restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button and by cancelling it,
     * and saved so the dialog is prepared again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist; when the connected service already holds a matching list, this field
     * is switched to the service's own instance so both share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheListener;
    /**
     * Views looked up lazily on first use; titleView and seekBar are set to null in onStop, and
     * titleView also in playTrack, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameRes.
     */
    int appNameRes = -1;
    /**
     * Request type of a ringtone, notification or alarm request in progress (1, 2 or 3), or -1 for
     * none; the same number is used as the runtime permission request code so
     * onRequestPermissionsResult can map it back, and pendingTrackIndex holds the playlist row it
     * applies to.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Placeholder colors until applyToolbarColors runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind that has not connected yet is still
     * released, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu: onCreateContextMenu adds the ringtone, notification,
     * alarm and share entries only when their switch is on, and onContextItemSelected checks the
     * switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase: true means the next blink step makes the current time visible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * there, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing once both the playlist and the service are ready, taken from the
     * AutoPlayTrack intent extra; -1 means none and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Adopts the service, reconciles its playlist with the screen's one and then runs any
        // pending auto-play; a matching non-empty service list wins so a track already playing
        // keeps its state, otherwise the screen's list is handed to the service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceReference; its get() may yield null,
            // which every check below allows for.
            Audio368286.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio368286.this.serviceBound = true;
            Audio368286.this.updateSeekBarState();
            // A service paused on this playlist restarts the blinking time display, so the paused
            // state is visible right after reconnecting.
            if (Audio368286.this.audioService != null && Audio368286.this.isPlayingCurrentPlaylist()
                    && Audio368286.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio368286.this.startBlinking();
            }

            if (Audio368286.this.playlist != null && Audio368286.this.audioService != null) {
                Playlist pl = Audio368286.this.audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // The service's list replaces the screen's one only when matches says they are
                    // the same playlist; a non-matching non-empty list is left in the service
                    // untouched.
                    if (Audio368286.this.playlist.matches(pl)) {
                        Audio368286.this.playlist = pl;
                        Audio368286.this.audioService.startIndex = 0;
                        // setAutoPlay(false) keeps the service from starting playback just
                        // because this screen connected.
                        Audio368286.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio368286.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one simply receives the screen's
                    // list, and autoplay is switched off so nothing starts from the hand-over
                    // alone.
                    Audio368286.this.audioService.setPlaylist(Audio368286.this.playlist);
                    Audio368286.this.audioService.startIndex = 0;
                    Audio368286.this.audioService.setAutoPlay(false);
                }

                // An explicit auto-play row takes precedence over refreshPending, and both are
                // consumed here so refreshPlaylistView does not start them a second time.
                if (Audio368286.this.autoPlayTrack >= 0) {
                    Audio368286.this.playTrack(Audio368286.this.autoPlayTrack);
                    Audio368286.this.autoPlayTrack = -1;
                    Audio368286.this.refreshPending = false;
                } else if (Audio368286.this.refreshPending) {
                    Audio368286.this.playTrack(0);
                    Audio368286.this.refreshPending = false;
                }
            }

            // Indicators follow the stored preferences, not the service, so they show the stored
            // modes even when the service kept its own list.
            Audio368286.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its reference until onDestroy.
            Audio368286.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the cache service is told the shared cache file name through selectFile
        // and then given this screen's own cache file name through mergeAndDelete, in that order.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio368286.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio368286.this.cacheServiceBound = true;
            Audio368286.this.audioCacheService.selectFile("audio_cache.dat");
            Audio368286.this.audioCacheService.mergeAndDelete("Audio368286_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio368286.this.cacheServiceBound = false;
            // Clears cacheListener together with the bound flag.
            Audio368286.this.cacheListener = null;
        }
    };
    // Toggles the current time view while playback is paused.
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Visibility 0 is VISIBLE and 4 is INVISIBLE, so the time text keeps its place in the
            // layout while hidden and the controls around it do not shift.
            if (Audio368286.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio368286.this.titleBlinkVisible) {
                    view = Audio368286.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio368286.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                // Flipping after each step alternates visible and invisible on every Blinker tick.
                Audio368286.this.titleBlinkVisible = !Audio368286.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling updater: each run shows the service position and, if the service is still
     * playing, posts itself again one second later, so it stops by itself once playback ends or
     * pauses; updateSeekBarState starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio368286.this.audioService != null) {
                if (Audio368286.this.seekBar != null) {
                    int position = Audio368286.this.audioService.getPosition();
                    // A position of -1 means the service has none to report, and the time text
                    // then shows 0:00.
                    if (position != -1) {
                        Audio368286.this.seekBar.setProgress(position);
                        Audio368286.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio368286.this.seekBar.setProgress(position);
                        Audio368286.this.setCurrentTimeText("0:00");
                    }
                    if (Audio368286.this.audioService.isPlaying()) {
                        Audio368286.this.seekBar.postDelayed(Audio368286.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing text: title, then artist, album and year in parentheses,
     * then the uri for remote items, all passed through the listening_to string. For title "Song",
     * artist "A", no album and year "1999" the inner text is "Song (A, 1999)", and a remote item
     * appends a space and its uri. Without a title the uri alone is used, and a null item gives an
     * empty inner text.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                nowPlayingText = title;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = title + " (";
                    if (haveArtist) {
                        title = nowPlayingText + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }

                        nowPlayingText = title;
                        if (haveYear) {
                            nowPlayingText = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = nowPlayingText + album;
                        nowPlayingText = title;
                        if (haveYear) {
                            nowPlayingText = title + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                // The uri is appended only in the titled branch; an untitled item already shows
                // its uri.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                // Without a title, a non-empty uri becomes the text; a null or empty uri leaves it
                // empty.
                String uri = item.uri;
                title = nowPlayingText;
                if (uri != null) {
                    title = nowPlayingText;
                    if (uri.length() > 0) {
                        nowPlayingText = item.uri;
                    }

                    title = nowPlayingText;
                }

                nowPlayingText = title;
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a track as a sound once write-settings access is known to be granted: it stores the
     * request, then either asks for storage permission (after an explanation dialog when the
     * system asks for one) and returns, leaving the pending fields for onRequestPermissionsResult,
     * or, with the permission already held, performs the request at once and clears them. With the
     * permission held, type 2 for row 5 becomes setAsRingtone(5, TYPE_NOTIFICATION).
     */
    private void setAsSound(int requestType, int trackId) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackId;
        // A result other than 0 (PERMISSION_GRANTED) means storage permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative (cancel) button and -1 the positive (OK) button of
                        // the dialog built by showConfirmDialog; only OK keeps the pending request
                        // alive.
                        switch (which) {
                            case -2:
                                Audio368286.this.pendingRequestType = -1;
                                Audio368286.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The pending type doubles as the request code so the switch in
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio368286.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio368286.this.pendingRequestType);
                                return;
                            default:
                                Audio368286.this.pendingRequestType = -1;
                                Audio368286.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio368286.this.pendingRequestType = -1;
                        Audio368286.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed: the system prompt is shown directly with requestType as the
            // request code, and the pending fields stay set for the result.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // Request types 1-3 map to ringtone types 1, 2 and 4.
        switch (requestType) {
            case 1:
                this.setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
                break;
            // Any other type sets nothing, but the pending fields are still cleared below.
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds under the max-age extra; onCreate passes one day (86400000) normally and 0 when
     * the track-info dialog was showing or being fetched. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.action.LOAD", null, this, Audio368286_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368286_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Info that is null or is the ShoutcastInfo.empty()
     * instance (compared by reference) leaves only the item title and description; otherwise the
     * station name goes under the title after two line breaks, and a block lists online state,
     * current and unique listeners, peak and maximum listeners and bitrate, one per line. Artist,
     * album and year are always cleared here.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastInfo;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // An empty station name keeps the title alone, with no trailing blank lines.
            this.trackInfoTitle = info.getName().length() > 0 ? item.title + newLine + newLine + info.getName() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream-info fetch: the pending fields are cleared at once, and the dialog switch
     * is posted to handler so it runs on the main thread after the current message, which in the
     * onPrepareDialog path means after dialog 3 is on screen and can be removed. The posted step
     * closes dialog 3, fills the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of only hiding it, so a
                    // later showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    Audio368286.this.removeDialog(3);
                    Audio368286.this.fillShoutcastInfo(item, info);
                    Audio368286.this.trackInfoScrollY = 0;
                    Audio368286.this.showingTrackInfo = true;
                    Audio368286.this.showDialog(2);
                    Audio368286.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }

    }

    /** Drops the pending track-info fetch, as a delivered result does */
    void clearTrackInfoRequest() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /** A newly shown track info opens scrolled to the top */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Colors the shuffle button by mode: SEQUENTIAL resets the shuffle icon and uses the inactive
     * color, SHUFFLE keeps the current icon in the active color, and any other mode gets the icon
     * and the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = this.activeIconColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's list, updates the
     * button, stores the mode under PLAYLIST_MODE and shows toastText when non-empty. Switching to
     * SHUFFLE reshuffles the screen's list; the service's list is reshuffled only when there is no
     * screen list or hasSameOrder reports the two orders differ, otherwise it is left as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameOrder(this.playlist))) {
                serviceList.shuffle();
            }
        }

        this.updateShuffleIndicator(newMode);
        // commit writes synchronously, so a getShuffleMode call right after, as in
        // onPrepareOptionsMenu, reads the new value.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", newMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Icon and color per repeat mode: OFF shows the plain repeat icon in the inactive color,
     * ONE_TRACK the repeat-one icon in the active color, ALL_TRACKS the plain icon in the active
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a repeat mode to the service and to the screen's playlist, updates the indicator and
     * stores the mode under REPEAT_MODE for getRepeatMode; toastText is shown only when non-empty,
     * and the menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        this.updateRepeatIndicator(newMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives;
     * dismissing with back or outside the dialog reaches cancelListener instead, so both paths
     * must clear pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The argument means "playing": only when it is true and the service is playing this screen's
     * playlist does pause show and play hide; otherwise play shows. Hidden buttons use 8 (GONE),
     * so the two share one slot, and updatePlayPauseButtons(true) while the service plays a
     * different list still shows play.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean visible = animate && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * The cache service maps the stored file name to a path; without a bound cache service, or
     * with a null or empty name, the file counts as absent.
     */
    private boolean isCachedFileAvailable(String localPath) {
        return this.audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(this.audioCacheService.getCachePath(localPath)).exists();
    }

    /**
     * False for a null uri; while lastBadHtml is null, every non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks through showConfirmDialog for the system write-settings access that canWriteSettings
     * checks. OK opens the system screen for this package with request code 50 and leaves the
     * pending fields set, so onActivityResult can recheck the access and resume setAsSound;
     * cancel, the negative button or back clear the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case -2:
                        Audio368286.this.pendingRequestType = -1;
                        Audio368286.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev483435.app835361"));
                        Audio368286.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio368286.this.pendingRequestType = -1;
                        Audio368286.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio368286.this.pendingRequestType = -1;
                Audio368286.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; a service without a playlist just
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist pl = this.audioService.getPlaylist();
            if (pl != null) {
                Playlist.reset();
                // When the service's list is not equal to the screen's old one but matches the new
                // one, the current track is carried over: the service's index is reused if it
                // still points at the service's current item, otherwise that item is looked up in
                // newPlaylist, first as an item and then by uri. If the service's list does not
                // match the new one, the method returns and the service keeps its own list.
                if (!pl.isEqualTo(this.playlist)) {
                    if (!pl.matches(newPlaylist)) {
                        return;
                    }

                    int trackIndex = pl.getCurrentIndex();
                    // Example: index 3 of the service's list holds the playing item, so 3 is
                    // applied to newPlaylist; had index 3 held another item, finding the playing
                    // item at row 5 of newPlaylist would make 5 current.
                    if (trackIndex == -1 || !AudioItem.areSame(pl.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one outside newPlaylist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service has a list, so
                // savePlaybackState records the service's state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // startIndex is set to 0 after each playlist hand-over in this class.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the first call creates the shared toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means the colors come from the theme: active is the text color of the toolbar theme.
     * Any other value is used as given. Inactive is derived from the toolbar theme and
     * active, or equals active when there is no toolbar theme.
     */
    private void applyToolbarColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.obtainTheme(this, toolbarTheme);
                this.activeIconColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            this.activeIconColor = newColor;
        }

        // With no toolbar theme the inactive color stays equal to the active one.
        this.inactiveIconColor = this.activeIconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.obtainTheme(this, toolbarTheme);
            this.inactiveIconColor = ThemeUtils.getInactiveColor(toolbarContext, this.activeIconColor);
        }

        // Play, pause, previous, next, the title and both time texts take the active color;
        // shuffle and repeat start inactive, and their indicator updates raise them to the active
        // color for modes that are on.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

    }

    /**
     * Sets a playlist row as ringtone, notification or alarm sound by starting SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type. It toasts and stops instead
     * when external storage is not mounted, there is no playlist, the row is invalid, the item is
     * a live stream, or a ringtone is asked for on a device without telephony. The service's
     * outcome arrives as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int trackId, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackId)) {
                    item = this.playlist.getItem(trackId);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = this.hasTelephony();
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looked up on first use and after onStop; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Plays a row: the screen's playlist gets the index, the item is read from the adapter, and
     * when both the item and the service exist the list is handed over and the play action started
     * with TRACK_INDEX. startService comes before bindService so the service keeps running after
     * onStop unbinds. Without a service nothing starts, though the playlist index is already set.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping titleView makes updateSeekBarState replace the title with the new track's
            // text.
            this.titleView = null;
            // The bind reuses the play intent; when already bound, the seek bar is refreshed at
            // once instead of waiting for a connection.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, 1);
            } else {
                this.updateSeekBarState();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Lower-casing "Audio" gives "audio", so the result is always "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a RingtoneManager type: 1 (ringtone), 2 (notification) and 4 (alarm) have labels,
     * while 3 and any other value throw IllegalArgumentException, so callers pass only those three
     * types.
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
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
        }

        return this.getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so instance state and the no_track
     * checks see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Starts a background expansion of the resource-array playlist. A shell playlist with name,
     * source, current modes and the class name as id is stored as the manager's current playlist
     * first, then the EXPAND action carries the resource ids of the file, title, description and
     * type arrays, the file name and a save-after-expanding flag. The refresh item shows progress
     * until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio368286_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio368286/playlist_835361_483435_368286";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // The playlist built directly in onCreate gets this same id.
        expander.id = this.getClass().getName();
        Playlist pl = expander.build();
        Audio368286_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368286_track_files);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368286_track_titles);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368286_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368286_track_types);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368286_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Shows the playlist: the first call creates the adapter with this activity as row click and
     * context-menu listener, later calls only swap its playlist. It then scrolls to the row saved
     * under listIndex and runs a pending auto-play or refresh start, but only when the service is
     * stopped, or paused on another playlist, so a track that is playing is not interrupted. With
     * autoPlayTrack 4 and the service paused on this playlist, nothing starts and the request is
     * still consumed.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio368286);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            boolean playingCurrentPlaylist;
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                // listIndex is written by savePlaybackState from the first fully visible row; 0
                // when nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    playingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads as stopped, or paused on another
                    // playlist.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.refreshPending = false;
                } else if (this.refreshPending) {
                    playingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                        this.playTrack(0);
                    }

                    this.refreshPending = false;
                }
            }
        }

    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences(0), which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev483435.app835361.AudioActivity", 0);
    }

    /**
     * The stored mode comes first, defaulting to OFF when nothing is stored; the playlist, the
     * service and OFF are fallbacks used only when no preferences are available. An unknown stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String prefString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefString);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String pref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(pref);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and the playlist's state and current index; -1 from
     * findFirstCompletelyVisibleItemPosition (no row fully visible) is stored as 0. Called from
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playbackState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }

    }

    /**
     * True only when the service is connected and plays a list that matches this screen's
     * playlist; AudioServiceReceiver, the seek listener and the previous and next buttons depend
     * on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access is not checked, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * 0 is PHONE_TYPE_NONE; a device whose TelephonyManager is unavailable is treated as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        boolean hasTelephony;
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == 0) {
                hasTelephony = false;
            } else {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request waits in
     * showRefreshProgress for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.showRefreshProgress = false;
        } else {
            this.showRefreshProgress = true;
        }

    }

    /**
     * Zeroes the seek bar and time text, looking up the seek bar again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Always clears the deferred request, even when there is no refresh item to collapse.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.showRefreshProgress = false;
    }

    /**
     * Syncs the player bar with the service: when the service plays this screen's playlist, the
     * bar is enabled, sized to the duration, set to the position and the one-second updater
     * started if playing; otherwise the bar is disabled, times and title reset to the no_track
     * state, blinking stopped and the rows redrawn. The seek bar is looked up again on every call.
     */
    private void updateSeekBarState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    int pos;
                    int totalTime;
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A title already on screen is kept unless the title view was dropped or the
                    // title is the no_track placeholder, so an error text set by
                    // AudioServiceReceiver is not overwritten here.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    pos = this.audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTimeText(text);
                    totalTime = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    text = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    this.setTotalTimeText(text);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener is installed on every call; only drags by the user move the
                // time text, and they seek only while this playlist is the one playing.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio368286.this.audioService != null) {
                            if (Audio368286.this.isPlayingCurrentPlaylist()) {
                                Audio368286.this.audioService.seekTo(progress);
                            }

                            Audio368286.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // isPlaying decides between the play and pause buttons.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, filled before the
     * SAVE action starts; the intent itself carries only the file name, and the PLAYLIST_SAVED
     * reply changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.action.SAVE", null, this, Audio368286_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368286_playlist.json");
        Audio368286_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkRunner != null) {
            this.blinkRunner.start();
        }
    }

    /**
     * Visibility is restored only when the time view exists, since blinking may have left it
     * invisible.
     */
    private void stopBlinking() {
        if (this.blinkRunner != null && this.currentTimeView != null) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(0);
        }

    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Row taps play the tapped row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * info entry needs a non-null item, and the ringtone entry needs telephony as well as its
     * switch.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio368286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. When access
     * is now granted and a request is pending, setAsSound resumes it, which may still ask for
     * storage permission; otherwise the request is dropped. super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSound(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control buttons. Play hands the screen's playlist to the service and plays its current row
     * (0 without a playlist); pause and stop send the service's own actions. Previous and next go
     * to the service when it plays this list, and otherwise only move the playlist's selection and
     * redraw the rows without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                // Nothing happens while the service is not connected.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.RepeatMode repeatMode;
                if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Context menu choices: the item id is the row and the group id the action, and -1 as item id
     * or an unknown group goes to super. Ringtone-type groups need their switch and write-settings
     * access, asking for it first when missing. Group 11 downloads and then plays, 12 downloads,
     * 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
     * cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupid = item.getGroupId();
        if (groupid == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(trackIndex);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    // The item is stored before showDialog(3) because onPrepareDialog reads
                    // pendingItem to choose and start the fetch.
                    this.pendingItem = infoItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Set when the action is reported to analytics.
        boolean handled = false;
        switch (groupid) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(1, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(2, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(3, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    AudioItem item1 = null;
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        item1 = this.playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String shareText = this.getNowPlayingText(item1);
                            // An empty text falls back to the listening_to string with the app
                            // name.
                            String currentShare = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : shareText;
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", currentShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // Two separate ids from IdGenerator give the play and load PendingIntents
                        // different request codes, so the system keeps them as distinct
                        // PendingIntents instead of treating one as the other.
                        int requestCode = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String itemTitle = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", pl.id);
                        }

                        // The play intent carries the row, player type 0, the playlist id when
                        // known, the manager's package prefix, the title when non-empty, and a
                        // PendingIntent for the manager's load intent.
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX", Audio368286_PlaylistManager.getPackagePrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audio368286_PlaylistManager.createLoadIntent(this, "Audio368286_playlist.json");
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.download(item2.uri, false, true, playPendingIntent);
                            handled = true;
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(serviceIntent);
                            handled = true;
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(trackIndex);
                    // Only cacheable items that are not live streams are downloaded.
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item2 = this.playlist.getItem(trackIndex);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(trackIndex);
                handled = true;
                break;
            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            case 18:
                // Rewind seeks to 0 when the row is the current track and resets its stored cache
                // progress; for other rows only the cache progress is reset, which needs the cache
                // service. Rows are redrawn when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", item2.uri);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the download-and-play and play choices set handled.
        if (handled) {
            buildEventName();
            this.getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Builds the screen: inflates the music controls stub, wires the buttons to onClick, sets up
     * the list, restores saved state, then obtains the playlist. An expandable playlist is loaded
     * from file through the manager unless a load or expansion is already running, in which case
     * that run's broadcast delivers it; a plain one is built at once from the resource arrays and
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio368286_activity_title);
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The result is used without a null check, so the layout must contain the recycler view.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean showingDetailView;
        if (savedInstanceState != null) {
            // showingDetailView is true when the info dialog was showing or a fetch was in
            // progress; it sets the load age to 0 below.
            showingDetailView = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingDetailView;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingDetailView = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDetailView = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // getIntent returns the starting intent again after recreation, so the AutoPlayTrack
            // extra is read on every creation.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        if (!Audio368286_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio368286_track_types, R.array.Audio368286_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed when the info dialog was showing or being
                // fetched.
                long maxAgeForLoad = !this.showingTrackInfo && !showingDetailView ? 86400000L : 0L;
                this.loadPlaylist(maxAgeForLoad);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio368286/playlist_835361_483435_368286";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio368286_track_files, R.array.Audio368286_track_titles, R.array.Audio368286_track_descriptions, R.array.Audio368286_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = this.getShuffleMode();
                filledExpander.repeatMode = this.getRepeatMode();
                filledExpander.id = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // During a running load or expansion the flags restored from savedInstanceState are
            // kept; only a fresh start recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio368286_track_types, R.array.Audio368286_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio368286_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        this.setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colors are applied until onToolbarSwatchReady supplies swatch colors.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog built on trackInfoView and 3 the indeterminate
     * progress dialog shown while details are fetched. Each is created once and prepared in
     * onPrepareDialog on every show; removeDialog(3) elsewhere makes the next showDialog(3) create
     * it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio368286.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio368286.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item; with no task it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio368286.this.pendingTask != null) {
                            Audio368286.this.pendingTask.cancel(true);
                            Audio368286.this.pendingTask = null;
                            Audio368286.this.pendingItem = null;
                            Audio368286.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its own icon, or removed
     * when hidden. The refresh item is kept only when needRefreshAction is set, and a progress
     * request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels a fetch still in progress and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Refresh saves the list position and starts an expansion. The shuffle choices
     * apply their mode but report false, so super also handles them, and the repeat choices apply
     * only with a playlist. Share prefers the service's now-playing text, appending the uri of a
     * remote current item, then the playlist's current item, then the app name; goto_current_track
     * only toasts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder counts as no title, so it never ends up in shared
                    // text.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText;
                if (nowPlaying.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                } else {
                    shareText = nowPlaying;
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section and hides its heading, line and text with 8 (GONE) when the
     * field is null or empty, so an empty section leaves no gap. Dialog 3 starts the fetch for
     * pendingItem: stream info for a live stream unless its uri equals lastBadHtml, asset metadata
     * read from the asset file for bundled items, remote metadata otherwise; each fetch reports
     * through a callback that ends in dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after layout has sized the new text;
                            // scrolling before layout would be clamped to the top.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Audio368286.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the fetch and shows the dialog with empty
                    // stream info.
                    if (this.isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
                    if (!item.isAsset()) {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.pendingTask = task;

                        try {
                            String assetPath = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetName;
                            // Assets of a playlist with a folder live under folder/uri; a null or
                            // empty folder uses the uri itself as the asset name.
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetPath;
                            } else {
                                assetName = assetPath;
                            }

                            // openFd throws for a missing asset or one stored compressed, which
                            // the catch below handles.
                            AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the pending fields are cleared and ErrorRunnable is
                            // posted, which closes the progress dialog and toasts.
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ErrorRunnable(this, item));
                            }
                        }
                    }
                }
            } else if (this.handler != null) {
                // Showing dialog 3 without an item closes it again through NullItemRunnable.
                this.handler.post(new NullItemRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; ONE_TRACK and
     * ALL_TRACKS map to their own entries and every other repeat mode to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int idToCheck = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the request types from setAsSound. 0 is PERMISSION_GRANTED, and an
     * empty result array counts as denied. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to this screen an expandable playlist is refreshed by the manager's stored status:
     * EXPANDED starts a new expansion, SAVED a reload with a one-day age limit, and any other
     * status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio368286_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks the configuration-change path until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The info dialog's scroll offset is
     * captured from the live view only while the dialog shows; otherwise the key is left out and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reconnects the screen: reads the player type, binds the audio service with the START action
     * unless a bind is done or under way, binds the cache service, registers the three local
     * receivers, then updates the player bar, which shows the disconnected state until
     * onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev483435.app835361.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
            // 1 is BIND_AUTO_CREATE; serviceBinding is set first, so a second onStart before the
            // connection arrives does not bind twice.
            this.bindService(intent, this.serviceConnection, 1);
        }
        // cacheServiceBound is set as the binding is asked for, so onStop also releases one that
        // has not connected yet.
        if (!this.cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
            this.cacheServiceBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers listen on the local broadcast manager, so only broadcasts sent inside this app
        // through it arrive.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio368286.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio368286.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio368286.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateSeekBarState();
    }

    /**
     * Releases what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * receivers, drops the cached title and seek bar views and hides the refresh progress.
     * Bindings end here rather than in onDestroy, so every onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio368286_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A color other than -1 becomes the music controls background, and textColor goes to
     * applyToolbarColors, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; it reads the action but
     * changes no state for either.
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
     * Handles playlist manager replies. LOADED and EXPANDED take the manager's current playlist,
     * give it the stored repeat and shuffle modes, pass it to syncServicePlaylist, show it and
     * update the indicators, and LOADED also saves it and refreshes the player bar. NOT_LOADED
     * starts an expansion instead. An ERROR whose status is ERROR_EXPANDING hides the refresh
     * progress; SAVED and other statuses change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingFromOld = true;
            if ("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingFromOld stays true only when the service is connected and has no playlist
                // or one matching the screen's old list; then the new list is handed to the
                // service after the sync. A service holding a non-matching list gives false and is
                // left alone.
                if (Audio368286.this.audioService == null || Audio368286.this.audioService.getPlaylist() != null
                        && !Audio368286.this.audioService.getPlaylist().matches(Audio368286.this.playlist)) {
                    playingFromOld = false;
                }
                // The modes are read from preferences before the swap, so the newly loaded list
                // cannot override the stored choice.
                Playlist.RepeatMode oldRepeat = Audio368286.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffle = Audio368286.this.getShuffleMode();
                Playlist newPlaylist = Audio368286_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio368286.this.playlist = newPlaylist;
                    Audio368286.this.playlist.repeatMode = oldRepeat;
                    Audio368286.this.playlist.shuffleMode = oldShuffle;
                    Audio368286.this.syncServicePlaylist(Audio368286.this.playlist);
                    Audio368286.this.refreshPlaylistView();
                    Audio368286.this.updateModeIndicators();
                    Audio368286.this.savePlaylist();
                    if (playingFromOld) {
                        Audio368286.this.audioService.setPlaylist(Audio368286.this.playlist);
                        Audio368286.this.audioService.startIndex = 0;
                    }

                    Audio368286.this.updateSeekBarState();
                    // Blinking restarts if the service is paused on the newly installed list.
                    if (Audio368286.this.audioService != null && Audio368286.this.isPlayingCurrentPlaylist()
                            && Audio368286.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio368286.this.startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio368286.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio368286.this.audioService == null || Audio368286.this.audioService.getPlaylist() != null
                        && !Audio368286.this.audioService.getPlaylist().matches(Audio368286.this.playlist)) {
                    playingFromOld = false;
                }
                Playlist.RepeatMode oldRepeat = Audio368286.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffle = Audio368286.this.getShuffleMode();
                Playlist newPlaylist = Audio368286_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio368286.this.playlist = newPlaylist;
                    Audio368286.this.playlist.repeatMode = oldRepeat;
                    Audio368286.this.playlist.shuffleMode = oldShuffle;
                    Audio368286.this.syncServicePlaylist(Audio368286.this.playlist);
                    Audio368286.this.refreshPlaylistView();
                    Audio368286.this.updateModeIndicators();
                    if (playingFromOld) {
                        Audio368286.this.audioService.setPlaylist(Audio368286.this.playlist);
                        Audio368286.this.audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager supplied no playlist.
                Audio368286.this.hideRefreshProgress();
                return;
            }

            if (!"com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev483435.app835361.Audio368286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusTxt = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
                if (statusTxt != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTxt);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio368286.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Takes no action on any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playback broadcasts from the service, each ignored unless the service plays this screen's
     * playlist. STATE_CHANGED maps the state to buttons, seek bar, title and blinking and then
     * redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows its message as the title; TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio368286.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new track's text and the pause button and zeroes the
                    // time while the track loads.
                    case Preparing:
                        if (Audio368286.this.audioService != null) {
                            Audio368286.this.setTrackTitle(Audio368286.this.audioService.getNowPlayingText());
                        }

                        Audio368286.this.updatePlayPauseButtons(true);
                        Audio368286.this.stopBlinking();
                        if (Audio368286.this.seekBar != null) {
                            Audio368286.this.seekBar.setProgress(0);
                        }

                        Audio368286.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                        Audio368286.this.resetSeekBar();
                        Audio368286.this.updatePlayPauseButtons(false);
                        Audio368286.this.stopBlinking();
                        if (Audio368286.this.statusText != null && !Audio368286.this.statusText.equals(Audio368286.this.getString(R.string.no_track))) {
                            Audio368286.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second
                        // updater.
                        Audio368286.this.updateSeekBarState();
                        Audio368286.this.updatePlayPauseButtons(true);
                        Audio368286.this.stopBlinking();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        Audio368286.this.updatePlayPauseButtons(false);
                        Audio368286.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio368286.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio368286.this.seekBar != null) {
                    int seekTo = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
                    Audio368286.this.seekBar.setProgress(seekTo);
                    Audio368286.this.setCurrentTimeText(TimeFormatter.format(seekTo));
                }
                return;
            }

            if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a non-empty one is blanked while
                // the service is stopped, unless the title already shows the placeholder.
                if (titleText != null && titleText.length() != 0) {
                    if (Audio368286.this.audioService != null && Audio368286.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio368286.this.statusText != null
                            && !Audio368286.this.statusText.equals(Audio368286.this.getString(R.string.no_track))) {
                        titleText = "";
                    }
                } else {
                    titleText = Audio368286.this.getString(R.string.no_track);
                }

                Audio368286.this.setTrackTitle(titleText);
                return;
            }

            if (!"com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    Audio368286.this.setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services both callbacks read.
         */
        Audio368286 activity;

        /**
         * Runs on a worker thread and reads the activity's playlist and services directly. For
         * each playlist item known to the cache it reconciles the downloaded flag with the file on
         * disk and CacheSettings.isCacheEnabled, starts queued downloads when isQueueEnabled
         * allows, stops leftover PLAYING or STREAMING states on items not playing, and marks the
         * service's current item STREAMING, PLAYING or PAUSED. isCancelled is checked before each
         * item, and the result is true when any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean cacheUpdated = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean haveNetwork = CacheSettings.isCacheEnabled();
                boolean networkAllowed = CacheSettings.isQueueEnabled();
                if (this.activity.audioService != null) {
                    boolean soundPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the playing
                    // item.
                    AudioItem playingItem = soundPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playListLength = this.activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < playListLength && !this.isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean itemIsPlaying = playlistItem.matches(playingItem);
                            if (this.activity.audioCacheService.containsFile(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only while there is a
                                    // network and its file still exists on disk. Losing either one
                                    // clears the flag.
                                    if (!(haveNetwork && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveNetwork && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start only when isQueueEnabled is true and the item
                                // is cacheable and not a live stream.
                                if (networkAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!soundPlaying || !itemIsPlaying)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The service's current item gets the state matching the player,
                            // STREAMING or PLAYING while playing and PAUSED while paused; in any
                            // other player state it is left as it is.
                            if (soundPlaying && itemIsPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service there is no current track, so only the
                    // downloaded and DOWNLOADED reconciliation runs.
                    int playListLength = this.activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < playListLength && !this.isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (this.activity.audioCacheService.containsFile(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (haveNetwork && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (haveNetwork && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // The flag is boxed so onPostExecute can unbox it from the Object result.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows on the main thread when the sync changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes a stream-info fetch's result to showTrackInfo, which does the dialog work on the main
     * thread.
     */
    static final class StreamInfoCallback implements PendingAsyncTaskCallback {
        final Audio368286 activity;
        final AudioItem item;

        StreamInfoCallback(Audio368286 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTaskResult(int resultType, Object result) {
            this.activity.showTrackInfo(this.item, (ShoutcastInfo) result);
        }
    }

    /**
     * Handles a metadata fetch result: the pending fields are cleared at once, then on the main
     * thread each of title, artist, album and year falls back to the item's own value when the
     * fetched one is null or empty, and dialog 3 is replaced by dialog 2. A null result uses the
     * item's values for all four.
     */
    static final class RemoteInfoCallback implements PendingAsyncTaskCallback {
        final Audio368286 activity;
        final AudioItem item;

        RemoteInfoCallback(Audio368286 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTaskResult(int resultType, Object result) {
            final TrackMetadata audioInfo = (TrackMetadata) result;
            this.activity.pendingTask = null;
            this.activity.pendingItem = null;
            this.activity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String title = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    if (audioInfo != null) {
                        title = audioInfo.title;
                        artist = audioInfo.artist;
                        album = audioInfo.album;
                        year = audioInfo.year;
                    }

                    if (title == null || title.length() == 0) {
                        title = RemoteInfoCallback.this.item.title;
                    }

                    if (artist == null || artist.length() == 0) {
                        artist = RemoteInfoCallback.this.item.artist;
                    }

                    if (album == null || album.length() == 0) {
                        album = RemoteInfoCallback.this.item.album;
                    }

                    if (year == null || year.length() == 0) {
                        year = RemoteInfoCallback.this.item.year;
                    }

                    Audio368286 activity = RemoteInfoCallback.this.activity;
                    activity.removeDialog(3);
                    activity.trackInfoTitle = title;
                    activity.trackInfoArtist = artist;
                    activity.trackInfoAlbum = album;
                    activity.trackInfoYear = year;
                    // An empty stream block makes onPrepareDialog hide that section.
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = RemoteInfoCallback.this.item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            });
        }
    }

    /**
     * Posted when the asset could not be opened; the pending fields were already cleared, so it
     * only closes the progress dialog and shows the no-info toast.
     */
    static final class ErrorRunnable implements Runnable {
        final Audio368286 activity;
        final AudioItem item;

        ErrorRunnable(Audio368286 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.showToast(this.activity.getString(R.string.error_no_track_info_for_item));
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item: closes it, clears any pending fetch and
     * toasts.
     */
    static final class NullItemRunnable implements Runnable {
        final Audio368286 activity;

        NullItemRunnable(Audio368286 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.pendingTask = null;
            this.activity.showToast(this.activity.getString(R.string.error_no_track_info_for_item));
        }
    }
}
