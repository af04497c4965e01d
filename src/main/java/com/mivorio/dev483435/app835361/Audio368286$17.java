package com.mivorio.dev483435.app835361;

// Inner class defining methods we must use in our CompletionListener
    final class Audio368286$17 implements TrackInfoCallback {
    	   final Audio368286 this$0;
    	   final AudioItem val$item;
    	   
    	   Audio368286$17(Audio368286 this$0, AudioItem audioitem) {
    	       this.this$0 = this$0;
    	       val$item = audioitem;
    	    }
    	
    	    @Override
    	    public final void onTrackInfo(TrackMetadata trackinfo) {
    	    	// The pending request is cleared before the fields are filled and dialog 2 is
    	    	// shown.
    	    	this$0.removeDialog(3);
    	    	this$0.clearTrackInfoRequest();
    	    	this$0.trackInfoTitle = val$item.title;
    	    	// A null result clears artist, album and year, so values from an earlier item are
    	    	// not kept. The shoutcast field is always cleared.
    	    	if (trackinfo != null) {
        	    	this$0.trackInfoArtist = trackinfo.artist;
        	    	this$0.trackInfoAlbum = trackinfo.album;
        	    	this$0.trackInfoYear = trackinfo.year;
    	    	} else {
        	    	this$0.trackInfoArtist = "";
        	    	this$0.trackInfoAlbum = "";
        	    	this$0.trackInfoYear = "";
    	    	}
    	    	this$0.trackInfoShoutcast = "";
    	    	this$0.trackInfoDescription = val$item.description;
    	    		
    	    	this$0.hideIcyDialog();
    	    	this$0.showingTrackInfo = true;
    	    	this$0.showDialog(2);
    	    }
    } // end of class
