package com.mivorio.dev483435.app835361;

/**
 * 	Told when the state of a cached track changes
 */
public interface StatusListener {
	void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
