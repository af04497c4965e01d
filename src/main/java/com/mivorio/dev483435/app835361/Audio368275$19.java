/*
 * Runnable that removes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368275$19
    implements Runnable
{

    final Audio368275 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio368275$19(Audio368275 audio368275)
    {
        owner = audio368275;
    }
}
