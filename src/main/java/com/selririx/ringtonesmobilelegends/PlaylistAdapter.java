/*
 * Shows a Playlist as list rows built from the given row layout, with the item's title in each
 * row. Each RowHolder hands taps and context-menu creation to the two listeners, passing the row's
 * adapter position. Only the row at the playlist's currentIndex() can show a state icon: ic_pause
 * while Paused, none while Stopped, ic_play in any other state. setPlaylist swaps the data and
 * redraws every row.
 */
package com.selririx.ringtonesmobilelegends;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A tap calls the click listener with the row's position, and a
 * long press opens the context menu that the menu listener builds. The current track's row shows
 * whether it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Null is allowed: the row count then drops to 0, so no row is bound.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at that position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed: binding only runs for positions below getItemCount(), which is
        // 0 when there is no playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // 0 means no icon: every row but the current one keeps it, and so does the current row
        // while Stopped.
        int mark = 0;
        if (position == playlist.currentIndex()) {
            mark = playlist.playbackState == AudioService.PlaybackState.Paused ? R.drawable.ic_pause
                    : playlist.playbackState == AudioService.PlaybackState.Stopped ? 0 : R.drawable.ic_play;
        }
        if (mark == 0) {
            // Holders are reused for other positions, so the icon must be cleared here or a row
            // could keep one it drew earlier.
            holder.state.setImageDrawable(null);
        } else {
            holder.state.setImageResource(mark);
        }
    }

    /**
     * Inner, not static, so it can reach the adapter's listeners. The position is read when the
     * event happens, not when the row was bound, so a row that has moved reports where it is now.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
