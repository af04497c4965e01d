/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class Audio368277$19
implements Runnable
{
    Audio368277$19(Audio368277 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio368277 owner;
}
