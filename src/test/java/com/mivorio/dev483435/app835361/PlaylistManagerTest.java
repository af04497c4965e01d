/*
 * Runs the same tests against each of 24 playlist service classes, chosen by number, building
 * every intent with that class's action prefix. send starts a new service instance with an intent,
 * and awaitReply waits up to ten seconds for the first load, expand, save or error broadcast.
 * AudioServiceTest and FeedExpansionTest use both of these as well. Each service's static
 * current-playlist setter, getter and status method are found by their signatures through
 * reflection. setUp clears the current playlist so that each test starts without one.
 */
package com.mivorio.dev483435.app835361;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The 24 playlist services, each driven by its intents as a screen sends them */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras share this one prefix across all the services, unlike actions and broadcasts, which
	 * carry the service's number.
	 */
	static final String EXTRA = "com.mivorio.dev483435.app835361.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio3682{0}_PlaylistManager")
	public static Collection<Object[]> services() {
		List<Object[]> numbers = new ArrayList<>();
		// Each number n names the class Audio3682n_PlaylistManager and the prefix
		// Audio3682n.PlaylistManager.; the runner makes one test instance per number.
		for (int n : new int[] {63, 64, 65, 66, 68, 70, 71, 73, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90}) {
			numbers.add(new Object[] {n});
		}
		return numbers;
	}

	private final Class<? extends Service> serviceClass;
	private final String prefix;
	private Application app;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(int number) throws ClassNotFoundException {
		serviceClass = (Class<? extends Service>) Class.forName("com.mivorio.dev483435.app835361.Audio3682" + number + "_PlaylistManager");
		prefix = "com.mivorio.dev483435.app835361.Audio3682" + number + ".PlaylistManager.";
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so it is cleared to keep a list from an earlier test out
		// of this one.
		setCurrentPlaylist(null);
	}

	/** Start the service with the intent and wait for its first reply */
	static Intent send(Class<? extends Service> serviceClass, Intent intent, String prefix) {
		// Each call builds a new service instance and starts it with start id 1.
		return awaitReply(prefix, () -> Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1));
	}

	/** Run start and wait for the first reply of the playlist service with the prefix */
	static Intent awaitReply(String prefix, Runnable start) {
		// A one-element array lets the anonymous receiver store the reply; only the first reply is
		// kept.
		final Intent[] reply = new Intent[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent received) {
				if (reply[0] == null) {
					reply[0] = received;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		manager.registerReceiver(receiver, filter);
		start.run();
		// Replies may be posted from a worker thread, so the loop idles the main looper in 10 ms
		// steps to deliver them and sleeps to let the worker run; after ten seconds assertNotNull
		// fails, and an interrupt ends the wait early.
		long end = System.currentTimeMillis() + 10000;
		while (reply[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Unregistering keeps this receiver from taking replies meant for a later call.
		manager.unregisterReceiver(receiver);
		assertNotNull("no reply", reply[0]);
		return reply[0];
	}

	/**
	 * Only builds the intent and doesn't start anything; a null filename adds no extra, while an
	 * empty one is still sent as an extra.
	 */
	private Intent send(String action, String filename) {
		Intent intent = new Intent(prefix + "action." + action, null, app, serviceClass);
		if (filename != null) {
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		return intent;
	}

	private Intent reply(Intent intent) {
		return send(serviceClass, intent, prefix);
	}

	private Method staticMethod(Class<?> returns, Class<?>... parameters) {
		// Returns the first static, non-synthetic method whose return and parameter types match,
		// so each service has to declare only one method with each signature looked up here.
		for (Method method : serviceClass.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& Arrays.equals(method.getParameterTypes(), parameters) && !method.isSynthetic()) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError("no static " + returns.getSimpleName() + " method in " + serviceClass.getSimpleName());
	}

	private void setCurrentPlaylist(Playlist playlist) {
		try {
			// The static method that takes a Playlist and returns void is used as the setter.
			staticMethod(void.class, Playlist.class).invoke(null, playlist);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Playlist currentPlaylist() throws ReflectiveOperationException {
		// The static method that takes no arguments and returns a Playlist is used as the getter.
		return (Playlist) staticMethod(Playlist.class).invoke(null);
	}

	private PlaylistStatus status() throws ReflectiveOperationException {
		// The Application is passed as the ContextWrapper the status method takes.
		return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, app);
	}

	static Playlist screenPlaylist(Context context) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.id = "com.mivorio.dev483435.app835361.Audio368266";
		expander.name = "Audio368266/playlist_835361_483435_368266";
		// Non-default repeat and shuffle modes, so that a save and load round trip shows whether
		// the modes survive.
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		return expander.fromResources(context, R.array.Audio368266_track_files, R.array.Audio368266_track_titles,
				R.array.Audio368266_track_descriptions, R.array.Audio368266_track_types).build();
	}

	private Intent expandIntent() {
		// The expansion's FILENAME is what the save-after-expanding test waits for on disk.
		Intent intent = send("EXPAND", "expanded.json");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio368266_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio368266_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio368266_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio368266_track_types);
		return intent;
	}

	@Test
	public void savedPlaylistLoadsWithSameTracksAndModes() throws Exception {
		Playlist saved = screenPlaylist(app);
		setCurrentPlaylist(saved);
		Intent savedReply = reply(send("SAVE", "list.json"));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", savedReply.getAction());
		assertEquals(PlaylistStatus.SAVED, status());

		setCurrentPlaylist(null);
		Intent load = send("LOAD", "list.json");
		// With the current list cleared, whatever is found afterwards must have come from the
		// file; a maximum age of 0 accepts a file of any age.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		Intent loaded = reply(load);
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = currentPlaylist();
		assertEquals(saved.size(), playlist.size());
		for (int i = 0; i < saved.size(); i++) {
			assertEquals(saved.getItem(i).uri, playlist.getItem(i).uri);
			assertEquals(saved.getItem(i).title, playlist.getItem(i).title);
			assertEquals(saved.getItem(i).type, playlist.getItem(i).type);
		}
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		// The expected folder equals the first segment of the list's name.
		assertEquals("Audio368266", playlist.folder);
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void unknownFileIsNotFound() throws Exception {
		// No list was ever saved under this name.
		Intent reply = reply(send("LOAD", "missing.json"));
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
		assertEquals(PlaylistStatus.NOT_FOUND.name(), reply.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}

	@Test
	public void oldFileIsStaleUnlessMaxAgeIsZero() throws Exception {
		setCurrentPlaylist(screenPlaylist(app));
		reply(send("SAVE", "old.json"));
		// The 30 ms sleep makes the file older than the 10 ms maximum age, so the load reports
		// STALE; the same intent with 0 then loads.
		Thread.sleep(30);
		Intent load = send("LOAD", "old.json");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		Intent stale = reply(load);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA + "STATUS"));

		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", reply(load).getAction());
	}

	@Test
	public void savingWithoutFilenameFails() throws Exception {
		setCurrentPlaylist(screenPlaylist(app));
		// An empty filename is still put as an extra, so the service receives an empty string
		// rather than no filename.
		Intent reply = reply(send("SAVE", ""));
		assertEquals(prefix + "broadcast.ERROR", reply.getAction());
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), reply.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void expandsTrackArraysAndSavesThem() throws Exception {
		Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(app);
		empty.id = "com.mivorio.dev483435.app835361.Audio368266";
		empty.name = "Audio368266/playlist_835361_483435_368266";
		// An empty list with the screen's id and name becomes the list to expand.
		setCurrentPlaylist(empty.build());
		Intent expand = expandIntent();
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		Intent reply = reply(expand);
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", reply.getAction());
		assertEquals(empty.id, reply.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = currentPlaylist();
		// Three tracks from the Audio368266 arrays, the third of them a stream.
		assertEquals(3, expanded.size());
		assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).type);
		assertEquals("Audio368266", expanded.folder);

		// The reply can arrive before the file is written, so the test polls for it for up to five
		// seconds.
		long end = System.currentTimeMillis() + 5000;
		File saved = new File(app.getFilesDir(), "expanded.json");
		while (!saved.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(saved.exists());
	}

	@Test
	public void expansionHandsThePlayerTheExpandedList() throws Exception {
		Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(app);
		empty.id = "com.mivorio.dev483435.app835361.Audio368266";
		setCurrentPlaylist(empty.build());
		// A separate player holding an empty list with the same id; after the expansion, idling
		// hands it the three-track list.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(empty.build());
		reply(expandIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, player.getPlaylist().size());
		player.onDestroy();
	}

	@Test
	public void expansionAfterCancelEndsCancelled() throws Exception {
		setCurrentPlaylist(screenPlaylist(app));
		// CANCEL reaches the same instance before EXPAND, and the expansion that follows still
		// ends CANCELLED_EXPANDING.
		Intent reply = awaitReply(prefix, () -> Robolectric.buildService(serviceClass, send("CANCEL", null)).create()
				.startCommand(0, 1).withIntent(expandIntent()).startCommand(0, 2));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), reply.getStringExtra(EXTRA + "STATUS"));
		// The wait lets any remaining work finish, so the check shows that the status stays
		// cancelled.
		Thread.sleep(200);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void expandingWithoutPlaylistFails() throws Exception {
		// setUp left no current playlist, so there is nothing to expand and the service replies
		// ERROR.
		Intent reply = reply(expandIntent());
		assertEquals(prefix + "broadcast.ERROR", reply.getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), reply.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}
}
