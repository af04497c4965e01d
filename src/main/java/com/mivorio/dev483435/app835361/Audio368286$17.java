/*
 * Callback for a track-info lookup on one item: closes dialog 3 and clears the pending request,
 * fills the owner's track-info fields from the item and any returned metadata, then opens dialog
 * 2.
 */
package com.mivorio.dev483435.app835361;

// Inner class defining methods we must use in our CompletionListener
    final class Audio368286$17 implements TrackInfoCallback {
    	   final Audio368286 owner;
    	   final AudioItem item;
    	   
    	   Audio368286$17(Audio368286 owner, AudioItem audioitem) {
    	       this.owner = owner;
    	       item = audioitem;
    	    }
    	
    	    @Override
    	    public final void onTrackInfo(TrackMetadata trackinfo) {
    	    	owner.removeDialog(3);
    	    	owner.clearTrackInfoRequest();
    	    	owner.trackInfoTitle = item.title;
    	    	// When the metadata is null, artist, album and year become empty strings, while
    	    	// the title and description still come from the item.
    	    	if (trackinfo != null) {
        	    	owner.trackInfoArtist = trackinfo.artist;
        	    	owner.trackInfoAlbum = trackinfo.album;
        	    	owner.trackInfoYear = trackinfo.year;
    	    	} else {
        	    	owner.trackInfoArtist = "";
        	    	owner.trackInfoAlbum = "";
        	    	owner.trackInfoYear = "";
    	    	}
    	    	owner.trackInfoShoutcast = "";
    	    	owner.trackInfoDescription = item.description;
    	    		
    	    	owner.resetTrackInfoScroll();
    	    	owner.showingTrackInfo = true;
    	    	owner.showDialog(2);
    	    }
    } // end of class
