/*
 * Tests how Playlist moves between tracks, keeps its shuffled order, survives a JSON round trip
 * and expands rows into items, all under Robolectric. The helper tracks(count) builds every plain
 * playlist here through PlaylistExpander with the same name and owner, so playlists of different
 * lengths share one identity. Each test builds its own playlists and shares no state with the
 * others. Only the podcast test needs LocalServer, and only the last test reads the application's
 * resource arrays through a Context.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds count asset rows named track0.wav, track1.wav and so on. The name and owner passed to
     * the expander never change, so tracks(3) and tracks(4) differ only in their contents.
     */
    private static Playlist tracks(int count) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio532549/playlist", "Owner");
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        // expand takes parallel arrays (files, titles, descriptions, types); passing files three
        // times makes each title and description equal its file name.
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void sequentialOrderFollowsRepeatMode() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // At index 2 of 3 in the default repeat mode, a completed last track has no successor, so
        // next gives -1 and the current index stays at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual skip still wraps from the last track to 0 without repeat, and previous wraps
        // back from 0 to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 when a track completes, while a manual next still moves on to
        // 0.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track to 0 instead of giving -1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        // Index 3 on a playlist of size 3 gives null rather than throwing.
        assertNull(playlist.getItem(3));
        // An index out of range resets the current index to -1 instead of being kept.
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        // Shuffling with track 5 current makes seven completed advances visit the other seven
        // indices once each. An eighth advance gives -1, because the shuffled order has run out
        // and no repeat mode is set.
        Playlist playlist = tracks(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(5);
        for (int i = 1; i < 8; i++) {
            seen.add(playlist.next(Playlist.AdvanceReason.COMPLETED));
        }
        assertEquals(8, seen.size());
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        // After that -1 the current index stays on the last shuffled track. previous steps back
        // along the shuffled order, not the sequential one, and a manual next returns to the same
        // track.
        int last = playlist.getCurrentIndex();
        int beforeLast = playlist.previous();
        assertEquals(last, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(beforeLast != last);
        // A freshly built 8-track playlist keeps sequential order, so the shuffled one must not
        // report the same order.
        assertFalse(playlist.hasSameOrder(tracks(8)));
    }

    @Test
    public void identityOutlivesRebuildButMatchesIsStrict() throws Exception {
        Playlist playlist = tracks(3);
        // A JSON round trip keeps both identity and contents.
        Playlist copy = Playlist.fromJson(playlist.toJson());
        assertTrue(copy.isSameAs(playlist));
        assertTrue(copy.matches(playlist));
        Playlist longer = tracks(4);
        assertTrue(longer.isSameAs(playlist));
        assertFalse(longer.matches(playlist));
        assertFalse(new Playlist.PlaylistExpander("other", "Owner").build().isSameAs(playlist));
    }

    @Test
    public void podcastFeedExpandsToItsAudioEnclosures() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The feed has one audio enclosure and one video enclosure. serve returns the URL the
            // feed row points at.
            String feed = server.serve("/feed", "application/rss+xml", "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Clip</title><enclosure url=\"http://127.0.0.1/c.mp4\" type=\"video/mp4\"/></item>"
                    + "</channel></rss>");
            Playlist playlist = new Playlist.PlaylistExpander("p", "Owner").expand(
                    new String[]{feed, "live", "a.wav"}, new String[]{"Feed", "Radio", "A"},
                    new String[]{"", "", ""}, new String[]{"podcast", "stream", "asset"}).build();
            // Three rows give three items, so the feed contributes only its audio episode, and the
            // video clip is dropped.
            assertEquals(3, playlist.size());
            AudioItem episode = playlist.getItem(0);
            // The episode takes its title and URI from the feed item, not the row's "Feed" title.
            assertEquals("Episode 1", episode.title);
            assertEquals("http://127.0.0.1/e1.mp3", episode.uri);
            assertTrue(episode.isDownloadable());
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertTrue(playlist.getItem(2).isAsset());
        }
    }

    @Test
    public void expandableOnlyWithAPodcastEntry() {
        final Context app = RuntimeEnvironment.getApplication();
        // The app's own track types array contains no "podcast" entry.
        assertFalse(Playlist.isExpandable(app, R.array.Audio532549_track_types, R.array.Audio532549_track_files));
        final Resources base = app.getResources();
        // Only the types array is replaced; every other id, including the files array, still comes
        // from the real resources.
        Context withFeed = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return id == R.array.Audio532549_track_types
                                ? new String[]{"asset", "podcast", "asset"} : base.getStringArray(id);
                    }
                };
            }
        };
        assertTrue(Playlist.isExpandable(withFeed, R.array.Audio532549_track_types, R.array.Audio532549_track_files));
    }
}
