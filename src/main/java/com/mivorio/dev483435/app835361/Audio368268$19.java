/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368268$19 implements Runnable {
	final Audio368268 owner;
	Audio368268$19(final Audio368268 audio) {
		this.owner = audio;
	}
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
