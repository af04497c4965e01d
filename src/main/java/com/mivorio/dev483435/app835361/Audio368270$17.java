/*
 * Track-info callback that closes dialog 3, ends the pending request, and fills the owner's
 * track-info fields from the item and the returned metadata before opening dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368270$17 implements TrackInfoCallback {
	final Audio368270 owner;
	final AudioItem item;
	
	Audio368270$17(Audio368270 owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
	        owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoYear = trackInfo.year;
        } else {
	        // A null result still opens the dialog, with artist, album and year blanked so values
	        // from an earlier track are not shown.
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
