/*
 * Shows an audio playlist and controls its playback through a bound AudioService, a bound
 * AudioCacheService and the Audio368289_PlaylistManager service, which loads, expands and saves
 * the list. Playlists pass to and from the manager through its static shared slot. The manager's
 * results come back as local broadcasts, which PlaylistManagerReceiver turns into a new local
 * playlist, an adapter refresh and a sync with the service. Playback commands leave as intents,
 * and AudioServiceReceiver turns the service's broadcasts into title, seek bar, button and blinker
 * updates. onStart binds and registers everything, onStop releases it and saves the playlist, and
 * shuffle and repeat modes persist in private preferences.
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

public class Audio368289 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The list of tracks. onCreate sets it before anything else uses it. Many methods call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePlaybackState reads the first fully visible row from it, and
     * refreshPlaylistAdapter scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it from AppInfo,
     * and both share paths use it to build a fallback "listening to" text that names the app.
     */
    int appNameRes = -1;
    /**
     * Looked up lazily and set to null in onStop, so the next use finds the view of the current
     * layout again. refreshPlayerUi looks it up anew on every call.
     */
    private SeekBar seekBar;

    /**
     * A named preferences file that holds only the shuffle and repeat modes, under PLAYLIST_MODE
     * and REPEAT_MODE. It is separate from getPreferences(MODE_PRIVATE), the per-activity file
     * that savePlaybackState and refreshPlaylistAdapter use for the list position.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.mivorio.dev483435.app835361.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * Stores the list position, the local playlist's playback state name and its current index in
     * the per-activity preferences. refreshPlaylistAdapter reads listIndex back to restore the
     * scroll position. Runs from onPause and before a manual refresh, and writes nothing while
     * layoutManager is still null. commit writes synchronously, so the values are stored before
     * the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely visible, for example with an empty
            // list. 0 is stored instead, so the later scrollToPosition gets a real index.
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    // Without a playlist only the scroll position is written; any earlier
                    // playerState and currentTrack values stay as they were.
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
     * Asks the manager to write the playlist to Audio368289_playlist.json. The intent carries only
     * the file name. The playlist itself is placed in the manager's static shared slot just before
     * startService, so the slot holds this playlist when the request is delivered. The manager
     * answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.action.SAVE", null,
                Audio368289.this, Audio368289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368289_playlist.json");
        Audio368289_PlaylistManager.setSharedPlaylist(Audio368289.this.playlist);
        startService(intent);
    }

    /**
     * Runs when the playback service binding completes. It first refreshes the controls and
     * restarts the blinker if the service is paused on this list. Then it reconciles playlists: an
     * empty service receives this one, and a service holding a matching list becomes the source
     * for the activity and adapter. Last, it starts any play requested before binding and redraws
     * the shuffle and repeat indicators from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // called when the connection is ready
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // onStop unbinds whenever serviceBound or serviceBinding is set, and onStart binds
            // only when both are clear.
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it compares against the activity's
            // playlist as it stood when the binding completed.
            refreshPlayerUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list.
                // startIndex 0 and autoplay off are set along with it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A matching service list replaces the local one, so the rows show the index
                    // and state the service is already using. A service list that does not match
                    // is left alone, and the activity keeps its own.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launch intent wins over playFirstPending. Both are
                // cleared afterwards, so neither plays a second time when refreshPlaylistAdapter
                // runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else {
                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            // The indicators are drawn from the stored preferences via getShuffle and getRepeat,
            // not from the service's modes.
            updateShuffleIcon(getShuffle());
            updateRepeatIcon(getRepeat());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it first selects the shared cache file and then
     * merges this activity's own cache file into it. The order matters: the merge lands in
     * whichever file is selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // called when the connection is ready
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // "audio_cache.dat" is selected first; mergeAndDelete then folds
            // "Audio368289_cache.dat" into it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio368289_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so onStop does not unbind a connection that is already gone. Any pending
            // loader callback is dropped with it.
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Puts the current playlist into the list view and then performs any deferred play. The
     * adapter is created on first use, with this activity as both click and context-menu listener;
     * later calls only swap its playlist. The scroll position saved as listIndex is restored next.
     * Finally, when both the playlist and the service exist, a launch-intent track or a pending
     * play-first request is started, under the service-state rule in the comment below.
     */
    private void refreshPlaylistAdapter() {
        // Called from PlaylistManagerReceiver and onCreate. Without the list view there is nothing
        // to fill, and no deferred play is attempted.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(Audio368289.this, Audio368289.this, Audio368289.this, playlist, R.layout.audio_list_row_audio368289);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Reads the per-activity preferences written by savePlaybackState, not the shuffle/repeat
        // file from getPrefs. With no saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or when it is paused on a different
            // playlist. A pause on this same playlist is left alone. autoPlayTrack is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With neither a launch track nor a play-first request there is nothing more to
                // do, and playFirstPending is already false on this path.
                if (!playFirstPending) {
                    return;
                }
                // Same rule as for autoPlayTrack. For example, a service paused on another
                // activity's list lets track 0 start here, while one paused on this list does not.
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }

            // Cleared whether or not playback actually started, so a later adapter refresh never
            // replays the request.
            playFirstPending = false;
        }
    }

    /**
     * This field and the five below hold the text shown in the track info dialog. showTrackInfo
     * fills them, and onPrepareDialog shows each non-empty one. They are saved and restored across
     * recreation, so a dialog that was open during a rotation reappears with the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Uri of the last live stream whose metadata fetch returned no info, or null. isNewBadHtml
     * compares against it so that stream is not fetched again. It is written from the fetch task's
     * completion callback, and volatile makes that write visible to whichever thread reads it
     * next.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it. onPrepareDialog
     * fills the dialog only while it is set. When it was set before recreation, onCreate loads the
     * playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is saved in onSaveInstanceState while
     * the dialog is shown and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info the progress dialog is fetching. It is saved as a parcelable, so after
     * recreation onCreate treats the fetch as still wanted, and onPrepareDialog for
     * DIALOG_PROGRESS starts a new fetch from it.
     */
    AudioItem pendingItem;
    /**
     * The last text passed to setTrackTitle. The receivers compare it against the no_track string
     * to decide whether to clear the title, and refreshPlayerUi uses it to decide whether to fetch
     * a new one.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the track resources need expansion by the manager. It chooses between loading
     * through the manager and building the list directly in onCreate. It also makes onStop save
     * the list and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the playlist are present. It is consumed
     * by onServiceConnected or refreshPlaylistAdapter, whichever runs first with both available.
     */
    private boolean playFirstPending;
    /**
     * The refresh menu item, whose expanded action view serves as the progress indicator while an
     * expansion runs. Null when the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * The running metadata fetch for the info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when results arrive.
     */
    MetadataTask pendingTask;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu applies it once
     * refreshItem is known. It is saved across recreation.
     */
    private boolean startProgress;
    /**
     * Whether the menu keeps its refresh entry. It follows playlistExpandable when set in
     * onCreate, and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * One toast reused by showToast, so repeated taps on shuffle or repeat replace its text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Colour for the active controls until applyThemeColors resolves a theme accent.
     */
    private int tintColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their off state. It starts with the same
     * value as tintColor.
     */
    private int inactiveTintColor = -536870913;

    /**
     * Colours the playback controls. An accentColor of -1 means the colour is taken from the
     * toolbar theme style; if that style cannot be resolved, tintColor keeps its current value.
     * Any other value is used as given. The control icons and the title and time texts get
     * tintColor. The shuffle and repeat indicators get inactiveTintColor, which updateShuffleIcon
     * and updateRepeatIcon override for their on states. Called with -1 from onCreate and with the
     * swatch accent from onToolbarSwatchReady.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, styleId));

                tintColor = accentColor;
            }
        } else {
            tintColor = accentColor;
        }

        // inactiveTintColor starts as tintColor and is replaced by the toolbar style's accent when
        // that style resolves. The shuffle and repeat indicators use it in their off state.
        inactiveTintColor = tintColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, styleId), tintColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Drawn in the off colour here. A later updateShuffleIcon or updateRepeatIcon call
        // recolours an indicator whose mode is on.
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(tintColor);
        }
    }

    /**
     * Last toolbar swatch colour applied to the control bar background.
     */
    private int toolbarColor;

    /**
     * Receives colours picked for the toolbar. A toolbarColor of -1 leaves the control bar
     * background unchanged. The accent is passed on to applyThemeColors, where -1 again means "use
     * the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    // Blinks the current time while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible. stopBlinking stops
            // the blinker and forces the time visible again, so it never stays hidden once
            // blinking ends.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A bare expander
     * with this playlist's name, stored modes and class-name id goes into the shared slot as the
     * starting point. The request names the resource arrays and asks for a save afterwards. The
     * refresh item shows progress until PLAYLIST_EXPANDED or an ERROR broadcast hides it. Used by
     * the refresh menu, by PLAYLIST_NOT_LOADED and by onRestart.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio368289_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio368289/playlist_835361_483435_368289";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffle();
        expander.repeatMode = getRepeat();
        // The class name is the playlist id. The non-expandable path in onCreate uses the same id,
        // so playlists built either way carry the same identity.
        expander.id = this.getClass().getName();

        Audio368289_PlaylistManager.setSharedPlaylist(expander.build());

        // Resources define how the expandable entries will be expanded.
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368289_track_files);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368289_track_titles);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368289_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368289_track_types);

        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368289_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send it
        startService(intent);

        updateRefreshItem();
    }

    /**
     * Asks the manager to read Audio368289_playlist.json, passing maxAgeMilliSecs under
     * MAX_AGE_MILLISECS. onCreate passes 86,400,000 (24 hours), or 0 when the info dialog was
     * open. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * start an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.action.LOAD", null, Audio368289.this, Audio368289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", "Audio368289_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Handles the toolbar menu. Each case sets handled so the call does not reach super. The
     * shuffle cases leave it false, so after changing the mode they also pass the item to super.
     * The repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // The scroll position is saved before expanding, so the rebuilt list scrolls back to
            // the same row when refreshPlaylistAdapter runs.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                String msg = getString(R.string.no_current_track);
                handled = true;
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.share:
                // Share text is chosen in this order: the service's now-playing text when it has a
                // track, with a live stream's uri appended; else the local current item via
                // buildNowPlayingText; else a "listening to" line naming the app. For example,
                // now-playing "Song A" on a live stream at u gives the listening_to text for "Song
                // A", a space and u.
                String who = "";
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    who = audioService.getNowPlayingText();
                    // The no_track placeholder is treated like empty text, so it is never shared.
                    if (who != null && who.length() > 0 && !who.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, who);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.type.isLiveStream()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }

                // Reached when no track text was found, for example with no bound service and no
                // current local item.
                if (text.length() == 0) {
                    // Add text "listening to <name of stream>"
                    String source = AppInfo.getAppName(this, this.appNameRes);
                    text = getString(R.string.listening_to, source);
                }

                // Share it
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Before the menu is shown, checks the submenu entries that match the stored modes. SEQUENTIAL
     * checks shuffle_mode_off, and any other shuffle mode checks shuffle_mode_on. Repeat starts at
     * repeat_mode_off and changes only for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffle();
                int id;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeat();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The on state (SHUFFLE) uses tintColor and keeps the current drawable; every other mode
     * resets the icon and uses inactiveTintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // The indicator may be missing from the inflated controls; then nothing is drawn.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        switch (shuffle) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Repeat-one and repeat-all show tintColor; off and any other value show inactiveTintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // Without a repeat indicator in the layout there is nothing to update.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }

        switch (repeat) {
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the optional toast. Choosing
     * SHUFFLE reorders the local list. SEQUENTIAL only sets the mode field, and no earlier
     * reordering is undone here.
     */
    private void setShuffle(Playlist.ShuffleMode shuffle, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist that matches the local one is not shuffled again, since the
                // local list was shuffled just above. Only a different service list gets its own
                // shuffle.
                boolean needsShuffle = true;
                if (playlist != null && servicePlaylist.matches(playlist)) {
                    // Playlist order hasn't changed
                    needsShuffle = false;
                }

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle);

        // Stored by name so getShuffle can turn it back into the enum with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = shuffle.name();
                editor.putString(PLAYLIST_MODE, value);
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the repeat mode on the service, then on the local playlist, redraws the indicator,
     * stores the name under REPEAT_MODE and shows the optional toast. Unlike setShuffle, the
     * service gets the mode through setRepeatMode rather than a direct write to its playlist.
     */
    private void setRepeat(Playlist.RepeatMode repeat, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = repeat.name();
                editor.putString(REPEAT_MODE, value);
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows msg in the shared toast, which is created with empty text on first use. A null or
     * empty message shows nothing.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when nothing is stored. Enum.valueOf either returns a
     * constant or throws IllegalArgumentException for an unknown name. The playlist, service and
     * OFF fallbacks below are therefore reached only when getPrefs returns null. As a result, the
     * stored value wins over any mode a loaded playlist carried.
     */
    private Playlist.RepeatMode getRepeat() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(value);
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Works like getRepeat: the name stored under PLAYLIST_MODE, SEQUENTIAL when nothing is
     * stored, and the fallbacks only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffle() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(value);
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Puts the seek bar and the current time back to the start; used for the Stopped state.
     */
    private void resetTrackViews() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Cached views, looked up on first use. titleView is set to null in playTrack and onStop so
     * the next use looks it up again. refreshPlayerUi also treats a null titleView as a reason to
     * rewrite the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons follow the last requested title.
     */
    private void setTrackTitle(String title) {
        statusText = title; //Remember this status text

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Keys in the getPrefs file; the stored values are enum names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and time text, and reposts itself on the seek bar only while isPlaying is true, so the
     * loop ends once playback pauses or stops. A position of -1 resets the time to 0:00. The loop
     * is started by refreshPlayerUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop also ends when the service or seek bar is gone, for example after onStop
            // sets seekBar to null.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);

                String time = TimeFormatter.format(position);
                setCurrentTimeText(time);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True once playerConnection has connected. Cleared in onStop and when the service
     * disconnects.
     */
    private boolean serviceBound = false;
    /**
     * True from the bind request until onStop. Together with serviceBound, it stops onStart and
     * playTrack from binding twice.
     */
    private boolean serviceBinding = false;
    /**
     * This flag and the four below decide which context-menu entries appear and whether their
     * handlers act. The ringtone entry also needs a device with telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean showShareOption = true;
    private boolean shareEnabled = true;
    /**
     * Current blinker phase. The next tick shows the time when it is true and hides it when it is
     * false.
     */
    private boolean blinkOn = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCallback;
    /**
     * These receivers are registered with broadcastManager in onStart and unregistered and set to
     * null in onStop. Each start therefore registers fresh ones, and broadcasts sent while the
     * activity is stopped are not received.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay within the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging = false;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both a playlist and a service
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Turns playback service broadcasts into UI updates. Every action is dropped unless the
     * service's playlist matches this activity's, so playback of another list never changes these
     * controls. After a STATE_CHANGED, all rows are redrawn so they reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);

                // The state arrives as the enum's name and is turned back into the enum with
                // valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing already shows the pause button and a zero position, since a track
                    // is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked only when it is not already the no_track placeholder,
                    // so the placeholder stays visible.
                    case Stopped:
                        resetTrackViews();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole player, which also sets the seek bar maximum and
                    // restarts the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }

                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar only once the seek bar has been found, and the
                // time text follows the same value.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is dropped in favour
                // of an empty title when the service is stopped and the current title names a real
                // track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (AudioService.PlaybackState.Stopped == playbackState) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = ""; // If the user tapped stop, reset text to default
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True only when a service is bound and holds a playlist that matches this activity's one; a
     * null local playlist gives false.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.matches(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both take the playlist from the shared
     * slot and apply the stored repeat and shuffle modes over whatever it carried. They then sync
     * it into the service, refill the adapter and redraw the indicators. LOADED then saves the
     * list and refreshes the player. EXPANDED hides the progress item instead, because its request
     * carried SAVE_AFTER_EXPANDING. NOT_LOADED starts an expansion, and ERROR hides progress only
     * for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service is given the new list
                // afterwards only if it had none or its list matched the old local one, so a
                // service playing another list keeps it.
                boolean syncPlaylist = false;
                if (audioService != null) {
                    // Check if the playlist changed or is the same
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        syncPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeat = getRepeat();
                Playlist.ShuffleMode shuffle = getShuffle();
                Playlist updated = Audio368289_PlaylistManager.getSharedPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(Audio368289.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffle());
                    updateRepeatIcon(getRepeat());
                    savePlaylist();  // Just save as is, no change
                    if (syncPlaylist) {
                        // syncPlaylist can only be true with a non-null audioService, so these
                        // calls run against a bound service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redrawn after the service has the new list, so isPlayingThisPlaylist below
                    // sees the result.
                    refreshPlayerUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to generate the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: decided against the old local playlist before
                // it is replaced.
                boolean syncPlaylist = false;
                if (audioService != null) {
                    // Check if the playlist changed or is the same
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        syncPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeat = getRepeat();
                Playlist.ShuffleMode shuffle = getShuffle();
                Playlist updated = Audio368289_PlaylistManager.getSharedPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(Audio368289.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffle());
                    updateRepeatIcon(getRepeat());
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Reached even when the shared slot was empty, so progress does not stay shown
                // after an EXPANDED reply.
                hideRefreshItem();
            } else if ("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // ERROR_LOADING and ERROR_SAVING change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public  void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted,
     * the stored sound request continues through setSoundWithPermission, which goes on to the
     * storage permission check. Otherwise the stored request is dropped. Every result is passed on
     * to super afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // -1 in either field means no request is waiting, for example after the
                // confirmation dialog was cancelled.
                if (pendingRequest != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * From API 23, writing system settings needs a runtime grant, checked with
     * Settings.System.canWrite. Earlier versions grant it with the install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A sound request waiting on a permission: one of the REQUEST_* codes and a playlist index, or
     * -1 for none. They carry the request through the settings screen or the permission dialog,
     * and are cleared on every refusal or completion.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;

    /**
     * Stores the request and asks the user to open the write-settings screen. OK starts that
     * screen for this app with REQUEST_SYSTEM_SETTINGS, so onActivityResult can resume the
     * request. The negative button or cancelling the dialog clears it. Both buttons share one
     * listener, so the switch on which tells them apart.
     */
    private void requestSettingsPermission(int requestType, int track) {
        pendingRequest = requestType;
        pendingTrack = track;

        String request = getString(R.string.write_settings_permission_request);
        showConfirmDialog(request, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page of this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev483435.app835361"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage access is granted. Without the
     * WRITE_EXTERNAL_STORAGE grant, it shows a rationale dialog or requests the permission
     * directly. The request type is used as the permission request code, so
     * onRequestPermissionsResult can map it back to a sound type. With the grant it starts at
     * once: REQUEST_NOTIFICATION_SOUND for track 5 calls startSetRingtone(5, TYPE_NOTIFICATION)
     * and clears the pending fields.
     */
    private void setSoundWithPermission(int requestType, int track) {
        pendingRequest = requestType;
        pendingTrack = track;

        boolean handled = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again if the user agrees.
                String request = getString(R.string.file_save_permission_request);
                showConfirmDialog(request, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequest, which equals requestType unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio368289.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequest);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
                handled = true;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio368289.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);

                // The callback method gets the result of the request.
                handled = true;
            }
        }

        // Reached only when the permission is already granted. A request type outside the three
        // codes starts nothing but still clears the pending fields.
        if (!handled) {
            switch (requestType) {
                case REQUEST_RINGTONE:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Confirmation dialog whose OK and Cancel buttons both call listener; the button code passed
     * to onClick tells them apart. Dismissing the dialog without a button goes to
     * onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage permission request. Only the first grant result counts, and an empty
     * array counts as refused. The request code picks the sound type and pendingTrack the track,
     * and unknown codes go to super. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean granted = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (granted) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (granted) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (granted) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * yields true. Used both to hide the ringtone menu entry and to refuse setting a ringtone.
     */
    private boolean hasPhoneFeature() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Builds the "listening to" line for an item. With a title, any of artist, album and year are
     * added in parentheses, in that order and separated by commas: title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". A live stream also gets a space and its uri.
     * Without a title the uri is used, and with no item the text is empty. In every case the
     * result goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                text = title;
                // Only the titled branch appends the uri; the untitled branch already shows it.
                if (item.type.isLiveStream()) {
                    // Append the URL
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. startSetRingtone is
     * only called with the three types listed, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int nameRes = 0;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String name = getString(nameRes);
        return name;
    }

    /**
     * Codes 1 to 3 serve both as internal sound request types and as runtime permission request
     * codes. 50 identifies the return from the write-settings screen.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. If any
     * precondition fails, a long toast is shown and nothing starts. External storage must be
     * mounted, a playlist must exist, the index must be valid and the item must not be a live
     * stream. A ringtone also needs a device with telephony. The service receives the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(int track, int type) {
        //  Check if external storage is present.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Start the set ringtone service to set the selected ringtone
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(track)) {
                audioItem = playlist.getItem(track);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    boolean canSetRingtone = true;
                    if (!hasPhoneFeature() && type == RingtoneManager.TYPE_RINGTONE) {
                        canSetRingtone = false;
                    }
                    if (canSetRingtone) {
                        String folder = playlist.folder;
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the control bar buttons. Play hands the local playlist to the service and asks it to
     * play; pause and stop only send the service's actions. Previous and next go to the service
     * when it is playing this list, and otherwise only move the local current index and redraw the
     * rows. The shuffle indicator toggles the mode. The repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play the playlist and use the current
                    // track index if there is a current track
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio368289.this, audioService.getClass());
                    // A null playlist sends index 0; otherwise the local current index is sent,
                    // which may be -1 when no track is current.
                    intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio368289.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio368289.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, Audio368289.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service on this list, previous and next only change which row is
                    // current, so the next Play starts from there.
                    if (playlist != null) {
                        playlist.previous();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(Audio368289.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Audio368289.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(Audio368289.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle switches it back to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffle = getShuffle();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode mode = getRepeat();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeat(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeat(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeat(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause when playing is true and the service holds this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = false;
        if (playing && isPlayingThisPlaylist()) {
            visible = true; // only hide the play button if the service is playing
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call, and nothing happens without it. When the service holds this
     * playlist and has a track, the bar's maximum and position, both times and possibly the title
     * are taken from it. The once-a-second progress loop starts if the service is playing.
     * Otherwise the controls are reset to the placeholder title and zero times, and the rows are
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no status text is known
                // or the title still shows the placeholder, so a title set by a broadcast is kept.
                // playTrack and onStop clear titleView to force the replacement.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time = "0:00";
                // -1 means the service has no position yet; the bar then shows 0 and the time
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(time);

                int duration = audioService.getDuration();
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                } else {
                    time = "0:00";
                }
                setTotalTimeText(time);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on every refresh. A drag by the user seeks the service only
            // while it plays this list, but the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The button state follows whether the service is playing at this moment.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the long-press menu for row index. Every entry uses index as its item id and the
     * action as its group id, which is how onContextItemSelected finds both the track and the
     * action. For row 3, the share entry is group 4 with id 3. The header is the item's title, and
     * track info is offered only for a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = (AudioItem)playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneFeature()) {
                    menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Group ids for context menu actions. onCreateContextMenu here adds groups 1, 2, 3, 4 and 6.
     * onContextItemSelected handles all of these groups, and any other group goes to super.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_ONE = 14;
    private static final int MENU_GROUP_PLAY_MAYBE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SEEK_START = 18;
    private static final int MENU_GROUP_DELETE = 19;


    /**
     * Dispatches a context menu choice. The item id carries the playlist index and the group
     * carries the action, as set in onCreateContextMenu; an id of -1 goes straight to super.
     * handled stays true for every known group even when the action does nothing, for example when
     * its feature switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            // No item selected
            return super.onContextItemSelected(item);
        }

        boolean handled = true;    // assume success
        switch (item.getGroupId()) {
            // Sound actions first need the write-settings grant. With it, setSoundWithPermission
            // continues; without it, requestSettingsPermission asks for it and stores the request.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, id);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_SOUND, id);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM_SOUND, id);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = (AudioItem)playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // If the built text were empty, the app name would be used instead, as
                            // in the toolbar share.
                            if (text.length() == 0) {
                                // Add text "listening to <name of stream>"
                                String source = AppInfo.getAppName(this, this.appNameRes);
                                text = getString(R.string.listening_to, source);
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
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    // Storing the item and showing DIALOG_PROGRESS starts the fetch:
                    // onPrepareDialog reads pendingItem and launches the matching metadata task.
                    final AudioItem audioItemCopy = (AudioItem)playlist.getItem(id);
                    if (audioItemCopy != null) {
                        audioItemCopy.type.isLiveStream();
                        pendingItem = audioItemCopy;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it afterwards. A play intent for the
            // service carries the track index, the playlist id, the manager's action prefix, the
            // title and a PendingIntent that reloads the saved playlist. That play intent is
            // wrapped in its own PendingIntent. Each PendingIntent gets a new IdGenerator request
            // code, so it does not collide with an earlier one. The download goes through the
            // bound cache service or, when none is bound, a DOWNLOAD intent carrying the same
            // autoplay PendingIntent.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = (AudioItem)playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        //Download it then start playback
                        final Playlist fPlaylist = playlist;
                        final String fName = audioItem.title;

                        boolean downloading = false;
                        Intent playIntent = new Intent("com.mivorio.dev483435.app835361.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                        if (fPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", fPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX", Audio368289_PlaylistManager.getActionPrefix());
                        if (fName != null && !fName.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", fName);
                        }
                        Intent loadIntent = Audio368289_PlaylistManager.createLoadIntent(this, "Audio368289_playlist.json");
                        playIntent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                downloading = true;
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                                downloading = true;
                            }
                        } else {
                            String msg = this.getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (downloading) {
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Queues a download with no playback afterwards, through the bound service or an
            // intent.
            case MENU_GROUP_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = (AudioItem)playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service when it is connected or a DELETE
            // intent otherwise.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = (AudioItem)playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_GROUP_STOP_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = (AudioItem)playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY_ONE:
            case MENU_GROUP_PLAY_MAYBE:
                playTrack(id);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the item is
            // playable. startIndex and autoplay are reset before the command is sent, as in the
            // other service calls.
            case MENU_GROUP_PAUSE:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id));
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getPauseAction(), null, Audio368289.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id));
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio368289.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            // Returns a track to its beginning. On a track the service is playing, it seeks to 0
            // and also clears the cached progress. Otherwise only the cached progress is cleared,
            // which needs the bound cache service. The rows are redrawn only when something
            // changed.
            case MENU_GROUP_SEEK_START:
                if (audioService != null) {
                    boolean seeked = false;
                    if (playlist != null) {
                        boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id));
                        if (isPlaying) {
                            // Seek the playing track if it's playing
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String path = playlist.getUri(id);
                                cacheService.setProgress(path, 0);
                            }
                            seeked = true;
                        } else {
                            // Set progress before playing
                            if (cacheService != null) {
                                String path = playlist.getUri(id);
                                cacheService.setProgress(path, 0);
                                seeked = true;
                            }
                        }
                        if (seeked) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Shows the info dialog once a fetch finishes. The pending fetch is cleared at once. The UI
     * work runs in a runnable posted to handler, so a caller on another thread still has dialogs
     * handled on the main thread. The progress dialog is removed, the fields are filled and
     * DIALOG_TRACK_INFO is shown; onPrepareDialog then copies the fields into its views.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);  // dismiss any waiting dialog

                    String NL = System.getProperty("line.separator");
                    // The empty instance is compared by reference. With real info the title gets
                    // two line breaks and the station name: title "Morning" and name "Station"
                    // give "Morning", a blank line, then "Station". The status, listener counts
                    // and bitrate form the extra section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String trackTitle = info.getName().length() > 0 ? item.title + NL + NL + info.getName() : item.title;
                        Audio368289.this.trackTitle = trackTitle;
                        String status = Audio368289.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = Audio368289.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = Audio368289.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = Audio368289.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = Audio368289.this.getString(R.string.metadata_bitrate, info.bitrate);
                        String trackShoutcast = status + NL + listeners + NL + peakListeners + NL + maxListeners + NL + bitrate;
                        Audio368289.this.trackShoutcast = trackShoutcast;
                    } else {
                        Audio368289.this.trackTitle = item.title;
                        Audio368289.this.trackShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so only the title, the
                    // station section and the description can appear.
                    Audio368289.this.trackArtist = "";
                    Audio368289.this.trackAlbum = "";
                    Audio368289.this.trackYear = "";
                    Audio368289.this.trackDescription = item.description;
                    Audio368289.this.trackInfoScrollY = 0;

                    Audio368289.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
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

    // True if the path is not the one whose metadata last failed to load
    private boolean isNewBadHtml(String path) {
        // A null path counts as not new, which sends a live stream without a uri straight to the
        // empty info.
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty path whose cache location, as given by
     * getCachePath, exists as a file.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists it sets
     * startProgress instead, so onCreateOptionsMenu shows the progress once the item appears. For
     * example, an expansion started during onCreate shows its progress once the menu is built.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Collapses the progress view and clears any deferred request, so a later menu creation does
     * not show it again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Sets up the screen in order: the control bar, the button listeners and the list, then the
     * state saved before recreation, the launch intent's autoplay index and the playlist. Volume
     * keys, the ad, the display rotation and the default colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio368289_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout rather
        // than taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A null inflate result hides the stub.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio368289.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip remeasuring itself when rows change, since its own size
        // does not depend on the contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean showShoutcast = false;
        // Restored values must use the same keys as onSaveInstanceState. A saved pendingItem means
        // an info fetch was interrupted, which counts like an open dialog for the playlist age
        // below.
        if (savedInstanceState != null) {
            showShoutcast = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showShoutcast;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showShoutcast = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for the auto play index
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no track is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false; // initialize so we don't play the first track on Activity create
        // Load the playlist
        if (!Audio368289_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, the resources decide whether the list must go through the
            // manager at all.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio368289_track_types, R.array.Audio368289_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. An open or pending info dialog lowers it to
                // 0.
                long maxAge = 24L /*hours*/ * 60L /*mins*/ * 60L /*secs*/ * 1000L /*millisec*/;
                if (this.showingTrackInfo || showShoutcast) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist without expandable entries needs no manager round trip. It is built
                // here from the four resource arrays with the stored modes, and filled into the
                // list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio368289/playlist_835361_483435_368289";
                expander = expander.fromResources(this, R.array.Audio368289_track_files, R.array.Audio368289_track_titles, R.array.Audio368289_track_descriptions, R.array.Audio368289_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffle();
                expander.repeatMode = getRepeat();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the list
            // and no new request is made. Only a first creation recomputes these flags; after
            // recreation the values restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio368289_track_types, R.array.Audio368289_track_files);
                needRefresh = playlistExpandable;
            }
            boolean expanding = Audio368289_PlaylistManager.isExpanding(this);
            // Expansion progress is shown now, or deferred by updateRefreshItem until the menu
            // exists.
            if (expanding) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adContentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Call the function as if there is an update so that
        // the defaults for this activity will be applied
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and both OK and cancel clear
     * showingTrackInfo. The progress dialog is indeterminate. Cancelling it cancels the running
     * fetch and removes the dialog, so it is created again the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio368289.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio368289.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);      // dismiss any waiting dialog
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a managed dialog before each showing. For track info, each section's heading, divider
     * line and text are hidden when its field is empty and shown with the text otherwise. The
     * title falls back to track_has_no_title. For the progress dialog, it starts the fetch for
     * pendingItem, choosing the task by the kind of item. With no pending item, the dialog is
     * removed straight away.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackTitle;
                        if (title == null || title.length() == 0) {
                            title = this.getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistFlipper = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist == null || trackArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistFlipper != null) {
                            artistFlipper.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistFlipper != null) {
                            artistFlipper.setText(trackArtist);
                            artistFlipper.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumFlipper = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumFlipper != null) {
                            albumFlipper.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumFlipper != null) {
                            albumFlipper.setText(trackAlbum);
                            albumFlipper.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearFlipper = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearFlipper != null) {
                            yearFlipper.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearFlipper != null) {
                            yearFlipper.setText(trackYear);
                            yearFlipper.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastFlipper = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastFlipper != null) {
                            shoutcastFlipper.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastFlipper != null) {
                            shoutcastFlipper.setText(trackShoutcast);
                            shoutcastFlipper.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionFlipper = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionFlipper != null) {
                            descriptionFlipper.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionFlipper != null) {
                            descriptionFlipper.setText(trackDescription);
                            descriptionFlipper.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after layout, when the
                            // scroll view knows its content height. It happens only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose last fetch failed skips the network and shows the empty info
                // at once; other live streams get a StreamInfoTask.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        OnCompleteListener onCompleteListener = new OnCompleteListener() {
                            @Override
                            public void onComplete(ShoutcastInfo info) {
                                // A null result marks this stream as bad, so the next request
                                // shows empty info without fetching; any real result clears the
                                // mark.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                } else {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onCanceled(ShoutcastInfo info) {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS); // dismiss any waiting dialog
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(onCompleteListener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Assume it's a file
                    pendingItem = item;
                    OnCompleteListener onCompleteListener = new OnCompleteListener() {
                        @Override
                        public void onComplete(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onCanceled(ShoutcastInfo info) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS); // dismiss any waiting dialog
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through the asset manager, with the playlist folder
                    // prefixed when one is set: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    // An asset that cannot be opened ends the request and removes the progress
                    // dialog.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(onCompleteListener);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            String assetPath = path;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{Audio368289.this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS); // dismiss any waiting dialog
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is fetched by its uri with RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(onCompleteListener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // There is nothing to fetch, for example when a progress dialog is prepared after
                // its item was already delivered, so the dialog is removed on the next handler
                // pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS); // dismiss any waiting dialog
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads the ad again into the same container when a delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the item and service references. Unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Plays a tapped row. A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current track and asks the service to play it. The local index is set
     * even when nothing plays. Playback needs an adapter item at that position and a service,
     * which then gets this playlist and a PLAY intent with the index. titleView is cleared so the
     * next refresh writes the new title. If the service is not bound yet, the same intent is used
     * to bind; otherwise the player is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        boolean canPlay = true;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(position);
        }
        if (audioItem == null) {
            canPlay = false;
        }

        if (canPlay) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio368289.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", position);
                startService(intent);

                titleView = null; // Check for null in refresh method
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Builds the event name from the type: "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        String type = "Audio";
        String event = type.toLowerCase() + "_event";
        return event;
    }

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

// Parent

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    private static boolean defaultEnabled = true;

    /**
     * Delegates the reachability check to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * onStop unregistered the receivers, so manager broadcasts sent while the activity was stopped
     * were not received. For an expandable list the persisted manager status is read here instead,
     * after an ad refresh. EXPANDED starts a new expansion, SAVED reloads the file with the
     * 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio368289_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L /*hours*/ * 60L /*mins*/ * 60L /*secs*/ * 1000L /*millisec*/;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Supplies audio_main as the content layout for the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being torn down for a configuration change, then passes on the
     * base class's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();

        return obj;
    }

    /**
     * Saves the dialog and status state under the keys onCreate reads. pendingItem is stored only
     * while a fetch is in progress. The scroll offset is read from the live scroll view only while
     * the dialog is shown. Otherwise no TrackInfoScrollY is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll-y position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The fixed type name reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    /**
     * The activity title string, as reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = "" + getString(R.string.Audio368289_activity_title);
        return title;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the options menu. When showShareOption is set, share is pinned to the toolbar with
     * its icon; otherwise it is removed. The refresh entry is kept only when needRefresh is true.
     * In that case its item is remembered for the progress display, and a deferred progress
     * request is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            // Make the share button always show in the title bar.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Binds the playback service unless a binding already exists or is under way, binds the cache
     * service, registers the three receivers and refreshes the player. The playback binding uses
     * an intent with the START action, and its result arrives in playerConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev483435.app835361.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set as the binding is asked for, so onStop also releases one that has not
        // connected yet.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                this.broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev483435.app835361.Audio368289.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Check with the service to find out what's going on
        refreshPlayerUi();
    }

    /**
     * Releases what onStart took. An expandable playlist is saved first, unless the manager is
     * already saving or expanding. The cache sync is cancelled, both services are unbound and the
     * receivers unregistered. The cached title and seek bar views are dropped and progress is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio368289_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while a bind is still pending also withdraws that request, and clearing both
        // flags lets the next onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next refresh looks the views up again and rewrites the title.
        this.titleView = null; // Check for null in refresh method
        this.seekBar = null; // Check for null in refresh method
        hideRefreshItem();
    }

    /**
     * Hands an updated playlist to the service while keeping the service's place in it. If the
     * service holds a playlist that is neither isEqualTo the activity's playlist nor matches the
     * update, nothing is changed and the method returns early. Otherwise the update gets the
     * service's playback state, replaces the service's copy, and startIndex is reset to 0. With no
     * service playlist at all, the update is handed over without copying an index or a state.
     */
    private void syncPlaylistWithService(Playlist updated) {
        // Needs both a service and an update; otherwise nothing is handed over.
        if (audioService != null && updated != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list equals the activity's current one, the update's index is
                // left as it is and only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(updated)) {
                        return;
                    }

                    // Find the service's current track in the updated playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused only while it still points at the
                    // service's current item; otherwise the item is searched for in the update.
                    // For example, index 4 holding the playing item gives index 4.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem current = (AudioItem)audioService.getCurrentItem();
                        if (current != null) {
                            // Lookup order is the whole item first, then its uri. An item that
                            // indexOf cannot find is still located if an entry with the same uri
                            // exists.
                            newIndex = updated.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = updated.indexOfUri(current.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // -1, or any index the update does not have, leaves the update's current index
                    // unchanged.
                    if (updated.isValidIndex(newIndex)) {
                        updated.setCurrentIndex(newIndex);
                    }
                }

                updated.playbackState = audioService.getPlaybackState();
            }
            // Also reached with no service playlist, in which case neither an index nor a state is
            // copied.
            audioService.setPlaylist(updated);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stops blinking and forces the time visible. It does nothing until the current time view has
     * been found, and the blinker changes only that view.
     */
    private void stopBlinking() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist and the
     * cache files. activity must be set before execute, since every step reads through it. For
     * each playlist uri with a record, the downloaded flag is made to agree with the file and the
     * caching setting. With a playback service, queued downloads are restarted, stale playing
     * marks are stopped and the current item's mark follows the service.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio368289 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Records whether any record was modified; onPostExecute redraws the list only when it
            // is true.
            boolean changed = false;
            Playlist playlist2 = activity.playlist;
            AudioCacheService cacheService2 = activity.cacheService;
            // Without a playlist or a bound cache service there is nothing to compare, and false
            // is returned.
            if (playlist2 == null  ||  cacheService2 == null)
                return new Boolean(changed);

            // Caching disabled makes every downloaded record count as missing.
            boolean allowDownload = CacheSettings.isCacheEnabled();
            // Queued downloads are restarted only when the queue setting allows it.
            boolean allowUpdate = CacheSettings.isQueueEnabled();
            AudioService audioService2 = activity.audioService;
            if (audioService2 != null) {
                boolean playingThis = playlist2.matches(audioService2.getPlaylist());
                // Off this list, the empty item is compared against instead of the service's
                // current one; isCurrent is then only used together with playingThis, which is
                // false.
                AudioItem current = playingThis ? audioService2.getCurrentItem() : AudioItem.empty();
                int size = playlist2.size();
                // The loop checks isCancelled on each step, so the cancel in onStop ends it
                // between items.
                for (int index = 0; index < size  &&  !isCancelled(); index++) {
                    AudioItem item = (AudioItem)playlist2.getItem(index);
                    if (item == null)
                        continue;
                    String key = item.uri;
                    boolean isCurrent = item.matches(current);
                    if (cacheService2.containsFile(key)) {
                        CacheItem cacheItem = cacheService2.getCacheItem(key);
                        // A downloaded record whose file is missing, or whose caching is off, is
                        // marked not downloaded.
                        if (cacheItem.downloaded) {
                            // A downloaded record stays downloaded only while caching is enabled
                            // and its file exists.
                            if (!(allowDownload && activity.cacheFileExists(cacheItem.fileName))) {
                                cacheService2.setDownloaded(key, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A record in the DOWNLOADED state without the flag gets the flag when
                            // its file exists, or drops to NONE otherwise; either way it counts as
                            // a change.
                            if (allowDownload && activity.cacheFileExists(cacheItem.fileName)) {
                                cacheService2.setDownloaded(key, true);
                            } else {
                                cacheService2.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // A queued record is downloaded again when the queue is enabled and the
                        // item is cacheable and not live.
                        if (allowUpdate && (status == CacheItem.CacheState.QUEUED)) {
                            if (item.isCacheable()  &&  !item.type.isLiveStream())
                                cacheService2.downloadFile(item.uri);
                        } else if ((status == CacheItem.CacheState.PLAYING  ||  status == CacheItem.CacheState.STREAMING)  &&  !(playingThis && isCurrent)) {
                            // A PLAYING or STREAMING mark on anything other than the service's
                            // current item of this list is stale and becomes STOPPED.
                            cacheService2.setStatus(key, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item's mark follows the service: STREAMING or PLAYING while it
                    // plays, PAUSED while paused, unchanged otherwise. The mark is set even when
                    // the item had no record.
                    if (playingThis  &&  isCurrent) {
                        if (audioService2.isPlaying()) {
                            CacheItem.CacheState status;
                            if (audioService2.isStreaming())
                                status = CacheItem.CacheState.STREAMING;
                            else
                                status = CacheItem.CacheState.PLAYING;
                            cacheService2.setStatus(key, status);
                            changed = true;
                        } else if (audioService2.isPaused()) {
                            cacheService2.setStatus(key, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }

            } else {
                // Without a playback service only the downloaded flags are reconciled; queued
                // downloads and play marks are left alone.
                int size = playlist2.size();
                for (int index = 0; index < size && !isCancelled(); index++) {
                    AudioItem item = (AudioItem) playlist2.getItem(index);
                    if (item == null)
                        continue;
                    String key = item.uri;
                    if (cacheService2.containsFile(key)) {
                        CacheItem cacheItem = cacheService2.getCacheItem(key);
                        if (cacheItem.downloaded) {
                            if (!(allowDownload && activity.cacheFileExists(cacheItem.fileName))) {
                                cacheService2.setDownloaded(key, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (allowDownload && activity.cacheFileExists(cacheItem.fileName)) {
                                cacheService2.setDownloaded(key, true);
                            } else {
                                cacheService2.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The background pass always returns a Boolean, so the cast holds.
            Boolean changed = (Boolean)o;
            // A cancelled task returns without touching the list.
            if (isCancelled())
                return;

            if (changed  &&  activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The bound cache service, null until cacheConnection connects. Most cache actions fall back
     * to sending intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set in onStart from bindService's return value, and cleared in onStop and on disconnect.
     */
    private boolean cacheBound;

    /**
     * The activity's playlist. It is replaced by manager results, by the build from resources in
     * onCreate, and by the service's instance when that matches on connect.
     */
    private Playlist playlist;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there. The
     * metadata callbacks use it for dialog work.
     */
    private final Handler handler = new Handler();
}
