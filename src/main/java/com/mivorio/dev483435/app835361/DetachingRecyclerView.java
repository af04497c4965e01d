package com.mivorio.dev483435.app835361;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Custom implementation of RecyclerView to ensure that the adapter and data
// are disconnected when the view is no longer attached to the window.
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context) 
	{
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
 	@Override
 	protected void onDetachedFromWindow() 
	{
		// The base detach runs first, then the adapter is removed, so a reattached view shows
		// nothing until an adapter is set again.
		super.onDetachedFromWindow();
		// Clear adapter so change listeners can be reregistered when view is reused.
		// Also dispose of data so that it may be freed to save memory.
		swapAdapter(null, true);
	}
}
