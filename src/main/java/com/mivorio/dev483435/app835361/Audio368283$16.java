/*
 * Relays a Shoutcast info lookup for one AudioItem back to its Audio368283 owner: info goes to
 * access$3300 with the item, and error codes -3 and -1 store the HTML in lastBadHtml.
 */
package com.mivorio.dev483435.app835361;

final class Audio368283$16 implements ShoutcastInfoTask.DialogListener {
	private final AudioItem item;

	Audio368283$16(Audio368283 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		Audio368283.access$3300(owner,item, info);
	}

	@Override
	public final void onFailure(String html, int error) {
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
	
	private final Audio368283 owner;
}
