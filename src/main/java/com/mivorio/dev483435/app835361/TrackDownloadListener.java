package com.mivorio.dev483435.app835361;

/**
 * Receives the result of a stream info download for a track.
 */
final class TrackDownloadListener implements StreamInfoDownloader.DownloadListener {
    final Audio368280 this$0;
    final AudioItem val$item;

    TrackDownloadListener(Audio368280 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamInfo info) {
        Audio368280.access$3300(this$0, val$item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // only error codes -3 and -1 keep the returned text
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
