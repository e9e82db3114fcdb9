/*
 * Binds a playlist to a RecyclerView, inflating rowLayout for each row and filling its title and
 * description. Each holder registers itself for clicks and context menus and hands its adapter
 * position to the listeners given to the constructor. setPlaylist swaps the data and redraws every
 * row. A null playlist shows no rows.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout, the current track in
 * bold. A tap plays the row's track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClicked(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and in its current track.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Only called when getItemCount is above zero, so the playlist is not null here.
        AudioItem item = playlist.getItem(position);
        // A track without a title, or with an empty one, shows its uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Only the current track is bold; after the current index changes, the rows are redrawn
        // only once the adapter is notified.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row was removed or the layout is pending, so the tap is
            // dropped instead of passing -1.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onTrackClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Same guard as for taps: a row with no position adds no menu items.
                menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
