/*
 * Passes a finished track-info download, together with the item it was built for, to
 * Audio368264.onTrackInfoDownloaded. On failure it may keep the returned HTML on the owner.
 */
package com.mivorio.dev483435.app835361;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio368264 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio368264 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onDownloaded(ItemResult result) {
        Audio368264.onTrackInfoDownloaded(owner, item, result);
    }

    @Override
    public void onError(String html, int errorType) {
        // Only error types -3 and -1 store the HTML; other errors are ignored.
        if (errorType == -3 || errorType == -1) {
            owner.lastBadHtml = html;
        }
    }
}
