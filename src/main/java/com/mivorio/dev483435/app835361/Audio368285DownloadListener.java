/*
 * Receives the outcome of a stream-info request for one AudioItem. A result goes to
 * owner.showTrackInfo. For result codes -1 and -3 the returned HTML is kept in owner.lastBadHtml,
 * and other codes are ignored.
 */
package com.mivorio.dev483435.app835361;

final class Audio368285DownloadListener implements
        StreamInfoTask.DialogListener {
    final AudioItem item;
    final Audio368285 owner;

    Audio368285DownloadListener(Audio368285 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int resultCode) {
        switch (resultCode) {
        case -3:
        case -1: 
            owner.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
