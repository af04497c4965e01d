/*
 * Runnable that removes dialog 3 and shows a long toast of unable_to_get_track_info. Unlike
 * Audio368289$18, it leaves the pending request and the track fields unchanged.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368289$19 implements Runnable {

	final Audio368289 owner;

	Audio368289$19(Audio368289 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
