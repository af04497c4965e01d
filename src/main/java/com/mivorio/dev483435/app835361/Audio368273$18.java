/*
 * Shows dialog 2 for one item using only its title and description, with the artist, album, year
 * and Shoutcast fields set empty.
 */
package com.mivorio.dev483435.app835361;

final class Audio368273$18 implements Runnable {

	final Audio368273 audio;
	final AudioItem item;
	
	Audio368273$18(Audio368273 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Follows the same steps as the metadata callback when it gets null: it clears dialog 3
		// and the request first, then sets the fields and shows the dialog.
		audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}

}
