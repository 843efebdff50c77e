/*
 * Robolectric tests of the playlist managers for Audio532549, Audio532551 and Audio532552. They
 * cover saving and loading a playlist file, age and error checks on load, expanding a skeleton
 * playlist from resource arrays, and cancellation. Managers are built with Robolectric and their
 * onHandleIntent is called directly on the test thread. The main looper is then idled so
 * broadcasts reach the receiver set up in listen(), which records every manager's broadcasts in
 * order. Assertions read the latest broadcast's action and its STATUS extra, and resourcePlaylist
 * is shared with AudioServiceTest as the standard three-track playlist.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix for Audio532549's manager; the extras use one prefix shared by all the
     * managers.
     */
    private static final String ACTION = "com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.";
    private static final String EXTRA = "com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application context;
    private ServiceRig rig;

    @Before
    public void listen() {
        rig = new ServiceRig();
        context = rig.app;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + name);
            // All three managers' broadcasts go into one list, so tests that mix managers rely on
            // the order in which they arrive.
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast." + name);
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds the Audio532549 playlist from its four resource arrays, with a fixed path and owner
     * class. Tests compare against it with matches or by identity.
     */
    static Playlist resourcePlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio532549/playlist_973594_245788_532549";
        expander.ownerClassName = "com.Soldeno.AWholeNewWorldSong.Audio532549";
        return expander.fromResources(context, R.array.Audio532549_track_files, R.array.Audio532549_track_titles,
                R.array.Audio532549_track_descriptions, R.array.Audio532549_track_types).build();
    }

    /**
     * Handles the intent on a fresh Audio532549 manager, idles the main looper so broadcasts are
     * delivered, and returns the last one; it throws if nothing was broadcast.
     */
    private Intent run(Intent intent) {
        Audio532549_PlaylistManager manager = Robolectric.buildService(Audio532549_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** An expand request for the given manager, from the Audio532549 arrays. */
    private static Intent expandIntent(String managerPrefix) {
        Intent expand = new Intent(managerPrefix + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio532549_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio532549_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio532549_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio532549_track_types);
        return expand;
    }

    /**
     * Loads Audio532549_playlist.json with the given maximum age in milliseconds and returns the
     * broadcast that results.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent(ACTION + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", "Audio532549_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return run(intent);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        Playlist playlist = resourcePlaylist(context);
        // Index 2 is set before saving so the load can show that the current position survives the
        // file.
        playlist.setCurrentIndex(2);
        Audio532549_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(ACTION + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "Audio532549_playlist.json");
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", run(save).getAction());
        // Clearing the current playlist ensures the one read back comes from the file and not from
        // memory.
        Audio532549_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = load(86400000L);
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        Playlist read = Audio532549_PlaylistManager.getCurrentPlaylist();
        assertTrue(read.matches(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Audio532549/playlist_973594_245788_532549", read.folder);
        assertFalse(Audio532549_PlaylistManager.isLoading(context));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        // With nothing written yet, even a maximum age of 0 reports NOT_FOUND.
        Intent missing = load(0);
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        FileOutputStream out = context.openFileOutput("Audio532549_playlist.json", Context.MODE_PRIVATE);
        // The file's timestamp is 172800000 ms old against a limit of 86400000 ms, so the load
        // reports STALE even though the JSON is valid.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        out.write(("{\"timestamp\":" + twoDaysAgo + ",\"playlist\":{\"id\":\"x\",\"items\":[],\"order\":[],"
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\"}}").getBytes("UTF-8"));
        out.close();
        Intent stale = load(86400000L);
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // Max age 0 accepts any age.
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", load(0).getAction());
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() {
        // The skeleton has a path but no tracks, so all three tracks must come from the expansion.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
        skeleton.path = "Audio532549/playlist_973594_245788_532549";
        Playlist original = skeleton.build();
        Audio532549_PlaylistManager.setCurrentPlaylist(original);
        rig.audio.setPlaylist(original);
        Intent expand = expandIntent(ACTION);
        expand.putExtra(EXTRA + "FILENAME", "Audio532549_playlist.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes the request end with PLAYLIST_SAVED, with PLAYLIST_EXPANDED
        // just before it.
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", run(expand).getAction());
        assertEquals(ACTION + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        Playlist expanded = Audio532549_PlaylistManager.getCurrentPlaylist();
        // isSameAs must hold between the expanded playlist and the skeleton, while its tracks come
        // from the resource arrays.
        assertTrue(expanded.isSameAs(original));
        assertEquals(3, expanded.size());
        assertEquals("Placeholder track 2", expanded.getItem(1).title);
        // The service that held the original plays the expanded tracks.
        assertTrue(rig.audio.getPlaylist() == expanded);
        // The saved expansion must load again when no age limit is given.
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", load(0).getAction());
    }

    @Test
    public void audio532551ExpansionReachesTheServiceAndACancelIsReportedOnce() {
        String prefix = "com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.";
        Playlist original = new Playlist.PlaylistExpander("Audio532551/playlist_973594_245788_532551", "x").build();
        Audio532551_PlaylistManager.setCurrentPlaylist(original);
        rig.audio.setPlaylist(original);
        // Expanding for Audio532551 must update the audio service that held the original, leaving
        // it with three tracks.
        Robolectric.buildService(Audio532551_PlaylistManager.class).create().get().onHandleIntent(expandIntent(prefix));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rig.audio.getPlaylist().size());

        // The count taken before cancelling lets the test check that the cancelled expand sends
        // exactly one broadcast, with status CANCELLED_EXPANDING.
        int before = broadcasts.size();
        Audio532551_PlaylistManager manager = Robolectric.buildService(Audio532551_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent(prefix));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(before).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFileIsALoadError() throws Exception {
        // Text that is not a playlist must give PLAYLIST_NOT_LOADED with ERROR_LOADING, and
        // afterwards the manager must not report itself as loading.
        FileOutputStream out = context.openFileOutput("Audio532552_playlist.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Robolectric.buildService(Audio532552_PlaylistManager.class).create().get()
                .onHandleIntent(Audio532552_PlaylistManager.createLoadIntent(context, "Audio532552_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent notLoaded = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio532552_PlaylistManager.isLoading(context));
    }

    @Test
    public void cancelledManagerDropsTheLoad() {
        Playlist playlist = resourcePlaylist(context);
        Audio532549_PlaylistManager.setCurrentPlaylist(playlist);
        Intent load = new Intent(ACTION + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", "Audio532549_playlist.json");
        Audio532549_PlaylistManager manager = Robolectric.buildService(Audio532549_PlaylistManager.class).create().get();
        // The CANCEL arrives through onStartCommand before the load is handled. The load must then
        // end in an ERROR broadcast with CANCELLED_LOADING, and the current playlist must stay the
        // same object.
        manager.onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ACTION + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audio532549_PlaylistManager.getCurrentPlaylist() == playlist);
    }

    @Test
    public void otherManagersSaveAndLoadTheirOwnFiles() {
        Playlist playlist = resourcePlaylist(context);
        Audio532552_PlaylistManager.setCurrentPlaylist(playlist);
        Audio532551_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save552 = new Intent("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.SAVE");
        save552.putExtra(EXTRA + "FILENAME", "Audio532552_playlist.json");
        Audio532552_PlaylistManager m552 = Robolectric.buildService(Audio532552_PlaylistManager.class).create().get();
        m552.onHandleIntent(save552);
        // Each manager's current playlist is cleared between its save and its load, so the final
        // matches checks pass only if each manager reloaded its own file.
        Audio532552_PlaylistManager.setCurrentPlaylist(null);
        m552.onHandleIntent(Audio532552_PlaylistManager.createLoadIntent(context, "Audio532552_playlist.json"));

        Intent save551 = new Intent("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.action.SAVE");
        save551.putExtra(EXTRA + "FILENAME", "Audio532551_playlist.json");
        Audio532551_PlaylistManager m551 = Robolectric.buildService(Audio532551_PlaylistManager.class).create().get();
        m551.onHandleIntent(save551);
        Audio532551_PlaylistManager.setCurrentPlaylist(null);
        m551.onHandleIntent(Audio532551_PlaylistManager.createLoadIntent(context, "Audio532551_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Audio532552_PlaylistManager.getCurrentPlaylist().matches(playlist));
        assertTrue(Audio532551_PlaylistManager.getCurrentPlaylist().matches(playlist));
        // The last broadcast must come from Audio532551, whose load ran last.
        assertEquals("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.broadcast.PLAYLIST_LOADED",
                broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
