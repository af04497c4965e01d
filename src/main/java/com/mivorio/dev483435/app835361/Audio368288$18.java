/*
 * Opens the track-info dialog for one AudioItem without fetched metadata. It makes the same state
 * changes as Audio368288$17 with a null result: dialog 3 is removed and dialog 2 is shown.
 */
package com.mivorio.dev483435.app835361;

final class Audio368288$18 implements Runnable {

    final Audio368288 outer;
    final AudioItem audioItem;

    Audio368288$18(final Audio368288 audio368288, final AudioItem audioItem) {
        super();
        this.outer = audio368288;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoRequest();
        this.outer.trackInfoTitle = audioItem.title;
        // Artist, album, year and stream fields are emptied so that values from an earlier lookup
        // are not shown for this item.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = audioItem.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
