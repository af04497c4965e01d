/*
 * Starts SetRingtoneService with an audio item, a folder and a ringtone type as extras, then waits
 * for a local broadcast answering either RINGTONE_SET or ERROR. setSound registers its receiver
 * before starting the service, then idles the main looper in small steps for up to ten seconds. On
 * success, defaultSound checks that the system default for the type now opens to exactly the
 * source bytes, and the test reads that media store entry's columns. The sources tried are an
 * asset, a remote file from a local HttpServer (found, then 404) and a live stream.
 */
package com.mivorio.dev483435.app835361;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** SetRingtoneService started as a screen starts it */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix of the service's extras and broadcast actions.
	 */
	static final String S = "com.mivorio.dev483435.app835361.SetRingtoneService.";
	/**
	 * Extra that holds the text of an ERROR broadcast.
	 */
	static final String MESSAGE = "com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Start the service for the track and wait for its answer */
	private Intent setSound(AudioItem item, String folder, int type) throws InterruptedException {
		// A one-element array lets the anonymous receiver hand its reply back.
		final Intent[] reply = new Intent[1];
		IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
		filter.addAction(S + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the service starts, so an early answer is not missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reply[0] = intent;
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(S + "AUDIO_ITEM", item);
		intent.putExtra(S + "AUDIO_FOLDER", folder);
		intent.putExtra(S + "RINGTONE_TYPE", type);
		// startCommand(0, 1): no flags, start id 1.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The main looper only runs queued work when idled here, 10 ms at a time. The short sleep
		// lets other threads post their results. The loop ends at the first reply or after ten
		// seconds.
		long end = System.currentTimeMillis() + 10000;
		while (reply[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		assertNotNull("no answer", reply[0]);
		return reply[0];
	}

	/** @return the media store entry that is now the default sound of the type, after checking it holds the bytes */
	private Cursor defaultSound(int type, byte[] content) throws IOException {
		// Reads the type's current default URI and checks that opening it returns the same bytes
		// as the source.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (InputStream copy = app.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(content, copy.readAllBytes());
		}
		Cursor entry = app.getContentResolver().query(uri, null, null, null, null);
		// False here would mean the URI names no row.
		assertTrue(entry.moveToFirst());
		return entry;
	}

	private static String column(Cursor entry, String name) {
		return entry.getString(entry.getColumnIndexOrThrow(name));
	}

	@Test
	public void assetTrackBecomesTheDefaultRingtone() throws Exception {
		// The folder names the asset directory, so the service should read
		// Audio368266/quiet_start.wav.
		Intent reply = setSound(new AudioItem("quiet_start.wav", "Quiet Start", null, AudioItem.TrackType.ASSET), "Audio368266", RingtoneManager.TYPE_RINGTONE);
		assertEquals(S + "RINGTONE_SET", reply.getAction());
		byte[] asset;
		try (InputStream in = app.getAssets().open("Audio368266/quiet_start.wav")) {
			asset = in.readAllBytes();
		}
		try (Cursor entry = defaultSound(RingtoneManager.TYPE_RINGTONE, asset)) {
			// Media store flags come back as the strings 1 and 0; the ringtone flag is set and the
			// notification flag is not.
			assertEquals("1", column(entry, MediaStore.Audio.AudioColumns.IS_RINGTONE));
			assertEquals("0", column(entry, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
			assertEquals(Environment.DIRECTORY_RINGTONES, column(entry, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
			assertEquals("Quiet Start", column(entry, MediaStore.MediaColumns.TITLE));
		}
	}

	@Test
	public void remoteFileIsFetchedOverHttpAndAMissingOneFails() throws Exception {
		byte[] tone = "a short tone".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which is read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
			if (found) {
				exchange.getResponseBody().write(tone);
			}
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// A remote item carries its full URL, so the folder is left empty.
			Intent reply = setSound(new AudioItem(base + "/tone.mp3", "Tone", null, AudioItem.TrackType.REMOTE), "", RingtoneManager.TYPE_NOTIFICATION);
			assertEquals(S + "RINGTONE_SET", reply.getAction());
			try (Cursor entry = defaultSound(RingtoneManager.TYPE_NOTIFICATION, tone)) {
				assertEquals("1", column(entry, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
				assertEquals(Environment.DIRECTORY_NOTIFICATIONS, column(entry, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
			}

			// A failed fetch must leave the alarm default unset and add no media store row. The
			// one row left is the earlier notification copy.
			reply = setSound(new AudioItem(base + "/gone.mp3", "Gone", null, AudioItem.TrackType.REMOTE), "", RingtoneManager.TYPE_ALARM);
			assertEquals(S + "ERROR", reply.getAction());
			assertTrue(reply.getStringExtra(MESSAGE).contains("HTTP 404"));
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
			try (Cursor left = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
				assertEquals(1, left.getCount());
			}
		} finally {
			// stop(0) closes the server at once, and runs even after a failed assertion.
			server.stop(0);
		}
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		Intent reply = setSound(new AudioItem("https://stream.example.com/mivorio/live", "Live", null, AudioItem.TrackType.STREAM), "", RingtoneManager.TYPE_RINGTONE);
		assertEquals(S + "ERROR", reply.getAction());
		// The error text is live_stream_has_no_file wrapped in unable_to_set_sound.
		assertEquals(app.getString(R.string.unable_to_set_sound, app.getString(R.string.live_stream_has_no_file)), reply.getStringExtra(MESSAGE));
	}
}
