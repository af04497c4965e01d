/*
 * Shows track info for one item without looked-up metadata: it closes dialog 3, clears the
 * request, blanks artist, album, year and shoutcast, takes title and description from the item and
 * opens dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368279$18 implements Runnable {
    final Audio368279 activity;
    final AudioItem item;

    Audio368279$18(Audio368279 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoYear = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are set before the scroll reset and before the dialog opens.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
