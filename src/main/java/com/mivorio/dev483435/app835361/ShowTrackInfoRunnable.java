/*
 * Runnable that opens the track-info dialog for an item from the item's own data: it removes
 * dialog 3, resets and prepares the dialog, fills in the title and description with the other
 * fields blank, refreshes the views, then shows dialog 2.
 */
package com.mivorio.dev483435.app835361;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio368265 outer;
    
    ShowTrackInfoRunnable(final Audio368265 outer, final AudioItem item){
        super();
        this.outer = outer;
        this.item = item;
    }
/* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio368265.resetTrackInfo(outer);
        Audio368265.showTrackInfoDialog(outer);
        // These fields are set before updateTrackInfoViews, so the views show this item's values.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio368265.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
