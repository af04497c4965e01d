/*
 * Fills the owner's track-info fields and swaps dialog 3 for dialog 2. Title and description come
 * from the item, artist, album and year come from the fetched metadata, and shoutcast is always
 * blanked.
 */
package com.mivorio.dev483435.app835361;

final class Audio368285TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio368285 owner;

    Audio368285TrackInfoCallback(Audio368285 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of metadata values.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
