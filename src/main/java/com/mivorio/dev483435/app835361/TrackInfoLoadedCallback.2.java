package com.mivorio.dev483435.app835361;

/**
 * Callback when track info has been loaded.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio368278 owner;
	
	TrackInfoLoadedCallback(final Audio368278 owner,final AudioItem item) {
		this.owner=owner;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		// handle track info
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		
		// The fields are filled before resetTrackInfoScroll and showDialog, so the dialog gets this
		// item's values.
		owner.trackInfoTitle=item.title;
		if (trackInfo!=null) {
			owner.trackInfoArtist=trackInfo.artist;
			owner.trackInfoAlbum=trackInfo.album;
			owner.trackInfoYear=trackInfo.year;
		} else {
			// A null result still opens the dialog, with artist, album and year blank.
			owner.trackInfoArtist=owner.trackInfoAlbum=owner.trackInfoYear="";
		}
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo=true;
		owner.showDialog(2);
	}
}
