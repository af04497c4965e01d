package com.mivorio.dev483435.app835361;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * 	Robolectric as the app's host: it binds the screens to a running AudioService and AudioCacheService
 * 	and runs the services the app starts (one instance of each, as Android would); its media player
 * 	plays any source for three seconds
 */
final class Host {
	static final int DURATION = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	Host() {
		// a new app: no receiver of an earlier test's screens hears this one's broadcasts
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		services.put(AudioService.class.getName(), audio);
		audioService = audio.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), cache);
		cacheService = cache.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev483435.app835361.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		// an asset is played from a file descriptor: name it by its offset in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
	}

	/** Let the app run until it is idle: deliver the services it started and wait for their work */
	void settle() {
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			ServiceController<? extends Service> controller = services.computeIfAbsent(intent.getComponent().getClassName(),
					name -> Robolectric.buildService(serviceClass(name)).create());
			controller.withIntent(intent).startCommand(0, ++startId);
			if (controller.get() instanceof IntentService) {
				Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
				shadowOf(worker).idle();
			}
		}
	}

	/** Let time pass on the main thread (a player preparing, a clock ticking), then settle */
	void pass(int milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
		settle();
	}

	/** Wait up to ten seconds for work on other threads (an AsyncTask, a download) to reach the main thread */
	void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			settle();
		}
	}

	/** Stop the services, as Android does when the app ends */
	void close() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		AudioCacheService.registerCache("audio_cache.dat", null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
