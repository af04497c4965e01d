/*
 * Copies the item's title and description plus any fetched artist, album and year into the
 * activity's fields, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev483435.app835361;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio368287 activity;
	final AudioItem item;
	
	/**
	 * Sets the callback execution context.
	 */
	TrackInfoLoadCallback(final Audio368287 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfoViews();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left unchanged.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		// The timer is cancelled only after every field is set, right before the dialog is shown.
		activity.cancelTrackInfoTimer();
		activity.showDialog(2);
	}

}
