/*
 * Callback that, once track info arrives, removes dialog 3, fills the activity's track fields from
 * the AudioItem and the TrackInfo, sets trackInfoRequested and shows dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368276$17
    implements TrackInfoCallback
{

    Audio368276$17(Audio368276 audio368276, AudioItem audioitem)
    {
        activity = audio368276;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio368276.access$5300(activity);
        activity.trackTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty rather than null; genre is emptied
        // on both paths.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackGenre = "";
        activity.trackDescription = item.description;
        Audio368276.access$5100(activity);
        activity.trackInfoRequested = true;
        Audio368276.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio368276 activity;
    final AudioItem item;
}
