/*
 * Callback that shows the result of a track-info lookup for one item on its Audio368265 owner. It
 * removes dialog 3, resets the fields, sets the item's title and description with artist, album
 * and year from the result, refreshes the views and then shows dialog 2. Unlike
 * ShowTrackInfoRunnable, it refreshes the views before calling showTrackInfoDialog.
 */
package com.mivorio.dev483435.app835361;

/**
 * Shows the track info received for an item.
 */
final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audio368265 outer;
    
    TrackInfoCallbackHandler(final Audio368265 outer, final AudioItem item){
        super();
        this.outer = outer;
        this.item = item;
    }
/* (non-Javadoc)
     * @see com.mivorio.dev483435.app835361.TrackInfoCallback#onTrackInfo(com.mivorio.dev483435.app835361.TrackInfo)
     */
    @Override
    public final void onTrackInfo(final TrackInfo result){
        outer.removeDialog(3);
        Audio368265.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (result != null){
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio368265.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio368265.showTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
