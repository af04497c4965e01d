package com.mivorio.dev483435.app835361;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * 	Base of the tasks that fetch a track's info for the track-info dialog off the main thread.
 * 	The result (a ShoutcastInfo, a TrackMetadata, or null if there is none), a failure or the
 * 	cancellation goes to the task's callback on the main thread.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
	/**
	 * 	What the screens' callbacks have in common: each callback interface passes the result on
	 * 	to its own method
	 */
	public interface Callback {
		void onTaskResult(Object result);

		/** The task could not read its source; by default that counts as no result */
		default void onTaskFailed(Exception error) {
			onTaskResult(null);
		}

		default void onTaskCancelled() {
		}
	}

	/** Takes the stream info a task found; null for other results */
	public interface ResultHandler extends Callback {
		void postResult(ShoutcastInfo info);

		@Override
		default void onTaskResult(Object result) {
			postResult(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null);
		}
	}

	/**
	 * 	Takes the tags a task found one by one (none when it found none), then hears that the
	 * 	task is done; or hears of its failure or its cancellation
	 */
	public interface MetadataSink extends Callback {
		void setTitle(String title);

		void setArtist(String artist);

		void setAlbum(String album);

		void setYear(String year);

		void showError(String error);

		void onCancelled();

		void postExecute();

		@Override
		default void onTaskResult(Object result) {
			TrackMetadata tags = result instanceof TrackMetadata ? (TrackMetadata) result : TrackMetadata.empty();
			setTitle(tags.title);
			setArtist(tags.artist);
			setAlbum(tags.album);
			setYear(tags.year);
			postExecute();
		}

		@Override
		default void onTaskFailed(Exception error) {
			showError(String.valueOf(error.getMessage()));
		}

		@Override
		default void onTaskCancelled() {
			onCancelled();
		}
	}

	/**
	 * 	Takes a task's result (whatever it found, or null) or its failure; the handle is what
	 * 	the caller gave the task to tell its tasks apart, and the tasks here take none (null)
	 */
	public interface MetadataListener extends Callback {
		void onError(Exception error, Object handle);

		void onResult(Object result, Object handle);

		@Override
		default void onTaskResult(Object result) {
			onResult(result, null);
		}

		@Override
		default void onTaskFailed(Exception error) {
			onError(error, null);
		}
	}

	/** Takes the tags a task read; null if it read none */
	public interface Listener extends Callback {
		void onMetadata(TrackMetadata metadata);

		@Override
		default void onTaskResult(Object result) {
			onMetadata(result instanceof TrackMetadata ? (TrackMetadata) result : null);
		}
	}

	private final Callback callback;
	private Exception failure;

	protected MetadataTask(Callback callback) {
		this.callback = callback;
	}

	/** Record why doInBackground found no result; the callback hears of it instead of a result */
	protected Object fail(Exception error) {
		failure = error;
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (failure != null) {
			callback.onTaskFailed(failure);
		} else {
			callback.onTaskResult(result);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		callback.onTaskCancelled();
	}

	/** @return the tags the retriever reads from its data source, null if it reads none */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata tags = new TrackMetadata();
		tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return tags.title == null && tags.artist == null && tags.album == null && tags.year == null ? null : tags;
	}
}
