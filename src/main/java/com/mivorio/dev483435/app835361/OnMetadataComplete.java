package com.mivorio.dev483435.app835361;

/**
 * 	Takes what a track-info task delivers: its result, or a failure as a status message
 */
public interface OnMetadataComplete extends MetadataTask.Callback {
	void onComplete(Object result);

	/** The task failed; the message tells why */
	void onPostStatus(String message);

	void onUpdateStatus(String message);

	@Override
	default void onTaskResult(Object result) {
		onComplete(result);
	}

	@Override
	default void onTaskFailed(Exception error) {
		onPostStatus(String.valueOf(error.getMessage()));
	}
}
