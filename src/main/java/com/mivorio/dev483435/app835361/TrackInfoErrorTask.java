package com.mivorio.dev483435.app835361;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(Audio368280 audio) {
        owner = audio;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio368280 owner;
}
