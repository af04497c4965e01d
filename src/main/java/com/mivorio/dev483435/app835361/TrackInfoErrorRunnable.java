/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio368264 owner;

    TrackInfoErrorRunnable(Audio368264 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
