/*
 * Handles the reply to a stream info request for one audio item: a result is shown as track info
 * on the owning screen, and for error codes -3 and -1 the returned text is kept in lastBadHtml.
 */
package com.mivorio.dev483435.app835361;

final class Audio368277$16
implements StreamInfoTask.DialogListener
{
    Audio368277$16(Audio368277 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these two error codes keep the returned text
        if(i != -3 && i != -1)
        {
            return;
        }
        owner.lastBadHtml = s;
    }

    final Audio368277 owner;
    final AudioItem item;
}
