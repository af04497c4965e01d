package com.mivorio.dev483435.app835361;

/**
 * 	Takes whatever result a track-info task delivers
 */
public interface PodcastMetadataCallback extends MetadataTask.Callback {
	void onMetadata(Object result);

	@Override
	default void onTaskResult(Object result) {
		onMetadata(result);
	}
}
