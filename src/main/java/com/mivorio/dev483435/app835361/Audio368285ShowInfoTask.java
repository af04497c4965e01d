/*
 * Shows track info built only from the item's title and description. It removes dialog 3, clears
 * the pending request, blanks artist, album, year and shoutcast, resets scrolling, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368285ShowInfoTask implements
        Runnable {
    final AudioItem item;
    final Audio368285 owner;

    Audio368285ShowInfoTask(Audio368285 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
