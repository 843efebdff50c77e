/*
 * Loads, expands and saves a playlist on the service's worker thread, keeps the one active
 * playlist in a static field, mirrors each step's status into shared preferences and reports
 * outcomes as local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE by action. LOAD
 * reads a file through a PlaylistLoader. EXPAND builds a new playlist from the current one plus
 * four string-array resources through a PlaylistExpander, and can then save it. A CANCEL intent is
 * acted on in onStartCommand, which runs while an earlier intent may still be in progress, by
 * flagging the live loader or expander. The static isLoading, isSaving and isExpanding queries
 * read the persisted status, so any component with a context can poll progress.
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

public class Audio532551_PlaylistManager extends IntentService
{
  /**
   * Static, so every instance and caller shares it: successful LOAD and EXPAND replace it,
   * setCurrentPlaylist sets it, and EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread; setStatus keeps it equal to the stored preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent in onStartCommand; LOAD checks it after reading and EXPAND checks
   * it before expanding.
   */
  private volatile boolean cancelled;
  /**
   * Held in a field so onStartCommand and onDestroy can mark an in-progress read or write as
   * cancelled from another thread.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private LocalBroadcastManager broadcastManager;

  public Audio532551_PlaylistManager()
  {
    super("Audio532551_PlaylistManager");
  }

  /**
   * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
   * loadPlaylist; a LOAD intent without that extra gets a one-day limit instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.action.LOAD", null, context, Audio532551_PlaylistManager.class);
    intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, stale, unreadable, cancelled or failed. All but a
   * cancelled read also set a matching status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // The loader is published to the field before reading starts, so a cancel arriving during the
    // read can reach it.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = this.loader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before the read, so age is measured from when the request started
        // rather than when reading ended.
        long now = System.currentTimeMillis();
        this.loader.read(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with a limit of 86400000 ms and a file stamped 90000000 ms before now, age
          // exceeds the limit and the result is STALE; a stamp 1000 ms in the future gives a
          // negative age and is also STALE.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // Parsing happens only after the age check, so a stale file is never parsed.
          playlist = this.loader.parse(this);
          setStatus(PlaylistStatus.FRESH);
          return playlist;
        }
        // A cancelled read sets no status here and returns null; onHandleIntent detects the
        // cancellation itself and sets CANCELLED_LOADING.
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException ex)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both exception paths end here with their own status and a null result.
      setStatus(errorStatus);
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return "com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
   * PlaylistStatus name makes valueOf throw.
   */
  private static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager", 0);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // EXPANDING counts as loading.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // EXPANDING counts as saving too, since an expand can end in a save.
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The current status is sent as an extra, so receivers tell errors apart by it; callers must set
   * the error status before calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING with
    // an error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ex)
      {
        // An IOException is logged and falls through to the same error status and broadcast as
        // invalid input.
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so a status query from elsewhere sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while the status is SAVING, so a write in progress is allowed to
    // finish when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME");
      // Without the extra, playlists older than 86400000 ms, one day, are rejected as stale.
      long maxAgeMillis = intent.getLongExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after the read and before anything is published, so a cancelled
      // load never replaces the current playlist or reaches AudioService.
      if ((cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = loadedPlaylist;
          // AudioService is told only about a playlist that was not cancelled.
          AudioService.onPlaylistLoaded(loadedPlaylist);
          loadedIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // Reached when the file was missing, stale or failed to load; the status extra says which.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
      // does not change the source midway.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      // Missing resource extras leave id 0, which names no resource.
      int filesResId = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME");
      // A null file name passes this test, so the save is still attempted, and savePlaylist then
      // reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Published to the field before expanding so a cancel can reach it while expand runs.
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The source playlist's title, source, description and version are copied so the
            // expanded playlist keeps them.
            Playlist.PlaylistExpander newExpander = this.expander;
            newExpander.title = sourcePlaylist.title;
            newExpander.source = sourcePlaylist.source;
            newExpander.description = sourcePlaylist.description;
            newExpander.version = sourcePlaylist.version;
            expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // An expander cancelled during expand causes its result to be discarded and a
      // CANCELLED_EXPANDING error to be broadcast.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is passed the expanded playlist, not the source one.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // The shared playlist is replaced only after AudioService has been notified and before
          // the broadcast, so receivers reading getCurrentPlaylist see the expanded one.
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // The save follows the EXPANDED broadcast, moving the status on to SAVED or
          // ERROR_SAVING.
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVING is set even when savePlaylist then rejects a null playlist or empty name, so
      // isSaving is briefly true in that case too.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, not after queued work, which is what
    // lets CANCEL interrupt the intent being handled.
    if ((intent != null) && ("com.Soldeno.AWholeNewWorldSong.Audio532551.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // CANCEL is still passed on and queued, reaching onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
