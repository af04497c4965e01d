package com.mivorio.dev483435.app835361;

/**
 * Shows the track info dialog with only the track's own title and description.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio368280 this$0;
    final AudioItem val$item;

    ShowTrackInfoTask(Audio368280 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio368280.access$5300(this$0);
        Audio368280.access$5500(this$0);
        this$0.trackInfoTitle_ccEnable = val$item.title;
        // Every metadata field is blanked, so the dialog shows only this item's title and
        // description, never leftovers from an earlier track.
        this$0.trackInfoArtist_cDisabled = "";
        this$0.trackInfoAlbum_cEnabled = "";
        this$0.trackInfoYear_cDisabled = "";
        this$0.trackInfoShoutcast_cDisabled = "";
        this$0.trackInfoDescription_cDisabled = val$item.description;
        Audio368280.access$5100(this$0);
        // The flag is set before showDialog(2), as in the metadata callback.
        this$0.showingTrackInfo_bSendDialog = true;
        this$0.showDialog(2);
    }
}
