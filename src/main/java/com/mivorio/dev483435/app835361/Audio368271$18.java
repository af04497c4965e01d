/*
 * Runnable that switches from dialog 3 to dialog 2 like the track-info callback does, but fills
 * only the item's title and description and sets every other track-info field to an empty string.
 */
package com.mivorio.dev483435.app835361;

final class Audio368271$18
    implements Runnable
{

    Audio368271$18(Audio368271 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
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

    final Audio368271 owner;
    final AudioItem item;
}
