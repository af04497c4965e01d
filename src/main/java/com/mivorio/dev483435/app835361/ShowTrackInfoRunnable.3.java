/*
 * Removes dialog 3 and shows dialog 2 with the item's title and description only, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.mivorio.dev483435.app835361;

final class ShowTrackInfoRunnable implements java.lang.Runnable {
	final Audio368284 activity;
	final AudioItem activeSong;


	ShowTrackInfoRunnable(Audio368284 activity, AudioItem item) {
		this.activity = activity;
		activeSong = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio368284.resetTrackInfoState(activity);
		Audio368284.stopTrackInfoProgress(activity);
		// The fields are set before refreshTrackInfoViews, so the views show the new values, and
		// showingTrackInfo is set before the dialog opens.
		activity.trackInfoTitle = activeSong.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = activeSong.description;
		Audio368284.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
