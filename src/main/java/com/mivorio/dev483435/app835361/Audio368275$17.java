/*
 * Handles a track-info lookup for one item. It removes dialog 3, fills the owner's track-info
 * fields from the result and then shows dialog 2. The title and description always come from the
 * item, and the shoutcast field is always cleared. A null result leaves artist, album and year as
 * empty strings rather than null.
 */
package com.mivorio.dev483435.app835361;

final class Audio368275$17
    implements TrackInfoCallback
{

    final Audio368275 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio368275.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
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
        Audio368275.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio368275.access$5500(owner);
        owner.showDialog(2);
    }

    Audio368275$17(Audio368275 audio368275, AudioItem audioitem)
    {
        owner = audio368275;
        item = audioitem;
    }
}
