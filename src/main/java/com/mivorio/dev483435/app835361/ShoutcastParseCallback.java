package com.mivorio.dev483435.app835361;

/**
 * 	Takes the stream info a StreamInfoTask read from a stream's status page (null if it could not
 * 	be read); the task hands on no page text, so html is null
 */
public interface ShoutcastParseCallback extends MetadataTask.Callback {
	void parseComplete(ShoutcastInfo info, String html);

	@Override
	default void onTaskResult(Object result) {
		parseComplete(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null, null);
	}
}
