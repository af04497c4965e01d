package com.mivorio.dev483435.app835361;

/**
 * 	Takes the tags a track-info task read for the track-info dialog; null if it read none
 */
public interface TrackInfoCallback extends MetadataTask.Callback {
	void onTrackInfo(TrackMetadata info);

	@Override
	default void onTaskResult(Object result) {
		onTrackInfo(result instanceof TrackMetadata ? (TrackMetadata) result : null);
	}
}
