/*
 * Feeds a RecyclerView from a Playlist that may be swapped at any time or be null, and a null
 * playlist shows as zero rows. Each holder is built once with click and context-menu listeners.
 * These read the holder's adapter position at event time and pass it to the two callback
 * interfaces. Binding sets the title and switches between bold on the highlight colour and normal
 * text on the holder's saved background. setPlaylist replaces the data and redraws every row.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, the current track in bold on a highlight.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition, which RecyclerView gives as NO_POSITION when the
     * row is being removed or not yet laid out after a data change.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Resolved once in the constructor, so a colour change needs a new adapter.
     */
    private final int highlightColor;
    /**
     * Not final, so setPlaylist can replace it; null gives an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.highlightColor = ContextCompat.getColor(context, R.color.playlist_current_row);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No diff is made, so every row is rebound, which re-reads both the count and which index
        // is current.
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout's params apply.
        final RowHolder holder = new RowHolder(this.inflater.inflate(R.layout.audio_list_row, parent, false));
        // The position is read when the event happens, since the holder is reused for other rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A listener makes the row long-clickable; a long press then builds the activity's
        // context menu, whose selection reaches the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                PlaylistAdapter.this.menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding only happens for positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here; a null item clears the title.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // Both branches set the typeface and the background, because a recycled holder would
        // otherwise keep the bold and highlight of the row it showed before.
        if(this.playlist.isCurrentIndex(position)) {
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.itemView.setBackgroundColor(this.highlightColor);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setBackground(holder.defaultBackground);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        /**
         * The layout's own background, put back when a recycled row is no longer current.
         */
        final Drawable defaultBackground;

        RowHolder(View itemView) {
            super(itemView);
            this.title = (TextView)itemView.findViewById(R.id.row_title);
            // Read before any binding can change the background, so it is the layout's own; it may
            // be null, which then clears the background.
            this.defaultBackground = itemView.getBackground();
        }
    }
}
