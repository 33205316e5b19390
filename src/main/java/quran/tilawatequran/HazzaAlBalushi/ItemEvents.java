package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row per playlist item with its title and its playing or cache state. A tap
 * goes to onItemClick, a long press builds the row's context menu through the
 * ContextMenuListener; the choice then reaches the activity's onContextItemSelected.
 */
public class ItemEvents extends RecyclerView.Adapter<ItemEvents.Row> {

    // Marks the screen that hands the adapter its data.
    public interface AdapterDataListener {
    }

    // Marks the screen that keeps the adapter's cache states current.
    public interface CacheStatusListener {
    }

    private final Context context;
    private final ListListeners.ItemClickListener clickListener;
    private final ListListeners.ContextMenuListener menuListener;
    private Playlist playlist;
    /**
     * May be null; statusText then shows cache state NONE.
     */
    private AudioCacheApi cacheApi;

    public ItemEvents(Context context, ListListeners.ItemClickListener clickListener,
                      ListListeners.ContextMenuListener menuListener, Playlist playlist, AudioCacheApi cacheApi) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
    }

    public AudioItem getItem(int position) {
        // Null for -1 (a row already removed) or any position outside the list, and when there is
        // no playlist.
        return ((playlist != null) && playlist.hasIndex(position)) ? playlist.itemAt(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ anywhere.
        notifyDataSetChanged();
    }

    // null while the cache service is unbound: the rows then show only the playing state.
    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // 0 without a playlist, so onBindViewHolder is never called while playlist is null.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params; false because RecyclerView attaches the view itself.
        return new Row(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // The position is below getItemCount, so playlist is set and the item is not null.
        AudioItem item = playlist.itemAt(position);
        row.title.setText(item.title);
        row.status.setText(statusText(position, item));
    }

    /**
     * The current track shows the player's state; the others their cache state, blank when there
     * is nothing to tell (NONE, READY, STOPPED).
     */
    private String statusText(int position, AudioItem item) {
        // Only the current row reads the player's state; every other row gets null and shows its
        // cache state.
        AudioService.PlaybackState playing = playlist.isCurrent(position) ? playlist.playbackState : null;
        // Buffering wins over any cache state while the current track is being prepared.
        if (playing == AudioService.PlaybackState.Preparing) {
            return context.getString(R.string.buffering);
        }
        // Playing and Paused reuse the cache state labels; any other player state falls through to
        // the cache status.
        CacheItem.CacheState state = (playing == AudioService.PlaybackState.Playing) ? CacheItem.CacheState.PLAYING
                : (playing == AudioService.PlaybackState.Paused) ? CacheItem.CacheState.PAUSED
                : (cacheApi != null) ? cacheApi.getStatus(item.uri) : CacheItem.CacheState.NONE;
        return ((state == CacheItem.CacheState.NONE) || (state == CacheItem.CacheState.READY)
                || (state == CacheItem.CacheState.STOPPED)) ? "" : state.getLabel(context);
    }

    /**
     * An inner class so its handlers can reach the adapter's listeners.
     */
    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, status;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.title_text);
            status = view.findViewById(R.id.status_text);
            view.setOnClickListener(this);
            // This also makes the row long-clickable.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // -1 when the row was removed before the tap was handled; the listener has to accept
            // that.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position may also be -1 here.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
