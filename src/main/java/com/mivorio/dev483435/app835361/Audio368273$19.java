/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368273$19 implements Runnable {

    final Audio368273 audio;
	
	Audio368273$19(Audio368273 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// The dialog is removed before the toast is shown.
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

	}

}
