package com.mivorio.dev483435.app835361;

/**
 * Receives the result of a stream info download for a track.
 */
final class TrackDownloadListener implements StreamInfoDownloader.DownloadListener {
    final Audio368280 owner;
    final AudioItem item;

    TrackDownloadListener(Audio368280 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamInfo info) {
        Audio368280.access$3300(owner, item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // only error codes -3 and -1 keep the returned text
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
