/*
 * A track-info callback for one AudioItem. It removes dialog 3 and fills the outer object's info
 * fields from the item and the returned TrackInfo, then flags the info dialog for refresh and
 * shows dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class Audio368290$17 implements TrackInfoCallback {
    final Audio368290 outer;
    final AudioItem audioItem;

    Audio368290$17(Audio368290 audio, AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio368290.access$5300(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoYear = info.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }

        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audio368290.access$5100(this.outer);
        this.outer.refreshInfoDialog = true;
        Audio368290.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
