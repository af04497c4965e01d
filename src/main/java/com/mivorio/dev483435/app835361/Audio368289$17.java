package com.mivorio.dev483435.app835361;

/**
 * Fills the track fields for item. With no track info, artist, album and year are cleared so the
 * previous track's values don't remain. Title and description always come from item.
 */
final class Audio368289$17 implements TrackInfoCallback {

	final Audio368289 this$0;

	final AudioItem item;

	Audio368289$17(Audio368289 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		this$0.trackTitle = item.title;
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
