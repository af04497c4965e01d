/*
 * Passes a stream-info result to the owner to show for the item; error codes -3 and -1 store the
 * URL in lastBadUrl, and other codes are ignored.
 */
package com.mivorio.dev483435.app835361;

final class Audio368268$16 implements StreamInfoTask.DialogListener {
	final Audio368268 owner;
	final AudioItem item;
	Audio368268$16(final Audio368268 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(final ShoutcastInfo result) {
		owner.showTrackInfo(this.item, result);
	}
	@Override
	public final void onError(final String url, final int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			this.owner.lastBadUrl = url;
			break;
		}
	}
}
