/*
 * Passes web request results to the activity, showing track info on success and keeping the
 * returned HTML for some errors.
 */
package com.mivorio.dev483435.app835361;

final class DownloadDialogListener implements WebRequest.DialogListener {
	final Audio368287 activity;
	final AudioItem item;

	DownloadDialogListener(final Audio368287 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 store the HTML; any other code is ignored.
		switch (error) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
		}
	}

}
