/*
 * Shows one audio playlist in a RecyclerView under a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, times and a title line), and drives a bound AudioService by sending
 * it start intents. Playback state comes back through local broadcasts that AudioServiceReceiver
 * turns into UI updates. A list whose resource arrays need expanding is loaded, expanded and saved
 * by Audio368270_PlaylistManager. PlaylistManagerReceiver takes each finished list, merges it with
 * the service's list in syncServicePlaylist and refreshes the rows. onStart binds both services
 * and registers the three receivers; onStop unbinds, unregisters and saves, so the shared fields
 * audioService, cacheService and playlist are re-read whenever the activity becomes visible again.
 * Row context menus open track-info dialogs fed by async fetches, set ringtone, notification or
 * alarm sounds after a permission chain, share text, and start cache downloads.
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
 * Implements three listeners: the activity receives control-bar clicks, row taps and row
 * context-menu building from PlaylistAdapter, so every row action ends up in onItemClick,
 * onCreateContextMenu or onContextItemSelected below.
 */
public class Audio368270 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background color from the toolbar swatch, painted behind the music controls layout when the
     * swatch is not -1.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is requested, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected.
     */
    private boolean serviceBinding;
    /**
     * Also cleared by the cache connection's onServiceDisconnected, so the next onStart binds
     * again.
     */
    private boolean cacheBound;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; other code
     * compares it with the no_track string to decide whether a new title may replace it, and it is
     * saved across restarts.
     */
    private String statusText;
    /**
     * Null until audioConnection connects and again after onDestroy; every use checks it first,
     * and it stays set across onStop.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; cacheFileExists and the cache menu actions fall back to start
     * intents for AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Local broadcast manager, obtained in onCreate; all three receivers are registered on it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart to
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog should be up; cleared by its OK button or cancel, saved
     * across restarts, and it makes onCreate ask for a zero max age when loading the list.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view; captured in onSaveInstanceState, applied
     * in onPrepareDialog, and reset to 0 for every newly fetched result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog shows; a null or empty one hides that section
     * with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not looked up yet; onCreate resolves it once through AppInfo, and the share actions
     * use it for the fallback text.
     */
    int appNameRes = -1;
    /**
     * The activity's own list. It may be replaced by the service's list on connect, or by the list
     * a PlaylistManager broadcast delivers.
     */
    private Playlist playlist;
    private PlaylistLoader playlistTask;
    private CacheSyncTask cacheTask;
    /**
     * Item whose track info is being fetched. It is set before showing the progress dialog, read
     * when that dialog is prepared, cleared when a result or failure arrives, and parcelled across
     * restarts so the fetch resumes.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so onDestroy or cancelling the progress dialog can cancel it.
     */
    MetadataTask infoTask;
    /**
     * Inflated once when the info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True when the list must come from PlaylistManager instead of being built directly; it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection starts track 0 once both the list and the
     * service exist, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-config instance is retained and set false again in onPause.
     */
    private boolean configChanging;
    /**
     * Uri of the last live stream whose info fetch returned no ShoutcastInfo; isNewHtml makes
     * later requests for that uri skip the fetch. Written from the fetch result callback and saved
     * across restarts.
     */
    volatile String lastBadHtml;
    /**
     * Request code (1 to 3) and row position carried through the storage-permission and
     * write-settings flows; -1 means no request, and each exit path of those flows resets both.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only for expandable playlists, and saved across
     * restarts.
     */
    private boolean refreshNeeded;
    /**
     * Null when the menu has not been created or the refresh item was removed; start and stop of
     * the animation check it.
     */
    private MenuItem refreshItem;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and active indicators; applyToolbarTheme recomputes both tints
     * from the toolbar theme or swatch.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * The ringtone, notification and alarm flags gate both whether onCreateContextMenu adds the
     * entry and whether onContextItemSelected acts on it; all three start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the row share entry; shareVisible decides whether the toolbar share item
     * is kept and shown as an action.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blinker tick to alternate the current-time text between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so posted
     * runnables run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshList or onServiceConnected first has both a playlist and a service consumes it and
     * resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. A title gets its non-empty album, artist and year in
     * parentheses, in that order and comma-separated; e.g. title "Song", album "A", no artist,
     * year "1999" gives "Song (A, 1999)". A remote item then gets its uri after a space. With no
     * title only the uri is used. The result is always wrapped in the listening_to string, even
     * when the name is empty.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String itemName = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The opening parenthesis is added only when at least one of the three parts
                // exists, so a bare title stays "Song" without empty brackets.
                if (hasAlbum || hasArtist || hasYear)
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
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                itemName = title;

                // The uri is appended only in the titled branch; the untitled branch already uses
                // the uri as the whole name, so it never appears twice.
                if (item.isRemote())
                {
                    if (itemName.length() > 0)
                    {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
            }
            else
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    itemName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemName);
    }

    /**
     * First step of setting a sound once settings may be written. The request is remembered in
     * pendingType and pendingTrack. With storage write permission already granted the sound is set
     * at once and the pending state cleared. Otherwise permission is requested with the type as
     * request code, so onRequestPermissionsResult can map the answer back to a sound type and read
     * the row from pendingTrack.
     */
    private void requestSetSoundPermission(int type, int position)
    {
        pendingType = type;
        pendingTrack = position;

        // If we have permission to write files, set the ringtone or notification
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // The three request codes map one-to-one onto RingtoneManager types; any other type
            // sets nothing but still clears the pending state.
            switch (type)
            {
                case REQUEST_AUDIO_FILE_PERMISSION_FOR_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_AUDIO_FILE_PERMISSION_FOR_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_AUDIO_FILE_PERMISSION_FOR_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }

        // Otherwise request permission from the user
        else
        {
            // Do we need to display a rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                // Confirm that the user wants to request permission
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            // Handle button clicks
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still equals the type passed in, so it
                                        // serves as the request code here.
                                        ActivityCompat.requestPermissions(Audio368270.this, new String []{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    // Any button other than OK falls through to the negative case
                                    // and drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back or an outside tap also drops the request, so no stale row
                                // is used later.
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            }

            // Otherwise request the permission directly
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON list, passing maxAgeMillis in its max-age extra;
     * callers pass 86400000 (24 hours in ms) or 0. The answer arrives later as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED on playlistReceiver, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent in = new Intent("com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.action.LOAD",
                null,
                this,
                Audio368270_PlaylistManager.class);

        in.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368270_playlist.json");
        in.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(in);
    }

    /**
     * Fills the trackInfo fields for a stream. When info is neither null nor the object
     * ShoutcastInfo.empty() returns, the title gets the station name after a blank line, and the
     * shoutcast text holds five lines: online status, current and unique listeners, peak, max and
     * bitrate. Artist, album and year are blanked so those sections hide, and the description
     * comes from the item.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info)
    {
        String text;

        if (info != null && info != ShoutcastInfo.empty())
        {
            String sep = System.getProperty("line.separator");

            // With a station name the title is item title, two line separators, then the name;
            // with an empty name it is the item title alone.
            trackInfoTitle = info.getName().length() > 0 ? item.title + sep + sep + info.getName() : item.title;

            text = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;

            text += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + sep;

            text += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + sep;

            text += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + sep;

            text += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            text = "";
        }

        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Common end of every info fetch. It clears the pending request immediately, then posts the
     * dialog work so it runs on the UI thread: the progress dialog is removed before the info
     * dialog is shown, and the fields are filled before showDialog so onPrepareDialog reads the
     * new values.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            fillShoutcastInfo(item, info);

                            // Each new result starts at the top, unlike a restored dialog, which
                            // keeps its saved offset.
                            trackInfoScrollY = 0;

                            // Show the dialog
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /** Drops the pending track-info fetch, as a delivered result does */
    void clearTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    /** A newly shown track info opens scrolled to the top */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL, and any unexpected mode, resets the shuffle icon and dims it; SHUFFLE only
     * changes the tint and keeps whichever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch(mode)
            {
                default:
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reshuffles the activity's list. The service's list is reshuffled only when hasSameOrder
     * reports an order different from the activity's. The mode is saved with commit, which writes
     * synchronously, and the toast appears only for non-empty status text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            // With no activity list, same is false, so a SHUFFLE request always reshuffles the
            // service's list.
            boolean same = playlist != null && audioServicePlaylist.hasSameOrder(playlist);
            if (mode == Playlist.ShuffleMode.SHUFFLE && !same)
                audioServicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active tint,
     * ALL_TRACKS the plain icon in the active tint; any other value is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch(mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the activity list, whichever exist, updates the
     * icon, stores the mode under KEY_REPEAT_MODE with a synchronous commit, and shows a toast
     * only for non-empty status. Menu callers pass null, so only the toolbar button toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status)
    {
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
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    /**
     * Both buttons share one click listener, so the listener must tell OK from Cancel by the which
     * argument; the cancel listener covers back presses and outside taps, which produce no button
     * click.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Keeps exactly one of play and pause visible. Pause is shown only when asked for and the
     * service is playing this activity's list, so playback of another list always shows play here.
     * Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path getCachePath
     * builds exists on disk; with no cache service every file counts as missing.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null uri or the uri recorded in lastBadHtml; only its result in onPrepareDialog
     * decides whether a stream fetch runs.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user before opening the system screen for this package's write-settings permission.
     * The result comes back to onActivityResult under REQUEST_MODIFY_SYSTEM_SETTINGS, which
     * rechecks and continues with requestSetSoundPermission using the remembered type and row.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingType = type;
        pendingTrack = position;

        // Explain why it's required and allow the user to cancel
        String message = getString(R.string.write_settings_permission_request);

        // Confirm that the user wants to request permission
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    // Handle button clicks
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to write settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri packageUri = Uri.parse("package:com.mivorio.dev483435.app835361");
                                intent.setData(packageUri);
                                Audio368270.this.startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    // Hands the loaded playlist to the running AudioService, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist loadedList)
    {
        // Does nothing unless the service is bound and a list was loaded. If the service holds a
        // list that is neither isEqualTo the playlist field nor matches loadedList, the
        // method returns and the service keeps its own list. Otherwise the loaded list takes over
        // the service's current track and playback state and replaces the service's playlist.
        if (audioService != null && loadedList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();

                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if (!servicePlaylist.matches(loadedList))
                    {
                        return;
                    }

                    // Get the index of the currently playing track in the playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the item at that index is the
                    // service's current item; otherwise the current item is looked up in the
                    // loaded list, by item and then by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedList.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                // Fall back to matching by uri.
                                currentIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // A lookup that found nothing gives -1, which fails isValidIndex, so the
                    // loaded list keeps its own current index.
                    if (loadedList.isValidIndex(currentIndex))
                    {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }

                // Reached both when the service list isEqualTo the activity list and after a
                // successful match, so the loaded list carries the service's playback state either
                // way.
                loadedList.playbackState = audioService.getPlaybackState();
            }

            // Swap playlists in the running AudioService.
            audioService.setPlaylist(loadedList);
            // Each playlist handed to the service starts with a start index of zero.
            audioService.startIndex = 0;
        }
    }

    /**
     * Below API 23 (M) there is no runtime check and the answer is always true; from M on it asks
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Ignores null or empty text. The first call creates the shared Toast with empty text; later
     * calls only swap the text and show it again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Like the other text setters, finds the view on first use and caches it; onStop does not
     * clear this one.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView!= null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The argument is a text color, not a background: -1 means read the text color of the toolbar
     * theme attribute, and a missing theme (resId 0) leaves activeTint as it was. The inactive
     * tint is derived from that theme and the active tint, or equals it without a theme. Play,
     * pause, previous, next and the time and title texts get the active tint; shuffle and repeat
     * start dimmed until their indicator methods run again.
     */
    private void applyToolbarTheme(int backgroundColor)
    {
        if (backgroundColor == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
            }
        }
        else
        {
            activeTint = backgroundColor;
        }

        inactiveTint = activeTint;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resId), activeTint);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(activeTint);
        }

        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null)
        {
            currentText.setTextColor(activeTint);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null)
        {
            totalText.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and for ringtones the device has a phone. Each failure shows a long
     * toast; success hands item, folder and type to SetRingtoneService. type must be one of the
     * three RingtoneManager constants, because getSoundTypeName throws for any other value on the
     * error paths.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    // If it's a live stream, don't allow the user to set the ringtone.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }

                    // If this device does not have a phone, don't allow the ringtone to be set.
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    // Otherwise allow it
                    else
                    {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * True only when both the service and the activity list exist and the activity list matches
     * the service's list; most UI updates depend on this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            Playlist service = audioService.getPlaylist();
            result = playlist.matches(service);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone, which
     * hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists; if the menu is not built yet
     * the flag stays true and onCreateOptionsMenu calls this again.
     */
    private void startRefreshAnimation()
    {
        startProgressWhenReady = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView!= null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so later no_track comparisons
     * and the saved state still see it.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this list, the seek bar is
     * enabled with the track duration as maximum, position and times are shown (-1 reads as
     * "0:00"), the progress loop starts if playing, and a seek listener is attached. Otherwise
     * everything resets to the no-track state and the rows are redrawn. The seek bar is looked up
     * again on every call because onStop clears it.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the status only when there is no cached view,
                    // no status or the no_track text, so an error message already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second loop in progressUpdater, which keeps
                        // rescheduling itself only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count. A seek is sent only when the service plays this
                        // list, but the time text follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Builds an empty playlist description (name, automatic source, saved shuffle and repeat
     * modes, class name as id) and stores it as the manager's current list. It then sends EXPAND
     * with the resource arrays for files, titles, descriptions and types and asks for a save
     * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent in = new Intent(
                "com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio368270_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio368270/playlist_835361_483435_368270";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.id = this.getClass().getName();

        Playlist playlist = builder.build();

        // Set before the intent is sent, so the manager already has the description when EXPAND
        // arrives.
        Audio368270_PlaylistManager.setCurrentPlaylist(playlist);

        in.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio368270_track_files);

        in.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio368270_track_titles);

        in.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio368270_track_descriptions);

        in.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio368270_track_types);

        in.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
                "Audio368270_playlist.json");

        in.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(in);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later, scrolls to the row
     * saved by savePlaybackState, then consumes any pending autoplay. The service starts a track
     * only when it is stopped, or paused on a different list. Playing, or paused on this list, is
     * left alone, yet the request is dropped either way.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368270));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore last position
        SharedPreferences settings = getPreferences(0);
        if (settings != null)
        {
            int lastIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }

        if (playlist != null && audioService != null)
        {
            // If autoplay is enabled, play the requested track, if it exists.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }

            // Otherwise, start playing the playlist immediately.
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Mode-private named preferences holding the shuffle and repeat modes under KEY_PLAYLIST_MODE
     * and KEY_REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev483435.app835361.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Whenever preferences exist the stored name, or "OFF" by default, decides the mode, so the
     * playlist and service fallbacks apply only when getPrefs returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeString = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode != null)
        {
            return mode;
        }
        else if (playlist != null)
        {
            return playlist.repeatMode;
        }
        else if (audioService != null)
        {
            return audioService.getRepeatMode();
        }
        else
            return Playlist.RepeatMode.OFF;
    }

    /**
     * Same rules as getSavedRepeatMode: the stored name or "SEQUENTIAL" wins whenever preferences
     * exist, and an unknown name throws from valueOf.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String modeString;

        if (prefs != null)
        {
            modeString = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode != null)
        {
            return mode;
        }
        if (playlist != null)
        {
            return playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            return audioService.getShuffleMode();
        }
        else
            return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row as listIndex, with NO_POSITION (no such row, e.g. an empty
     * list) stored as 0. When a list exists it also saves its playback state name and current
     * index. commit writes synchronously before onPause returns; nothing is saved without a layout
     * manager.
     */
    private void savePlaybackState()
    {
        // Save the list view position
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences settings = getPreferences(0);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the list through the manager's static slot before sending SAVE, because the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent in = new Intent(
                "com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.action.SAVE",
                null,
                this,
                Audio368270_PlaylistManager.class);

        in.putExtra(
                "com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME",
                "Audio368270_playlist.json");

        Audio368270_PlaylistManager.setCurrentPlaylist(playlist);

        startService(in);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the activity list's index, then, if the adapter has an item there and the service
     * exists, hands the list to the service with autoplay off and sends a play intent carrying
     * TRACK_INDEX. If the service is not bound, the same intent is used to bind and the UI
     * refreshes on connect; otherwise it refreshes now. With no service only the index moves.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent in = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            in.putExtra(
                    "com.mivorio.dev483435.app835361.extra.TRACK_INDEX",
                    position);

            startService(in);

            // Dropping the cached title view makes the next setTitleText look it up again, and
            // lets refreshPlayerUi replace the old status with the service's title.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(in, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio368270_activity_title);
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

    /**
     * Copies the service position into the seek bar and time text once a second. It stops
     * rescheduling when the service stops playing, when the service is null, or when onStop has
     * cleared seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Acts only when the time view has been cached; it stops the blinker and makes the time
     * visible again, since the blinker may have left it invisible.
     */
    private void stopBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0 )
            return;

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list. STATE_CHANGED
     * drives the buttons, time, title and blink per state and then redraws all rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // for an unknown name or a null one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is cleared only if it is not already the no_track text, so
                        // that text is kept after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text blanks the
                // title unless it already reads no_track, matching the Stopped case above.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }

                setTitleText(title);
            }
            else if (!"com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    /**
     * Handles PlaylistManager results. A loaded or expanded list becomes the activity's list with
     * the saved modes, is merged into the service, shown, and the indicators refreshed. A missing
     * saved list starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old activity list. No service list gives true; a service playing some other
                // list gives false, leaving that playback alone.
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio368270_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the loaded list back after modes and service state were applied to
                    // it; the expanded case below does not, since the expand request already asked
                    // for a save.
                    savePlaylist();

                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio368270_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager had no list to deliver, so the animation never stays
                // on after an expansion finishes.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and marks the cache
     * state of the track now playing. It returns Boolean dirty, and onPostExecute redraws the rows
     * when something changed and the task was not cancelled. The activity field must be set before
     * execute, and cancellation is checked once per item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio368270 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isQueueEnabled();

                if (activity.audioService != null)
                {
                    boolean onThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row matches as the playing track.
                    AudioItem audioItem = onThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String assetFileName = playlistItem.uri;
                            boolean isOnThisTrack = playlistItem.matches(audioItem);

                            if (activity.cacheService.containsFile(assetFileName))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(assetFileName);
                                // A record flagged downloaded keeps the flag only while caching is
                                // on and its file exists; e.g. with caching turned off every
                                // downloaded flag is cleared and the pass reports a change.
                                if (cacheItem.downloaded)
                                {
                                    if (!(useCache && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        // Mark it as not downloaded
                                        activity.cacheService.setDownloaded(assetFileName, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (useCache && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        // Mark it as downloaded
                                        activity.cacheService.setDownloaded(assetFileName, true);
                                    }
                                    else
                                    {
                                        // Mark it as not downloaded
                                        activity.cacheService.setStatus(assetFileName, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only while queueing is enabled and
                                // the item is cacheable and not a live stream.
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING)
                                        && (!onThisPlaylist || !isOnThisTrack))
                                {
                                    activity.cacheService.setStatus(assetFileName, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it unchanged.
                            if (onThisPlaylist && isOnThisTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(assetFileName, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(assetFileName, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(assetFileName, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }

                // No audio service, just make sure our downloaded files are where they should be.
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String assetFileName = playlistItem.uri;

                            if (activity.cacheService.containsFile(assetFileName))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(assetFileName);
                                if (cacheItem.downloaded)
                                {
                                    if (useCache && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    // Mark it as not downloaded
                                    activity.cacheService.setDownloaded(assetFileName, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (useCache && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        // Mark it as downloaded
                                        activity.cacheService.setDownloaded(assetFileName, true);
                                    }
                                    else
                                    {
                                        // Mark it as not downloaded
                                        activity.cacheService.setStatus(assetFileName, CacheItem.CacheState.NONE);
                                    }
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean dirty = (Boolean)o;
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds a row's menu. The item id is the row position so onContextItemSelected gets it back,
     * and the group id selects the action. Track info appears only for an existing item, and each
     * sound or share entry only when its flag is on; the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone())
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The result code is ignored and the permission is checked again. If writing is now allowed
     * and a request is pending, the flow continues to the storage-permission step, which clears
     * the pending state when it ends; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_MODIFY_SYSTEM_SETTINGS:
            {
                // Now check again
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingTrack != -1)
                    {
                        requestSetSoundPermission(pendingType, pendingTrack);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }

                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A background of -1 leaves the control bar's background alone; the text color goes to
     * applyToolbarTheme, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * On connect: take the service from the binder, refresh the controls, start blinking if this
     * list is paused, then reconcile lists. A non-empty service list matching ours replaces the
     * activity list and the adapter's; an empty or missing one is replaced by ours. Unlike
     * refreshList, a pending autoplay here plays without checking the service state. The
     * indicators are refreshed last from saved preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Use the running service's playlist when it holds the same list, otherwise hand ours to the service.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If autoplay is enabled, play the requested track, if it exists.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                // Otherwise, start playing the playlist immediately.
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect the shared cache file "audio_cache.dat" is selected first, then this activity's
     * own cache file name is passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio368270_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; stopBlink restores it to
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar clicks by view id. Play hands the activity list to the service and
     * plays its current index, or 0 with no list. Previous and next go to the service only when it
     * plays this list; otherwise they just move the activity list's cursor and redraw rows,
     * without playback. Shuffle toggles the saved mode, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent in = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    in.putExtra(
                            "com.mivorio.dev483435.app835361.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    in.putExtra(
                            "com.mivorio.dev483435.app835361.extra.PLAYER_TYPE",
                            0);

                    startService(in);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent in = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(in);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent in = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(in);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent in = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(in);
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
                    Toast.makeText(Audio368270.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent in = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(in);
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
                    Toast.makeText(Audio368270.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Sets up controls and the list, restores saved dialog and status state, reads the autoplay
     * extra, then gets the playlist. If the manager is already loading, the result will arrive by
     * broadcast. Otherwise an expandable list is loaded from the saved file, and a fixed list is
     * built at once from the resource arrays. Tints start from the theme until a toolbar swatch
     * arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio368270_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, so lookups by the ids inside
            // music_controls work after inflation.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        // True when a track info dialog is being shown or fetched again after a restart
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Bundle keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as restoring track info, so the list load
            // below uses the zero max age.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio368270_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio368270_track_types, R.array.Audio368270_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Normally 86400000 ms (24 hours); 0 when a track info dialog is shown or being
                // fetched again after the restart.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio368270/playlist_835361_483435_368270";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio368270_track_files,
                        R.array.Audio368270_track_titles,
                        R.array.Audio368270_track_descriptions,
                        R.array.Audio368270_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a recreation the restored expandable and refresh flags are kept; on a fresh start
            // they are recomputed while the manager is still working.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio368270_track_types, R.array.Audio368270_track_files);
            }
            if (Audio368270_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stores the rotation once, at creation.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    /**
     * Cancels any running info fetch and drops the service reference, so late results and later
     * callbacks find nothing to act on.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, while
     * onPrepareDialog refreshes the contents on every show. The OK button and cancel clear
     * showingTrackInfo; cancelling the progress dialog cancels the fetch and removes the dialog so
     * the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides empty ones. For
     * the progress dialog, starts the fetch for pendingItem: StreamInfoTask for live streams,
     * AssetMetadataTask for bundled assets, RemoteInfoTask otherwise. Every result ends in
     * showTrackInfo; a missing item or an unopenable asset removes the dialog and shows a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set the title text
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set the Artist text
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the Album text
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the Year text
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the Shoutcast text
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the description text
                    View descLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    {
                        if (descLabel != null)
                            descLabel.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (descLabel != null)
                            descLabel.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null)
                        {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would have no height to scroll into.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO:

                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // A uri recorded in lastBadHtml skips the network fetch and goes straight to
                    // empty stream info.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            StreamInfoTask siTask = new StreamInfoTask(new TrackInfoResults()
                            {
                                @Override
                                public void onResultsAvailable(Object result)
                                {
                                    // A result that is not ShoutcastInfo records the uri as bad,
                                    // so later requests for it skip the fetch, and continues with
                                    // empty info.
                                    ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null;
                                    if (info == null)
                                    {
                                        lastBadHtml = item.uri;
                                        info = ShoutcastInfo.empty();
                                    }
                                    showTrackInfo(item, info);
                                }
                            });

                            infoTask = siTask;
                            siTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        // Non-stream fetches ignore the result object and show the item's own
                        // fields with empty stream info.
                        TrackInfoResults results = new TrackInfoResults()
                        {
                            @Override
                            public void onResultsAvailable(Object result)
                            {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetMetadataTask amdTask = new AssetMetadataTask(results);
                            infoTask = amdTask;
                            try
                            {
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                                // null or empty folder, or no playlist yet, leaves the uri unchanged.
                                String assetFileName = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder))
                                {
                                    assetFileName = playlistFolder + "/" + assetFileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                amdTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // On failure the pending state is cleared at once, and the dialog
                                // removal and toast are posted to the UI thread.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    Toast.makeText(Audio368270.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask riTask = new RemoteInfoTask(results);
                            infoTask = riTask;
                            riTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pendingItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio368270.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }

                break;
        }
    }

    /**
     * Share is forced into the action bar with its icon when visible and removed otherwise.
     * Refresh is kept only for expandable lists, and a refresh animation requested before the menu
     * existed is started now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens; an unexpected repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem shuffleMode;

                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleMode = shuffleMenu.findItem(R.id.shuffle_mode_off);
                else
                    shuffleMode = shuffleMenu.findItem(R.id.shuffle_mode_on);

                if (shuffleMode != null)
                    shuffleMode.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                MenuItem repeatMode;
                int menuId;

                switch (mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                repeatMode = repeatMenu.findItem(menuId);
                if (repeatMode != null)
                    repeatMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateContextMenu. An id of -1 is not one of
        // these rows and goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id set in onCreateContextMenu picks the action. Most cases act only when the
        // list and item exist and return true even when nothing was done.
        int id = item.getGroupId();
        Intent i;

        switch (id)
        {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The live-stream check here has no effect; onPrepareDialog makes that
                        // choice when it starts the fetch.
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        // Set the ringtone.
                        requestSetSoundPermission(REQUEST_AUDIO_FILE_PERMISSION_FOR_RINGTONE, position);
                    }

                    // No, so request permission
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_AUDIO_FILE_PERMISSION_FOR_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        // Set the notification sound.
                        requestSetSoundPermission(REQUEST_AUDIO_FILE_PERMISSION_FOR_NOTIFICATION, position);
                    }

                    // No, so request permission
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_AUDIO_FILE_PERMISSION_FOR_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        // Set the alarm sound.
                        requestSetSoundPermission(REQUEST_AUDIO_FILE_PERMISSION_FOR_ALARM, position);
                    }

                    // No, so request permission
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_AUDIO_FILE_PERMISSION_FOR_ALARM, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            String text = formatNowPlaying(item2);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }

                break;

            // Builds a PLAY pending intent for the service with the track index, playlist id,
            // manager prefix, title, and a pending load intent so the list can be reloaded, then
            // asks the cache to download with that intent for autoplay. IdGenerator supplies
            // distinct request codes so these PendingIntents do not collide with existing ones.
            // Without a bound cache service the same request goes out as a DOWNLOAD start intent.
            case CONTEXT_MENU_GROUP_CACHE_STREAM_AND_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio368270_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio368270_PlaylistManager.createLoadIntent(this, "Audio368270_playlist.json");
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;

            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                return true;
            }

            case CONTEXT_MENU_GROUP_CACHE_CANCEL:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }

            case CONTEXT_MENU_GROUP_CACHE_STREAM:
            case CONTEXT_MENU_GROUP_PLAY:
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and seek act only on the row that is the current index of this list
            // while the service plays it; for other rows pause and stop do nothing.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean playing = playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position);
                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean playing = playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position);
                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;

            // On the current track the service seeks to 0 and the cached progress is reset; on
            // other rows only the cached progress is reset, which needs a bound cache service.
            // Rows are redrawn after either.
            case CONTEXT_MENU_GROUP_SEEK:
                if (audioService != null && playlist != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist() ;
                    boolean playing = playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position);
                    boolean refreshNeeded = false;

                    if (playing)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        refreshNeeded = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        }
                    }

                    if (refreshNeeded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_CACHE_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * refresh saves the list position before expanding. The shuffle entries leave handled false,
     * so the superclass also receives them and its answer is returned. The repeat entries count as
     * handled only when a list exists. Share prefers the service's now-playing text plus a remote
     * uri, then the activity's current row, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent i;

        switch (item.getItemId())
        {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio368270.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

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
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, name);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Maps the request code back to a sound type and sets it for pendingTrack when the first
     * result is granted; an empty result array means the request was cancelled. Pending state is
     * cleared after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Handle permissions for writing files
            case REQUEST_AUDIO_FILE_PERMISSION_FOR_NOTIFICATION:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            // Handle permissions for writing files
            case REQUEST_AUDIO_FILE_PERMISSION_FOR_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            // Handle permissions for writing files
            case REQUEST_AUDIO_FILE_PERMISSION_FOR_ALARM:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * task, unbinds both services, unregisters the receivers and drops the cached title and seek
     * bar. With seekBar null the progress loop stops rescheduling.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio368270_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * Reads the player type, binds AudioService with its START action and the cache service unless
     * already bound, and registers the three local receivers. It then refreshes the controls with
     * whatever service reference is held; the audio connection refreshes them again once it
     * arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent in = new Intent(
                    "com.mivorio.dev483435.app835361.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            in.putExtra(
                    "com.mivorio.dev483435.app835361.extra.PLAYER_TYPE",
                    0);

            bindService(in, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set as the binding is asked for, so onStop also releases one that has not
        // connected yet.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app835361.Audio368270.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists react: the ad is refreshed and the manager's saved status decides the
     * next step. EXPANDED expands again, SAVED reloads with a 24-hour max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // Check current playlist status
            PlaylistStatus status = Audio368270_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Saves dialog, fetch and status state under the keys onCreate reads. The scroll offset is
     * taken from the live view only while the info dialog shows; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave)
    {
        super.onSaveInstanceState(toSave);

        if (pendingItem != null)
            toSave.putParcelable("GettingTrackInfo", pendingItem);
        toSave.putString("LastBad7Html", lastBadHtml);
        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            View view = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);
        toSave.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        toSave.putBoolean("NeedRefreshAction", refreshNeeded);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
        toSave.putString("StatusText", statusText);
    }

    /**
     * Keys in the getPrefs file; the stored values are enum constant names read back with valueOf.
     */
    private static final String KEY_REPEAT_MODE                   = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE                 = "PLAYLIST_MODE";

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Values 1 to 3 are both pendingType values and permission request codes;
     * onRequestPermissionsResult relies on that to pick the sound type.
     */
    private static final int REQUEST_AUDIO_FILE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_AUDIO_FILE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_AUDIO_FILE_PERMISSION_FOR_ALARM = 3;
    /**
     * Activity result code for the write-settings screen, kept apart from the permission codes 1
     * to 3.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    /**
     * Context menu group ids; the item id in the same menu entries carries the row position.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_STREAM_AND_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_SEEK = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
}
