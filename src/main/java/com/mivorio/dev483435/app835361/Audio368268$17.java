/*
 * Takes the looked-up metadata for the item, removes dialog 3, clears the pending request and
 * shows dialog 2. Title and description always come from the item, and the Shoutcast text is
 * always blank. A null result blanks artist, album and year.
 */
package com.mivorio.dev483435.app835361;

final class Audio368268$17 implements TrackInfoCallback {
	final Audio368268 owner;
	final AudioItem item;
	Audio368268$17(final Audio368268 audio, final AudioItem currentScannerItem) {
		this.owner = audio;
		this.item = currentScannerItem;
	}
	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoRequest();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
