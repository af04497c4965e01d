package com.mivorio.dev483435.app835361;

final class Audio368275$18
    implements Runnable
{

    final Audio368275 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        // Shows track info with only the item's title and description. Artist, album, year and
        // Shoutcast are all cleared.
        this$0.removeDialog(3);
        Audio368275.access$5300(this$0);
        Audio368275.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio368275.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio368275$18(Audio368275 audio368275, AudioItem audioitem)
    {
        this$0 = audio368275;
        val$a = audioitem;
    }
}
