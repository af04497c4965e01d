/*
 * Download listener bound to one Audio368275 and AudioItem: a result is passed with both to
 * Audio368275.access$3300, and error responses for codes -3 and -1 are kept in the owner's
 * lastBadHtml while every other code is ignored.
 */
package com.mivorio.dev483435.app835361;

final class Audio368275$16 implements ItemDownloader.DownloadListener
{

    final Audio368275 owner;
    final AudioItem item;

    @Override
    public final void onResult(ItemResult itemresult)
    {
        Audio368275.access$3300(owner, item, itemresult);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only these error codes keep the response.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = response;
            break;
        }
    }

    Audio368275$16(Audio368275 audio368275, AudioItem audioitem)
    {
        owner = audio368275;
        item = audioitem;
    }
}
