/*
 * Stream-info listener bound to one Audio368271 and one item: a result is passed to showTrackInfo
 * for that item, while error codes -1 and -3 record the failing URL in lastBadUrl and every other
 * code is ignored.
 */
package com.mivorio.dev483435.app835361;

final class Audio368271$16
    implements StreamInfoTask.DialogListener
{

    Audio368271$16(Audio368271 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error)
    {
        switch(error)
        {
        case -1: 
        case -3: 
            owner.lastBadUrl = url;
            return;

        case -2: 
        default:
            return;
        }
    }

    final Audio368271 owner;
    final AudioItem item;
}
