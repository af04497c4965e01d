/*
 * These tests drive AudioCacheService under Robolectric against an HTTP server on the loopback
 * address. A test sends a command to the service and then runs the helper service it started
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater) by hand with run. It
 * then waits with await for the local broadcast that ends the step. The receiver records every
 * broadcast it matches in received, in arrival order. setUp starts the server, registers the
 * receiver and creates the service, in that order. tearDown undoes these steps and passes null to
 * registerCache for each cache file name the tests use.
 */
package com.mivorio.dev483435.app835361;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache: AudioCacheService with its downloader, saver, loader and updater, against a local HTTP server */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * P prefixes every action and extra name, as in P + "extra.FROM_URI".
	 */
	static final String P = "com.mivorio.dev483435.app835361.";
	static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";
	/**
	 * /track.mp3 serves these bytes, and the cached copy is compared to them byte for byte.
	 */
	static final byte[] TRACK = "ID3 a short track".getBytes();

	private Application app;
	private HttpServer server;
	/**
	 * release holds /long.mp3 in the middle of its body until it is counted down or 10 seconds
	 * pass.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * This list only grows when the main looper is idled, because that is when the local
	 * broadcasts are delivered.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port, and url reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", TRACK));
		// An HTML answer lets a test check that the download is refused by its content type.
		server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/long.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 sends the body in chunks, with no declared length.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				// 2 MiB plus one byte (2097153 bytes) are sent and flushed, so a PROGRESS
				// broadcast can arrive while the rest waits on release.
				body.write(new byte[2 * 1024 * 1024 + 1]);
				body.flush();
				release.await(10, TimeUnit.SECONDS);
				body.write(new byte[3 * 1024 * 1024]);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.STATUS_CHANGE",
				"AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
				"FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR"}) {
			filter.addAction(P + action);
		}
		// Without this category, a broadcast that carries CATEGORY_DEFAULT would not match the
		// filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The service is only created here, and each test sends its own intents through command.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		// The latch is counted down before the server stops, so the /long.mp3 handler does not
		// stay blocked in await.
		release.countDown();
		server.stop(0);
		for (String name : new String[] {"cache.dat", "a.dat", "b.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The full length is declared, unlike /long.mp3.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void command(Intent intent) {
		// Every command uses flags 0 and start id 1.
		controller.withIntent(intent).startCommand(0, 1);
	}

	private static Intent download(String uri) {
		return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri);
	}

	/** Run the next service of this class that the app started, with the intent it was started with */
	private <T extends Service> ServiceController<T> run(Class<T> serviceClass) {
		// Started intents are taken in start order. Intents for other classes are dropped while
		// searching, so they cannot be run later.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
				return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
			}
		}
		throw new AssertionError("not started: " + serviceClass.getSimpleName());
	}

	/** Idle the main looper until a local broadcast of this action (after P) arrives, and take it */
	private Intent await(String action) throws InterruptedException {
		// The deadline is 10 seconds. Each pass idles the main looper by 10 ms to deliver pending
		// broadcasts, then sleeps so the server and worker threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for (Intent intent : received) {
				if ((P + action).equals(intent.getAction())) {
					// The matched broadcast is removed, so a second await for the same action
					// waits for a new one, as in cancelStopsARunningDownload. The method returns
					// at once, so the loop never continues over the changed list.
					received.remove(intent);
					return intent;
				}
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no broadcast " + action);
	}

	/**
	 * Statuses are listed in broadcast order and left in received.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : received) {
			if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
				states.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return states;
	}

	/** DOWNLOAD the URI through the downloader; returns the cached copy */
	private File downloaded(String uri) throws InterruptedException {
		command(download(uri));
		run(FileDownloader.class);
		return new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
	}

	@Test
	public void downloadCachesTheTrackOnceAndPlaysIt() throws Exception {
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		// The autoplay intent starts AudioService with PLAY, and that start is expected once the
		// download finishes.
		command(download(url("/track.mp3")).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
		run(FileDownloader.class);
		File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
		assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		// The full status sequence is checked: QUEUED, DOWNLOADING, DOWNLOADED.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
		assertTrue(service.getCacheItem(url("/track.mp3")).downloaded);
		assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());

		// A second download of a cached URI is answered from the cache, and no downloader is
		// started.
		command(download(url("/track.mp3")));
		assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void overwriteDownloadsAgainAndDropsTheOldCopy() throws Exception {
		File old = downloaded(url("/track.mp3"));
		// With OVERWRITE, DELETED for the old copy is expected before the new downloader runs.
		command(download(url("/track.mp3")).putExtra(P + "extra.OVERWRITE", true));
		assertEquals(old.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
		run(FileDownloader.class);
		File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
		assertFalse(old.exists());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), service.getCachePath(url("/track.mp3")));
	}

	@Test
	public void deleteRemovesTheCachedCopyOrReportsWhyNot() throws Exception {
		File file = downloaded(url("/track.mp3"));
		// The cached file is replaced by a directory that holds a child, so the delete fails.
		// ERROR is then expected with the path in the message and the URI in extra.FILE.
		assertTrue(file.delete() && new File(file, "inside").mkdirs());
		command(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, url("/track.mp3")));
		Intent error = await("AudioCache.broadcast.ERROR");
		assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(url("/track.mp3"), error.getStringExtra(P + "extra.FILE"));

		// Once the child is removed the directory is empty, and the next DELETE succeeds.
		assertTrue(new File(file, "inside").delete());
		command(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, url("/track.mp3")));
		assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(url("/track.mp3")).downloaded);
	}

	@Test
	public void savedCacheIsRestoredInAFreshService() throws Exception {
		File file = downloaded(url("/track.mp3"));
		command(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "cache.dat"));
		// The saver is expected to run in the foreground with a notification.
		assertNotNull(shadowOf(run(AudioCacheSaver.class).get()).getLastForegroundNotification());
		await("AudioCache.broadcast.SAVED");
		controller.destroy();
		AudioCacheService.registerCache("cache.dat", null);

		// The fresh service gets LOAD_CACHE as its first intent, through create and startCommand.
		controller = Robolectric.buildService(AudioCacheService.class,
				new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "cache.dat")).create().startCommand(0, 1);
		AudioCacheService fresh = controller.get();
		run(AudioCacheLoader.class);
		await("AudioCacheLoader.broadcast.LOADED");
		// The file is selected after loading, so the lookups below read cache.dat.
		fresh.selectFile("cache.dat");
		CacheItem item = fresh.getCacheItem(url("/track.mp3"));
		assertTrue(item.downloaded);
		assertEquals(file.getPath(), item.fileName);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
	}

	@Test
	public void loadingAMissingCacheFileIsAnError() throws Exception {
		command(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "missing.dat"));
		run(AudioCacheLoader.class);
		assertEquals("", await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void downloadForAnotherCacheFileIsMarkedThere() throws Exception {
		// The download is queued while a.dat is selected. The selection then moves to b.dat before
		// the downloader runs.
		service.selectFile("a.dat");
		command(download(url("/track.mp3")));
		service.selectFile("b.dat");
		run(FileDownloader.class);
		await("FileDownloader.broadcast.DOWNLOADED");
		run(AudioCacheUpdater.class);
		await("AudioCache.broadcast.DOWNLOADED");
		// The updater is expected to mark the track in a.dat on disk, not in the file that is
		// selected now.
		assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("a.dat")).getItem(url("/track.mp3")).downloaded);
		assertFalse(service.containsFile(url("/track.mp3")));
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		command(download(url("/page.html")));
		run(FileDownloader.class);
		// In this case the error text arrives in extra.FILE.
		assertEquals("Unacceptable content-type.", await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url("/page.html")).state);
		assertFalse(new File(service.getCachePath(url("/page.html"))).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		command(download(url("/long.mp3")));
		ServiceController<FileDownloader> downloader = run(FileDownloader.class);
		// Once PROGRESS arrives the download is in the middle of the stream, because the server is
		// blocked on release.
		await("FileDownloader.broadcast.PROGRESS");
		service.cancelDownload(url("/long.mp3"));
		// cancelDownload starts the downloader again with a cancel intent, which is fed to the
		// running downloader as start id 2.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		await("FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url("/long.mp3")).state);
		release.countDown();
		// After release the interrupted download is expected to report CANCELLED a second time. No
		// DOWNLOADED broadcast may appear at any point.
		await("FileDownloader.broadcast.CANCELLED");
		assertFalse(new File(service.getCachePath(url("/long.mp3"))).exists());
		assertFalse(received.toString().contains("broadcast.DOWNLOADED"));
	}

	@Test
	public void cancelLeavesTheQueuedDownloadsToRun() throws Exception {
		command(download(url("/long.mp3")));
		ServiceController<FileDownloader> downloader = run(FileDownloader.class);
		await("FileDownloader.broadcast.PROGRESS");
		command(download(url("/track.mp3")));
		// The second download is queued in the same downloader (start id 2) before the cancel
		// arrives as start id 3.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		service.cancelDownload(url("/long.mp3"));
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		// Android ends a service that stops itself, and its queue with it
		if (shadowOf(downloader.get()).isStoppedBySelf()) {
			downloader.destroy();
		}
		release.countDown();
		// The queued track must still download after the long one is cancelled.
		assertEquals(url("/track.mp3"), await("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url("/long.mp3")).state);
	}

	@Test
	public void downloaderRefusesARequestWithoutUrlAndIgnoresAStrayCancel() throws Exception {
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		// This cancel names a URL that is not downloading and is expected to be ignored.
		downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(FROM_URI, url("/track.mp3"))).startCommand(0, 1);
		// This intent has a target path but no FROM_URI. ERROR is expected without a URI and with
		// error_invalid_parameters as its message.
		downloader.withIntent(new Intent().putExtra(TO_PATH, new File(app.getFilesDir(), "x.mp3").getPath())).startCommand(0, 2);
		Intent error = await("FileDownloader.broadcast.ERROR");
		assertNull(error.getStringExtra(FROM_URI));
		assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
	}
}
