/*
 * Binds a Playlist to RecyclerView rows; a null playlist shows no rows. Each row's status text
 * comes first from the player state when the row is current, and otherwise from the track's entry
 * in the download cache. On a long press, the screen's listener fills the context menu first, then
 * addTrackItems adds items whose group says the action and whose item id is the row. setPlaylist
 * replaces the data and rebinds every row.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track: its title and, for the current track, whether it plays or is
 * paused, else its download state. A tap plays the track; a long press opens its context menu,
 * which the screen fills and this adapter ends with the track's playback and cache items (groups
 * 11 to 19, id = position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /** The cache file every screen makes current in the download cache. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, because the new playlist may differ in both length and
        // contents.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An empty or null title falls back to the track's uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // 0 stands for no text, since no valid resource id is 0.
        int status = 0;
        if (playlist.isCurrentIndex(position)) {
            // Preparing shows as playing. Any other state leaves 0, so the row falls through to
            // its download state.
            switch (playlist.playerState) {
                case Playing:
                case Preparing:
                    status = R.string.track_playing;
                    break;
                case Paused:
                    status = R.string.track_paused;
                    break;
                default:
                    break;
            }
        }
        if (status == 0 && item.isDownloadable()) {
            CacheItem cacheItem = getCacheItem(item);
            // A finished download wins over the downloading and queued states.
            if (cacheItem.cached) {
                status = R.string.track_downloaded;
            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                status = R.string.track_downloading;
            } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED) {
                status = R.string.track_queued;
            }
        }
        holder.status.setText(status != 0 ? context.getString(status) : "");
        // Only the current row is marked activated.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Without a cache or an entry for the uri, CacheItem.empty() is used, so callers never get
        // null.
        return cache != null && cache.contains(item.uri) ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * The playback and cache items for the track at position.
     */
    private void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        AudioService.State state = playlist.playerState;
        // Pause is offered only while the current track plays. In every other case, paused or
        // stopped included, Play is offered.
        if (current && state == AudioService.State.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Stop is offered for the current track in any state but Stopped, so a paused track shows
        // both Play and Stop.
        if (current && state != AudioService.State.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Live streams get no download items. For example, a cached current track that is paused
        // shows groups 14, 17, 18 and 19.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem cacheItem = getCacheItem(item);
            // A download in progress or queued can only be cancelled. An uncached track gets both
            // download items, and a cached one gets neither.
            if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cacheItem.cached) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            if (cacheItem.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            status = view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives -1 (NO_POSITION) while the row is being removed, and that
            // value is passed to the listener as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items are added even for an invalid position. The track items below
            // need a valid one.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            if (playlist != null && playlist.isValidIndex(position)) {
                addTrackItems(menu, position);
            }
        }
    }
}
