/*
 * Fills the owner's track-info fields from the AudioItem alone, clearing artist, album, year and
 * shoutcast. It then sets the send flag and calls showDialog(2) after removeDialog(3).
 */
package com.mivorio.dev483435.app835361;

/**
 * Shows the track info dialog with only the track's own title and description.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio368280 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio368280 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio368280.access$5300(owner);
        Audio368280.access$5500(owner);
        owner.trackInfoTitle = item.title;
        // Empty strings rather than null overwrite any values left from a previous track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio368280.access$5100(owner);
        owner.showingTrackInfo_bSendDialog = true;
        owner.showDialog(2);
    }
}
