/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio368281 owner;

	TrackInfoFailedTask(Audio368281 o) {
		owner = o;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
