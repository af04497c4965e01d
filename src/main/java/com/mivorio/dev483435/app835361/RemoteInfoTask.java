package com.mivorio.dev483435.app835361;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * 	Reads the tags of a remote audio file (a TrackMetadata, or null if it has none)
 */
public class RemoteInfoTask extends MetadataTask<String> {
	/** Takes the stream info a task found; null for other results */
	public interface ShoutcastInfoSink extends Callback {
		void setShoutcastInfo(ShoutcastInfo info);

		@Override
		default void onTaskResult(Object result) {
			setShoutcastInfo(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null);
		}
	}

	public RemoteInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return fail(e);
		} finally {
			AssetMetadataTask.release(retriever);
		}
	}
}
