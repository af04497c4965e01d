package com.mivorio.dev483435.app835361;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Objects;

/**
 * 	Plays the tracks of the current playlist
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** The running service, to which the playlist services hand loaded and expanded lists */
	private static AudioService runningService;

	/** Track to play when the playlist that a deferred PLAY waits for is handed over */
	public int startIndex;

	private Playlist playlist;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	/** The track given to the player; null when stopped */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean autoPlay;
	/** Id of the playlist that a deferred PLAY waits for */
	private String awaitedPlaylistId;

	/** Reports the position once a second while playing */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/** A playlist service loaded the playlist: a deferred PLAY that awaits that list plays it */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist, true);
	}

	/** A playlist service expanded the playlist: the running service takes it if it holds that list */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist, false);
	}

	/** A loaded list serves the deferred PLAY that awaits it, played from startIndex; an expanded one replaces the held list */
	private static void handOver(final Playlist newPlaylist, final boolean loaded) {
		new Handler(Looper.getMainLooper()).post(() -> {
			AudioService service = runningService;
			if (loaded && service != null && newPlaylist != null && service.autoPlay && newPlaylist.id != null
					&& newPlaylist.id.equals(service.awaitedPlaylistId)) {
				service.setAutoPlay(false);
				service.setPlaylist(newPlaylist);
				service.play(service.startIndex);
			} else if (!loaded && service != null && newPlaylist != null && service.playlist != null
					&& newPlaylist.id != null && newPlaylist.id.equals(service.playlist.id)) {
				service.setPlaylist(newPlaylist);
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Turn the pending deferred play on or off */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** @return the length of the loaded track in milliseconds, 0 without one */
	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	/** @return the position in the loaded track in milliseconds, -1 without one */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** @return true while a live stream is played */
	public boolean isStreaming() {
		return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
	}

	/** @return true if a track is prepared in the player */
	public boolean hasTrack() {
		return prepared;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** @return the title of the current track, or the text for no track */
	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public String getPlayAction() {
		return "com.mivorio.dev483435.app835361.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev483435.app835361.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev483435.app835361.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev483435.app835361.audio.action.NEXT";
	}

	public String getPrevAction() {
		return "com.mivorio.dev483435.app835361.audio.action.PREV";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			if (isPlaying()) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
			stopSelf();
		} else if (getNextAction().equals(action) && playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		} else if (getPrevAction().equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * 	Play the track TRACK_INDEX (the paused track resumes), resume, or play the list's current
	 * 	track. A PLAY naming a playlist that the service does not hold waits for it and asks for it
	 * 	with PLAYLIST_LOAD_INTENT.
	 */
	private void onPlay(Intent intent) {
		String playlistId = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_ID");
		int index = intent.getIntExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX", 0);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			startIndex = index;
			awaitedPlaylistId = playlistId;
			setAutoPlay(true);
			PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev483435.app835361.extra.PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					setAutoPlay(false);
				}
			}
		} else if (intent.hasExtra("com.mivorio.dev483435.app835361.extra.TRACK_INDEX") && !(isPaused() && isCurrentTrack(index))) {
			play(index);
		} else if (isPaused()) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (playlist != null) {
			play(playlist.getCurrentIndex());
		}
	}

	/** @return whether the track at the index of the playlist is the one loaded in the player */
	private boolean isCurrentTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		return item != null && currentItem != null && Objects.equals(item.uri, currentItem.uri);
	}

	/** Load the track of the playlist at the index (the first when the list has no cursor) and play it once prepared */
	private void play(int index) {
		releasePlayer();
		if (playlist == null || playlist.size() == 0) {
			stop();
			return;
		}
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		currentItem = playlist.getCurrentItem();
		setState(PlaybackState.Preparing);
		broadcast(new Intent("com.mivorio.dev483435.app835361.broadcast.TRACK_CHANGED"));
		broadcast(new Intent("com.mivorio.dev483435.app835361.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.mivorio.dev483435.app835361.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				try (AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.isEmpty()
						? currentItem.uri : folder + "/" + currentItem.uri)) {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/** Move on by the list's repeat and shuffle modes; past the end of the list playback stops */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null) {
			playlist.advance(Playlist.AdvanceReason.COMPLETED);
		}
		if (playlist == null || playlist.getCurrentIndex() < 0) {
			stop();
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	/** The current track cannot be played: stop and report it */
	private void fail() {
		String message = getString(R.string.unable_to_play_track, currentItem.title);
		stop();
		broadcast(new Intent("com.mivorio.dev483435.app835361.broadcast.ERROR")
				.putExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE", message));
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		broadcast(new Intent("com.mivorio.dev483435.app835361.broadcast.STATE_CHANGED")
				.putExtra("com.mivorio.dev483435.app835361.extra.STATE", newState.name()));
		if (newState == PlaybackState.Playing) {
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent("com.mivorio.dev483435.app835361.broadcast.POSITION_CHANGED")
				.putExtra("com.mivorio.dev483435.app835361.extra.SEEK_POSITION", position));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
