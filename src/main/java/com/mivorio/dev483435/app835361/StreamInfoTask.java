package com.mivorio.dev483435.app835361;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 	Reads a live stream server's status page, /7.html on the stream's host: a line of current
 * 	listeners, status, peak listeners, maximum listeners, unique listeners, bitrate and the title
 * 	playing. The result is a ShoutcastInfo, or ShoutcastInfo.empty() if the page tells nothing;
 * 	a page that cannot be fetched is a failure.
 */
public class StreamInfoTask extends MetadataTask<String> {
	/** Takes the stream info the task found; null if the page could not be read */
	public interface Listener extends Callback {
		void onStreamInfo(ShoutcastInfo info);

		@Override
		default void onTaskResult(Object result) {
			onStreamInfo(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null);
		}
	}

	/**
	 * 	Takes the stream info a fetch found (null if the page could not be read), or the page a
	 * 	fetch could not use with its error code
	 */
	public interface DialogListener extends Callback {
		void onResult(ShoutcastInfo info);

		void onError(String html, int code);

		@Override
		default void onTaskResult(Object result) {
			onResult(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null);
		}
	}

	public StreamInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(String... streamUrls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
			// The server sends its status page, not the stream, to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			return parse(read(connection.getInputStream()));
		} catch (IOException | RuntimeException e) {
			return fail(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	static ShoutcastInfo parse(String page) {
		String text = page.replaceAll("(?s)<[^>]*>", "").trim();
		String[] fields = text.split(",", 7);
		if (fields.length < 6) {
			return ShoutcastInfo.empty();
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return ShoutcastInfo.empty();
		}
		info.name = fields.length > 6 ? fields[6].trim() : "";
		return info;
	}
}
