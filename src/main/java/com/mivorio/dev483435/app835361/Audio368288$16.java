/*
 * Listener for a stream-info request on one AudioItem. A result is passed to the outer
 * Audio368288's showTrackInfo for that item, while error codes -3 and -1 store the returned HTML
 * in lastBadHtml and other codes are ignored.
 */
package com.mivorio.dev483435.app835361;

final class Audio368288$16 implements StreamInfoTask.DialogListener {

    final Audio368288 outer;
    final AudioItem audioItem;

    Audio368288$16(final Audio368288 audio368288, final AudioItem audioItemParam) {
        super();
        this.outer = audio368288;
        this.audioItem = audioItemParam;
    }

    @Override
    public void onError(final String html, final int error) {
        if (error == -3
                || error == -1) {
            this.outer.lastBadHtml = html;
        }
    } 

    @Override
    public void onResult(final ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(
                this.audioItem, shoutcastInfo);
    }

}
