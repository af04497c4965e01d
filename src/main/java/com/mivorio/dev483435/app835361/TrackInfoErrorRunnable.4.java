/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements java.lang.Runnable {
	final Audio368284 activity;

	TrackInfoErrorRunnable(Audio368284 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
