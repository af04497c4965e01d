package com.mivorio.dev483435.app835361;

import android.widget.Toast;

// Inner class defining methods we must use in our runnable
   final class Audio368286$19 implements Runnable {
  	   final Audio368286 this$0;
  	   
  	   Audio368286$19(Audio368286 this$0) {
  	       this.this$0 = this$0;
  	    }
  	
  	    @Override
  	    public final void run() {
  	    	// This drops dialog 3 and shows a long toast instead of the info dialog.
  	    	this$0.removeDialog(3);
  	    	Toast.makeText(this$0, R.string.unable_to_get_track_info, 
  	    			Toast.LENGTH_LONG).show();
  	    }
  } // end of class
