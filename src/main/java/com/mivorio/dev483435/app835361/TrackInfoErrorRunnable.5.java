package com.mivorio.dev483435.app835361;

import android.widget.Toast;

/**
 * Shows a prompt indicating that track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio368287 activity;
	
	/**
	 * Sets the callback execution context.
	 */
	TrackInfoErrorRunnable(final Audio368287 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, so only the toast remains on screen.
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}

}
