/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * reports each outcome through local broadcasts, and stores a status name in shared preferences so
 * that static helpers can tell other components what the service is doing. Requests arrive as
 * intents with the action LOAD, EXPAND, SAVE or CANCEL. onHandleIntent handles the first three one
 * at a time, while onStartCommand catches CANCEL on the main thread so it can flag work that is
 * already running. LOAD and EXPAND replace the static currentPlaylist, and EXPAND and SAVE read
 * it, so they act on whatever an earlier LOAD or setCurrentPlaylist left there. The volatile
 * fileLoader and expander fields are shared between the worker and the cancel and destroy
 * callbacks.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532552_PlaylistManager extends IntentService {
    /**
     * Set by a CANCEL intent on the main thread and read by the LOAD and EXPAND handlers on the
     * worker thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, while the static helpers read the persisted
     * copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can mark the current read
     * or write CANCELLED.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which the lifecycle runs before any intent is delivered, so every
     * broadcast below can use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every service instance in the process and by the static getter
     * and setter.
     */
    private static Playlist currentPlaylist;

    public Audio532552_PlaylistManager() {
        super("Audio532552_PlaylistManager");
    }

    /**
     * The max-age extra set here replaces the 86400000 ms default that onHandleIntent uses when
     * the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.LOAD",
                null,
                context,
                Audio532552_PlaylistManager.class);
        loadIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 means trust any file, no matter how stale
        return loadIntent;
    }

    /* Load the Playlist with the given filename. If it exists and was updated within maxAgeMillisecs, then return
     * the Playlist. If it's not accessible or it's too stale to use, return null.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist theList = null;
        fileLoader = new Playlist.PlaylistLoader();
        if(fileLoader != null) {
            try {
                // The time is taken before the read starts, so age is measured from the start of
                // the read.
                long now = System.currentTimeMillis();
                fileLoader.read(this, filename);
                // When the loader was cancelled, status is left as the caller set it and null is
                // returned.
                if(!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // For example, with maxAgeMillisecs 86400000 and a timestamp 90000000 ms
                    // before now, age is 90000000, the range test fails, and the status becomes
                    // STALE with null returned; a timestamp in the future gives a negative age,
                    // which is also STALE unless maxAgeMillisecs is 0 or less.
                    long age = now - fileLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        // Only a fresh file is parsed, so a stale file is read but still yields
                        // null.
                        theList = fileLoader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(theList);
    }

    /**
     * The action and broadcast strings in this class begin with this prefix, but the extra keys
     * use a different prefix without the Audio532552 segment.
     */
    public static String getActionPrefix() {
        return("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.");
    }

    /**
     * Installs a playlist that later EXPAND and SAVE requests will act on, without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write leaves success
     * false. The status then ends as ERROR_SAVING and an ERROR broadcast is sent, with the
     * filename attached only when it is non-null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is stored before the write starts so that onDestroy sees it and leaves this
            // loader alone.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if(fileLoader != null) {
                try {
                    fileLoader.write(this, filename);
                    // This is reached only after write returns without throwing, so PLAYLIST_SAVED
                    // is sent only for a completed write.
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saved);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit blocks until the value is written, and every call comes from the worker thread
     * through onHandleIntent. As a result, a status read by readStatus matches the work already
     * done.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences settings = getSharedPreferences("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so that receivers can tell which failure happened, such as
     * ERROR_SAVING or CANCELLED_EXPANDING.
     */
    private void broadcastError(final String filename, final String playlistUuid) {
        Intent error = new Intent();
        error.setAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistUuid != null) {
            error.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.PLAYLIST_ID", playlistUuid);
        }
        broadcaster.sendBroadcast(error);
    }

    /**
     * The static helpers read the persisted status rather than the instance field, so they work
     * from any component that has a context, even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, alongside LOADING.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving here, alongside SAVING.
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no STATUS key has been written; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager", Context.MODE_PRIVATE);
        if((settings != null) && settings.contains("STATUS")) {
            stat = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {         // Don't cancel save if it's in progress
            if (fileLoader != null) {
                if (fileLoader.isReading() || fileLoader.isWriting()) {
                    // The state is set directly, as onStartCommand does, and only while a read or
                    // write is under way.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            // Only an expander that is still pending or running is cancelled; a finished one is
            // left as it is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this on its single worker thread, one intent at a time, in the order
     * the intents arrived.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading briefly reports
                // true even for a request that is rejected next.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME");
                // With no extra the limit is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // The cancel checks come before the null check, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. Any one of the flag, the
                    // loader or the expander field being cancelled is enough.
                    if(cancelled | ((fileLoader != null) && fileLoader.isCancelled()) | ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loadedPlaylist != null) {
                        if(loadedPlaylist != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before AudioService is told and before
                            // the broadcast, so a receiver that calls getCurrentPlaylist gets the
                            // new playlist.
                            currentPlaylist = loadedPlaylist;
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            loaded.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(loaded);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent loadFailed = new Intent();
                        loadFailed.setAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                        loadFailed.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.STATUS", status.name());
                        loadFailed.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(loadFailed);
                    }
                }
            } else if("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The playlist is read once into a local, so a later setCurrentPlaylist cannot
                // change which playlist this request expands.
                final Playlist originalPlaylist = currentPlaylist;
                if(originalPlaylist != null) {
                    final String originalUuid = originalPlaylist.id;
                    final int filesArrayId = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveAsFilename = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off whatever the flag says; a null filename
                    // passes this test, and savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = ("".equals(saveAsFilename)) ? false : intent.getBooleanExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if(originalPlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The new expander starts with the original's id and name, so the
                            // expanded playlist is tied to the same id.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String fileNames[] = resources.getStringArray(filesArrayId);
                                final String titles[] = resources.getStringArray(titlesArrayId);
                                final String descriptions[] = resources.getStringArray(descriptionsArrayId);
                                final String trackTypes[] = resources.getStringArray(trackTypesArrayId);
                                // Title, source, description and version are copied over so the
                                // expanded playlist keeps them from the original.
                                expander.title = originalPlaylist.title;
                                expander.source = originalPlaylist.source;
                                expander.description = originalPlaylist.description;
                                expander.version = originalPlaylist.version;
                                // The four resource arrays go in as files, titles, descriptions
                                // and track types, and build turns the expander's result into the
                                // new Playlist.
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalUuid);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and does so before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            final Intent broadcastReady = new Intent();
                            broadcastReady.setAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastReady.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers of
                            // PLAYLIST_EXPANDED see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastReady.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastReady);
                        }
                        // Saving runs only after the EXPANDED broadcast, so the status then moves
                        // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if(save) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalUuid);
                    }
                } else {
                    // Reached when no playlist has been loaded or set, so there is neither a
                    // filename nor a playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME"));

            } else if("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the super call queues it. This lets
     * CANCEL reach the loader and expander of work already running on the worker thread. The
     * queued CANCEL intent itself does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if((intent != null) && ("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own checks of the loader
            // and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
