/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable. Toast needs a Looper
 * thread, so it must run on the UI thread.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio368266 audio;

    TrackInfoErrorRunnable(Audio368266 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
