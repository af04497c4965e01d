package com.mivorio.dev483435.app835361;

/**
 * Runnable to display track info on the UI thread.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio368278 owner;
	
	ShowTrackInfoRunnable(final Audio368278 owner,final AudioItem item) {
		this.owner=owner;
		this.item=item;
	}
	
	@Override
	public final void run() {
		// handle info service error
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();

		// empty track info
		owner.trackInfoTitle=item.title;
		// Only the title and description come from the item. The other fields are cleared so an
		// earlier track's values don't carry over.
		owner.trackInfoArtist=owner.trackInfoAlbum=owner.trackInfoYear="";
		owner.trackInfoDescription=item.description;
		
		owner.trackInfoShoutcast="";
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo=true;
		owner.showDialog(2);
	}
}
