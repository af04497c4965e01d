/*
 * Forwards download events for one AudioItem to an Audio368282 activity. Item info goes to
 * onItemInfoLoaded, and a result pathname may be stored on the activity.
 */
package com.mivorio.dev483435.app835361;

final class Audio368282$16 implements StreamInfoTask.DownloadListener {

    final /* synthetic */ Audio368282 audio;
    final /* synthetic */ AudioItem item;

    Audio368282$16(Audio368282 fromPlayActivity, AudioItem audioItem) {
        this.audio = fromPlayActivity;
        this.item = audioItem;
    }

    @Override
    public final void onItemDownloaded(final ItemResult downloadedItem) {
        this.audio.onItemInfoLoaded(this.item, downloadedItem);
    }

    @Override
    @SuppressWarnings("unused")
	public final void onDownloadResult(final String downloadFilePathname, final int successOrError) {
        // Only result codes -3 and -1 store the pathname; any other code leaves the activity's
        // value unchanged.
        if (successOrError == -3 || successOrError == -1) {
            this.audio.downloadFilePathname = downloadFilePathname;
        }
    }
}
