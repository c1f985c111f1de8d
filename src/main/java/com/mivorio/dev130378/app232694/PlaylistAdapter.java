/*
 * Shows a Playlist in a RecyclerView, one inflated row per track, and passes taps and long-press
 * menus back to its two listeners by adapter position. setPlaylist swaps the list and redraws
 * every row. While the playlist is null the list is empty and getItem returns null. Each bound row
 * shows the title, or the URL when the title is empty, hides an empty description and is activated
 * when its index is the playlist's current one.
 */
package com.mivorio.dev130378.app232694;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: title and description, the current track marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder>
{
    /**
     * Receives the adapter position of a tapped row, read at the moment of the tap.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class Holder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        Holder(final View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never asked for a row.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ItemContextMenuListener menuListener,
            final Playlist playlist, final int rowLayoutResId)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, because nothing tells which tracks differ between the old playlist
        // and the new one.
        notifyDataSetChanged();
    }

    /** The AudioItem at a position, or null. */
    public Object getItem(final int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final Holder holder = new Holder(inflater.inflate(rowLayoutResId, parent, false));
        // The position is looked up at click time, not when the holder is made, because one holder
        // is rebound to many positions.
        holder.itemView.setOnClickListener(view -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, view, info) -> menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position)
    {
        final AudioItem item = playlist.getItem(position);
        // An item with a null or empty title shows its URL instead.
        holder.title.setText(item.title == null || item.title.isEmpty() ? item.url : item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
