/*
 * Download listener that passes a successful result and its AudioItem to owner.showTrackInfo.
 */
package com.mivorio.dev483435.app835361;

final class TrackDownloadListener implements ItemDownloader.DownloadListener {
	final Audio368281 owner;
	final AudioItem item;

	TrackDownloadListener(Audio368281 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ItemResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int result) {
		// Only codes -3 and -1 record the HTML; any other code leaves lastBadHtml as it was.
		if(result == -3 || result == -1)
			owner.lastBadHtml = html;
	}
}
