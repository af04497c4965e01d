package com.mivorio.dev483435.app835361;

/**
 * 	Takes the stream info a track-info task found (null for none or for tags), or hears that the
 * 	task was cancelled
 */
public interface OnCompleteListener extends MetadataTask.Callback {
	void onComplete(ShoutcastInfo info);

	void onCanceled(ShoutcastInfo info);

	@Override
	default void onTaskResult(Object result) {
		onComplete(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null);
	}

	@Override
	default void onTaskCancelled() {
		onCanceled(null);
	}
}
