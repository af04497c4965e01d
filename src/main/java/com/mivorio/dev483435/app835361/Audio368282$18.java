/*
 * Removes dialog 3 and shows dialog 2. Only the item's title and URL are filled in, and every
 * other info field is left blank.
 */
package com.mivorio.dev483435.app835361;

final class Audio368282$18 implements Runnable {

    final /* synthetic */ Audio368282 audio;
    final /* synthetic */ AudioItem item;

    Audio368282$18(Audio368282 fromPlayActivity, AudioItem audioItem) {
        this.audio = fromPlayActivity;
        this.item = audioItem;
    }

    @Override
@SuppressWarnings("deprecation")
	public void run() {
        this.audio.removeDialog(3);
        this.audio.clearDialog();
        // prepareDialog runs here before the info fields are reset, while the track-info callback
        // runs it after filling them.
        this.audio.prepareDialog();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        this.audio.updateTrackInfo();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
