package com.mivorio.dev483435.app835361;

// Inner class defining methods we must use in our runnable
   final class Audio368286$18 implements Runnable {
   	   final Audio368286 this$0;
   	   final AudioItem val$item;
   	   
   	   Audio368286$18(Audio368286 this$0, AudioItem audioitem) {
   	       this.this$0 = this$0;
   	       val$item = audioitem;
   	    }
   	
   	    @Override
   	    public final void run() {
   	    	// This shows dialog 2 with only the title and description. Every other field is
   	    	// emptied so nothing from an earlier request remains.
   	    	this$0.removeDialog(3);
	    	this$0.clearTrackInfoRequest();
	    	
   	    	this$0.trackInfoTitle = val$item.title;
   	    	this$0.trackInfoArtist = "";
   	    	this$0.trackInfoAlbum = "";
   	    	this$0.trackInfoYear = "";
   	    	this$0.trackInfoShoutcast = "";
   	    	this$0.trackInfoDescription = val$item.description;
   	    	
   	    	this$0.hideIcyDialog();
	   		this$0.showingTrackInfo = true;
	   		this$0.showDialog(2);   	    	
   	    }
   } // end of class
