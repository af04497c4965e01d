/*
 * A download listener tied to one Audio368290 and AudioItem. It forwards each result, together
 * with the item, to the outer object, and it stores status messages only for codes -3 and -1.
 */
package com.mivorio.dev483435.app835361;

final class Audio368290$16 implements ItemDownloader.DownloadListener {
    final Audio368290 outer;
    final AudioItem audioItem;

    Audio368290$16(Audio368290 audio, AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        Audio368290.access$3300(this.outer, this.audioItem, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code != -3 && code != -1) {
            return;
        }

        this.outer.lastErrorMessage = message;
    }
}
