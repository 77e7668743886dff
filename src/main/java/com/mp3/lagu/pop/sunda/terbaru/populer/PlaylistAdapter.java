/*
 * Each row is bound from the Playlist by position, and the state label comes from
 * playlist.playerState on the playlist's current index only. onCreateViewHolder attaches the click
 * and context-menu handlers once per inflated row, and they look up the row's position only when
 * the event fires. setPlaylist swaps the data and redraws every row. While no playlist is set,
 * getItemCount reports zero rows.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout, with the playback state on the current
 * track's row. A tap and a long press go to the screen, with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface PlaylistItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of the row at position.
     */
    public interface PlaylistContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the three text views found once per inflated row, so binding never searches the view
     * tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    /**
     * Layout resource for every row. It must contain row_title, row_description and row_state, or
     * the holder's fields are null and binding fails.
     */
    private final int rowLayout;
    /**
     * May be null, which gives an empty list. It is replaced only through setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Null for a position outside the playlist.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself, while the
        // parent still supplies the layout params.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at click time, so a row reused for another track reports
                // that track's position.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        // A track with a null or empty title shows its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE, so a row without a description takes no space. Both branches
        // are set because holders are reused for other tracks.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // Hiding the label on every other row clears a label left on a recycled holder.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        if (current)
            holder.state.setText(stateText(playlist.playerState));
    }

    /**
     * Preparing, Playing and Paused each have their own text, and any other state gets the plain
     * current-track label.
     */
    private int stateText(AudioService.PlaybackState state)
    {
        switch (state)
        {
            case Preparing:
                return R.string.row_state_preparing;
            case Playing:
                return R.string.row_state_playing;
            case Paused:
                return R.string.row_state_paused;
            default:
                return R.string.row_state_current;
        }
    }
}
