/*
 * Runs the Audio368268 playlist service over its resource arrays, one of which names a podcast
 * feed, while TestWeb serves the feed. Each test installs an empty list with the screen's id as
 * the current playlist, then sends an EXPAND intent carrying the four array resource ids. It
 * checks the reply through PlaylistManagerTest.awaitReply. On success the current playlist holds
 * the array tracks followed by the feed's audio episodes, with the channel's details copied onto
 * the list. Other cases cover a feed that gives no answer, a CANCEL that arrives while the request
 * is held open, and which arrays count as expandable.
 */
package com.mivorio.dev483435.app835361;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Expanding a screen's track arrays that name a podcast feed, through its playlist service */
@RunWith(RobolectricTestRunner.class)
public class FeedExpansionTest {
	/**
	 * A feed of four items, one of which has a PDF enclosure; the tests expect only the three
	 * audio enclosures to become tracks.
	 */
	static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
			+ "<title>Mivorio Talks</title><link>http://feeds.example.com/mivorio</link>"
			+ "<description>Talks about sound</description><managingEditor>editor@example.com</managingEditor>"
			+ "<copyright>2026 Mivorio</copyright><category>Music</category>"
			+ "<lastBuildDate>Tue, 15 Dec 2026 10:00:00 GMT</lastBuildDate>"
			+ "<image><url>http://feeds.example.com/mivorio/cover.png</url><title>Cover</title></image>"
			+ "<item><title>One</title><description>First</description>"
			+ "<enclosure url=\"http://audio.example.com/one.mp3\" length=\"10\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Notes</title><enclosure url=\"http://audio.example.com/notes.pdf\" type=\"application/pdf\"/></item>"
			+ "<item><title>Two</title><description>Second</description>"
			+ "<enclosure url=\"http://audio.example.com/two.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Three</title><enclosure url=\"http://audio.example.com/three.m4a\" type=\"audio/mp4\"/></item>"
			+ "</channel></rss>";
	/**
	 * Actions and broadcasts of the Audio368268 service are named with this prefix.
	 */
	static final String PREFIX = "com.mivorio.dev483435.app835361.Audio368268.PlaylistManager.";
	/**
	 * The path at which TestWeb serves the feed in the tests that register an answer.
	 */
	static final String PATH = "/mivorio/podcast.rss";

	private Application app;
	private TestWeb web;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new TestWeb for each test, closed in tearDown.
		web = new TestWeb();
		Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(app);
		empty.id = "com.mivorio.dev483435.app835361.Audio368268";
		empty.name = "Audio368268/playlist_835361_483435_368268";
		// The empty list, with the screen's id and name, becomes the current playlist that the
		// expansion fills.
		Audio368268_PlaylistManager.setCurrentPlaylist(empty.build());
	}

	@After
	public void tearDown() {
		web.close();
	}

	private Intent expandIntent() {
		// The four extras carry the resource ids of the Audio368268 arrays for files, titles,
		// descriptions and track types.
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio368268_PlaylistManager.class);
		intent.putExtra(PlaylistManagerTest.EXTRA + "FILES_RES_ID", R.array.Audio368268_track_files);
		intent.putExtra(PlaylistManagerTest.EXTRA + "TITLES_RES_ID", R.array.Audio368268_track_titles);
		intent.putExtra(PlaylistManagerTest.EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio368268_track_descriptions);
		intent.putExtra(PlaylistManagerTest.EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio368268_track_types);
		return intent;
	}

	@Test
	public void feedEpisodesBecomeTracks() {
		web.answer(PATH, 200, "application/rss+xml", FEED);
		Intent reply = PlaylistManagerTest.send(Audio368268_PlaylistManager.class, expandIntent(), PREFIX);
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", reply.getAction());

		Playlist playlist = Audio368268_PlaylistManager.getCurrentPlaylist();
		// Five tracks: the asset and the stream from the arrays, plus the three audio episodes;
		// the PDF item is dropped.
		assertEquals(5, playlist.size());
		assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).type);
		assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(1).type);
		String[] titles = {"One", "Two", "Three"};
		String[] uris = {"http://audio.example.com/one.mp3", "http://audio.example.com/two.mp3", "http://audio.example.com/three.m4a"};
		for (int i = 0; i < 3; i++) {
			// Episodes follow the array tracks from index 2, in feed order.
			AudioItem episode = playlist.getItem(2 + i);
			assertEquals(titles[i], episode.title);
			assertEquals(uris[i], episode.uri);
			assertEquals(AudioItem.TrackType.REMOTE, episode.type);
			// The channel title becomes the album of each episode.
			assertEquals("Mivorio Talks", episode.album);
		}
		assertEquals("First", playlist.getItem(2).description);
		assertEquals("Talks about sound", playlist.description);
		assertEquals("editor@example.com", playlist.author);
		assertEquals("http://feeds.example.com/mivorio/cover.png", playlist.imageUrl);
		assertEquals("http://feeds.example.com/mivorio", playlist.link);
		assertEquals("Music", playlist.category);
		assertEquals("2026 Mivorio", playlist.copyright);
		assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", playlist.lastUpdated);
	}

	@Test
	public void feedAnsweringAnErrorFailsTheExpansion() {
		// No answer is registered for PATH here, so no feed comes back and the service replies
		// ERROR with ERROR_EXPANDING.
		Intent reply = PlaylistManagerTest.send(Audio368268_PlaylistManager.class, expandIntent(), PREFIX);
		assertEquals(PREFIX + "broadcast.ERROR", reply.getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), reply.getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsAnExpansionUnderWay() throws Exception {
		TestWeb.Answer answer = web.answer(PATH, 200, "application/rss+xml", FEED);
		// The hold latch keeps TestWeb from answering until it is counted down, while asked
		// signals that the request has arrived.
		answer.hold = new CountDownLatch(1);
		ServiceController<Audio368268_PlaylistManager> controller = Robolectric.buildService(Audio368268_PlaylistManager.class, expandIntent()).create();
		Intent replyToExpand = PlaylistManagerTest.awaitReply(PREFIX, () -> {
			// Start id 1 begins the expansion; waiting on asked ensures the feed request is under
			// way before the cancel is sent.
			controller.startCommand(0, 1);
			try {
				assertTrue(answer.asked.await(10, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// CANCEL is delivered while the answer is still held; releasing it afterwards lets the
			// expansion finish, and it reports CANCELLED_EXPANDING.
			controller.withIntent(new Intent(PREFIX + "action.CANCEL", null, app, Audio368268_PlaylistManager.class)).startCommand(0, 2);
			answer.hold.countDown();
		});
		assertEquals(PREFIX + "broadcast.ERROR", replyToExpand.getAction());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), replyToExpand.getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
	}

	@Test
	public void onlyArraysNamingAFeedAreExpandable() {
		// The Audio368268 arrays name a feed and so are expandable; the Audio368266 arrays are
		// not.
		assertTrue(Playlist.isExpandable(app, R.array.Audio368268_track_types, R.array.Audio368268_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio368266_track_types, R.array.Audio368266_track_files));
	}
}
