/*
 * Fills the activity's track-info fields when lookup for one AudioItem finishes, then removes
 * dialog 3 and shows dialog 2. The title and URL always come from the item, and artist, album and
 * genre come from the result. The comment is always cleared.
 */
package com.mivorio.dev483435.app835361;

final class Audio368282$17 implements TrackInfoCallback {

    final /* synthetic */ Audio368282 audio;
    final /* synthetic */ AudioItem item;

    Audio368282$17(Audio368282 fromPlayActivity, AudioItem audioItem) {
        this.audio = fromPlayActivity;
        this.item = audioItem;
    }

    @Override
@SuppressWarnings("deprecation")
	public final void onTrackInfoLoaded(final TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.clearDialog();
        this.audio.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre blank rather than
        // left over from an earlier track.
        if (result != null) {
            this.audio.infoArtist = result.artist;
            this.audio.infoAlbum = result.album;
            this.audio.infoGenre = result.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        this.audio.updateTrackInfo();
        this.audio.trackInfoReady = true;
        this.audio.prepareDialog();
        this.audio.showDialog(2);
    }
}
