package com.mivorio.dev483435.app835361;

/**
 * Fills the track info fields from the result and the captured item, then shows dialog 2.
 */
final class Audio368277$17
implements TrackInfoCallback
{
    Audio368277$17(Audio368277 audio, AudioItem audioItem)
    {
        this$0 = audio;
        val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.trackInfoTitle = val$a.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.resetTrackInfoScroll();
        // Every field is set before showDialog, so the dialog is built from the values for this
        // item.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio368277 this$0;
    final AudioItem val$a;
}
