/*
 * Robolectric tests that drive the Audio532549 screen through clicks, options and row context-menu
 * items and check both the screen's views and the audio service's state. Every action is followed
 * by rig.pump() before anything is asserted. The row and rowMenuItem helpers lay out the
 * RecyclerView and build real context menus, and Audio532551Test reuses them. Context-menu actions
 * are picked by group id; the tests use groups 2 to 19 for sharing, sounds, caching and playback
 * of single rows.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.app.AppOpsManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio532549Test {
    /**
     * Created fresh before each test; its app, audio, cache and pump are used throughout.
     */
    private ServiceRig rig;
    /**
     * Kept so tests can pause, destroy or recreate the same activity instance.
     */
    private ActivityController<Audio532549> controller;
    private Audio532549 screen;

    /**
     * Robolectric's setup() takes the activity through create, start and resume before the first
     * pump.
     */
    @Before
    public void start() {
        rig = new ServiceRig();
        controller = Robolectric.buildActivity(Audio532549.class).setup();
        screen = controller.get();
        rig.pump();
    }

    /**
     * Casts without checking, so an id that is not a TextView throws ClassCastException.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The list is measured and laid out at 480x800 first; before layout it has no view holders,
     * and findViewHolderForAdapterPosition would return null for the position.
     */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's long-press menu item of a group, or null when the menu has none. */
    static MenuItem rowMenuItem(Activity screen, int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Pumps the rig after the click so the screen reflects the service's response.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        rig.pump();
    }

    /**
     * The RoboMenuItem carries only the id; the returned flag is what onOptionsItemSelected
     * reported.
     */
    private boolean chooseOption(int id) {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        rig.pump();
        return handled;
    }

    @Test
    public void tappedRowPlaysAndControlsFollowTheService() {
        assertEquals("Placeholder track 2", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        row(screen, 1).performClick();
        rig.pump();
        assertEquals(AudioService.State.Playing, rig.audio.getState());
        assertEquals("Placeholder track 2", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals("Playing", ((TextView) row(screen, 1).findViewById(R.id.row_status)).getText().toString());

        // Advancing the main looper 3.5 seconds should show 0:03, since TimeFormat drops the
        // partial second.
        ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("0:03", text(screen, R.id.time_current));
        // Seeking in the service directly must also reach the screen, not only seeks made through
        // its controls.
        rig.audio.seekTo(30000);
        rig.pump();
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void buttonsDriveTheService() {
        click(R.id.play);
        assertEquals(AudioService.State.Playing, rig.audio.getState());
        assertEquals("Placeholder track 1", text(screen, R.id.track_title));
        // Play with nothing chosen starts track 1, and next moves to track 2.
        click(R.id.next);
        assertEquals("Placeholder track 2", text(screen, R.id.track_title));
        click(R.id.prev);
        // Two prevs from track 2 go to track 1 and then wrap to track 3, the last of the three.
        click(R.id.prev);
        assertEquals("Placeholder track 3", text(screen, R.id.track_title));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, rig.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time blinks while paused.
        View time = screen.findViewById(R.id.time_current);
        // After 600 ms paused, the blinking time is hidden; pressing play again must leave it
        // visible.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, rig.audio.getState());
        assertEquals(View.VISIBLE, time.getVisibility());

        // Stop resets the time to 0:00 and clears the title to an empty string, unlike the "No
        // track" shown at start.
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, rig.audio.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreSavedAndRestored() {
        // Two taps on the repeat indicator reach repeat-all, which is reported by a toast.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The options menu then changes repeat to a single track, overriding the indicator's
        // setting.
        assertTrue(chooseOption(R.id.repeat_mode_single));

        // The first activity is destroyed and a new one built, so the checks below can only pass
        // if both modes were saved.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio532549.class).setup().get();
        rig.pump();
        RoboMenuItem single = new RoboMenuItem(R.id.repeat_mode_single);
        // The restored modes show as checked items in the new activity's options menu.
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Playing pushes the restored modes into the service.
        click(R.id.play);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.getShuffleMode());
    }

    @Test
    public void shareFromTheMenuAndTheRow() {
        // Sharing from the menu names the playing track, track 1.
        click(R.id.play);
        assertTrue(chooseOption(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Placeholder track 1", send.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 2 shares that row's track, track 3, whatever is playing.
        assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 2, 4)));
        assertEquals("Listening to Placeholder track 3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheMenu() {
        // After stopping from the menu there is no current track, so the go-to option shows a
        // toast.
        click(R.id.play);
        assertTrue(chooseOption(R.id.stop));
        assertEquals(AudioService.State.Stopped, rig.audio.getState());
        assertTrue(chooseOption(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSoundIsSetOnceStorageIsGranted() {
        // With storage denied, group 2 (notification sound) first asks for the permission.
        shadowOf(rig.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 0, 2)));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 2 with a grant result completes the pending request; only the notification
        // sound is set, and the alarm stays null.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        rig.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void alarmWaitsForTheWriteSettingsScreen() {
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE);
        // Marking WRITE_SETTINGS as errored makes group 3 (alarm sound) show an explanation
        // dialog.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 1, 3)));
        rig.pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the system write-settings screen for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The permission is allowed before the result is delivered, so the alarm sound can be
        // written when the screen returns.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        rig.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsNotASound() {
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 is replaced by a stream entry and row 1 by an asset entry.
        TrackInfoTest.loadPlaylist(rig, "Audio532549", TrackInfoTest.tracks("Audio532549",
                new String[]{"http://127.0.0.1:9/live", "track1.wav"}, new String[]{"stream", "asset"}));
        // Group 3 on a stream row only shows a toast, and group 11 is not offered for it at all.
        assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 0, 3)));
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(rowMenuItem(screen, 0, 11));
    }

    @Test
    public void rowMenuDownloadsPlaysAndForgetsATrack() throws Exception {
        // LocalServer serves the two URLs, and is closed at the end of the try block.
        try (LocalServer server = new LocalServer()) {
            String song = server.serve("/song.mp3", "audio/mpeg", "placeholder audio bytes");
            String other = server.serve("/other.mp3", "audio/mpeg", "other placeholder bytes");
            TrackInfoTest.loadPlaylist(rig, "Audio532549", TrackInfoTest.tracks("Audio532549",
                    new String[]{song, other}, new String[]{"url", "url"}));
            // Group 11 downloads row 0 into the cache and plays it; afterwards group 12 is no
            // longer offered for that row.
            assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 0, 11)));
            rig.pump();
            assertTrue(rig.cache.isInCache(song));
            assertEquals(AudioService.State.Playing, rig.audio.getState());
            assertEquals("First", text(screen, R.id.track_title));
            assertNull(rowMenuItem(screen, 0, 12));

            // Group 16 pauses, group 18 resets the cached item's position to 0, and group 17
            // stops.
            assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 0, 16)));
            rig.pump();
            assertEquals(AudioService.State.Paused, rig.audio.getState());
            assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 0, 18)));
            assertEquals(0, rig.cache.getCacheItem(song).position);
            assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 0, 17)));
            rig.pump();
            assertEquals(AudioService.State.Stopped, rig.audio.getState());
            // The path is taken before deletion so the file's removal by group 19 can be checked
            // afterwards.
            File file = new File(rig.cache.getKeyPath(song));
            assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 0, 19)));
            rig.pump();
            assertFalse(file.exists());
            assertFalse(rig.cache.isInCache(song));

            // Group 12 queues row 1. The adapter is notified so the row is rebound and shows
            // "Queued".
            assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 1, 12)));
            ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
            assertEquals("Queued", ((TextView) row(screen, 1).findViewById(R.id.row_status)).getText().toString());
            // Group 13 cancels row 1's download, and group 14 then plays it.
            assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 1, 13)));
            rig.pump();
            assertEquals(CacheItem.CacheStatus.CANCELLED, rig.cache.getCacheItem(other).status);
            assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 1, 14)));
            rig.pump();
            assertEquals("Second", text(screen, R.id.track_title));
        }
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() {
        // Refresh writes the playlist file and shows all three tracks. After play, the service
        // holds a playlist that matches the manager's current one.
        assertTrue(chooseOption(R.id.refresh));
        assertTrue(rig.app.getFileStreamPath("Audio532549_playlist.json").exists());
        assertEquals("Placeholder track 3", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText().toString());
        click(R.id.play);
        assertTrue(rig.audio.getPlaylist().isSameAs(Audio532549_PlaylistManager.getCurrentPlaylist()));
    }

    /**
     * Action and extra names are prefixed with the package name and sent over
     * LocalBroadcastManager, then the rig is pumped.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent("com.Soldeno.AWholeNewWorldSong." + action);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong." + extra, value);
        LocalBroadcastManager.getInstance(rig.app).sendBroadcast(intent);
        rig.pump();
    }

    @Test
    public void receiversFollowOnlyThisScreensPlaylist() {
        click(R.id.play);
        // An error message replaces the title, and an empty now-playing text falls back to "No
        // track".
        send("broadcast.ERROR", "extra.ERROR_MESSAGE", "Lost the stream");
        assertEquals("Lost the stream", text(screen, R.id.track_title));
        send("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT", "");
        assertEquals("No track", text(screen, R.id.track_title));
        // Once the service holds another folder's playlist, errors are ignored and the title stays
        // unchanged.
        rig.audio.setPlaylist(new Playlist.PlaylistExpander("Audio532552/other", "x").build());
        send("broadcast.ERROR", "extra.ERROR_MESSAGE", "Another screen's error");
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void playlistNotLoadedIsRebuiltFromTheArrays() {
        // A NOT_FOUND status for this screen's playlist rebuilds the three tracks and saves the
        // playlist file.
        send("Audio532549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", "PlaylistManager.extra.STATUS", "NOT_FOUND");
        assertTrue(rig.app.getFileStreamPath("Audio532549_playlist.json").exists());
        assertEquals(3, Audio532549_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up starts LauncherActivity and finishes this screen.
        assertTrue(chooseOption(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stateSurvivesRotation() {
        click(R.id.play);
        // recreate() simulates rotation; the new instance must show the playing track and the
        // pause button again.
        controller.recreate();
        screen = controller.get();
        rig.pump();
        assertEquals("Placeholder track 1", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
