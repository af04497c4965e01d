/*
 * Runs a playlist screen for audio tracks. It binds to AudioService for playback and to
 * AudioCacheService for cached files, and it asks Audio368277_PlaylistManager, through service
 * intents, to load, expand and save the playlist; the manager replies with local broadcasts.
 * onCreate either builds the playlist straight from four resource arrays or starts a load. onStart
 * binds both services and registers three receivers. PlaylistManagerReceiver puts in each playlist
 * that arrives and syncs it to the service, and AudioServiceReceiver mirrors the playback state in
 * the seek bar, buttons and title. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the local playlist and the service's playlist, while track info and ringtone
 * setting run as dialog and permission flows that keep their state in fields.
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

/**
 * Listens to its own transport buttons, and to PlaylistAdapter row clicks and row context menus,
 * so one object handles every control on the screen.
 */
public class Audio368277 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Also serves as the prefix of the playlist and cache file names below, so changing it moves
     * those files.
     */
    static final String LOGTAG = "Audio368277";

    private static final String PREFS_NAME = "com.mivorio.dev483435.app835361.AudioActivity";
    /**
     * Works out to "Audio368277_playlist.json". The same name goes to every load, save and expand
     * request and to the load intent built for download-and-play, so all of them address one file.
     */
    final static String PLAYLIST_FILE_NAME = LOGTAG + "_playlist.json";
    /**
     * Passed to the cache service's mergeAndDelete once the cache connection is up, after the
     * service selects its own data file.
     */
    private final static String CACHE_FILE_NAME = LOGTAG + "_cache.dat";
    /**
     * Given as the playlist name to both expanders (the direct build in onCreate and
     * expandPlaylist), so the two paths produce playlists with the same name.
     */
    private final static String PLAYLIST_NAME = "Audio368277/playlist_835361_483435_368277";

    /**
     * Registered in onStart and compared in AudioServiceReceiver. It is package-visible so other
     * code can send the same action.
     */
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED";

    /**
     * The STATE_ keys are Bundle keys. onSaveInstanceState writes each one and onCreate reads each
     * one back, so a key renamed in one place must be renamed in the other.
     */
    final static String STATE_TRACK_INFO = "ShowingTrackInfo";
    final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    final static String STATE_STATUS_TEXT = "StatusText";
    final static String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    final static String STATE_NEEDS_REFRESH = "NeedRefreshAction";
    final static String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra holding a track index that is played once a playlist and the service are both
     * available. A missing extra reads as -1, which means nothing to auto-play.
     */
    final static String AUTO_PLAY_TRACK = "AutoPlayTrack";
    final static String FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in the shared preferences file from getPrefs(). Their values are enum names that
     * getShuffleMode and getRepeatMode turn back with valueOf.
     */
    final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids of the managed dialogs built in onCreateDialog and refilled in onPrepareDialog before
     * each showing.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_INFO_LOADING = 3;

    /**
     * Request code for the system write-settings screen. It must differ from the permission
     * request codes 1 to 3, which name the sound types.
     */
    private final static int REQUEST_MODIFY_SETTINGS = 50;

    /**
     * Static, so every instance shares it. It is used only to answer isParentReachable.
     */
    private static ActivityHelper helper = new ActivityHelper();

    /**
     * Created with the activity, so its Runnables run on the main thread. Track info results are
     * posted through it so dialog work happens there.
     */
    private final Handler handler = new Handler();

    /**
     * A pending auto-play index taken from the launch intent. onServiceConnected or refreshList
     * plays it and sets it back to -1 so it plays once.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, the next moment the service and playlist are both ready plays track 0. Every path
     * that acts on it clears it.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set true when a configuration change retains the instance and reset in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the manager. It
     * decides whether onCreate, onRestart and onStop go through the manager, and it survives
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is set for
     * expandable playlists and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to the title view, kept even when the view is missing. Several places
     * compare it with the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;

    /**
     * Null until the menu is built, and null again when the refresh action is removed. Progress
     * calls test it before touching the action view.
     */
    private MenuItem refreshItem;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after a disconnect. Most callers check it for null first.
     */
    private AudioService audioService;
    /**
     * The activity's own playlist. It is replaced by the service's copy when the two match and by
     * each playlist the manager delivers.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheSession;
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * it only when the field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The views are looked up lazily on first use. titleView and seekBar are cleared in onStop and
     * by playTrack so that the next use finds them again.
     */
    private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView titleView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the app name resource. The share actions use it when there is
     * nothing else to describe.
     */
    int appNameRes = -1;

    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view. It is taken from the live view when state is
     * saved and applied again after the dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. While it is non-null, preparing the loading dialog
     * starts a task for it, and it is saved as a Parcelable so a recreated activity restarts the
     * fetch.
     */
    AudioItem gettingTrackItem;
    /**
     * Texts shown in the track info dialog. A null or empty artist, album, year, shoutcast or
     * description hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task. Cancelling the loading dialog or destroying the activity cancels
     * it, and a delivered result clears it.
     */
    MetadataTask infoTask;
    /**
     * The URI of the last stream whose info could not be read. isNewHtml compares against it so
     * the same stream is not fetched again, and it is kept across recreation.
     */
    volatile String lastBadHtml;

    private static boolean enabledByDefault = true;

    /**
     * Before API 23 there is no runtime grant for system settings, so the answer is true. From API
     * 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
    }

    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE. A missing TelephonyManager counts
     * as having telephony. The ringtone menu entry and setAsSound both depend on it.
     */
    private boolean hasTelephony() {
		boolean has_telephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			has_telephony = false;
		}
		return has_telephony;
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu is not built yet it
     * sets startProgressWhenReady instead, and onCreateOptionsMenu calls this again later.
     */
    private void updateRefreshProgress() {
		startProgressWhenReady = false;
		if (refreshItem != null) {
	    	MenuItemCompat.expandActionView(refreshItem);
		} else {
			startProgressWhenReady = true;
		}
    }

    /**
     * Also clears the pending flag, so a progress request made before the menu existed does not
     * come back after the work is done.
     */
    private void stopRefreshProgress() {
		if (refreshItem != null) {
	    	MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
    }

    /**
     * The playlist is handed over through the manager's static setter, not the intent, so the
     * setter must run before startService for the SAVE action to find it. Completion comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.action.SAVE", null, this, Audio368277_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    	Audio368277_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    /**
     * maxAgeMs travels as the MAX_AGE extra. onCreate passes 86,400,000 (one day) on a fresh start
     * and 0 when it is restoring track info. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second one starts an expand.
     */
    private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.action.LOAD", null, this, Audio368277_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
    }

    private void setTrackTitle(String text) {
		// Stored before the view lookup so saved state and the no_track checks see the text even
		// when the view is missing.
		statusText = text;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
		if (titleView != null) {
			titleView.setText(text);
		}
    }

    private void setCurrentTime(String text) {
		if (currentTimeView == null) {
	    	currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }

    private void setTotalTime(String text) {
		if (totalTimeView == null) {
	    	totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }

    // Shows the pause button only while this activity's playlist is playing.
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and the playlist is this one.
        // Another playlist playing still shows play here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // The two buttons swap: exactly one is VISIBLE and the other is GONE.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Rebuilds all control state from the service. Without a service, or while another playlist
	 * plays, it resets to an idle display with the no_track title. Otherwise it copies duration,
	 * position, title and play state, and it starts the one-second progress loop while playing.
	 */
	private void updateControls() {
		// Looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
                // recyclerView is assumed set: onCreate assigns it before any of this can run. The
                // list is refreshed so rows lose any playing marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when it shows nothing or no_track, so an error
				// message or the blank left by a stop survives a control refresh.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String time_text;
				// getPosition returns -1 when the position is unknown. That case shows 0:00 and an
				// empty bar instead of a formatted time.
				if (position != -1) {
					seekBar.setProgress(position);
					time_text = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					time_text = "0:00";
				}
				setCurrentTime(time_text);
		    	int duration = audioService.getDuration();
		    	setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
	            // Schedules progressUpdater one second later. It posts itself again while the
	            // service keeps playing.
	            if (audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000);
	            }
			} else {
				seekBar.setProgress(0);
			}

			// A fresh listener is set on each call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek, and only while this playlist is the one playing.
					// Otherwise the dragged time is shown but playback is not moved.
					if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

	    	updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    /**
     * A polling loop on the seek bar's queue. Each run copies the service position into the bar
     * and the time label, and it reposts itself 1000 ms later only while the service is playing,
     * so pausing or stopping ends the loop.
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
                        // Sets progress to -1 here; ProgressBar clamps it to the bottom of its
                        // range, and the label shows 0:00.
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
     * Alternates on each blinker tick, so the current time label flashes while playback is paused.
     */
    private boolean textBlinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
        	if (currentTimeView != null) {
        		currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        		textBlinkVisible = !textBlinkVisible;
        	}
        }
    });

    /**
     * Called on pause, and on connect or playlist load when this playlist is paused in the
     * service.
     */
    private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
    }

    /**
     * Makes the label visible again so it is not left hidden partway through a blink. It does
     * nothing until the time view has been found.
     */
    private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

    /**
     * On connect it stores the service, refreshes the controls, and reconciles this activity's
     * playlist with the service's. Then it runs any pending auto-play or refresh play and updates
     * both mode indicators from preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	serviceBound = true;
        	updateControls();

            // A paused session of this playlist starts blinking right away, because no Paused
            // broadcast arrives for a state that already holds.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
    			startBlink();
            }

            // Playlist reconciliation. If the service holds a non-empty playlist that matches
            // ours, we adopt the service's object so both sides share one current index and state.
            // If the service has no playlist or an empty one, it gets ours. A different playlist
            // that is playing is left alone.
            if (playlist != null && audioService != null) {
            	Playlist p = audioService.getPlaylist();
            	if (p != null && p.size() != 0) {
            		if (playlist.matches(p)) {
            			// the service already holds this playlist, so use its copy
            			playlist = p;
                		audioService.startIndex = 0;
                		audioService.setAutoPlay(false);

                		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.setPlaylist(p);
                		}
            		}
            	} else {
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
            	}

            	// autoPlayTrack wins over needsPlaylistRefresh, and both are consumed here, so a
            	// later refreshList does not play the same track again.
            	if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		needsPlaylistRefresh = false;
            	} else if (needsPlaylistRefresh) {
            		playTrack(0);
            		needsPlaylistRefresh = false;
            	}
            }

        	// Done even when no playlist is set, because the modes come from preferences.
        	updateShuffleIndicator(getShuffleMode());
        	updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// Only the flag is cleared. audioService keeps its reference until onDestroy, so the
        	// null checks elsewhere do not notice a disconnect.
        	serviceBound = false;
      }
    };

    /**
     * serviceBinding is set as soon as a bind is requested. onStart therefore does not bind twice
     * before the connection arrives, and onStop still unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Mirrors the service's broadcasts in the controls. Every action is ignored unless the
     * service's playlist matches this one, so another screen's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
            	return;
            }

            if ("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. Enum.valueOf throws for an unknown
                // name and for null.
                final AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                // Preparing already shows the pause button and resets the time to 0:00, so the
                // controls react before playback actually starts.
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
                case Playing:
                	updateControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                	break;
                // The seek bar may have been dropped in onStop, so it is looked up again before it
                // is reset.
                case Stopped:
                	if (seekBar == null) {
                		seekBar = (SeekBar)findViewById(R.id.seekbar);
                	}
                	if (seekBar != null) {
                		seekBar.setProgress(0);
                	}
                	setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // After a stop the title is blanked unless it already reads no_track. The
                    // NOW_PLAYING_TEXT branch below follows the same rule.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                	break;
                // Paused keeps the position and starts the blink instead of resetting anything.
                case Paused:
                    updatePlayPauseButtons(false);
                	startBlink();
                	break;
                default:
                	break;
                }
	            // Runs after every state change so list rows show the new playing or paused state.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
            } else if ("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seek_pos = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_pos);
                    setCurrentTime(TimeFormatter.format(seek_pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text
                // becomes blank unless no_track is already showing, so the title does not show the
                // name of a track that has stopped.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                }
                setTrackTitle(value);
            } else if ("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED".equals(action)) {
            	// track changes need no handling here
            } else if ("com.mivorio.dev483435.app835361.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot. A missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Registered for the ringtone service's result actions. Both outcomes are received but need no
     * action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do once the sound has been set
            } else if ("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }

    /**
     * False whenever either side is missing. Otherwise the answer is Playlist.matches against the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On connect it asks the cache service to select its data file and then passes this screen's
     * own cache file name to mergeAndDelete. Disconnect clears the flag and the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheBound = true;
        	audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	cacheBound = false;
            cacheSession = null;
        }
    };

    private boolean cacheBound;

    /**
     * False when the cache service is missing or the name is null or empty. Otherwise it checks
     * that a file exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist. Without a service
        // playlist the new one is handed over directly with no index carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.reset();
                // When the service is not holding our previous playlist object, it must at least
                // match the new one. If it does not, the service keeps playing its own playlist
                // untouched.
                if (!p.isEqualTo(playlist)) {
                    if (!p.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index while it still points at the item being played.
                    // Otherwise it looks that item up in the new playlist, first by item and then
                    // by URI. Example: the index is -1 and the playing URI sits at position 5 of
                    // the new list, so the new cursor becomes 5. A lookup miss gives -1, which
                    // isValidIndex rejects, and the new list keeps its own index.
                    int pos = p.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(p.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        pos = -1;
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new playlist takes over the service's playback state, so the list shows
                // playing or paused correctly after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 every time the service gets a playlist here, as in every
            // other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED both put in the delivered
     * playlist, NOT_LOADED falls back to expanding, and only expand errors stop the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist newService = null;
            boolean syncService = true;
            if ("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Decided before our playlist is replaced. The service is re-fed only when it has
            	// no playlist or is already on ours, so another playlist that is playing is not
            	// taken over.
            	if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
            		syncService = false;
            	}
            	// The modes come from preferences, not from the loaded file, so a saved playlist
            	// cannot bring back modes the user has since changed.
            	Playlist.RepeatMode targetRepeatMode = getRepeatMode();
            	Playlist.ShuffleMode targetShuffleMode = getShuffleMode();
            	newService = Audio368277_PlaylistManager.getCurrentPlaylist();
            	if (newService != null) {
            		playlist = newService;
            		playlist.repeatMode = targetRepeatMode;
            		playlist.shuffleMode = targetShuffleMode;
            		syncServicePlaylist(playlist);
	                refreshList();
	            	updateShuffleIndicator(getShuffleMode());
	            	updateRepeatIndicator(getRepeatMode());
	                // The loaded playlist is written back through the manager right after it is
	                // put in.
	                savePlaylist();
	                if (syncService) {
	                	audioService.setPlaylist(playlist);
	                	audioService.startIndex = 0;
	                }
	                updateControls();
	                // As in onServiceConnected, a paused session of this playlist has no broadcast
	                // to start the blink, so it starts here.
	                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                	startBlink();
	                }
            	}
            } else if ("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Nothing saved could be loaded, so the playlist is rebuilt from resources. The
            	// result comes back as PLAYLIST_EXPANDED.
            	expandPlaylist();
            } else if ("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same flow as LOADED, but without the save (the EXPAND request already asks for
        		// one) and without a control refresh. The progress indicator stops even when no
        		// playlist came back.
        		if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
        			syncService = false;
        		}
            	Playlist.RepeatMode targetRepeatMode = getRepeatMode();
            	Playlist.ShuffleMode targetShuffleMode = getShuffleMode();
            	newService = Audio368277_PlaylistManager.getCurrentPlaylist();
            	if (newService != null) {
            		playlist = newService;
            		playlist.repeatMode = targetRepeatMode;
            		playlist.shuffleMode = targetShuffleMode;
            		syncServicePlaylist(playlist);
	                refreshList();
	            	updateShuffleIndicator(getShuffleMode());
	            	updateRepeatIndicator(getRepeatMode());
	                if (syncService) {
	                	audioService.setPlaylist(playlist);
	                	audioService.startIndex = 0;
	                }
            	}
            	stopRefreshProgress();
            } else if ("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// nothing to do after saving
            } else if ("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // STATUS must be a PlaylistStatus name, because valueOf throws otherwise. Load and
	            // save errors are received and ignored.
	            final String state = intent.getStringExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.STATUS");
	            if (state != null) {
                	final PlaylistStatus ps = PlaylistStatus.valueOf(state);
                	switch (ps) {
                	case ERROR_LOADING:
                	case ERROR_SAVING:
                		break;
	                case ERROR_EXPANDING:
	                	stopRefreshProgress();
	                	break;
	                default:
	                	break;
                	}
                }
            }
        }
    }

    /**
     * The display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

	/**
	 * Setup order: inflate the controls, wire the buttons, create the list, restore saved fields,
	 * read the launch extras, then either start a manager load or build the playlist directly.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio368277_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root view.
            stub.setInflatedId(View.NO_ID);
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
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Later code dereferences recyclerView without checks, so the layout must provide this
        // view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // True when the dialog was showing, or a fetch was pending, before recreation. The load
        // then asks for max age 0 instead of one day.
        boolean restoringTrackInfo;
		if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A saved pending item counts as restoring track info even if the dialog itself was
            // not yet shown.
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		} else {
            restoringTrackInfo = false;
		}

		Intent i = getIntent();
		if (i != null) {
			// -1 when the extra is absent.
			autoPlayTrack = i.getIntExtra(AUTO_PLAY_TRACK, -1);
			i.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		needsPlaylistRefresh = false;
        // While the manager is still loading or expanding for an earlier instance, no new request
        // is sent; the broadcast for that request will deliver the playlist.
        if (!Audio368277_PlaylistManager.isLoadingOrExpanding(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio368277_track_types, R.array.Audio368277_track_files);
	    	if (playlistExpandable) {
                needRefreshAction = true;
                // 1000L * 60 * 60 * 24 = 86,400,000 ms. The long literal keeps the product in long
                // arithmetic.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
	    	} else {
                // The non-expandable path builds the playlist right away from the files, titles,
                // descriptions and types arrays, using the stored modes. The class name becomes
                // its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio368277_track_files, R.array.Audio368277_track_titles, R.array.Audio368277_track_descriptions, R.array.Audio368277_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

	    		refreshList();
	    	}
        } else {
        	if (savedInstanceState == null) {
		    	// Only on a fresh create, because the bundle has already restored these flags
		    	// otherwise.
		    	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio368277_track_types, R.array.Audio368277_track_files);
        	}
        	// An expand already running shows the progress indicator, or queues it until the menu
        	// exists.
        	if (Audio368277_PlaylistManager.isExpanding(this)) {
        		updateRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text colour instead of a palette colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs once. The track info view is kept in trackInfoView so
     * onPrepareDialog can refill it before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Closing by OK or cancel clears the flag, so state saved afterwards does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        	break;

        case DIALOG_INFO_LOADING:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch, clears the pending item and removes the managed
                    // dialog, so the next showDialog builds a fresh one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_INFO_LOADING);
                    }
                }
            });
            dialog = progress;
            break;
        }
        // Ids outside these two fall through to the superclass.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before each showing. Track info copies the stored texts into the view. The loading
		// dialog starts the metadata fetch for gettingTrackItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
	            TextView tv;
	            View v;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// A missing or empty title shows the track_has_no_title string instead.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each optional section (artist, album, year, shoutcast, description) has a
				// heading, a rule line and a text view. All three are shown only for a non-empty
				// value and are GONE otherwise.
				v = trackInfoView.findViewById(R.id.artist_heading);
				View hr = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				hr = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				hr = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				hr = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				hr = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
					} else {
						// Without a description text view this leaves the switch, skipping the
						// scroll restore below.
						break;
					}
                    // The scroll is posted so it runs after layout, when the restored offset can
                    // actually be reached.
                    final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;

        case DIALOG_INFO_LOADING:
            // The fetch starts only while an item is pending. A cancelled or finished request
            // leaves gettingTrackItem null and goes to the reset branch at the end.
            if (gettingTrackItem != null) {
                AudioItem item;
                item = gettingTrackItem;
                if (item.type.isLiveStream()) {
                    // A stream is queried only when its URI differs from lastBadHtml. A stream
                    // already known to fail shows title and description straight away.
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        StreamCallback callback = new StreamCallback(Audio368277.this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackCallback trackCallback = new TrackCallback(this, item);
                    // Assets are opened through AssetManager with the playlist folder as prefix.
                    // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                    // folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask infoTaskA = new AssetMetadataTask(trackCallback);
                        infoTask = infoTaskA;
                        try {
                            String path = item.uri;
                            String fld = playlist.folder;
                            if (fld != null && !"".equals(fld)) {
                                path = fld + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            infoTaskA.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // A failed open clears the fetch state and posts ErrorHandler, which
                            // shows what the item itself knows.
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ErrorHandler(this, item));
                            }
                        }
                    } else {
                        // Non-asset tracks are read from their URI by RemoteInfoTask.
                        RemoteInfoTask infoTaskR = new RemoteInfoTask(trackCallback);
                        infoTask = infoTaskR;
                        infoTaskR.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // Posted so the dialog is removed after this prepare call returns.
                handler.post(new ResetHandler(this));
            }
            break;
		}
	}

	/**
	 * Transport button clicks. Play hands our playlist to the service and starts it at our current
	 * index. Next and previous go through the service only while it plays this playlist; otherwise
	 * they move our own cursor without playing.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Uses our playlist's current index, or 0 without a playlist, as the track to
                // start.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
				startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
	  		break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio368277.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
		            // Moves the cursor as a manual advance and redraws the list, so the next play
		            // starts from the new row.
		            playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
                        adapter.notifyDataSetChanged();
	                }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
			break;
		case R.id.indicator_shuffle:
			// Toggles between the two shuffle modes and shows a toast naming the new one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
		case R.id.indicator_repeat:
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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
			break;
		}
	}

    @Override
    protected void onDestroy() {
        // A task still running is cancelled so its result does not arrive after the activity is
        // gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Writes to the activity's private preferences (getPreferences(0)): the first fully visible
	 * row (0 when none is), and for an existing playlist its playback state name and current
	 * index. refreshList scrolls back to "listIndex".
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition == RecyclerView.NO_POSITION) {
			firstVisiblePosition = 0;
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", firstVisiblePosition);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are on disk before onPause returns.
		editor.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists check the manager's stored status on return. EXPANDED expands
        // again, SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
        	AdManager.refresh();
        	PlaylistStatus status = Audio368277_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
        	}
        }
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saved only while a fetch is pending, so onCreate sees null otherwise.
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackItem);
		}

		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEEDS_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change. onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onStart() {
		super.onStart();

        // Read from preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);
		// Skips binding when a bind is already done or in flight, so onServiceConnected runs once
		// per start.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
	        Intent intent = new Intent("com.mivorio.dev483435.app835361.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set as the binding is asked for, so onStop also releases one that has not
		// connected yet.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
        // The three receivers go through the LocalBroadcastManager, so only broadcasts sent inside
        // this app reach them.
        if (stateReceiver == null) {
            final IntentFilter i = new IntentFilter("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED");
            i.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            i.addAction("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.dev483435.app835361.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, i);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter i = new IntentFilter("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, i);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter i = new IntentFilter("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, i);
            }
        }

        // Puts the controls in their idle state until the service connects and calls
        // updateControls again.
        updateControls();
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf throws for a stored name the enum
	 * does not have. The fallback to the playlist or service runs only when there is no
	 * preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null) {
			mode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and to our playlist, updates the indicator, saves it to
	 * preferences, and shows the toast only when the text is non-empty (menu choices pass null).
	 */
	private void setRepeatMode(Playlist.RepeatMode targetRepeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(targetRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = targetRepeatMode;
		}
        updateRepeatIndicator(targetRepeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, targetRepeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (mode == null) {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
		}
		return mode;
	}

	/**
	 * Turning shuffle on reshuffles our playlist. The service's playlist gets the same mode, and
	 * it is reshuffled only when we have no playlist or its order differs from ours, so a shared
	 * order is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service_playlist = null;
		if (audioService != null) {
			service_playlist = audioService.getPlaylist();
		}
		if (service_playlist != null) {
			service_playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !service_playlist.hasSameOrder(playlist)) {
					service_playlist.shuffle();
				}
			}
		}
        updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null) {
            int color;
			// The off states use the dimmed inactiveColor, and the on states use normalColor.
			switch (shuffleMode) {
            case SEQUENTIAL:
                // SEQUENTIAL and unknown modes set the plain shuffle icon. SHUFFLE keeps the icon
                // already in place and only changes colour.
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
			case SHUFFLE:
				color = normalColor;
				break;
			default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
		// differ by colour.
		ImageView ib = (ImageView)findViewById(R.id.indicator_repeat);
		if (ib != null) {
            int color;
			switch (repeatMode) {
				case OFF:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				case ALL_TRACKS:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = normalColor;
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

        // The playlist isn't saved while the manager is still saving or expanding, so a running
        // expand or save isn't overwritten.
        if (playlistExpandable && !Audio368277_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		// A running cache sync is cancelled; its loop checks isCancelled for each item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds also when the bind is still pending, as serviceBinding shows, and resets both
		// flags so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (stateReceiver != null) {
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
		}
        // Dropping the seek bar ends the progressUpdater loop, which stops once seekBar is null,
        // and makes the next use look the views up again.
        titleView = null;
		seekBar = null;

		// Collapses any refresh progress, because the manager's reply may arrive while the
		// receivers are unregistered.
		stopRefreshProgress();
    }

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368277_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return helper.isReachable(this, "material");
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchAccent) {
        // -1 means no palette primary, and the controls keep their background. The accent, or -1,
        // then sets the control colours.
        if (swatchPrimary != -1) {
            swatchColor = swatchPrimary;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(swatchAccent);
    }

    private int swatchColor;

	/**
	 * Both colours start equal. applyToolbarColors replaces them from the palette or the toolbar
	 * theme before the indicators use them.
	 */
	private int normalColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Feature switches for the row context menu. Ringtone, notification and alarm start off and
	 * share starts on; onCreateContextMenu adds entries and onContextItemSelected acts only for
	 * switches that are on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When true, the share item is pinned to the action bar. When false it is removed from the
	 * menu.
	 */
	private boolean showShareAction = true;

	/**
	 * -1 means no palette colour, and the text colour of the toolbar theme is used instead.
	 * inactiveColor is a dimmed variant of normalColor, used only for the shuffle and repeat
	 * indicators.
	 */
	private void applyToolbarColors(int toolbarPrimary) {
		if (toolbarPrimary == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarPrimary = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
                normalColor = toolbarPrimary;
            }
		} else {
			normalColor = toolbarPrimary;
		}
        // Without a toolbar theme, inactiveColor stays equal to normalColor, so the indicators
        // look the same on and off.
        inactiveColor = normalColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), normalColor);
        }
        // Play, pause, the skip buttons and both time and title labels take normalColor. The two
        // indicators start at inactiveColor until their update methods recolour them.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the system write-settings screen: the pending sound set resumes only if
            // the grant now exists. Otherwise the pending request is dropped.
            case REQUEST_MODIFY_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        startSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 are ringtone, notification and alarm, the same numbers as the context menu
     * groups. Only the first result is checked because a single permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not, so a later grant cannot reuse a stale track
        // index. setAsSound above reads pendingTrackIndex before this runs.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One Toast is reused, so quick mode toggles replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for ringtones. Each failure shows a toast and stops. Success
     * starts SetRingtoneService with the item, folder and sound type.
     */
    private void setAsSound(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "+ type);
        }
        return getString(res);
    }

    /**
     * A named file shared by every instance, unlike getPreferences(0), which holds this activity's
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * STREAM until onStart reads the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Creates the adapter on first use, with this activity as click and context listener; later
     * calls only swap in the current playlist. Then it restores the saved scroll row and runs a
     * pending auto-play or refresh play.
     */
    private void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter;
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368277);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        // Without a service, autoPlayTrack and needsPlaylistRefresh are left for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesCurrent = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. Something playing, or our own paused playlist, is left alone, but the
                // request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending, nothing plays unless a refresh play was requested.
                if (!needsPlaylistRefresh) {
                    return;
                }
                boolean matchesCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                    playTrack(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * Pending sound request shared by the permission and write-settings flows: the sound type code
     * (1 to 3) and the track index, or -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Stores the request first, then checks storage permission. Without it the user sees a
     * rationale dialog or a direct request, and onRequestPermissionsResult finishes the job. With
     * it the sound is set at once and the pending state is cleared.
     */
    private void startSetSound(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio368277.this, permission)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestCode, which still equals
                                    // requestCode, so the result callback receives the sound type
                                    // as its request code.
                                    ActivityCompat.requestPermissions(Audio368277.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(Audio368277.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and the which argument tells OK from cancel. The
        // cancel listener covers back presses and taps outside.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Asks the user to open the system screen for write-settings access for this package.
     * onActivityResult, under REQUEST_MODIFY_SETTINGS, resumes the pending request if access was
     * granted.
     */
    private void startWriteSettingsRequest(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                Uri uri = Uri.parse("package:com.mivorio.dev483435.app835361");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

	/**
	 * Pins share or removes it. The refresh item is kept only when needRefreshAction is set, and
	 * progress requested before the menu existed is replayed now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (showShareAction) {
		    MenuItem m = menu.findItem(R.id.share);
		    if (m != null) {
		    	m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			    if (m != null) {
					m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            m.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
            menu.removeItem(R.id.share);
	    }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        Playlist.RepeatMode repeatMode;
        int id;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
					// Unknown repeat modes check the off entry.
					default:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A true value means the item was handled here. The shuffle entries leave it false, so
		// their result comes from the superclass.
		boolean changed = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat choices apply only when a playlist exists, and they show no toast.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				changed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				changed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				changed = true;
			}
			break;
        case R.id.refresh:
            // The list position is saved first so refreshList can scroll back to it once the
            // expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            changed = true;
            break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
            changed = true;
            break;
        case R.id.share:
    		String descr = "";
    		// With a track in the service the text is "listening to" plus its title, and a remote
    		// item adds its URI. Without one, our current item is described. If nothing gives any
    		// text, the app name is used.
    		if (audioService != null && audioService.hasTrack()) {
    	        String title = audioService.getNowPlayingText();
    	        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	                descr = getString(R.string.listening_to, title);
    	        }
    			AudioItem aitem = audioService.getCurrentItem();
    			if (aitem != null && aitem.isRemote()) {
    				if (descr.length() > 0) {
    					descr = descr + " ";
    				}
    				descr = descr + aitem.uri;
    			}
    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    	        descr = describeItem(playlist.getCurrentItem());
    		}
    		if (descr.length() == 0) {
	            descr = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
    		}
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, descr);
            startActivity(intent);
            changed = true;
            break;
        case R.id.goto_current_track:
            // Only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            changed = true;
			break;

        default:
            break;
        }
        return changed ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Moves our cursor to index and reads the item through the adapter, so refreshList must have
	 * created the adapter first. Nothing plays without an item or a service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
	    	audioService.startIndex = 0;
	    	audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio368277.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropped so the title view is looked up again when the controls refresh.
			titleView = null;
	        // The play intent is reused for the bind when no connection exists yet.
	        // onServiceConnected then refreshes the controls instead of the else branch below.
	        if (!serviceBound) {
	    		serviceBinding = true;
	    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	        } else {
	        	updateControls();
	        }
        }
	}

	/**
	 * Sends the manager an empty expander built with our name, modes and id, plus the four
	 * resource ids. The manager fills the playlist, saves it to PLAYLIST_FILE_NAME, and answers
	 * with PLAYLIST_EXPANDED. Progress shows until that reply or an ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev483435.app835361.Audio368277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368277_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
    	Audio368277_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368277_track_files);
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368277_track_titles);
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368277_track_descriptions);
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368277_track_types);
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev483435.app835361.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        updateRefreshProgress();
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and a
	 * remote item then gets " " plus its URI. An item without a title falls back to its URI. The
	 * result always goes through the listening_to format.
	 */
	private String describeItem(AudioItem item) {
    	String descr = "";
    	if (item != null && item.title != null && item.title.length() > 0) {
			String artist = null;
			String album = null;
			String year = null;

			if (item.artist != null && item.artist.length() > 0) {
				artist = item.artist;
			}
			if (item.album != null && item.album.length() > 0) {
				album = item.album;
			}
			if (item.year != null && item.year.length() > 0) {
				year = item.year;
			}
			descr = item.title;

			if (artist != null || album != null || year != null) {
				descr += " (";
				if (artist != null) {
					descr += artist;
					if (album != null) {
						descr += ", "+ album;
					}
					if (year != null) {
						descr += ", "+ year;
					}
				} else if (album != null) {
					descr += album;
					if (year != null) {
						descr += ", "+ year;
					}
				} else if (year != null) {
					descr += year;
				}
				descr += ")";
			}
			if (item.isRemote()) {
				if (descr.length() > 0) {
					descr +=  " ";
				}
				descr += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			descr = item.uri;
		}
		return getString(R.string.listening_to, descr);
	}

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread so background
     * callbacks can call it. A null or empty ShoutcastInfo shows only the item's title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_INFO_LOADING);
                    String show = "";
                    // empty() is compared by identity, so only that exact object counts as no
                    // info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String theNL = System.getProperty("line.separator");
                        String title;
                        // A non-empty station name goes under the title after a blank line.
                        if (info.getName().length() > 0) {
                            title = item.title + theNL + theNL + info.getName();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        // A non-zero online field chooses the online status text.
                        show = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + theNL + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + theNL + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + theNL + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + theNL + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = show;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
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
        gettingTrackItem = null;
    }

    /** A newly shown track info opens scrolled to the top */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null value that differs from lastBadHtml. Null gives false, so a stream
     * without a URI is never fetched.
     */
    boolean isNewHtml(String html) {
        boolean isnew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isnew = true;
            }
        }
        return isnew;
    }

    // Brings the cache status of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio368277 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and the cache service. With the audio service it also updates
            // playing states and queued downloads. Without it, only the downloaded flags are
            // checked against the disk.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean fetchUpcoming = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean matchesCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), and
                    // the playing-state updates below are skipped because matchesCurrent is false.
                    AudioItem currentItem = matchesCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.containsFile(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED state without the flag is either confirmed or
                                // reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState downloadStatus = cacheItem.state;
                                // When the queue setting is on, queued cacheable items that are
                                // not live streams start downloading.
                                if (fetchUpcoming && downloadStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((downloadStatus == CacheItem.CacheState.PLAYING || downloadStatus == CacheItem.CacheState.STREAMING)
                                        && !(matchesCurrent && matchesCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (matchesCurrent && matchesCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsFile(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Without a service, a downloaded entry whose file still
                                        // exists is left as it is.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any status changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean s = (Boolean) result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled()) {
                if (s && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row index, which onContextItemSelected reads back. Nothing is added for
     * an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // An index that gives no item still gets a header and the enabled sound and share
                // entries.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent intent;
    	int id = item.getItemId();

        // Items with id -1 carry no row index and go straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Sound groups need write-settings access first, so the storage-permission
                        // flow starts only after that access exists.
                        startSetSound(1, id);
                    } else {
                        startWriteSettingsRequest(1, id);
                    }
                    return true;
                }
				break;
			case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(2, id);
                    } else {
                        startWriteSettingsRequest(2, id);
                    }
                    return true;
                }
				break;
			case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(3, id);
                    } else {
                        startWriteSettingsRequest(3, id);
                    }
                    return true;
                }
				break;
			case 4:
                if (shareEnabled) {
                	intent = null;
                    if (playlist != null) {
                        // Shares the row's description, with the app name as fallback; a missing
                        // item or playlist shows an error toast instead.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                	        String descr = describeItem(audioItem);
                	        if (descr.length() == 0) {
                	            descr = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                	        }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, descr);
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

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download and then play: a PLAY intent for this row goes into a
                        // PendingIntent under a new request code so it does not replace earlier
                        // ones, and a second PendingIntent reloads the playlist file. The cache
                        // service fires the play intent once the download finishes.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev483435.app835361.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_MANAGER_PREFIX", Audio368277_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev483435.app835361.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio368277_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                            	audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                    			intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    			intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                    			intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", true);
                    			intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", autoplayIntent);
                    			startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download only, through the bound service or a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null) {
                        	audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        } else {
                			intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                			intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                			intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false);
                			startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }

            case 13:
                // Cancelling needs the bound cache service, because there is no intent path for it
                // here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15: {
            	// Both groups play the row through playTrack.
            	playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                boolean isPlayingIndex = false;
                // Pause and stop act only when the row is the current track of this playlist in
                // the service. Other rows fall through as handled with no effect.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    isPlayingIndex = playlist.isCurrentIndex(id);
                }
                if (isPlayingIndex) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio368277.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            	break;
            }

            case 17: {
                boolean isPlayingIndex = false;
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    isPlayingIndex = playlist.isCurrentIndex(id);
                }
                if (isPlayingIndex) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                	boolean rebind = false;
                    // Rewind: the current track seeks to 0 and its stored cache progress is reset.
                    // Any other row only has its stored progress reset, which needs the cache
                    // service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                        	audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        rebind = true;
                    } else if (audioCacheService != null) {
                    	audioCacheService.setProgress(playlist.getUri(id), 0);
                        rebind = true;
                    }
                    if (rebind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                    	if (audioCacheService != null) {
                    		audioCacheService.deleteCachedFile(audioItem.uri);
                    	} else {
                    		intent = new Intent("com.mivorio.dev483435.app835361.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    		intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", audioItem.uri);
                    		startService(intent);
                    	}
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Both branches only record the item and show the loading dialog.
                        // onPrepareDialog then picks the stream or track fetch.
                        if (audioItem.type.isLiveStream()) {
                        	gettingTrackItem = audioItem;
                            showDialog(DIALOG_INFO_LOADING);
                        } else {
                        	gettingTrackItem = audioItem;
                            showDialog(DIALOG_INFO_LOADING);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group that breaks out of the switch counts as handled; only id -1 and unknown
        // groups reach the superclass.
        return true;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row no longer in the list, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows the stream info a task found for the item. A stream whose status page could not be
     * read is remembered in lastBadHtml, so it is not asked again.
     */
    static class StreamCallback implements MetadataTask.Callback {
        private final Audio368277 activity;
        private final AudioItem item;

        StreamCallback(Audio368277 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTaskResult(Object result) {
            // Any result that is not a ShoutcastInfo, null included, marks this URI as bad and
            // shows title and description only.
            ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null;
            if (info == null) {
                activity.lastBadHtml = item.uri;
            }
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Shows the item's title and description with the artist, album and year its tags give. A
     * track without readable tags shows the title and description alone.
     */
    static class TrackCallback implements MetadataTask.Callback {
        private final Audio368277 activity;
        private final AudioItem item;

        TrackCallback(Audio368277 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTaskResult(Object result) {
            // Any other result is replaced by a new TrackMetadata, and the dialog hides the fields
            // left empty.
            TrackMetadata tags = result instanceof TrackMetadata ? (TrackMetadata) result : new TrackMetadata();
            // Unlike showTrackInfo, this touches the dialogs directly without the handler, so it
            // relies on being called on the main thread.
            activity.infoTask = null;
            activity.gettingTrackItem = null;
            // The loading dialog is removed before the info dialog is shown, so the two are never
            // on screen together.
            activity.removeDialog(DIALOG_INFO_LOADING);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows what the item itself tells (its title and description) when its asset cannot be
     * opened.
     */
    static class ErrorHandler implements Runnable {
        private final Audio368277 activity;
        private final AudioItem item;

        ErrorHandler(Audio368277 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Goes through showTrackInfo, which clears the fetch state and posts the dialog work.
            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Removes the loading dialog when there is no item left to fetch.
     */
    static class ResetHandler implements Runnable {
        private final Audio368277 activity;

        ResetHandler(Audio368277 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Removes the managed loading dialog, so the next showDialog creates a new one.
            activity.removeDialog(DIALOG_INFO_LOADING);
        }
    }
}
