package com.mivorio.dev483435.app835361;

/**
 * 	Takes what a track-info task delivers: its result, or null when it found none or failed.
 * 	The result type is 0, a task's result, the only kind the tasks deliver.
 */
public interface PendingAsyncTaskCallback extends MetadataTask.Callback {
	void onTaskResult(int resultType, Object result);

	@Override
	default void onTaskResult(Object result) {
		onTaskResult(0, result);
	}
}
