/*
 * Routes StreamInfoTask results for one AudioItem: a ShoutcastInfo result goes to showTrackInfo,
 * while errors -3 and -1 keep the returned HTML in lastBadHtml and other error codes are ignored.
 */
package com.mivorio.dev483435.app835361;

final class TrackInfoDownloadListener implements StreamInfoTask.DialogListener {
    final Audio368266 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio368266 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
