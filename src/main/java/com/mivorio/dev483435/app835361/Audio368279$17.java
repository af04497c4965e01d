/*
 * Receives track metadata for one item, closes dialog 3, clears the pending request, fills the
 * activity's track-info fields and opens dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368279$17 implements TrackInfoCallback {
    final Audio368279 activity;
    final AudioItem item;

    Audio368279$17(Audio368279 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata aTrackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and the title
        // and description taken from the item.
        if (aTrackInfo != null) {
            activity.trackInfoArtist = aTrackInfo.artist;
            activity.trackInfoAlbum = aTrackInfo.album;
            activity.trackInfoYear = aTrackInfo.year;
        } else {
            activity.trackInfoYear = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
        }
        // The shoutcast field is cleared on both paths, since this info comes from track metadata
        // rather than a stream.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // resetTrackInfoScroll runs only after every field has been
        // assigned.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
