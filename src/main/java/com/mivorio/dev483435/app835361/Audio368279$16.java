/*
 * Handles the outcome of a stream-info request for one item: a result goes to the activity to
 * show, error codes -1 and -3 store the error string in lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev483435.app835361;

final class Audio368279$16 implements StreamInfoTask.DialogListener {
    final Audio368279 activity;
    final AudioItem item;

    Audio368279$16(Audio368279 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = error;
                return;
            default:
                return;
        }
    }
}
