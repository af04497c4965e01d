/*
 * Fills the owner's track-info fields from the item alone, taking its title and description and
 * blanking artist, album, year and shoutcast. It then refreshes the views and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev483435.app835361;

final class DefaultTrackInfoRunnable implements Runnable {
    final Audio368264 owner;
    final AudioItem item;

    DefaultTrackInfoRunnable(Audio368264 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // Reset and prepare run before the fields are set, so updateTrackInfoViews shows these
        // values.
        Audio368264.resetTrackInfo(owner);
        Audio368264.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio368264.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
