/*
 * Turns a track-metadata lookup for one AudioItem into the outer activity's track-info state. It
 * removes dialog 3, clears the pending request, fills in the title, artist, album, year and
 * description fields, and shows dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368288$17 implements TrackInfoCallback {

    final Audio368288 outer;
    final AudioItem audioItem;

    Audio368288$17(final Audio368288 audio368288, final AudioItem audioItem) {
        this.outer = audio368288;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackMetadata trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoRequest();
        this.outer.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // and the item's own title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared so that stream text from an earlier lookup does not appear with this item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = audioItem.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
