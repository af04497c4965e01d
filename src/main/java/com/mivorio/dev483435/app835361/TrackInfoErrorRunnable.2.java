/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using outer as the context.
 */
package com.mivorio.dev483435.app835361;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio368265 outer;

    TrackInfoErrorRunnable(final Audio368265 outer){
        super();
        this.outer = outer;
    }
/* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
