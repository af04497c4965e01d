/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368282$19 implements Runnable {

    final /* synthetic */ Audio368282 audio;

    Audio368282$19(Audio368282 fromPlayActivity) {
        this.audio = fromPlayActivity;
    }

    @Override
	public void run() {
		this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
