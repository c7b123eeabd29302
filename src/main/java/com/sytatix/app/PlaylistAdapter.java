/*
 * Binds each playlist entry to a recycled row and sends taps and long presses back to the screen
 * by adapter position. The adapter holds the only reference to the current playlist. setPlaylist
 * swaps it and rebinds every row, and a null playlist shows an empty list. Each holder looks its
 * views up once, and its listeners read the position when the event fires, so a row reused for
 * another entry reports that entry's index.
 */
package com.sytatix.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each (adapter position = playlist index): the title in
 * android.R.id.text1, the description in text2 (gone when empty), and the current track's row
 * activated. A tap calls onItemClick(position); a long press opens the row's context menu, which
 * the screen fills in onCreateTrackContextMenu(menu, position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Null means no rows. It is replaced only through setPlaylist, which also triggers a full
	 * rebind.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public AudioItem getItem(int position)
	{
		// Returns null instead of throwing when no playlist is set; onBindViewHolder handles that
		// by binding an empty title.
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A full refresh is needed because the new playlist may differ both in length and in which
		// index is current.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		String description = item != null ? item.description : null;
		holder.title.setText(item != null ? item.title : "");
		// The caller supplies the row layout and it may have no text2 view, so the description is
		// optional.
		if (holder.description != null)
		{
			holder.description.setText(description);
			// A null or empty description hides the view, so a one-line row keeps no blank second
			// line.
			holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		// This is set on every bind, true or false, because a recycled row may still be activated
		// from the track it showed before.
		holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// The position is read at click time rather than captured at bind, so it stays correct
			// after rows move; NO_POSITION, for a row being removed or not yet laid out, drops the
			// event.
			int position = getAdapterPosition();
			if (clickListener != null && position != RecyclerView.NO_POSITION)
				clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			if (menuListener != null && position != RecyclerView.NO_POSITION)
				menuListener.onCreateTrackContextMenu(menu, position);
		}
	}
}
