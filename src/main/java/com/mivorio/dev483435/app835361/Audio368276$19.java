/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368276$19
    implements Runnable
{

    Audio368276$19(Audio368276 audio368276)
    {
        activity = audio368276;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio368276 activity;
}
