/*
 * Robolectric tests that drive the Audio532552 screen against the services held by a ServiceRig.
 * They check that the playback controls, the row context menu, the track-info dialog and the
 * refresh option each reach the right service and show its result. Every test starts from a fully
 * set-up activity, and each user action is followed by rig.pump() before any assertion. Helpers
 * from Audio532549Test and TrackInfoTest find rows, build context menu items and load playlists
 * under this screen's name.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio532552Test {
    private ServiceRig rig;
    private Audio532552 screen;

    @Before
    public void start() {
        rig = new ServiceRig();
        screen = Robolectric.buildActivity(Audio532552.class).setup().get();
        rig.pump();
    }

    /**
     * Clicks a view by id, then pumps the rig so that whatever the click started has happened
     * before the caller asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        rig.pump();
    }

    /**
     * Reads a text view from the latest dialog and returns "" when the view is not visible, so an
     * assertion on a hidden field compares against an empty string rather than stale text.
     */
    private String shownInfo(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void controlsFollowTheServiceAndTheTimeBlinksWhilePaused() {
        // Clicking row 2 is expected to play track 3, and pressing next from track 3 at the end of
        // the test must wrap round to track 1.
        Audio532549Test.row(screen, 2).performClick();
        rig.pump();
        assertEquals("Placeholder track 3", Audio532549Test.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // After pausing, 600 ms of main looper time must leave the current time hidden; after
        // resuming, the same wait must show it again, so the blinking stops on play.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Placeholder track 1", Audio532549Test.text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoGoesThroughItsOwnCallbacks() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", "text/html", "<body>2,0,4,50,2,64,Night Song</body>");
            TrackInfoTest.loadPlaylist(rig, "Audio532552", TrackInfoTest.tracks("Audio532552",
                    new String[]{server.url("/stream"), "gone.wav"}, new String[]{"stream", "asset"}));
            // For the stream row, the title field must join the playlist title and the song name
            // from the served page with a blank line between them; the status text only has to
            // start with the expected lines.
            assertTrue(screen.onContextItemSelected(Audio532549Test.rowMenuItem(screen, 0, 6)));
            rig.pump();
            assertEquals("First\n\nNight Song", shownInfo(R.id.title_text));
            assertTrue(shownInfo(R.id.shoutcast_text).startsWith("Server offline\nListeners: 2 (2 unique)"));

            assertTrue(screen.onContextItemSelected(Audio532549Test.rowMenuItem(screen, 1, 6)));
            rig.pump();
            assertEquals("Second", shownInfo(R.id.title_text));
            assertEquals("About the second", shownInfo(R.id.description_text));

            // With no pending item, asking for this dialog must give a toast and not the info.
            screen.pendingItem = null;
            screen.showDialog(3);
            rig.pump();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void rowMenuCacheItemsReachTheCacheService() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String song = server.serve("/song.mp3", "audio/mpeg", "placeholder audio bytes");
            TrackInfoTest.loadPlaylist(rig, "Audio532552", TrackInfoTest.tracks("Audio532552",
                    new String[]{song, "track1.wav"}, new String[]{"url", "asset"}));
            assertTrue(screen.onContextItemSelected(Audio532549Test.rowMenuItem(screen, 0, 11)));
            rig.pump();
            assertTrue(rig.cache.isInCache(song));
            assertEquals("First", rig.audio.getNowPlayingText());
            rig.cache.setPosition(song, 1234);
            assertTrue(screen.onContextItemSelected(Audio532549Test.rowMenuItem(screen, 0, 18)));
            assertEquals(0, rig.cache.getCacheItem(song).position);
            assertTrue(screen.onContextItemSelected(Audio532549Test.rowMenuItem(screen, 0, 17)));
            // The cached path is read before the delete item is chosen, so the file's removal can
            // be checked on disk afterwards.
            File file = new File(rig.cache.getKeyPath(song));
            assertTrue(screen.onContextItemSelected(Audio532549Test.rowMenuItem(screen, 0, 19)));
            rig.pump();
            assertFalse(file.exists());
        }
    }

    @Test
    public void refreshSavesItsOwnPlaylistFile() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        rig.pump();
        // Refresh must write a file named after this screen and leave three tracks in
        // Audio532552's current playlist.
        assertTrue(rig.app.getFileStreamPath("Audio532552_playlist.json").exists());
        assertEquals(3, Audio532552_PlaylistManager.getCurrentPlaylist().size());
    }
}
