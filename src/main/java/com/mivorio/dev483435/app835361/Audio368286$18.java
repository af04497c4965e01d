/*
 * Runnable bound to one audio item that closes dialog 3, clears the pending track-info request and
 * opens dialog 2.
 */
package com.mivorio.dev483435.app835361;

// Inner class defining methods we must use in our runnable
   final class Audio368286$18 implements Runnable {
   	   final Audio368286 owner;
   	   final AudioItem item;
   	   
   	   Audio368286$18(Audio368286 owner, AudioItem audioitem) {
   	       this.owner = owner;
   	       item = audioitem;
   	    }
   	
   	    @Override
   	    public final void run() {
   	    	owner.removeDialog(3);
	    	owner.clearTrackInfoRequest();
	    	
   	    	// Unlike the metadata callback, this one takes only the title and description from the
   	    	// item and blanks every other field.
   	    	owner.trackInfoTitle = item.title;
   	    	owner.trackInfoArtist = "";
   	    	owner.trackInfoAlbum = "";
   	    	owner.trackInfoYear = "";
   	    	owner.trackInfoShoutcast = "";
   	    	owner.trackInfoDescription = item.description;
   	    	
   	    	owner.resetTrackInfoScroll();
	   		owner.showingTrackInfo = true;
	   		owner.showDialog(2);   	    	
   	    }
   } // end of class
