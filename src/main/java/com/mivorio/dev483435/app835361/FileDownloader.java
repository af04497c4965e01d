/*
 * Downloads a URL to a local file in a queued background service and reports each stage through
 * local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onStartCommand runs on
 * the main thread and handles cancel requests at once, while onHandleIntent processes queued
 * requests one at a time on the worker thread. onHandleIntent records the current URI and
 * timestamp in volatile fields, and a cancel compares its own URI and timestamp against them. A
 * matching cancel sets the service flag and the active ProgressListener's flag, and that listener
 * returns its flag to the download routine on each progress callback.
 */
package com.mivorio.dev483435.app835361;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	////////////////////////////////////////////////////////////////////////////
	// Output Intent Constants

	// Broadcast Actions
	public static final String DOWNLOADING = "com.mivorio.dev483435.app835361.FileDownloader.broadcast.DOWNLOADING";
	public static final String DOWNLOADED = "com.mivorio.dev483435.app835361.FileDownloader.broadcast.DOWNLOADED";
	public static final String PROGRESS = "com.mivorio.dev483435.app835361.FileDownloader.broadcast.PROGRESS";
	public static final String ERROR = "com.mivorio.dev483435.app835361.FileDownloader.broadcast.ERROR";
	public static final String CANCELLED = "com.mivorio.dev483435.app835361.FileDownloader.broadcast.CANCELLED";

	// Extras
	public static final String EXTRA_FROM_URI = "com.mivorio.dev483435.app835361.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev483435.app835361.extra.TO_PATH";
	// Progress Extras
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev483435.app835361.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev483435.app835361.extra.TOTAL_BYTES";
	// Error Extras
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE";

	////////////////////////////////////////////////////////////////////////////
	// Input Intent Constants

	// Actions
	public static final String ACTION_CANCEL = "com.mivorio.dev483435.app835361.FileDownloader.action.CANCEL";

	// Extras
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev483435.app835361.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev483435.app835361.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev483435.app835361.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev483435.app835361.extra.OVERWRITE";

	////////////////////////////////////////////////////////////////////////////
	// Implementation

	android.support.v4.content.LocalBroadcastManager broadcastManager;
	// URI and timestamp of the current download, matched against cancel requests
	private volatile String sourceUri;
	private volatile long timestamp;
	// Set when the service is destroyed or the download is cancelled so
	// in-progress downloads can be stopped
	private volatile boolean cancelled;
	/**
	 * Progress callback of the most recent download; replaced on each downloadFile call so a
	 * cancel from the main thread can flag the transfer in flight.
	 */
	ProgressListener listener;

	/**
	 * Turns progress callbacks into PROGRESS broadcasts and carries a per-download cancel flag
	 * back to the caller.
	 */
	final private class ProgressListener implements HttpUtils.ProgressCallback
	{
			boolean cancelled;
			private long totalBytes;
			private String uri;
			private Intent intent;

			ProgressListener(String uri, Intent intent)
			{
				this.uri = uri;
				this.intent = intent;
			}

			@Override
			public final int getProgressInterval()
			{
				// Reports every 5% of the total but never more often than every 2 MiB: 100 MiB
				// gives 5 MiB; 10 MiB gives 512 KiB, raised to 2 MiB; an unknown total of 0 gives
				// 2 MiB.
				return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
			}

			@Override
			public final boolean onProgress(long progressBytes)
			{
				if (!cancelled)
				{
					BroadcastProgress(uri, progressBytes, totalBytes, intent);
				}
				// Returning true tells the download routine the transfer was cancelled; once
				// cancelled, no further PROGRESS broadcasts are sent.
				return cancelled;
			}

			@Override
			public final void setTotalBytes(long totalBytes)
			{
				this.totalBytes = totalBytes;
			}
	}

	public FileDownloader()
	{
		// IntentService uses this name for its worker thread.
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled, which the service lifecycle ensures.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect
		// without waiting behind queued downloads.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null)
			{
				if (action.equals(ACTION_CANCEL))
				{
					final String uri = intent.getStringExtra(EXTRA_FROM_URI);
					final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// If the timestamp of the request is before the current stamp then ignore.
					final boolean inSequence = timestamp == 0
							|| this.timestamp == 0
							|| timestamp >= this.timestamp;

					// A cancel with no URI stops whatever is running. Otherwise the URI must be
					// non-empty, equal the current one and be in sequence. With a current stamp of
					// 200, a cancel stamped 150 is ignored, while one stamped 0 or 250 is
					// accepted.
					if (uri == null
						|| (uri.length() > 0 && uri.equals(sourceUri) && inSequence))
					{
						cancelled = true;
						if (listener != null)
						{
							listener.cancelled = true;
						}
						// Reports the URI of the running download, not the URI in the cancel
						// intent.
						BroadcastCancelled(sourceUri, intent);
						// The service is not stopped here: downloads queued behind this one still
						// run, and IntentService stops once its queue is empty.
					}
				}
			}
		}
		// Every intent, cancels included, is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final long timestamp;
		final String sourceUri;
		final String destFilename;
		final String acceptHeader;
		final boolean overwrite;
		final Collection<String> unacceptableMimeTypes;

		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		destFilename = intent.getStringExtra(EXTRA_TO_PATH);
		acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A missing overwrite extra means existing files are replaced.
		overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Set before validation so a cancel arriving mid-download can match this URI and stamp. A
		// cancel of the download before this one is cleared.
		cancelled = false;
		this.sourceUri = sourceUri;
		this.timestamp = timestamp;

		if (sourceUri == null || destFilename == null)
		{
			if (!ACTION_CANCEL.equals(intent.getAction())) BroadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent); // a cancel request, done in onStartCommand, is queued here too
			return;
		}

		final File downloaded = downloadFile(sourceUri, destFilename, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked even when a file was returned, so a cancelled download reports CANCELLED rather
		// than DOWNLOADED.
		if (cancelled)
		{
			BroadcastCancelled(sourceUri, intent);
			return;
		}

		// A null result means downloadFile has already broadcast ERROR.
		if (downloaded != null)
		{
			BroadcastDownloaded(sourceUri, downloaded.getAbsolutePath(), intent);	
		}
	}

	@Override
	public void onDestroy()
	{
		// Flags a download still in progress so the listener reports cancellation on its next
		// progress callback.
		cancelled = true;
		if (listener != null)
		{
			listener.cancelled = true;
		}
		super.onDestroy();
	}


	/**
	 * Resolves the target file, holds a Wi-Fi lock, checks the content type, then streams the
	 * response into the file. Returns the file on success, or null after broadcasting ERROR for
	 * any IOException.
	 */
	private File downloadFile(String spec, String filename, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
	{
		if ((spec == null) || (filename == null))
		{
			return null;
		}

		File resultFile = new File(filename);
		// A directory target takes a name guessed from the URL, so "/sdcard/dl" with a URL ending
		// in "report.pdf" becomes "/sdcard/dl/report.pdf".
		if (resultFile.isDirectory()) 
		{
			final String sourceFilename = URLUtil.guessFileName(spec, null, null);
			if (sourceFilename == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			resultFile = new File(resultFile, sourceFilename);
		}
		// Keep an existing file unless overwriting is requested
		if (!overwrite && resultFile.exists())
		{
			// Returned without any transfer, so the caller broadcasts DOWNLOADED for the existing
			// file with no DOWNLOADING or PROGRESS.
			return resultFile;
		}

		WifiManager.WifiLock lock = null;
		try
		{
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A full Wi-Fi lock keeps the radio active for the length of the transfer.
			lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (lock != null)
			{
				// A single release frees the lock regardless of how often it was acquired
				lock.setReferenceCounted(false);

				// Acquiring may throw UnsupportedOperationException; log it and continue.
				try
				{
					lock.acquire();
				}
				catch (UnsupportedOperationException ex)
				{
					ex.printStackTrace();
				}
			}

			final String targetFullPath = resultFile.getAbsolutePath();
			BroadcastDownloading(spec, targetFullPath, intent);
			// The listener gets a copy of the request so its PROGRESS broadcasts carry the
			// caller's extras. It is stored in the field before connecting so a cancel can reach
			// it.
			listener = new ProgressListener(spec, new Intent(intent));
			final ProgressListener currentListener = listener;
			if (spec == null)
			{
				throw new IllegalArgumentException("spec cannot be null");
			}
			final HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
			if (connection != null)
			{
				if (unacceptableMimeTypes != null && HttpUtils.isUnacceptableContentType(connection, unacceptableMimeTypes))
				{
					connection.disconnect();
					// FileNotFoundException is an IOException, so the rejection is caught below
					// and broadcast as ERROR.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtils.downloadToFile(connection, resultFile, currentListener);
			}
			else
			{
				throw new IOException("Unable to open connection.");
			}
			return resultFile;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			BroadcastError(spec, ex.getMessage(), intent);
		}
		finally
		{
			// Runs on success and on failure alike; the isHeld check skips the release when
			// acquiring failed.
			if (lock != null && lock.isHeld())
			{
				lock.release();
			}
		}
		return null;
	}

	private void BroadcastDownloading(String fromUri, String toPath, Intent originalIntent)
	{
		// Broadcast the intent to notify calling receivers
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			// Copies the caller's extras first so receivers can match the broadcast to their
			// request; the explicit URI and path written afterwards take precedence.
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void BroadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
	{
		// Broadcast the intent to notify calling receivers
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void BroadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
	{
		// Broadcast the intent to notify calling receivers
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void BroadcastCancelled(String fromUri, Intent originalIntent)
	{
		// Broadcast the intent to notify calling receivers
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras are copied only when the original intent has some.
		if (originalIntent != null && originalIntent.getExtras() != null)
		{
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void BroadcastError(String fromUri, String errorMessage, Intent originalIntent)
	{
		// Broadcast the intent to notify calling receivers
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		// The message comes from the exception and may be null.
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
