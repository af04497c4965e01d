package com.mivorio.dev483435.app835361;

/**
 * 	Takes the tags a tag task read: an empty TrackMetadata when the track has none, null when the
 * 	track could not be read
 */
public interface MetadataCallback extends MetadataTask.Callback {
	void metadataComplete(TrackMetadata metadata);

	@Override
	default void onTaskResult(Object result) {
		metadataComplete(result instanceof TrackMetadata ? (TrackMetadata) result : new TrackMetadata());
	}

	@Override
	default void onTaskFailed(Exception error) {
		metadataComplete(null);
	}
}
