/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with
 * unable_to_get_track_info instead of opening dialog 2.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368288$19 implements Runnable {

    final Audio368288 outer;

    Audio368288$19(final Audio368288 audio368288) {
        this.outer = audio368288;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        Toast.makeText(
                this.outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
