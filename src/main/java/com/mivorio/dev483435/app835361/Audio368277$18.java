package com.mivorio.dev483435.app835361;

/**
 * Shows dialog 2 with only the title and description of the captured item. All other info fields
 * are blank.
 */
final class Audio368277$18
implements Runnable
{
    Audio368277$18(Audio368277 audio, AudioItem audioItem)
    {
        this$0 = audio;
        val$a = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio368277 this$0;
    final AudioItem val$a;
}
