package com.valsavan.quraan;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track of a playlist, showing its title and description. The row of the current
 * track is activated and tinted. Row positions are playlist indices.
 */
public class PlaylistAdapter extends BaseAdapter {
    /** A translucent blue that keeps the text readable on the dark background. */
    private static final int CURRENT_ROW_COLOR = Color.argb(0x60, 0x33, 0x99, 0xff);

    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * @param playlist may be null while a playlist is still loading: the list is then empty
     * @param rowLayout a layout with the TextViews title_text and description_text
     */
    public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist, or the same one after a change.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(R.id.title_text)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.description_text)).setText(item.getDetail());
        boolean current = playlist.isCurrentIndex(position);
        row.setActivated(current);
        row.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        return row;
    }
}
