/*
 * Stream-info dialog listener bound to one AudioItem: a result goes to the owner's showTrackInfo,
 * and error codes -3 or -1 record the failing filename in owner.lastBadHtml.
 */
package com.mivorio.dev483435.app835361;

final class Audio368270$16 implements StreamInfoTask.DialogListener {
	final Audio368270 owner;
	final AudioItem item;
	
	Audio368270$16(Audio368270 owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	
	@Override
	public final void onResult(ShoutcastInfo itemResult) {
		owner.showTrackInfo(item, itemResult);
	}

	@Override
	public final void onError(String filename, int result) {
        if (result == -3 || result == -1) {
            // Only result codes -3 and -1 record the file name
            owner.lastBadHtml = filename;
        }
	}
}
