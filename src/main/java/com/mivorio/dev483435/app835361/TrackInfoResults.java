package com.mivorio.dev483435.app835361;

/**
 * 	Takes the result of a track-info task: a ShoutcastInfo, a TrackMetadata, or null if there is none
 */
public interface TrackInfoResults extends MetadataTask.Callback {
	void onResultsAvailable(Object result);

	@Override
	default void onTaskResult(Object result) {
		onResultsAvailable(result);
	}
}
