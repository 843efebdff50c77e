/*
 * Robolectric tests that Audio532551 runs its own playlist, folder, saved file and track-info
 * dialogs, reusing Audio532549Test's row and menu helpers against the same service rig.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio532551Test {
    private ServiceRig rig;
    private Audio532551 screen;

    @Before
    public void start() {
        rig = new ServiceRig();
        screen = Robolectric.buildActivity(Audio532551.class).setup().get();
        rig.pump();
    }

    /**
     * A hidden view counts as "", so a field that is not shown reads the same as an empty one.
     */
    private String shownInfo(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void playsItsOwnPlaylistAndSavesItsOwnFile() {
        assertEquals("A Whole New World II", screen.getSupportActionBar().getTitle().toString());
        Audio532549Test.row(screen, 0).performClick();
        rig.pump();
        assertEquals("Placeholder track 1", Audio532549Test.text(screen, R.id.track_title));
        // The service's playlist folder shows that the tapped row came from this screen's own
        // playlist.
        assertEquals("Audio532551/playlist_973594_245788_532551", rig.audio.getPlaylist().folder);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        rig.pump();
        assertTrue(rig.app.getFileStreamPath("Audio532551_playlist.json").exists());
    }

    @Test
    public void trackInfoGoesThroughItsOwnCallbacks() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String stream = server.url("/stream");
            TrackInfoTest.loadPlaylist(rig, "Audio532551", TrackInfoTest.tracks("Audio532551",
                    new String[]{stream, "gone.wav"}, new String[]{"stream", "asset"}));
            // Group 6 opens the info dialog for the stream row; its title comes from the playlist
            // entry, and the stream URL is stored in lastBadHtml.
            assertTrue(screen.onContextItemSelected(Audio532549Test.rowMenuItem(screen, 0, 6)));
            rig.pump();
            assertEquals("First", shownInfo(R.id.title_text));
            assertEquals(stream, screen.lastBadHtml);

            // For the asset row, the dialog shows the entry's description instead.
            assertTrue(screen.onContextItemSelected(Audio532549Test.rowMenuItem(screen, 1, 6)));
            rig.pump();
            assertEquals("About the second", shownInfo(R.id.description_text));

            // With no item selected, showing dialog 3 gives the "Unable to get track info" toast
            // instead of a dialog.
            screen.trackInfoItem = null;
            screen.showDialog(3);
            rig.pump();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
