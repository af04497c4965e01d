/*
 * Callback bound to one audio item: a stream-info result is shown as track info for that item, and
 * some error codes record the error text on the owner.
 */
package com.mivorio.dev483435.app835361;

// Inner class defining methods we must use in our CompletionListener
    final class Audio368286$16 implements StreamInfoTask.DialogListener {
     	   final Audio368286 owner;
     	   final AudioItem item;
     	   
     	   Audio368286$16(Audio368286 owner, AudioItem audioitem) {
     	       this.owner = owner;
     	       item = audioitem;
     	    }
     	
     	    @Override
     	    public final void onResult(ShoutcastInfo shoutcastinfo) {
     		   owner.showTrackInfo(item, shoutcastinfo);
     	    }
     	
     	    @Override
     	      public final void onError(String s, int i) {
     	         // Only codes -3 and -1 store the text; other error codes are dropped without any
     	         // action.
     	         if (i == -3 || i == -1) {
     		    	owner.lastBadHtml = s;
     	  	      }
     	}
    } // end of class
