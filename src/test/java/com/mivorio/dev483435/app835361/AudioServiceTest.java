/*
 * Drives AudioService under Robolectric the way the screens do. setUp gives the shadow media
 * player a length and a preparation delay for the asset and the remote track. It registers a local
 * receiver that records each state, track, now-playing text and error broadcast in events, and
 * each seek position in positions. It then binds the service with a START intent and keeps the
 * instance its binder refers to. Each test sends commands through startCommand, moves the main
 * looper's clock forward with pass, and compares the events drained by take against the expected
 * order. tearDown destroys the service and resets DataSource so the next test registers its
 * sources afresh.
 */
package com.mivorio.dev483435.app835361;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService bound and commanded as the screens do, playing on Robolectric's media player */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Every action, extra and broadcast name in these tests starts with P; the receiver strips P
	 * plus "broadcast." to get the short name.
	 */
	static final String P = "com.mivorio.dev483435.app835361.";
	static final String REMOTE = "https://audio.example.com/mivorio/episode-1.mp3";
	/**
	 * Each track lasts DURATION milliseconds and takes DELAY milliseconds to prepare, so a play
	 * reaches Playing after 100 ms and the track ends 3000 ms after that.
	 */
	static final int DURATION = 3000, DELAY = 100;

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	/** States, track changes, now-playing texts and errors broadcast, in order */
	private final List<String> events = new ArrayList<>();
	/**
	 * Kept apart from events so that the position ticks of a playing track don't clutter the
	 * ordered event lists; -2 marks a position broadcast that has no seek extra.
	 */
	private final List<Integer> positions = new ArrayList<>();
	/**
	 * Increases by one for each startCommand, starting at 1, as a running service would see.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// an asset is played from a file descriptor: name it by its offset in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The offset has to match the one the player gets when it opens the same asset, so that
		// the media info registered on the next line is found under the same name.
		long offset = app.getAssets().openFd("Audio368266/quiet_start.wav").getStartOffset();
		// Both sources are registered with the shadow player as 3000 ms long and prepared 100 ms
		// after preparing starts.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new ShadowMediaPlayer.MediaInfo(DURATION, DELAY));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(DURATION, DELAY));

		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		// Lets broadcasts that carry the default category still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example, P + "broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
				String name = intent.getAction().substring((P + "broadcast.").length());
				if (name.equals("POSITION_CHANGED")) {
					positions.add(intent.getIntExtra(P + "extra.SEEK_POSITION", -2));
				} else {
					String value = name.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
							: name.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
							: intent.getStringExtra(P + "extra.ERROR_MESSAGE");
					// A track change is recorded by its name alone, so a fresh play reads
					// "Preparing", "TRACK_CHANGED", title; an ERROR is recorded as its message
					// text.
					events.add(name.equals("TRACK_CHANGED") ? name : value);
				}
			}
		}, filter);

		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		// The START intent used for binding also builds the service, which is created here but not
		// yet started.
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder's serviceReference yields the running instance, so tests call the service
		// directly, as a bound screen does.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		DataSource.reset();
	}

	/** A two-track list (an asset, a remote file) in the screen's asset folder */
	static Playlist twoTracks() {
		// The list's id is P + "Audio368266", which screenCancelsWaitingForAPlaylist checks later.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + "Audio368266", "Audio368266/playlist_835361_483435_368266");
		// Parallel arrays of files, titles, descriptions and types: entry 0 is an asset in the
		// list's folder, and entry 1 is the remote URL.
		return expander.expand(new String[] {"quiet_start.wav", REMOTE}, new String[] {"Quiet Start", "Episode One"},
				new String[] {"", ""}, new String[] {"asset", "remote"}).build();
	}

	/** Send the command as a screen does */
	private void command(String action, Integer index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (index != null) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		// Sends an explicit intent to the service's own class, with a track index only when one is
		// given.
		start(intent);
	}

	private void start(Intent intent) {
		// withIntent replaces the controller's intent before startCommand delivers it; idling then
		// runs whatever the service posted, so its broadcasts arrive before the test asserts.
		controller.withIntent(intent).startCommand(0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fires everything due within the span on the main looper, such as a finished preparation,
	 * position ticks or a track's completion.
	 */
	private void pass(int milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	/** @return the events since the last call */
	private List<String> take() {
		// Copying before clearing lets each assertion see only what was broadcast since the
		// previous take.
		List<String> taken = new ArrayList<>(events);
		events.clear();
		return taken;
	}

	/**
	 * What playing a fresh track broadcasts before the player has finished preparing.
	 */
	private static List<String> preparing(String title) {
		return Arrays.asList("Preparing", "TRACK_CHANGED", title);
	}

	/**
	 * Hands the list straight to the service, to start at index 0 with auto-play off, so nothing
	 * plays until a command arrives.
	 */
	private void newList(Playlist playlist) {
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoPlay(false);
	}

	@Test
	public void playReportsPreparingThenPlayingWithFirstTitle() {
		newList(twoTracks());
		command(service.getPlayAction(), 0);
		assertEquals(preparing("Quiet Start"), take());
		// After DELAY the shadow player reports that it is prepared, which turns Preparing into
		// Playing.
		pass(DELAY);
		assertEquals(Arrays.asList("Playing"), take());
		assertTrue(service.isPlaying() && service.hasTrack());
		assertEquals("Quiet Start", service.getNowPlayingText());
		assertEquals(DURATION, service.getDuration());
		// One second into the track, a position broadcast of 1000 has been recorded.
		pass(1000);
		assertTrue(positions.contains(1000));
	}

	@Test
	public void nextPrevPauseResumeSeekAndStop() {
		newList(twoTracks());
		command(service.getPlayAction(), 0);
		pass(DELAY);
		take();
		// Next moves from index 0 to index 1 and prepares it; DELAY later it plays.
		command(service.getNextAction(), null);
		pass(DELAY);
		assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Episode One", "Playing"), take());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		command(service.getPauseAction(), null);
		assertEquals(Arrays.asList("Paused"), take());
		assertTrue(service.isPaused());
		// The seek is made while the track is paused; pass(0) runs what is already due without
		// moving the clock, which delivers the position broadcast.
		service.seekTo(500);
		pass(0);
		assertEquals(Integer.valueOf(500), positions.get(positions.size() - 1));
		// A play without an index resumes the paused track at 500 instead of restarting it.
		command(service.getPlayAction(), null);
		assertEquals(Arrays.asList("Playing"), take());
		assertEquals("Episode One", service.getCurrentItem().title);
		assertEquals(500, service.getPosition());

		// From index 1, prev goes back to index 0 and prepares it again.
		command(service.getPrevAction(), null);
		assertEquals(preparing("Quiet Start"), take());
		command(service.getStopAction(), null);
		assertEquals(Arrays.asList("Stopped"), take());
		assertTrue(service.isStopped() && !service.hasTrack());
		// After a stop no track is held: the position reads -1 and the now-playing text is the
		// no_track string.
		assertEquals(-1, service.getPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void completedTrackFollowsRepeatMode() {
		newList(twoTracks());
		// With ONE_TRACK, the end of track 1 prepares track 1 again instead of moving on.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 1);
		pass(DELAY);
		take();
		pass(DURATION);
		assertEquals(preparing("Episode One"), take());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The repeated track plays after DELAY and ends DURATION later; with ALL_TRACKS, ending
		// the last index wraps to index 0.
		pass(DELAY + DURATION);
		assertEquals(Arrays.asList("Playing", "Preparing", "TRACK_CHANGED", "Quiet Start"), take());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		command(service.getPlayAction(), 1);
		// With OFF, finishing the last track stops playback and leaves the current index at -1.
		pass(DELAY + DURATION);
		assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Episode One", "Playing", "Stopped"), take());
		assertEquals(-1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void trackThatCannotBePlayedReportsError() {
		Playlist playlist = twoTracks();
		// With a folder that holds no such asset, opening track 0 fails: the service stops and
		// reports the title in the unable_to_play_track message.
		playlist.folder = "missing";
		newList(playlist);
		command(service.getPlayAction(), 0);
		String message = app.getString(R.string.unable_to_play_track, "Quiet Start");
		assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Quiet Start", "Stopped", message), take());

		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, DELAY);
		// Schedules a player error 1000 ms into playback; registering it replaces the remote
		// source's earlier media info.
		failing.scheduleErrorAtOffset(1000, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), failing);
		command(service.getPlayAction(), 1);
		// DELAY to reach Playing, then 1000 ms to reach the scheduled error.
		pass(DELAY + 1000);
		assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Episode One", "Playing", "Stopped",
				app.getString(R.string.unable_to_play_track, "Episode One")), take());
		assertTrue(service.isStopped());
	}

	@Test
	public void deferredPlayLoadsThePlaylistAndPlaysItsTrack() throws IOException {
		Playlist saved = twoTracks();
		// Saves the list under the file name that the load intent asks for.
		new Playlist.PlaylistLoader(saved).save(app, "Audio368266_playlist.json");
		Intent load = Audio368266_PlaylistManager.createLoadIntent(app, "Audio368266_playlist.json");
		// A PLAY for track 1 of the saved list's id, carrying a pending intent that loads that
		// list.
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio368266_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.TITLE", "Episode One")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		start(play);
		// The service doesn't play yet; it sends the load intent instead, as the next lines check.
		assertEquals(Arrays.asList(), take());
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());
		// an expansion's notice of that list (the list from before expanding) serves no waiting play
		AudioService.onPlaylistExpanded(twoTracks());
		pass(DELAY);
		assertEquals(Arrays.asList(), take());

		// Runs the load on the playlist service and waits for its reply; idling delivers the
		// loaded list, and DELAY later the waiting track 1 plays.
		PlaylistManagerTest.send(Audio368266_PlaylistManager.class, sent, Audio368266_PlaylistManager.getActionPrefix());
		shadowOf(Looper.getMainLooper()).idle();
		pass(DELAY);
		assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Episode One", "Playing"), take());
		assertEquals(saved.id, service.getPlaylist().id);

		// a PLAY naming the list the service holds plays at once
		start(play.putExtra(P + "extra.TRACK_INDEX", 0));
		// The service already holds the list, so playing track 0 starts preparing at once without
		// another load.
		assertEquals(preparing("Quiet Start"), take());
	}

	@Test
	public void screenCancelsWaitingForAPlaylist() {
		// A list with another id, which the following PLAY names and so has to wait for.
		Playlist other = twoTracks();
		other.id = P + "Audio368268";
		start(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", other.id));
		// The screen sets its own list, which ends the wait, so the later notice of the other list
		// neither replaces it nor starts a track.
		newList(twoTracks());
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(), take());
		assertEquals(P + "Audio368266", service.getPlaylist().id);
		assertFalse(service.hasTrack());
	}
}
