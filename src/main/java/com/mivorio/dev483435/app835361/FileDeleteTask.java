package com.mivorio.dev483435.app835361;

import android.os.AsyncTask;

import java.io.File;

/**
 * 	Deletes a file off the UI thread and tells the listener, on the UI thread, whether it was deleted
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onDeleted(boolean deleted);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleted(deleted);
	}
}
