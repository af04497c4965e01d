/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

    final class Audio368279$19 implements Runnable {
        final Audio368279 activity;

        Audio368279$19(Audio368279 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
