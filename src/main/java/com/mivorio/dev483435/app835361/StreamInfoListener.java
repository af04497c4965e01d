/*
 * Passes stream-info results to the activity and keeps the HTML of responses that come with header
 * code -1 or -3.
 */
package com.mivorio.dev483435.app835361;

final class StreamInfoListener implements StreamInfoDownloader.DownloadListener {
	final Audio368284 activity;
	final AudioItem activeSong;

	StreamInfoListener(Audio368284 activity, AudioItem item) {
		this.activity = activity;
		activeSong = item;
	}

	@Override
	public final void onItemResult(ItemResult result) {
		Audio368284.applyStreamInfo(activity, activeSong, result);
	}

	@Override
	public final void onResponse(String html, int headerCode) {
		// Any other code leaves lastBadHtml as it was, so it holds the most recent matching
		// response.
		if ((headerCode == -1) ||
				(headerCode == -3)) {
			activity.lastBadHtml = html;
		}
	}
}
