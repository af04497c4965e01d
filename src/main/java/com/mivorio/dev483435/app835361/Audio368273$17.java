/*
 * Fills the activity's track info fields from the metadata a lookup returns for one item, then
 * shows dialog 2 with them.
 */
package com.mivorio.dev483435.app835361;

final class Audio368273$17 implements TrackInfoCallback {

	final Audio368273 audio;
	final AudioItem item;
	
	Audio368273$17(Audio368273 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Dialog 3 and the pending request are cleared before any field is set.
		audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // With no metadata, artist, album and year are set to empty strings, so no values from
            // an earlier item remain.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The Shoutcast field is cleared whether or not metadata arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}

}
