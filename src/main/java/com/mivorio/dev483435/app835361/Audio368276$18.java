/*
 * Runnable that removes dialog 3, takes only the title and description from the AudioItem, empties
 * artist, album, year and genre, sets trackInfoRequested and shows dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368276$18
    implements Runnable
{

    Audio368276$18(Audio368276 audio368276, AudioItem audioitem)
    {
        activity = audio368276;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio368276.access$5300(activity);
        Audio368276.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackGenre = "";
        activity.trackDescription = item.description;
        Audio368276.access$5100(activity);
        activity.trackInfoRequested = true;
        activity.showDialog(2);
    }

    final Audio368276 activity;
    final AudioItem item;
}
