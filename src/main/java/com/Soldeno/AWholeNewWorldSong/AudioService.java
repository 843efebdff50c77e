/*
 * Plays one Playlist at a time, with a fresh MediaPlayer per track. A PLAY for a playlist it does
 * not hold parks that playlist's id and index and fires its load intent; the static
 * onPlaylistLoaded later hands the playlist over on the main thread, and playback starts. Each
 * play saves the old track's position, releases its player, picks an asset, cached file or uri,
 * and prepares asynchronously. onPrepared then seeks to any saved position and starts, and
 * onCompletion asks the playlist what follows. All state changes pass through setState, which
 * mirrors them into the playlist, sets foreground status and broadcasts them.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. Screens bind to it, hand it their playlist and send
 * it the audio actions; it answers with local broadcasts. While playing it runs in the foreground
 * with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Only Playing and Paused have a prepared player, so position, duration, seeking and saved
     * positions are used in those two states alone. Preparing lasts from prepareAsync until
     * onPrepared.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Every action, extra and broadcast name is built on this prefix, so senders and receivers
     * must use the same strings.
     */
    private static final String PREFIX = "com.Soldeno.AWholeNewWorldSong.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * A single id, so each startForeground replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The static hooks may be called from any thread. This handler moves their work to the main
     * thread, where onStartCommand and the player callbacks also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running instance, for the managers' static hooks. */
    private static AudioService instance;

    /** 0 for the screens' player; sent back in STATE_CHANGED. */
    public int playerType;
    private Playlist playlist;
    /**
     * Non-null while a requested playlist is loading. It is cleared when the playlist arrives,
     * when loading fails or when the load intent cannot be sent.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /** Hears the manager that loads a pending playlist say it could not. */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failure counts only while a load is outstanding. Clearing the id also makes a late
            // onPlaylistLoaded for it do nothing.
            if (pendingPlaylistId != null) {
                pendingPlaylistId = null;
                sendError(getString(R.string.unable_to_play, pendingTitle != null ? pendingTitle : ""));
            }
        }
    };
    private boolean autoPlay;
    /**
     * Replaced on every play and null after release. The callbacks compare against it to ignore
     * players already released.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private LocalBroadcastManager broadcaster;
    /** The download cache, for cached files and resume positions; null until bound. */
    private CacheConnection cache;
    /**
     * Fills cache on connection. Until then getCachedPath returns null and no positions are saved
     * or applied, so tracks play from their own uri.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cache = (CacheConnection) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Takes the loaded playlist only if its id matches the pending one, so loads for other ids or
     * for requests that already failed are dropped. The index is read before the pending id is
     * cleared. A pending index of -1 makes play start at the first track in play order.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Swaps in a fuller copy of the held playlist without touching the player. Only the list that
     * later tracks are drawn from changes.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist != null && service.playlist.isSameAs(expanded)) {
                    // The expanded tracks replace the ones held here; the modes and the track
                    // being played stay.
                    expanded.repeatMode = service.playlist.repeatMode;
                    expanded.shuffleMode = service.playlist.shuffleMode;
                    expanded.playerState = service.state;
                    // The current index is found again from the playing item, since that item may
                    // sit at another position in the expanded list.
                    expanded.setCurrentIndex(expanded.indexOf(service.currentItem));
                    service.playlist = expanded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static hooks reach the service. onDestroy clears it only if it still points
        // here.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            // Without an index, the held playlist's current track is used, or 0 when there is no
            // playlist. For example, when paused on track 3, a PLAY with no index yields 3 and
            // resumes instead of restarting.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Loading happens only when both the id and the load intent are given and the held
            // playlist has another id. Otherwise the index is played from the held playlist.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: have its manager load it, then play in onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
                String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
                if (managerPrefix != null) {
                    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction(managerPrefix + "broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    // Unregistering first keeps the receiver registered once, listening only for
                    // the current manager's failure actions.
                    broadcaster.unregisterReceiver(loadFailedReceiver);
                    broadcaster.registerReceiver(loadFailedReceiver, filter);
                }
                try {
                    // The answer comes later, through onPlaylistLoaded or through the failure
                    // receiver.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(e.getMessage());
                }
            } else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // If next returns -1, play asks again as it does for an unchosen track, and stops
                // when the index is still invalid.
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        // After the process is killed the service is not recreated, so playback does not restart
        // on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // keepPosition reads the player, so it must run before releasePlayer.
        keepPosition();
        releasePlayer();
        broadcaster.unregisterReceiver(loadFailedReceiver);
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Copies the current state into the new playlist. With autoPlay on, a stopped service starts
     * the playlist's current track unless that index is -1.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (autoPlay && state == State.Stopped && playlist.getCurrentIndex() != -1) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    /**
     * Whether setting a playlist starts it; the screens start playback with PLAY instead.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null && state != State.Stopped;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** -1 when unknown. */
    public int getCurrentPosition() {
        // Stopped and Preparing give -1, since the player is then absent or not yet prepared.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /** -1 when unknown. */
    public int getDuration() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    /**
     * Ignored outside Playing and Paused. POSITION_CHANGED carries the requested position and is
     * sent right after seekTo is issued, not when the seek completes.
     */
    public void seekTo(int millis) {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(millis);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * With no playlist the mode is dropped, not kept for the next playlist.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Order matters here. The old track's position is saved while currentItem and player still
     * refer to it, then the player is released, then the new index is set and announced before a
     * new player is built.
     */
    private void play(int index) {
        if (playlist != null && index == -1) {
            // No track chosen yet: the first in play order.
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        keepPosition();
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Screens hear of the new track before preparing, so they update even if preparing fails.
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // Each listener checks the player it is given against the field, so late callbacks from
        // released players are ignored.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets are read relative to the playlist's folder: folder "songs" and uri
                // "a.mp3" open "songs/a.mp3", while a null or empty folder opens "a.mp3".
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (getCachedPath(currentItem) != null) {
                player.setDataSource(getCachedPath(currentItem));
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.Stopped);
            sendError(getString(R.string.unable_to_play, getNowPlayingText()));
        }
    }

    private void resume() {
        if (player != null && state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * The downloaded file of a track, or null when it is not in the cache.
     */
    private String getCachedPath(AudioItem item) {
        // Needs the cache bound, a downloadable item, caching on and an index entry. The file must
        // also still exist, so an entry whose file is gone falls back to the uri.
        if (cache != null && item.isDownloadable() && CacheSettings.isCacheEnabled() && cache.isInCache(item.uri)) {
            String path = cache.getKeyPath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Records where a downloadable track stopped, so it resumes there.
     */
    private void keepPosition() {
        if (cache != null && currentItem != null && currentItem.isDownloadable() && player != null
                && (state == State.Playing || state == State.Paused)) {
            cache.setPosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void pause() {
        // Only a playing player pauses. A pause while Preparing is ignored, and the track still
        // starts once prepared.
        if (player != null && state == State.Playing) {
            keepPosition();
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        keepPosition();
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Applies a saved position only when it lies strictly between 0 and the duration. For a 240000
     * ms track, a saved 60000 seeks there, while 0 or 240000 starts from the beginning.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            if (cache != null && currentItem.isDownloadable()) {
                int position = cache.getCacheItem(currentItem.uri).position;
                if (position > 0 && position < player.getDuration()) {
                    player.seekTo(position);
                }
            }
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * A finished downloadable track has its saved position reset to 0, so it starts over next
     * time. next(COMPLETED) decides what follows; -1 means nothing does, and playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player && playlist != null) {
            if (cache != null && currentItem.isDownloadable()) {
                cache.setPosition(currentItem.uri, 0);
            }
            int next = playlist.next(Playlist.AdvanceReason.COMPLETED);
            if (next == -1) {
                stop();
            } else {
                play(next);
            }
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion
     * afterwards and move to another track.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            stop();
            sendError(getString(R.string.unable_to_play, getNowPlayingText()));
        }
        return true;
    }

    /**
     * The only writer of state. Playing starts the foreground notification, or refreshes it with
     * the current title; Stopped leaves the foreground and removes the notification; Preparing and
     * Paused leave foreground status as it was.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * On Android O and later, the channel is created with its id also used as its name. Tapping
     * the notification opens the activity whose class name is the playlist's name, with
     * fromNotification set. NEW_TASK is needed when starting from a service, and SINGLE_TOP reuses
     * that screen when it is on top.
     */
    private Notification buildNotification() {
        String channelId = getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        open.setClassName(this, playlist.name);
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, NotificationIds.next(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
