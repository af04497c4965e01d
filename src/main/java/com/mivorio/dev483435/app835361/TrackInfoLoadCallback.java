/*
 * Turns a TrackMetadata lookup for one AudioItem into Audio368266's track-info fields, then shows
 * dialog 2 in place of dialog 3. Title and description always come from the item, and the
 * Shoutcast text is always blanked.
 */
package com.mivorio.dev483435.app835361;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio368266 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio368266 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoRequest();
        // These fields are set after clearTrackInfoRequest and before resetTrackInfoScroll.
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, giving the same fields
        // EmptyTrackInfoRunnable sets.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
