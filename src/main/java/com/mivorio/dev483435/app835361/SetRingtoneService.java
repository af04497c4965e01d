/*
 * Each intent is handled on the IntentService worker thread. onHandleIntent reads the track, its
 * asset folder and the sound type from the extras. It then calls save, which picks the shared
 * directory for the type, writes the track with copy and registers it with insert. The media store
 * URI that save returns becomes the default. An IOException or SecurityException raised in any of
 * these steps becomes the ERROR reply, with its message wrapped in unable_to_set_sound.
 */
package com.mivorio.dev483435.app835361;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 	Makes a track the default ringtone, notification or alarm sound: copies it to the shared
 * 	directory of that type, registers the copy with the media store and sets it as the default.
 * 	Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev483435.app835361.SetRingtoneService.AUDIO_FOLDER");
		// With no type extra the track becomes the ringtone. save sends any type other than
		// notification or alarm to the ringtones directory.
		int type = intent.getIntExtra("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			// A live stream has no file to copy, so it is refused before anything is written, and
			// its message goes into the ERROR reply.
			if (item.type.isLiveStream()) {
				throw new IOException(getString(R.string.live_stream_has_no_file));
			}
			// save runs before the default is changed, so a copy or registration that fails leaves
			// the previous default sound in place.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
			reply = new Intent("com.mivorio.dev483435.app835361.SetRingtoneService.RINGTONE_SET");
		} catch (IOException | SecurityException e) {
			reply = new Intent("com.mivorio.dev483435.app835361.SetRingtoneService.ERROR");
			reply.putExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, e.getMessage()));
		}
		// Only receivers whose filter lists CATEGORY_DEFAULT match this reply.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * 	Copy the track into the shared directory of the sound type and register it with the media
	 * 	store as a sound of that type (from Android 10 the media store creates the file)
	 *
	 * @return the media store entry
	 */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		// For example, TYPE_ALARM maps to DIRECTORY_ALARMS, and any type that is neither
		// notification nor alarm maps to DIRECTORY_RINGTONES.
		String directoryName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			throw new FileNotFoundException(item.uri);
		}
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// At most one of the three flags is true, and all three are false for any other type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// From Android 10 the entry is inserted first, and the file is then written through the
		// URI the media store returns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			Uri uri = insert(values);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				copy(item, folder, out);
			} catch (IOException e) {
				// On a failed copy the entry is deleted, so no half-written sound stays
				// registered.
				getContentResolver().delete(uri, null, null);
				throw e;
			}
			return uri;
		}
		// Before Android 10 the file is written into the public directory first and only then
		// registered under its DATA path.
		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create " + directory);
		}
		File file = new File(directory, name);
		try (OutputStream out = new FileOutputStream(file)) {
			copy(item, folder, out);
		}
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		return insert(values);
	}

	private Uri insert(ContentValues values) throws IOException {
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A null URI means the media store did not take the entry. It becomes an IOException so
		// that the ERROR reply reports it.
		if (uri == null) {
			throw new IOException("The media store did not take " + values.get(MediaStore.MediaColumns.TITLE));
		}
		return uri;
	}

	/** Write the asset or the remote file to the stream */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		HttpURLConnection connection = null;
		InputStream source;
		if (item.isAsset()) {
			// Asset paths are relative to the folder. For example, folder "Audio1" and URI "a.mp3"
			// give "Audio1/a.mp3", while a null or empty folder uses the URI as it is.
			source = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		} else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			int status = connection.getResponseCode();
			// Only 200 is accepted. The connection is closed here because the finally below does
			// not cover this path.
			if (status != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException(item.uri + ": HTTP " + status);
			}
			source = connection.getInputStream();
		}
		// The input stream is closed by the try-with-resources, and the connection is disconnected
		// after it.
		try (InputStream in = source) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
