/*
 * Adapts a Playlist to a RecyclerView. The row count and row contents come from the playlist, and
 * the current track's row is bold and activated. Taps and context-menu requests go to the two
 * listeners along with the row's adapter position. setPlaylist swaps the data and rebinds every
 * row, and with no playlist the list is empty.
 */
package com.alratec.inc.canto.de.azulao;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist: each shows a track's title and description, the current one in bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  public interface OnItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                         OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Rebinds every row, which also moves the bold marking to the playlist's current track.
    notifyDataSetChanged();
  }

  /** The playlist's item at the position, or null when there is none. */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public Row onCreateViewHolder(ViewGroup parent, int viewType) {
    return new Row(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(Row row, int position) {
    // position is below getItemCount, so playlist and item are non-null here.
    AudioItem item = getItem(position);
    row.title.setText(item.title);
    row.description.setText(item.description);
    boolean current = playlist.isCurrentIndex(position);
    row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    // Activated state lets a state-list background mark the current row as well.
    row.itemView.setActivated(current);
  }

  class Row extends RecyclerView.ViewHolder implements View.OnClickListener,
          View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    Row(View view) {
      super(view);
      // The row layout must provide text1 and text2; they are looked up once per holder, not on
      // every bind.
      title = (TextView) view.findViewById(android.R.id.text1);
      description = (TextView) view.findViewById(android.R.id.text2);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition can be NO_POSITION (-1) while the data is changing, and the listener
      // receives that value as it is.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      // The context-menu listener likewise receives the position unchecked, which can be
      // NO_POSITION.
      menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}
