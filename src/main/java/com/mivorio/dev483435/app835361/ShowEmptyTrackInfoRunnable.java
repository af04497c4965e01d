package com.mivorio.dev483435.app835361;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class ShowEmptyTrackInfoRunnable implements Runnable {
	final Audio368287 activity;
	final AudioItem item;
	
	/**
	 * Sets the callback execution context.
	 */
	ShowEmptyTrackInfoRunnable(final Audio368287 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// The views are reset and the timer is cancelled before the fields are filled.
		activity.resetTrackInfoViews();
		activity.cancelTrackInfoTimer();
		activity.trackInfoTitle = item.title;
		// Every field except title and description is emptied, so no values from an earlier track
		// remain.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
