/*
 * Callback that copies fetched metadata into the owner's track-info fields, then shows dialog 2
 * after removing dialog 3 and clearing the pending request. With null metadata, artist, album and
 * year become empty strings. Title and description always come from the item, and the shoutcast
 * field is always emptied.
 */
package com.mivorio.dev483435.app835361;

final class Audio368289$17 implements TrackInfoCallback {

	final Audio368289 owner;

	final AudioItem item;

	Audio368289$17(Audio368289 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
