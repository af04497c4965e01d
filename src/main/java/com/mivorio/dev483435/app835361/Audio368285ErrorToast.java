/*
 * Removes the owner's dialog with id 3 and shows a long toast saying track info could not be
 * fetched, using the owner as the toast's context.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368285ErrorToast implements Runnable {
    final Audio368285 owner;

    Audio368285ErrorToast(Audio368285 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(
                owner, 
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
