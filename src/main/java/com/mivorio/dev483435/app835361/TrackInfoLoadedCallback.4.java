/*
 * Callback that, when track info arrives, removes dialog 3 and resets the owner's track-info
 * state. It then takes the title and description from the AudioItem and the artist, album and year
 * from the TrackInfo, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio368281 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio368281 o, AudioItem ai) {
		owner = o;
		item = ai;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still leads to the dialog, with artist, album and year left empty.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription= item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
