/*
 * Handles the outcome of a stream info request for one audio item: a result goes to the activity
 * to be shown, and certain error codes keep the returned HTML.
 */
package com.mivorio.dev483435.app835361;

final class Audio368273$16 implements StreamInfoTask.DialogListener {

	final Audio368273 audio;
	final AudioItem item;
	
	Audio368273$16(Audio368273 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onError(String html, int duration) {
		// Only codes -1 and -3 store the HTML in lastBadHtml; any other code is ignored and leaves
		// the earlier value in place.
		switch (duration) {
        case - 1:
        case - 3:
            audio.lastBadHtml = html;
            break;
		}
	}

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
    	audio.showTrackInfo(item, shoutcastInfo);
    	return;
    }
}
