/*
 * Runnable that shows dialog 2 with only the item's title and description, emptying artist, album,
 * year and shoutcast, after removing dialog 3 and clearing the pending request. It matches the
 * Audio368289$17 callback given null metadata.
 */
package com.mivorio.dev483435.app835361;

final class Audio368289$18 implements Runnable {

	final Audio368289 owner;
	
	final AudioItem item;

	Audio368289$18(Audio368289 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
