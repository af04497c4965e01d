/*
 * Fills the owner's track-info fields from a loaded TrackInfo, taking artist, album and year from
 * it, plus the item's title and description. When the info is null, those three fields are blanked
 * instead. The shoutcast field is always cleared, the views are refreshed, and dialog 2 is shown
 * after dialog 3 is removed.
 */
package com.mivorio.dev483435.app835361;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio368264 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio368264 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // Reset comes first so that no values left from an earlier item survive into this display.
        Audio368264.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio368264.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Unlike DefaultTrackInfoRunnable, prepareTrackInfoDialog runs here after the views are
        // updated, just before the dialog is shown.
        Audio368264.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
