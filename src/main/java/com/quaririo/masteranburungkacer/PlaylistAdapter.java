/*
 * Rows are read from whichever Playlist is set, which may be null and may be replaced at any time.
 * Both the count and the item lookup fall back to empty for a null playlist, so a missing playlist
 * shows as an empty list. Each RowHolder registers itself as its view's click and context-menu
 * listener. It passes the adapter position, not the bound item, so listeners look the track up
 * again with getItem.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row
 * is marked as activated. A tap goes to the ItemClickListener, a long press builds the row's
 * context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
			final ContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutId)
	{
		inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Every row is redrawn, because a swapped playlist gives no hint about which tracks changed.
	 */
	public void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(final int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		// attachToRoot is false because the RecyclerView adds the row itself; parent is passed
		// only so the layout's params resolve against it.
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position)
	{
		final AudioItem item = getItem(position);
		// A null item leaves the recycled row showing whatever it was last bound to.
		if (item == null) return;
		if (TextUtils.isEmpty(item.title)) holder.titleView.setText(R.string.track_has_no_title);
		else holder.titleView.setText(item.title);
		holder.descriptionView.setText(item.description);
		// GONE rather than INVISIBLE, so an empty description takes no space and the title stands
		// alone in the row.
		holder.descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// playlist cannot be null here, since getItem returned an item. The activated state lets
		// the row layout's state drawables highlight the current track.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView descriptionView;

		RowHolder(final View view)
		{
			super(view);
			titleView = view.findViewById(R.id.row_title);
			descriptionView = view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view)
		{
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's data is
			// changing, and that value reaches the listener as it is.
			if (itemClickListener != null) itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
		{
			if (contextMenuListener != null) contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
