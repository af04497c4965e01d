/*
 * Fills the activity's track-info fields from a TrackInfo, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio368284 activity;
	final AudioItem activeSong;

	TrackInfoReadyCallback(Audio368284 activity, AudioItem item) {
		this.activity = activity;
		activeSong = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio368284.resetTrackInfoState(activity);
		activity.trackInfoTitle = activeSong.title;
		// A null info gives empty strings instead of nulls for artist, album and year; title and
		// description always come from the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = activeSong.description;
		Audio368284.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// Progress is stopped after the views are refreshed, while ShowTrackInfoRunnable stops it
		// before filling the fields.
		Audio368284.stopTrackInfoProgress(activity);
		activity.showDialog(2);
	}
}
