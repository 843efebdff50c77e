/*
 * Tests the track info dialog of the Audio532549 screen, using live-stream status pages served by
 * LocalServer, asset tags from Robolectric's metadata retriever, and failure cases. Each test gets
 * a new ServiceRig, server and screen. The static helpers tracks and loadPlaylist build a two-row
 * playlist and hand it to a screen's playlist manager with a broadcast. askTrackInfo picks a row's
 * context menu item and pumps, and shownInfo reads fields from the latest dialog.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ServiceRig rig;
    private LocalServer server;
    private Audio532549 screen;

    @Before
    public void start() throws Exception {
        // The rig must come first, so static state is reset and binders are registered before the
        // screen binds; the pump then delivers what the screen's startup started.
        rig = new ServiceRig();
        server = new LocalServer();
        screen = Robolectric.buildActivity(Audio532549.class).setup().get();
        rig.pump();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Hands the screen a playlist as its manager does when it has loaded one. */
    static void loadPlaylist(ServiceRig rig, String screen, Playlist playlist) {
        // For "Audio532549" the broadcast action is
        // com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.PLAYLIST_LOADED.
        // Any other name than the two checked below uses the Audio532549 manager.
        String manager = "com.Soldeno.AWholeNewWorldSong." + screen + ".PlaylistManager.";
        if (screen.equals("Audio532552")) {
            Audio532552_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (screen.equals("Audio532551")) {
            Audio532551_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio532549_PlaylistManager.setCurrentPlaylist(playlist);
        }
        Intent loaded = new Intent(manager + "broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(rig.app).sendBroadcast(loaded);
        rig.pump();
    }

    static Playlist tracks(String screen, String[] files, String[] types) {
        // "Audio532549" gives the key "532549", so the playlist is named
        // Audio532549/playlist_973594_245788_532549, the asset folder opened in
        // assetTrackShowsItsTags.
        String key = screen.substring("Audio".length());
        // There are always exactly two titles and descriptions, so files and types must hold two
        // entries each.
        return new Playlist.PlaylistExpander(screen + "/playlist_973594_245788_" + key, "com.Soldeno.AWholeNewWorldSong." + screen)
                .expand(files, new String[]{"First", "Second"}, new String[]{"About the first", "About the second"}, types).build();
    }

    private String shownInfo(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as "", so an empty expectation covers both hidden and blank fields.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private void askTrackInfo(int position) {
        assertTrue(screen.onContextItemSelected(Audio532549Test.rowMenuItem(screen, position, 6)));
        rig.pump();
    }

    @Test
    public void liveStreamShowsItsServerStatus() {
        // The assertions below show how the comma-separated fields are read: listeners 5, peak 9,
        // maximum 100, unique 3, bitrate 128 and the current song last.
        server.serve("/7.html", "text/html", "<html><body>5,1,9,100,3,128,Some Song</body></html>");
        loadPlaylist(rig, "Audio532549", tracks("Audio532549", new String[]{server.url("/stream"), "track1.wav"}, new String[]{"stream", "asset"}));
        askTrackInfo(0);
        // The dialog title joins the row's title and the current song with a blank line.
        assertEquals("First\n\nSome Song", shownInfo(R.id.title_text));
        assertEquals("Server online\nListeners: 5 (3 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
                shownInfo(R.id.shoutcast_text));
        assertEquals("About the first", shownInfo(R.id.description_text));
        assertEquals("", shownInfo(R.id.artist_text));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() {
        // Nothing is served at /7.html, so the status lookup fails. The screen remembers the
        // stream URL in lastHtml, and asking again does not request the page a second time.
        String stream = server.url("/stream");
        loadPlaylist(rig, "Audio532549", tracks("Audio532549", new String[]{stream, "track1.wav"}, new String[]{"stream", "asset"}));
        askTrackInfo(0);
        assertEquals("First", shownInfo(R.id.title_text));
        assertEquals("", shownInfo(R.id.shoutcast_text));
        assertEquals(stream, screen.lastHtml);
        askTrackInfo(0);
        assertEquals(1, (int) server.hits.get("/7.html"));
    }

    @Test
    public void cancelledLookupCallsNobodyBack() {
        // With the rig's inline executor the lookup has already run when execute returns.
        // Cancelling before the pump idles the looper means the result posted to the looper finds
        // the task cancelled, and neither listener method may run.
        server.serve("/7.html", "text/html", "5,1,9,100,3,128,Some Song");
        final List<String> calls = new ArrayList<String>();
        MetadataTask task = new MetadataTask(new MetadataTask.PlayerListener() {
            @Override
            public void onResult(TrackResult result) {
                calls.add("result");
            }

            @Override
            public void onError(String uri, int errorCode) {
                calls.add("error");
            }
        });
        task.execute(server.url("/stream"));
        task.cancel(true);
        rig.pump();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Keys each descriptor by its start offset. The DataSource built here therefore equals the
        // one the screen builds when it opens the same asset, and the tags registered on it are
        // found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = rig.app.getAssets().openFd("Audio532549/playlist_973594_245788_532549/track2.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1992");
        fd.close();
        // No playlist is loaded, so row 1 is expected to be this asset from the screen's own
        // playlist.
        askTrackInfo(1);
        assertEquals("Placeholder track 2", shownInfo(R.id.title_text));
        assertEquals("The Artist", shownInfo(R.id.artist_text));
        // No album tag is registered, so that field stays empty or hidden.
        assertEquals("", shownInfo(R.id.album_text));
        assertEquals("1992", shownInfo(R.id.year_text));
    }

    @Test
    public void missingAssetShowsTheItemAndNoItemShowsTheFailure() {
        // gone.wav does not exist, yet the dialog still shows the row's title and description.
        loadPlaylist(rig, "Audio532549", tracks("Audio532549", new String[]{"gone.wav", "track1.wav"}, new String[]{"asset", "asset"}));
        askTrackInfo(0);
        assertEquals("First", shownInfo(R.id.title_text));
        assertEquals("About the first", shownInfo(R.id.description_text));

        // With no item chosen, opening the dialog directly gives a toast instead of a dialog.
        screen.trackInfoItem = null;
        screen.showDialog(3);
        rig.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
