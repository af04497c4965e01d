package com.mivorio.dev483435.app835361;

/**
 * Fills in the track info dialog once the track's metadata has been loaded.
 */
final class TrackInfoLoadedCallback implements TrackMetadataCallback {
    final Audio368280 this$0;
    final AudioItem val$item;

    TrackInfoLoadedCallback(Audio368280 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        this$0.removeDialog(3);
        Audio368280.access$5300(this$0);
        this$0.trackInfoTitle_ccEnable = val$item.title;
        // Null metadata blanks artist, album and year, so the dialog never shows values left over
        // from an earlier track.
        if (metadata != null)
        {
            this$0.trackInfoArtist_cDisabled = metadata.artist;
            this$0.trackInfoAlbum_cEnabled = metadata.album;
            this$0.trackInfoYear_cDisabled = metadata.year;
        } else
        {
            this$0.trackInfoArtist_cDisabled = "";
            this$0.trackInfoAlbum_cEnabled = "";
            this$0.trackInfoYear_cDisabled = "";
        }
        // This path never has a Shoutcast value to show.
        this$0.trackInfoShoutcast_cDisabled = "";
        this$0.trackInfoDescription_cDisabled = val$item.description;
        Audio368280.access$5100(this$0);
        // The flag is set before showDialog(2) so it is already true when the dialog is shown.
        this$0.showingTrackInfo_bSendDialog = true;
        Audio368280.access$5500(this$0);
        this$0.showDialog(2);
    }
}
