package com.mivorio.dev483435.app835361;

/**
 * Sets the same fields as the track info callback does when no info is available, and clears
 * artist, album and year.
 */
final class Audio368289$18 implements Runnable {

	final Audio368289 this$0;
	
	final AudioItem item;

	Audio368289$18(Audio368289 audio, final AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
