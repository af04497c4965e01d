package com.mivorio.dev483435.app835361;

final class Audio368275$17
    implements TrackInfoCallback
{

    final Audio368275 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 shows the track info.
        this$0.removeDialog(3);
        Audio368275.access$5300(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null trackinfo leaves artist, album and year empty instead of keeping the previous
        // track's values.
        if (trackinfo != null)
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
        // The Shoutcast field is always cleared here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio368275.access$5100(this$0);
        // Set before showDialog(2) so the dialog is built in track-info mode.
        this$0.showingTrackInfo = true;
        Audio368275.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio368275$17(Audio368275 audio368275, AudioItem audioitem)
    {
        this$0 = audio368275;
        val$a = audioitem;
    }
}
