/*
 * Renders a Playlist in a RecyclerView. getItemCount and getItem read straight from the playlist,
 * onCreateViewHolder wires each row's tap and long press to the two listeners, and
 * onBindViewHolder fills the two text views and marks the current track. setPlaylist swaps the
 * data and redraws every row, and a null playlist shows an empty list.
 */
package com.mivorio.dev483435.app835361;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 	Shows a playlist's tracks in a screen's list, one row each (title and description), the
 * 	playlist's current track activated; a tap plays a row and a long press opens its context menu
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The row layout passed to the constructor must hold TextViews with the platform ids
			// text1 and text2, which onBindViewHolder writes.
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		// The listeners are set once per holder and read the holder's adapter position when the
		// event fires, so a recycled row reports the position it shows now; that position is
		// RecyclerView.NO_POSITION (-1) while the row is being removed.
		holder.itemView.setOnClickListener(view -> clickListener.onItemClick(holder.getAdapterPosition()));
		holder.itemView.setOnCreateContextMenuListener((menu, view, info) ->
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// A row compares itself with the cursor only when it is bound, so moving the current index
		// changes no row until it is rebound, for example through setPlaylist.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}
}
