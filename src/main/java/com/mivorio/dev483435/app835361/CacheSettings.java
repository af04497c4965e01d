package com.mivorio.dev483435.app835361;

/**
 * 	Settings of the offline cache
 */
public class CacheSettings {
	/** Whether remote tracks may be downloaded and kept; on unless turned off */
	static boolean cacheEnabled = true;

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}
}
