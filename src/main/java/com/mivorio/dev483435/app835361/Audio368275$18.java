/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item, with only its title and
 * description filled and every other track-info field emptied. Unlike Audio368275$17 it takes no
 * lookup result and calls access$5500 before filling the fields.
 */
package com.mivorio.dev483435.app835361;

final class Audio368275$18
    implements Runnable
{

    final Audio368275 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio368275.access$5300(owner);
        Audio368275.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio368275.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio368275$18(Audio368275 audio368275, AudioItem audioitem)
    {
        owner = audio368275;
        item = audioitem;
    }
}
