package com.mivorio.dev483435.app835361;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * 	Marks a finished download in a cache file other than AudioCacheService's current one (in its
 * 	registered map, or else in the file as stored), in the foreground, and answers SAVED or ERROR
 * 	(with the request's extras)
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.KEY");
		String reply = "com.mivorio.dev483435.app835361.AudioCacheUpdater.broadcast.SAVED";
		File file = getFileStreamPath(fileName);
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
			}
			cache.setPath(key, intent.getStringExtra("com.mivorio.dev483435.app835361.extra.PATH"));
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.writeTo(file);
		} catch (IOException | JSONException e) {
			reply = "com.mivorio.dev483435.app835361.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent broadcast = new Intent(reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
