package com.mivorio.dev483435.app835361;

/**
 * 	Settings of the offline cache
 */
public class CacheSettings {
	/** Whether remote tracks may be downloaded and kept; on unless turned off */
	static boolean cacheEnabled = true;

	/** Whether the screens resume queued downloads of their tracks; off unless turned on */
	static boolean queueEnabled;

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isQueueEnabled() {
		return queueEnabled;
	}
}
