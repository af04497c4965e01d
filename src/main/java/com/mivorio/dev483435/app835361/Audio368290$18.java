/*
 * A Runnable that fills the outer object's info fields with only the item's title and description,
 * setting artist, album, year and comment to empty strings. It then removes dialog 3, flags a
 * refresh and shows dialog 2, without using any TrackInfo.
 */
package com.mivorio.dev483435.app835361;

final class Audio368290$18 implements Runnable {
    final Audio368290 outer;
    final AudioItem audioItem;

    Audio368290$18(Audio368290 audio, AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio368290.access$5300(this.outer);
        Audio368290.access$5500(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audio368290.access$5100(this.outer);
        this.outer.refreshInfoDialog = true;
        this.outer.showDialog(2);
    }
}
