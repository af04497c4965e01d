/*
 * Copies the loaded track's title and description and any metadata into the owner's track-info
 * fields, then sets the send flag and calls showDialog(2). It first calls removeDialog(3), and
 * access$5500 runs after the fields are filled.
 */
package com.mivorio.dev483435.app835361;

/**
 * Fills in the track info dialog once the track's metadata has been loaded.
 */
final class TrackInfoLoadedCallback implements TrackMetadataCallback {
    final Audio368280 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio368280 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        Audio368280.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year as empty strings so no
        // earlier track's values remain.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not metadata arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio368280.access$5100(owner);
        owner.showingTrackInfo_bSendDialog = true;
        Audio368280.access$5500(owner);
        owner.showDialog(2);
    }
}
