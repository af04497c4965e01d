package com.mivorio.dev483435.app835361;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * 	Writes the map that AudioCacheService registered under a file's name to that file of the app's
 * 	files, in the foreground, and answers SAVED or ERROR (with the file's name)
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
		String reply = "com.mivorio.dev483435.app835361.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if (cache != null) {
			try {
				cache.writeTo(getFileStreamPath(fileName));
				reply = "com.mivorio.dev483435.app835361.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | JSONException e) {
				// the reply stays ERROR
			}
		}
		Intent broadcast = new Intent(reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev483435.app835361.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
