package com.mivorio.dev483435.app835361;

/**
 * 	Status of a live stream's server, as its status page tells it
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** Not 0 while the stream is online */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s */
	public int bitrate;
	String name = "";

	/** @return the shared info that stands for a stream that told nothing */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** @return the title the stream is playing, "" if none */
	public String getName() {
		return name;
	}
}
