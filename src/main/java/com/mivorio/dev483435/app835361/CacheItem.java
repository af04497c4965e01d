package com.mivorio.dev483435.app835361;

/**
 * 	The cache record of one remote track: where its local copy is and how far it got
 */
public class CacheItem {
	/** What is happening to a track: its download, or its playback as the screens show it */
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

	public CacheState state = CacheState.NONE;
	/** Path of the local copy, "" when none was assigned */
	public String fileName = "";
	/** Whether the local copy is complete */
	public boolean downloaded;
	/** Saved playback position in milliseconds */
	public int progress;

	/** A record for a track the cache does not know */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
