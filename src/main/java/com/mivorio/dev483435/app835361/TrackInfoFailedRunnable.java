package com.mivorio.dev483435.app835361;

import android.widget.Toast;

/**
 * Runnable to display failure of track info loading.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final Audio368278 owner;
	
	TrackInfoFailedRunnable(final Audio368278 owner) {
		this.owner=owner;
	}
	
	@Override
	public final void run() {
		// handle track info service error
		owner.removeDialog(3);
		// No track info dialog follows, only this long toast.
		Toast.makeText(owner,R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
