/*
 * Turns a Playlist into RecyclerView rows. getItemCount and onBindViewHolder read the playlist
 * field on every call, so it may be swapped or set to null at any time, and setPlaylist is the
 * path that also redraws. Each ViewHolder registers itself as its row's click and context-menu
 * listener. It forwards the row's adapter position to the two listeners given at construction,
 * either of which may be null.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track in bold and activated.
 * A tap reports the row to the click listener; a long press opens the activity's context menu,
 * which the context listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public interface OnItemContextListener {
        void onContextMenuCreated(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    /**
     * Public and nullable, and every read checks for null. Assigning it directly, rather than
     * through setPlaylist, leaves the shown rows stale until something notifies the adapter.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    /** Shows another playlist (or none) and redraws the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since nothing tells which rows differ between
        // the old and new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String text = "";
        if (item != null) {
            // An item with a null or empty title shows its uri instead; a missing item leaves the
            // row blank.
            text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        boolean current = playlist != null && playlist.isCurrent(position);
        holder.titleView.setText(text);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Selected and activated both follow the current flag and are reset to false when a
        // recycled row is bound to another track.
        holder.itemView.setSelected(current);
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            itemView.setLongClickable(true);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter's data
                // is changing; it is passed on unchanged, so listeners must check it.
                clickListener.onItemClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) {
                contextListener.onContextMenuCreated(menu, getAdapterPosition());
            }
        }
    }
}
