/*
 * Fills Audio368266's track-info fields from the AudioItem alone, with artist, album, year and
 * Shoutcast text blanked, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio368266 audio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio368266 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same as TrackInfoLoadCallback with no track info.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll is reset before the dialog is shown, so it opens at the top.
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
