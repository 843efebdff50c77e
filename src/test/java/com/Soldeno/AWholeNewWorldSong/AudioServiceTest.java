/*
 * Robolectric tests of AudioService, driven directly through onStartCommand with action and extra
 * strings built from PREFIX. They check its state, its broadcasts, its foreground notification,
 * repeat handling when a track completes, loading a playlist it does not hold, and resuming
 * downloaded tracks from the cache. Each test gets a fresh ServiceRig whose audio service starts
 * with the Audio532549 resource playlist, plus a receiver that records state and now-playing
 * broadcasts. TimeFormat's output is checked here as well.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.Soldeno.AWholeNewWorldSong.";
    private ServiceRig rig;
    private Playlist playlist;
    /**
     * Intents are kept in arrival order, so tests read index 0 for the earliest broadcast and the
     * last entry for the latest.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void start() {
        rig = new ServiceRig();
        // This filter covers only state and now-playing-text changes; the test that needs error
        // broadcasts registers its own receiver.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        playlist = PlaylistManagerTest.resourcePlaylist(rig.app);
        rig.audio.setPlaylist(playlist);
    }

    /**
     * Sends a PLAY command for the given index straight to onStartCommand, then pumps the rig so
     * the service has reacted before any assertion.
     */
    private void play(int index) {
        rig.audio.onStartCommand(new Intent(PREFIX + "audio.action.PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        rig.pump();
    }

    /**
     * Advances fake main looper time by 61 seconds, which the tests treat as long enough for the
     * playing track to finish, then pumps so the completion is handled.
     */
    private void finishTrack() {
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        rig.pump();
    }

    @Test
    public void playingAnAssetTrackRunsInTheForeground() {
        play(1);
        assertEquals(AudioService.State.Playing, rig.audio.getState());
        // The now-playing text must be the first broadcast and Playing the last, so the title is
        // announced before the state change.
        Intent text = broadcasts.get(0);
        assertEquals(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED", text.getAction());
        assertEquals("Placeholder track 2", text.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Playing", broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.STATE"));

        Notification notification = shadowOf(rig.audio).getLastForegroundNotification();
        // The notification's content intent must reopen Audio532549 and mark the launch with the
        // fromNotification extra.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio532549.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        rig.audio.onStartCommand(new Intent(PREFIX + "audio.action.STOP"), 0, 1);
        rig.pump();
        assertTrue(shadowOf(rig.audio).isForegroundStopped());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // With three tracks and repeat off, finishing index 2 stops playback. With ALL_TRACKS it
        // wraps to 0 and keeps playing, and ONE_TRACK stays on 0. With repeat off again, finishing
        // index 0 moves on to index 1, titled "Placeholder track 2".
        play(2);
        finishTrack();
        assertEquals(AudioService.State.Stopped, rig.audio.getState());
        rig.audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, rig.audio.getState());
        rig.audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        rig.audio.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals("Placeholder track 2", rig.audio.getNowPlayingText());
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        // The resource playlist is first saved to Audio532549_playlist.json and the service is
        // then given an unrelated playlist. The PLAY below therefore names a playlist the service
        // lacks, which it must load through the pending load intent.
        Audio532549_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(PREFIX + "Audio532549.PlaylistManager.action.SAVE", null, rig.app, Audio532549_PlaylistManager.class);
        save.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio532549_playlist.json");
        rig.app.startService(save);
        rig.pump();
        Playlist other = new Playlist.PlaylistExpander("Audio532552/other", "x").build();
        rig.audio.setPlaylist(other);

        Intent play = new Intent(PREFIX + "audio.action.PLAY");
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(rig.app, 1,
                Audio532549_PlaylistManager.createLoadIntent(rig.app, "Audio532549_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio532549_PlaylistManager.getActionPrefix());
        play.putExtra(PREFIX + "extra.TITLE", "Placeholder track 3");
        rig.audio.onStartCommand(play, 0, 1);
        rig.pump();
        assertTrue(rig.audio.getPlaylist().matches(playlist));
        assertEquals("Placeholder track 3", rig.audio.getNowPlayingText());
        assertEquals(AudioService.State.Playing, rig.audio.getState());
    }

    @Test
    public void playlistThatCannotBeLoadedIsReported() {
        final List<String> errors = new ArrayList<String>();
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, new IntentFilter(PREFIX + "broadcast.ERROR"));
        // The load intent points at a file never written, so the service must broadcast an error
        // built from the TITLE extra and stay stopped.
        Intent play = new Intent(PREFIX + "audio.action.PLAY");
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio532549/elsewhere");
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio532549_PlaylistManager.getActionPrefix());
        play.putExtra(PREFIX + "extra.TITLE", "Lost song");
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(rig.app, 1,
                Audio532549_PlaylistManager.createLoadIntent(rig.app, "missing.json"), PendingIntent.FLAG_IMMUTABLE));
        rig.audio.onStartCommand(play, 0, 1);
        rig.pump();
        assertEquals("[Unable to play Lost song]", errors.toString());
        assertEquals(AudioService.State.Stopped, rig.audio.getState());
    }

    @Test
    public void cancelledLoadIsNotPlayed() {
        String manager = PREFIX + "Audio532551.PlaylistManager.";
        Audio532551_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(manager + "action.SAVE", null, rig.app, Audio532551_PlaylistManager.class);
        rig.app.startService(save.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio532551_playlist.json"));
        rig.pump();
        Playlist other = new Playlist.PlaylistExpander("Audio532552/other", "x").build();
        rig.audio.setPlaylist(other);

        Intent play = new Intent(PREFIX + "audio.action.PLAY");
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(rig.app, 1,
                Audio532551_PlaylistManager.createLoadIntent(rig.app, "Audio532551_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", manager);
        // The cancel reaches the manager before PLAY is handled, so the service must keep the very
        // same other playlist object and not start playing.
        rig.app.startService(new Intent(manager + "action.CANCEL", null, rig.app, Audio532551_PlaylistManager.class));
        rig.audio.onStartCommand(play, 0, 1);
        rig.pump();
        assertTrue(rig.audio.getPlaylist() == other);
        assertEquals(AudioService.State.Stopped, rig.audio.getState());
    }

    @Test
    public void downloadedTrackPlaysFromTheCacheAndResumesWhereItPaused() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records the shadow of every media player created, so the test can read the data source
        // the first one was given.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        try (LocalServer server = new LocalServer()) {
            String song = server.serve("/song.mp3", "audio/mpeg", "placeholder audio bytes");
            rig.cache.downloadFile(song);
            rig.pump();
            rig.audio.setPlaylist(new Playlist.PlaylistExpander("remote", Audio532549.class.getName())
                    .expand(new String[]{song}, new String[]{"Song"}, new String[]{""}, new String[]{"url"}).build());
            play(0);
            // The player must be given the cached file's path, not the remote URL.
            assertEquals(DataSource.toDataSource(rig.cache.getKeyPath(song)), players.get(0).getDataSource());
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // Pause and stop are sent with no pump between them. After 5 seconds of play the cache
            // item must hold position 5000 ms, and playing again must start from there.
            rig.audio.onStartCommand(new Intent(PREFIX + "audio.action.PAUSE"), 0, 1);
            rig.audio.onStartCommand(new Intent(PREFIX + "audio.action.STOP"), 0, 1);
            assertEquals(5000, rig.cache.getCacheItem(song).position);
            play(0);
            assertEquals(5000, rig.audio.getCurrentPosition());
        }
    }

    @Test
    public void timeIsMinutesAndSecondsThenHours() {
        // 999 ms gives 0:00, so partial seconds are dropped. 3599000 ms still shows minutes and
        // seconds, while 3605000 ms passes an hour and gains an hours field.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:05", TimeFormat.format(3605000));
    }
}
