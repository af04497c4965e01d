/*
 * Shows track info for the item alone: it removes dialog 3, blanks the artist, album, year and
 * Shoutcast fields, takes title and description from the item, marks info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368283$18 implements Runnable {
	private final AudioItem item;

	Audio368283$18(Audio368283 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio368283.access$5300(owner);
		Audio368283.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio368283.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	private final Audio368283 owner;
}
