/*
 * Runnable that shows track info for an AudioItem using only its title and description, with the
 * other four fields blanked, after removing dialog 3 and before showing dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class ShowTrackInfoTask implements Runnable {
	final Audio368281 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio368281 o, AudioItem ai) {
		owner = o;
		item = ai;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription= item.description;
		// Views are refreshed only after all six fields are set.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
