/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368290$19 implements Runnable {
    final Audio368290 outer;

    Audio368290$19(Audio368290 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
