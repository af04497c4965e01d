/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368271$19
    implements Runnable
{

    Audio368271$19(Audio368271 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio368271 owner;
}
