/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368283$19 implements Runnable {
	Audio368283$19(Audio368283 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast
				.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
				.show();
	}
	
	private final Audio368283 owner;
}
