package com.mivorio.dev483435.app835361;

/**
 * 	Tags read from an audio file; a field is null when the file has no such tag
 */
public class TrackMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;
	/** No task reads one; it stays null */
	public String description;

	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** @return the shared record that stands for no tags */
	public static TrackMetadata empty() {
		return EMPTY;
	}
}
