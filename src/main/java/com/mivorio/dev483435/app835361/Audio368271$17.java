/*
 * Track-info callback that closes dialog 3, clears the pending request, fills the owner's
 * track-info fields from the item and the metadata, marks track info as showing and opens dialog
 * 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368271$17
    implements TrackInfoCallback
{

    Audio368271$17(Audio368271 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings, so the dialog shows
        // blanks and not values left over from an earlier track.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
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

    final Audio368271 owner;
    final AudioItem item;
}
