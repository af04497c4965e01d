/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368270$19 implements Runnable {
	final Audio368270 owner;

	Audio368270$19(Audio368270 owner_) {
		owner = owner_;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
    }
}
