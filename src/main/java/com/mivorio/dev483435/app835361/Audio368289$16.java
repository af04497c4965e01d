/*
 * Listener for a stream-info lookup bound to one owner and item. A result goes to the owner's
 * showTrackInfo for that item, an error with code -3 or -1 stores its html in lastBadHtml, and any
 * other error is ignored.
 */
package com.mivorio.dev483435.app835361;

final class Audio368289$16 implements StreamInfoTask.DialogListener {

	final Audio368289 owner;

	final AudioItem item;

	Audio368289$16(Audio368289 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only these error codes keep the returned text
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastBadHtml = html;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		this.owner.showTrackInfo(item, result);
	}
}
