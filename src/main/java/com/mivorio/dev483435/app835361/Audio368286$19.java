package com.mivorio.dev483435.app835361;

import android.widget.Toast;

// Inner class defining methods we must use in our runnable
   final class Audio368286$19 implements Runnable {
  	   final Audio368286 owner;
  	   
  	   Audio368286$19(Audio368286 owner) {
  	       this.owner = owner;
  	    }
  	
  	    @Override
  	    public final void run() {
  	    	// This drops dialog 3 and shows a long toast instead of the info dialog.
  	    	owner.removeDialog(3);
  	    	Toast.makeText(owner, R.string.unable_to_get_track_info, 
  	    			Toast.LENGTH_LONG).show();
  	    }
  } // end of class
