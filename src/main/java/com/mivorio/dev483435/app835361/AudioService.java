package com.mivorio.dev483435.app835361;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 	Plays the tracks of the current playlist
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** The running service, to which the playlist services hand loaded and expanded lists */
	private static AudioService runningService;

	private Playlist playlist;

	/** A playlist service loaded the playlist: the running service takes it if it holds that list */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** A playlist service expanded the playlist: the running service takes it if it holds that list */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist newPlaylist) {
		new Handler(Looper.getMainLooper()).post(() -> {
			AudioService service = runningService;
			if (service != null && newPlaylist != null && service.playlist != null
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

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
	}

	@Override
	public void onDestroy() {
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
