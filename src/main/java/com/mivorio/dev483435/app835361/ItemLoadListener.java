/*
 * Listener that ties a ShoutcastInfo lookup to one AudioItem and its Audio368265 owner: a result
 * is passed with the item to Audio368265.showTrackInfo, while an error only stores the returned
 * HTML in outer.lastBadHtml.
 */
package com.mivorio.dev483435.app835361;

/**
 * Receives the {@link ShoutcastInfo} loaded for an item.
 */
final class ItemLoadListener implements DialogListener {
    final AudioItem item;
    final Audio368265 outer;

    ItemLoadListener(final Audio368265 outer, final AudioItem item){
        super();
        this.outer = outer;
        this.item = item;
    }
/* (non-Javadoc)
     * @see com.mivorio.dev483435.app835361.DialogListener#onError(java.lang.String, int)
     */
    @Override
    public final void onError(final String html, final int responseCode) {
        // Only codes -3 and -1 keep the HTML; errors with any other code are dropped.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = html;
        }
    }
/* (non-Javadoc)
     * @see com.mivorio.dev483435.app835361.DialogListener#onResult(com.mivorio.dev483435.app835361.ShoutcastInfo)
     */
    @Override
    public final void onResult(final ShoutcastInfo info){
        Audio368265.showTrackInfo(outer, item, info);
    }
}
