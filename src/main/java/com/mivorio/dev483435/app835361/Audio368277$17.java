/*
 * Receives track metadata for one item, closes dialog 3, clears the pending request, fills the
 * owner's track info fields and opens dialog 2. With no metadata, artist, album and year are set
 * to empty strings, so the dialog still shows the item's own title and description.
 */
package com.mivorio.dev483435.app835361;

final class Audio368277$17
implements TrackInfoCallback
{
    Audio368277$17(Audio368277 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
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

    final Audio368277 owner;
    final AudioItem item;
}
