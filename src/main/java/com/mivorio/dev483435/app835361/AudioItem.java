package com.mivorio.dev483435.app835361;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 	One track of a playlist: an asset under the playlist's folder, a remote file or a live stream
 */
public class AudioItem implements Parcelable {
	/**
	 * 	Kind of a track, named in lower case by a screen's track_types array; a podcast entry names
	 * 	a feed whose episodes become REMOTE tracks when the playlist is expanded
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** @return the type named by a track_types entry; an unknown or empty name is an asset */
		static TrackType fromName(String name) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String description;
	public String year;
	public TrackType type = TrackType.ASSET;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** @return the shared item that stands for no track; it matches no other item */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** @return true for a remote file, which can be downloaded into the cache */
	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	/** @return true if the track is played from a URL that can be shared */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	/** @return true if both items name the same track */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && !a.uri.isEmpty() && a.uri.equals(b.uri);
	}

	public boolean matches(AudioItem other) {
		return areSame(this, other);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(description);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.description = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
