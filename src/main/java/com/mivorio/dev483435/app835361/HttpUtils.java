package com.mivorio.dev483435.app835361;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * 	HTTP requests of the app's downloads
 */
public class HttpUtils {
	/** Follows a transfer and may stop it */
	public interface ProgressCallback {
		/** Bytes between two progress reports */
		int getProgressInterval();

		/** Told the bytes transferred so far; returns true to stop the transfer */
		boolean onProgress(long bytes);

		/** Told the size of the transfer, 0 when the server does not give it */
		void setTotalBytes(long totalBytes);
	}

	/** Open a GET request for the URL with the given Accept header (if any) and further headers (may be null) */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	/** Whether the answer's content type (without its parameters) is one of the given types */
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		String type = contentType.split(";")[0].trim();
		for (String unacceptable : types) {
			if (type.equalsIgnoreCase(unacceptable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 	Write the answer's body to the file, reporting progress to the callback. A transfer that
	 * 	fails or that the callback stops leaves no file behind.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			long bytes = 0;
			long reported = 0;
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				bytes += n;
				if (bytes - reported >= callback.getProgressInterval()) {
					reported = bytes;
					if (callback.onProgress(bytes)) {
						return;
					}
				}
			}
			complete = true;
		} finally {
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
