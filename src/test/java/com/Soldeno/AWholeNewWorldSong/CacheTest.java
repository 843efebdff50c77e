/*
 * Robolectric tests of the audio cache, with downloads served by a LocalServer. They cover
 * download through AudioCacheService, cancelling a queued download, deletion, saving and reloading
 * the cache file, and switching the current cache file mid-download. They also cover merging a
 * cache file kept under an older name, and AudioCacheMap's own merge and status reporting. Each
 * test gets a fresh rig and server serving one audio body, records cache broadcasts by action
 * name, and selects audio_cache.dat as the current cache file; the server is closed after each
 * test.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String PREFIX = "com.example.AWholeNewWorldSong.";
    private ServiceRig rig;
    private LocalServer server;
    private String song;
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        rig = new ServiceRig();
        server = new LocalServer();
        song = server.serve("/song.mp3", "audio/mpeg", "ID3 placeholder audio bytes");
        IntentFilter filter = new IntentFilter();
        // Each cache broadcast name gets its own action, plus the updater's SAVED action. The
        // default category is added so that intents carrying it still match this filter.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action minus PREFIX, which is why assertions compare against names
                // such as "AudioCache.broadcast.DOWNLOADED".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        rig.cache.requestCurrentFile("audio_cache.dat");
        rig.pump();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Sends an explicit AudioCacheService intent with the URI in FROM_URI, calls onStartCommand
     * directly and pumps the rig before returning.
     */
    private void send(String action, String uri) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, rig.app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        rig.cache.onStartCommand(intent, 0, 1);
        rig.pump();
    }

    @Test
    public void downloadIsCachedAndThenAlreadyInCache() throws Exception {
        send("DOWNLOAD", song);
        CacheItem item = rig.cache.getCacheItem(song);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals("ID3 placeholder audio bytes", new String(java.nio.file.Files.readAllBytes(new File(item.path).toPath()), "UTF-8"));
        assertEquals(item.path, rig.cache.getCachePath(item.fileName));
        assertEquals("audio/*", server.acceptHeaders.get("/song.mp3"));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));

        // A second download of the same URI must broadcast ALREADY_IN_CACHE last and leave the
        // item READY rather than DOWNLOADED.
        send("DOWNLOAD", song);
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertEquals(CacheItem.CacheStatus.READY, rig.cache.getCacheItem(song).status);
        // Nothing was downloaded, so the service stays out of the foreground.
        assertTrue(org.robolectric.Shadows.shadowOf(rig.cache).isForegroundStopped());
    }

    @Test
    public void errorPagesAndMissingFilesAreNotCached() {
        // A text/html answer and a 404 answer must both end in ERROR with nothing cached.
        String page = server.serve("/page.mp3", "text/html", "<html>moved</html>");
        send("DOWNLOAD", page);
        send("DOWNLOAD", server.url("/gone.mp3"));
        assertEquals(CacheItem.CacheStatus.ERROR, rig.cache.getCacheItem(page).status);
        assertFalse(rig.cache.isInCache(page));
        assertEquals(CacheItem.CacheStatus.ERROR, rig.cache.getCacheItem(server.url("/gone.mp3")).status);
    }

    @Test
    public void queuedDownloadIsCancelled() {
        // downloadFile returns true when it queues the download. The cancel comes before any pump,
        // so the download is stopped while still queued and no file appears.
        assertTrue(rig.cache.downloadFile(song));
        rig.cache.cancelFileDownload(song);
        rig.pump();
        assertEquals(CacheItem.CacheStatus.CANCELLED, rig.cache.getCacheItem(song).status);
        assertFalse(rig.cache.isInCache(song));
        assertFalse(new File(rig.cache.getKeyPath(song)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        send("DOWNLOAD", song);
        File file = new File(rig.cache.getKeyPath(song));
        assertTrue(file.exists());
        send("DELETE", song);
        assertFalse(file.exists());
        assertFalse(rig.cache.isInCache(song));
        assertEquals("AudioCache.broadcast.DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void savedCacheLoadsAgain() {
        send("DOWNLOAD", song);
        // The position 4200 is the value checked after the reload, which shows that positions are
        // written with the cache.
        rig.cache.setPosition(song, 4200);
        rig.cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        rig.pump();
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));
        // The in-memory map for audio_cache.dat is cleared before and again after switching to
        // other.dat, so the map read back below can only come from the LOAD_CACHE request.
        AudioCacheService.putCache("audio_cache.dat", null);
        rig.cache.requestCurrentFile("other.dat");
        AudioCacheService.putCache("audio_cache.dat", null);
        rig.cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat"), 0, 1);
        rig.pump();
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(loaded.isCached(song));
        assertEquals(4200, loaded.getItem(song).position);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is queued for audio_cache.dat, and the current file changes before any
        // pump. The finished download must be recorded in audio_cache.dat on disk through the
        // updater, while the now-current cache must not contain the song.
        assertTrue(rig.cache.downloadFile(song));
        rig.cache.requestCurrentFile("other.dat");
        rig.pump();
        assertTrue(broadcasts.contains("AudioCacheUpdater.broadcast.SAVED"));
        assertTrue(AudioCacheLoader.read(rig.app, "audio_cache.dat").isCached(song));
        assertFalse(rig.cache.isInCache(song));
    }

    @Test
    public void legacyCacheFileIsMergedAndDeleted() throws Exception {
        // A cache file under an older name holds one cached song and is queued for purging. Its
        // entry, path included, must be merged into the current cache, and the file must be
        // removed.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath(song, "/somewhere/song.mp3");
        legacy.setFlag(song, true);
        AudioCacheSaver.write(rig.app, "Audio532549_cache.dat", legacy);
        rig.cache.addToPurgeQueue("Audio532549_cache.dat");
        rig.pump();
        assertTrue(rig.cache.isInCache(song));
        assertEquals("/somewhere/song.mp3", rig.cache.getKeyPath(song));
        assertFalse(rig.app.getFileStreamPath("Audio532549_cache.dat").exists());
        // A file once merged is not asked for again.
        rig.cache.addToPurgeQueue("Audio532549_cache.dat");
        assertEquals(null, org.robolectric.Shadows.shadowOf(rig.app).getNextStartedService());
    }

    @Test
    public void mapMergeKeepsCachedFilesAndReportsStatusChanges() throws Exception {
        final List<String> changes = new ArrayList<String>();
        final List<String> deleted = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.FileDeleteListener() {
            @Override
            public void onDeleted(String uri, String path, boolean success) {
                deleted.add(path);
            }
        });
        map.statusListener = new CacheConnection.StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                changes.add(uri + " " + status);
            }
        };
        // getItem creates an entry on demand, so contains goes from false to true and the new item
        // starts as NONE.
        assertFalse(map.contains("a"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getItem("a").status);
        assertTrue(map.contains("a"));
        // Setting the same status twice is reported only once, so listeners hear only real
        // changes.
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        assertEquals(1, changes.size());

        File theirs = File.createTempFile("theirs", ".mp3");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", "/cached/a.mp3");
        other.setFlag("a", true);
        other.setPath("b", theirs.getPath());
        other.setFlag("b", true);
        map.setPath("b", "/mine/b.mp3");
        map.setFlag("b", true);
        // For "a" the map had no file, so it takes the other map's path. For "b" both maps had a
        // file, so the map keeps its own, and the other map's file is deleted and reported to the
        // delete listener.
        map.merge(other);
        assertEquals("/cached/a.mp3", map.getFilePath("a"));
        assertEquals("/mine/b.mp3", map.getFilePath("b"));
        assertFalse(theirs.exists());
        assertEquals(theirs.getPath(), deleted.get(0));
    }
}
