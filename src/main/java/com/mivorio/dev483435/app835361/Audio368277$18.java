/*
 * A fallback that shows the track info dialog for one item with only its title and description,
 * blanking artist, album, year and the shoutcast text, then closing dialog 3 and opening dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368277$18
implements Runnable
{
    Audio368277$18(Audio368277 audio, AudioItem audioItem)
    {
        owner = audio;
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

    final Audio368277 owner;
    final AudioItem item;
}
