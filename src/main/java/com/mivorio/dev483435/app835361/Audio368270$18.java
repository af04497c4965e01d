/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with every metadata field blank, the same as the null-metadata path in Audio368270$17.
 */
package com.mivorio.dev483435.app835361;

final class Audio368270$18 implements Runnable {
	final Audio368270 owner;
	final AudioItem item;
	
	Audio368270$18(Audio368270 owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
