package com.mivorio.dev483435.app835361;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * 	Reads a cache file of the app's files into a map, registers it with AudioCacheService under the
 * 	file's name and answers LOADED, FILE_NOT_FOUND or ERROR (with the request's extras)
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
		String reply = "com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.LOADED";
		File file = getFileStreamPath(fileName);
		try {
			if (file.exists()) {
				AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(file));
			} else {
				reply = "com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			}
		} catch (IOException | JSONException e) {
			reply = "com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
