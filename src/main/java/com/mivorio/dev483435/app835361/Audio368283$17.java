/*
 * Fills the owner's track-info fields from a TrackInfo result, replacing dialog 3 with dialog 2. A
 * null trackInfo leaves artist, album and year empty; title and description come from the item,
 * and the Shoutcast field is cleared.
 */
package com.mivorio.dev483435.app835361;

final class Audio368283$17 implements TrackInfoCallback {
	private final AudioItem item;

	Audio368283$17(Audio368283 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio368283.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio368283.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio368283.access$5500(owner);
		owner.showDialog(2);
	}
	
	private final Audio368283 owner;
}
