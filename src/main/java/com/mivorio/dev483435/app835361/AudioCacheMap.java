package com.mivorio.dev483435.app835361;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 	The cache records of one cache file, by track URI. Its local copies live in the cache folder
 * 	under the app's files; the file itself is JSON, one object per URI.
 */
public class AudioCacheMap {
	/** Told whether the map deleted a local copy that a new path replaced */
	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/** The app's files folder, which holds the cache folder; AudioCacheService sets it */
	static File filesDir;

	DeleteListener deleteListener;
	StatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	/** The record of the URI, or an empty one when the map has none */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/** The record of the URI, added when missing */
	private synchronized CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	public String getPath(String fromUri) {
		return getItem(fromUri).fileName;
	}

	/** Whether the URI has a complete local copy */
	public boolean isAvailable(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	public CacheItem.CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	/** Set the state of the URI; the status listener hears of a change */
	public void setStatus(String fromUri, CacheItem.CacheState status) {
		CacheItem item = item(fromUri);
		if (item.state != status) {
			item.state = status;
			StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	public void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	/** Save the playback position of the URI */
	public void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	/** The cache folder */
	public String getDirectory() {
		return new File(filesDir, "audio_cache").getPath();
	}

	/** A path in the cache folder that no file takes yet, named after the URI */
	public String newPath(String fromUri) {
		String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getPath();
	}

	/** Set the local path of the URI; a local copy at another, replaced path is deleted */
	public void setPath(final String fromUri, String path) {
		CacheItem item = item(fromUri);
		final String replaced = item.fileName;
		item.fileName = path;
		if (!replaced.isEmpty() && !replaced.equals(path) && new File(replaced).exists()) {
			new FileDeleteTask(deleted -> {
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(fromUri, replaced, deleted);
				}
			}).execute(replaced);
		}
	}

	/** Take in the records of another map; its records replace those of the same URI */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> taken;
		synchronized (other) {
			taken = new HashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(taken);
		}
	}

	/** Write the records to a cache file */
	public void writeTo(File file) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
						.put("downloaded", item.downloaded).put("progress", item.progress));
			}
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Read the records of a cache file into a new map without listeners */
	public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			JSONObject record = json.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.state = CacheItem.CacheState.valueOf(record.getString("state"));
			item.fileName = record.getString("fileName");
			item.downloaded = record.getBoolean("downloaded");
			item.progress = record.getInt("progress");
		}
		return map;
	}
}
