/*
 * Removes dialog 3, clears the pending request and shows dialog 2 with only the item's title and
 * description, blanking artist, album, year and Shoutcast text.
 */
package com.mivorio.dev483435.app835361;

final class Audio368268$18 implements Runnable {
	final Audio368268 owner;
	final AudioItem item;
	Audio368268$18(final Audio368268 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		this.owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
