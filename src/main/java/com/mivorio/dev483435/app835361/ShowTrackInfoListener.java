package com.mivorio.dev483435.app835361;

/**
 * Asynchronous listener for shoutcast information.
 * Displays associated shoutcast info (if any).
 */
final class ShowTrackInfoListener implements StreamInfoTask.DialogListener {
	final AudioItem item;
	final Audio368278 owner;
	
	ShowTrackInfoListener(final Audio368278 owner,final AudioItem item) {
		this.owner=owner;
		this.item=item;
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcast) {
		owner.showTrackInfo(item,shoutcast);
	}

	/**
	 * Other error codes are dropped, and nothing is shown to the user from this listener.
	 */
	@Override
	public final void onError(final String html,final int error) {
		// keep the returned page for these error codes only
		switch (error) {
			case -3:
			case -1:
				owner.lastBadHtml=html;
				break;
		}
	}
}
