package com.mivorio.dev483435.app835361;

import android.os.Handler;
import android.os.Looper;

/**
 * 	Runs an action on the main thread again and again, twice a second, until stopped
 */
public class Blinker {
	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public Blinker(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				if (running) {
					handler.postDelayed(this, INTERVAL);
				}
			}
		};
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
