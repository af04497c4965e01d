/*
 * Download listener bound to one Audio368276 and one AudioItem: results go to
 * Audio368276.access$3300 with that item, and only status codes -3 and -1 store their message in
 * streamStatusMessage.
 */
package com.mivorio.dev483435.app835361;

final class Audio368276$16
    implements StreamInfoTask.DownloadListener
{

    Audio368276$16(Audio368276 audio368276, AudioItem audioitem)
    {
        activity = audio368276;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        Audio368276.access$3300(activity, item, itemresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3:
        case -1: 
            activity.streamStatusMessage = s;
            break;
        }
    }

    final Audio368276 activity;
    final AudioItem item;
}
