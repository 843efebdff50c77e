/*
 * Keeps the audio cache map for the selected cache file in memory and drives background services
 * that download audio and load, save and merge cache files, talking to them through intents and
 * local broadcasts. Requests arrive through the bound CacheConnection methods or through
 * onStartCommand actions. Downloads go to FileDownloader, whose broadcasts FileDownloaderReceiver
 * turns into status changes and rebroadcasts; a download made for a different cache file is passed
 * on to AudioCacheUpdater. Loads and saves go through AudioCacheLoader and AudioCacheSaver, and
 * the saver gets its map back by filename from the static caches registry. activeDownloads and
 * queuedFiles track running downloads, so that when the last one ends the map is saved if changed
 * and the foreground notification is removed.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance holds the map in use in cacheMap. The receivers are inner classes, so they read and
 * change its fields directly, on the main thread where LocalBroadcastManager delivers.
 */
public class AudioCacheService extends Service
    implements CacheConnection
{
	/**
	 * Static registry from cache filename to map, shared across the process. It stays null until
	 * the first putCache, so readers must check for null, as getCache does.
	 */
	private static Map<String, AudioCacheMap> caches;

	public AudioCacheService()
	{
		super();
	}

	/**
	 * Stores map under filename, or removes the entry when map is null, so putCache(name, null)
	 * forgets a file. Null or empty names are ignored.
	 */
	public static void putCache(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() == 0)
			return;

		if (caches == null)
		{
			caches = new ConcurrentHashMap<>();
			if (caches == null)
				return;
		}

		if (map != null)
		{
			caches.put(filename, map);
		}
		else
		{
			caches.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name, before the registry exists, or when nothing is stored under
	 * the name; setCurrentCache and mergeSelected treat null as not loaded.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0 && caches != null)
		return caches.get(filename);

		return null;
	}

	/**
	 * The broadcast helpers send through LocalBroadcastManager, so only receivers in this process
	 * see them, and each intent carries CATEGORY_DEFAULT. DOWNLOADED and DELETED carry both the
	 * URI and the file path.
	 */
	void broadcastDownloaded(String uri, String path)
	{
		Intent i = new Intent();
		i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI", uri);
		i.putExtra("com.example.AWholeNewWorldSong.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(i);
	}

	void broadcastDeleted(String uri, String path)
	{
		Intent i = new Intent();
		i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI", uri);
		i.putExtra("com.example.AWholeNewWorldSong.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(i);
	}
	
	void broadcastLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.AWholeNewWorldSong.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(i);
	}
		
	/**
	 * Uses the same ERROR action as broadcastErrorMessage but without an ERROR_MESSAGE extra, so
	 * listeners must allow that extra to be absent.
	 */
	void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.AWholeNewWorldSong.extra.FILE", "");

		broadcastManager.sendBroadcast(i);
	}
	
	void broadcastErrorMessage(String current, String msg)
	{
		Intent i = new Intent();
		i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.AWholeNewWorldSong.extra.ERROR_MESSAGE", msg);
		i.putExtra("com.example.AWholeNewWorldSong.extra.FILE", current);

		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Sent when a load or save of the named cache file is cancelled.
	 */
	void broadcastCancelled(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.AWholeNewWorldSong.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Records in private preferences that a cache file need not be merged again; addToPurgeQueue
	 * reads the same key. For a file named list.dat the key is notfound_list.dat. apply updates
	 * the in-memory preferences at once and writes to disk in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() == 0)
			return;

		SharedPreferences prefs =
			context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}
	
	/**
	 * Saves the current map under currentFilename only when a status change, load or merge
	 * happened after the last confirmed save; it runs whenever activeDownloads falls to zero and
	 * on destroy.
	 */
	private void saveIfChanged()
	{
		if (!isSaveNeeded())
           return;

		startSaver(currentFilename, cacheMap);
	}
	
	/**
	 * The CacheConnection methods below act on the current map and do nothing, or return false, an
	 * empty string or an empty item, when there is none, as after onDestroy.
	 */
	@Override
	public void setStatus(String uri, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(uri, status);
		}
	}
	
	@Override
	public void setFlag(String uri, boolean flag)
	{
		if (cacheMap != null)
		{
			cacheMap.setFlag(uri, flag);
		}
	}
	
	@Override
	public boolean hasCacheItem(String uri)
	{
		return cacheMap != null ?
			cacheMap.contains(uri) : false;
	}

	@Override
	public boolean isInCache(String uri)
	{
		return cacheMap != null ?
			cacheMap.isCached(uri) : false;
	}

	@Override
	public String getKeyPath(String uri)
	{
		return cacheMap != null ?
			cacheMap.getFilePath(uri) : "";
	}
	
	/**
	 * The path of a file in the cache folder, from its name as CacheItem.fileName holds it.
	 */
	public String getCachePath(String filename)
	{
		// Falls back to the cache folder of AudioCacheMap.EMPTY when no map is current, so a path
		// is still built. For cache folder /x/cache and name a.mp3 the result is /x/cache/a.mp3.
		return new File(cacheMap != null ? cacheMap.getCacheDir() : AudioCacheMap.EMPTY.getCacheDir(), filename).getPath();
	}

	/**
	 * Where playback of uri resumes, in milliseconds.
	 */
	@Override
	public void setPosition(String uri, int position)
	{
		if (cacheMap != null)
		{
			cacheMap.setPosition(uri, position);
		}
	}
	
	@Override
	public CacheItem getCacheItem(String uri)
	{
		// CacheItem.empty() instead of null, so callers need no null check.
		return cacheMap != null ?
			cacheMap.getItem(uri) : CacheItem.empty();
	}
	
	/**
	 * Switches the current cache file. Nothing happens for an empty name or for the name already
	 * current.
	 */
	@Override
	public void requestCurrentFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentFilename))
					return;

				// When no name is current yet, the items gathered so far in the unnamed map are
				// merged into the map for filename (migrate true).
				if (currentFilename == null || currentFilename.length() <= 0)
				{
					setCurrentCache(filename, true);
					return;
				}

				// Otherwise the outgoing map is registered under its own name and saved, and the
				// switch below does not merge, so its items stay with the old file.
				putCache(currentFilename, cacheMap);
				saveCache(currentFilename);
			}

			setCurrentCache(filename, false);
		}
	}
	
	/**
	 * Returns true when uri is already queued, when it is cached with its file present and replace
	 * is false, or when a download was started; false when there is no map, the URI is empty or
	 * storage is unavailable. The do-while(false) lets each case leave with break.
	 */
	@Override
	public boolean enqueueFileDownload(String uri, boolean replace, boolean autoplay, PendingIntent autoPlayIntent)
	{
		if (isQueued(uri))
			return true;

		boolean enqueued = false;

		do
		{
            if (cacheMap != null && uri != null && uri.length() > 0)
            {               
            	// A cached entry whose file is gone from disk falls through and is downloaded
            	// again.
            	if (!replace && cacheMap.isCached(uri))
				{
            		String current = cacheMap.getFilePath(uri);
            		File f = new File(current);
            		
            		if (f.exists())
            		{
						// Marked READY and announced as ALREADY_IN_CACHE, so listeners get the
						// path without a download.
						cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
						
	            		// Rebroadcast cached file message
		        		Intent i = new Intent();
			    		i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.ALREADY_IN_CACHE");
				       	i.addCategory(Intent.CATEGORY_DEFAULT);
				       	i.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI", uri);
				       	i.putExtra("com.example.AWholeNewWorldSong.extra.TO_PATH", current);

				       	broadcastManager.sendBroadcast(i);

				       	enqueued = true;
				       	break;
            		}
            	}

				// Download starts
            	if (!CacheSettings.isStorageAvailable())
                	break;
            		
	        	// The status goes to QUEUED and a fresh path is stored before FileDownloader
	        	// starts, so the TO_PATH extra read back below already holds the new path.
	        	cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

				File f = new File(cacheMap.getCacheDir());
				f.mkdirs();

				String path = cacheMap.createPath(uri);
				
				cacheMap.setPath(uri, path);
            		
				Intent i = new Intent(this, FileDownloader.class);
            	i.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI", uri);
            	i.putExtra("com.example.AWholeNewWorldSong.extra.TO_PATH", cacheMap.getFilePath(uri));
            	i.putExtra("com.example.AWholeNewWorldSong.extra.ACCEPT_HEADER", "audio/*");
            	i.putExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY", autoplay);				
            	// The cache file name travels with the request so that its result broadcast can be
            	// matched to the current file or passed on to AudioCacheUpdater.
            	i.putExtra("com.example.AWholeNewWorldSong.extra.AUDIO_CACHE_FILENAME", currentFilename);
            	i.putExtra("com.example.AWholeNewWorldSong.extra.TIMESTAMP", System.currentTimeMillis());

            	if (autoPlayIntent != null)
           			i.putExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY_INTENT", autoPlayIntent);
				
            	i.putExtra("com.example.AWholeNewWorldSong.extra.OVERWRITE", false);
				
				// Filters HTTP error pages
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				
				i.putStringArrayListExtra("com.example.AWholeNewWorldSong.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				// Starts with empty text; PROGRESS broadcasts later fill in the file name and the
				// bar.
				Notification notification =
					getNotificationBuilder()
						.setContentText("")
					    .build();

				// Only a download that starts is counted. Results for queued or current-file URIs
				// decrement this count. When it reaches zero the service leaves the foreground.
				++activeDownloads;
				// Each start uses the same notification id, so the single notification is replaced
				// rather than stacked.
				startForeground(R.id.audio_download_notification, notification);

       			startService(i);

               	// Result broadcasts check isQueued to decide whether this download still counts in
               	// activeDownloads.
               	addQueued(uri);
               	enqueued = true;
            }
        } while (false);
    		
        return enqueued;
	}

	/**
	 * Short form: keeps a cached file that is present and starts no autoplay.
	 */
	public boolean downloadFile(String uri)
	{
		return enqueueFileDownload(uri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the status changes when FileDownloader
	 * answers with CANCELLED, handled in FileDownloaderReceiver.
	 */
	public void cancelFileDownload(String uri)
	{
		if (cacheMap == null || uri == null || uri.length() == 0)
			return;

		CacheItem.CacheStatus status = cacheMap.getStatus(uri);
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
		{
			Intent i = new Intent("com.example.AWholeNewWorldSong.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
			i.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI", uri);
			i.putExtra("com.example.AWholeNewWorldSong.extra.TIMESTAMP", System.currentTimeMillis());
			i.putExtra("com.example.AWholeNewWorldSong.extra.AUDIO_CACHE_FILENAME", currentFilename);

			startService(i);
		}
	}
	
	@Override
	public void setProgress(String uri, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(uri, progress);
		}
	}
	
	/**
	 * Deletes the downloaded file of a cached URI but keeps its entry, leaving it READY with the
	 * flag cleared. Returns false when nothing can be done (no map, empty URI, no storage, not
	 * cached), otherwise true, including when the stored path is empty and nothing changes.
	 */
	@Override
	public boolean requestPurgeCacheItem(final String uri)
	{
		if (cacheMap == null || uri == null || uri.length() == 0)
			return false;

		if (!CacheSettings.isStorageAvailable())
			return false;

		if (!cacheMap.isCached(uri))
			return false;

		final String current = cacheMap.getFilePath(uri);
		if (current != null && current.length() > 0)
		{
			File f = new File(current);
			if (f.exists())
			{
				// Deletion runs in FileDeleteTask; the map changes and broadcasts happen only in
				// its callback, after this method has already returned true.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onResult(boolean success)
					{
						if (success)
						{
						    cacheMap.setFlag(uri, false);
						    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);

	                       	broadcastDeleted(uri, current);
						}
						else
						{
							broadcastErrorMessage(uri,
							   getString(R.string.unable_to_delete_file, current));
						}
					}
				});
	  
				task.execute(new String[] { current });

				return true;
			}

			// File is already gone
			cacheMap.setFlag(uri, false);
			cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
		}

		return true;
	}
	
	/**
	 * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE; its LOADED broadcast
	 * leads to mergeSelected, which folds the items into the current map and deletes that file.
	 * The current file and names already marked by markNotFound are skipped, so a file already
	 * merged or missing is not requested again.
	 */
	@Override
	public void addToPurgeQueue(String purgeFile)
		{
		if (purgeFile.length() == 0)
			return;

		if (purgeFile.equals(currentFilename))
			return;
		
		SharedPreferences prefs =
			getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			boolean found = prefs.getBoolean("notfound_" + purgeFile, false);
			if (found)
                return;
		}
		
		Intent i = new Intent(this, AudioCacheLoader.class);
		    
		i.putExtra("com.example.AWholeNewWorldSong.extra.FILENAME", purgeFile);
		i.putExtra("com.example.AWholeNewWorldSong.extra.MERGE_AND_DELETE", true);

		startService(i);
	}
	
	/**
	 * Makes the map registered for filename current. If none is registered, a new map is
	 * registered at once and loadCache asks AudioCacheLoader to read the file; the loader's LOADED
	 * broadcast calls this again with migrate true.
	 */
	private void setCurrentCache(String filename, boolean migrate)
	{
		AudioCacheMap old;
			
    		old = getCache(filename);
 
			if (old == null)
			{
				cacheMap = new AudioCacheMap(mapCallback);
				
				cacheMap.statusListener = statusCallback;
				putCache(filename, cacheMap);
				loadCache(filename);
			}
			else
			{
				// Listeners are set on every switch so that the status changes of whichever map is
				// current reach statusCallback.
				old.dataChangedListener = mapCallback;
				old.statusListener = statusCallback;

				// With migrate true the map in use is merged into the registered one; the identity
				// check avoids merging a map into itself.
				if (migrate && cacheMap != null && old != cacheMap)
				{
					// Merge the items of the map in use into the stored one
					old.merge(cacheMap);
				}
  
				cacheMap = old;
			}

        // LOADED broadcasts are accepted only for the name set here.
        currentFilename = filename;
	}
	
	/**
	 * True after any status change, load or merge later than the last confirmed save. lastSaveTime
	 * moves only when AudioCacheSaver reports SAVED, so a failed or cancelled save leaves this
	 * true.
	 */
	private boolean isSaveNeeded()
	{
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Handles FileDownloader results. A result counts as being for the current file when its
	 * AUDIO_CACHE_FILENAME matches currentFilename; otherwise it is still applied if the current
	 * map contains the URI. Queue bookkeeping and the activeDownloads decrement follow, and when
	 * the count reaches zero the map is saved if changed and the foreground notification removed.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean currentLoaded = false;

			String action = intent.getAction();		
			String target = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.AUDIO_CACHE_FILENAME");
			
			if (target != null && target.equals(currentFilename))
                currentLoaded = true;

			if ("com.example.AWholeNewWorldSong.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FROM_URI");
				
				if (uri == null || uri.length() == 0)
                   return;

				if (!currentLoaded && !cacheMap.contains(uri))
					return;

				String path = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.TO_PATH");

				cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

				// queuedFiles is a set, so this adds nothing for a URI that enqueueFileDownload
				// already queued.
				addQueued(uri);

				// Rebroadcast
				Intent i = new Intent();
				i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.DOWNLOADING");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI", uri);
				i.putExtra("com.example.AWholeNewWorldSong.extra.TO_PATH", path);

				broadcastManager.sendBroadcast(i);             	
			}
			
			if ("com.example.AWholeNewWorldSong.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				boolean active = false;

				String uri = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FROM_URI");
				 
				if (uri == null || uri.length() == 0)
                   return;
				
				if (currentLoaded || cacheMap.contains(uri))
				{
					String path = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.TO_PATH");

					// The flag set here is cleared again by requestPurgeCacheItem.
					cacheMap.setFlag(uri, true);
					cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

					// The autoplay PendingIntent is sent once the file is on disk; a cancelled
					// PendingIntent is ignored.
					if (intent.getBooleanExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY", false))
                    {
					   PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY_INTENT");
					   if (autoplayIntent != null)
					   {
					      try
						  {
						     autoplayIntent.send();
					      }
						  catch (PendingIntent.CanceledException cex)
                          {
                          }
                       }
                    }

					// Computed before the URI leaves queuedFiles below; with the order reversed
					// isQueued would be false and the decrement skipped.
					active = currentLoaded || isQueued(uri);

					if (queuedFiles != null)
					{
						queuedFiles.remove(uri);
 
						if (queuedFiles.isEmpty())
                             queuedFiles = null;
					}
					// Rebroadcast
					broadcastDownloaded(uri, path);

					// Example: two started downloads give activeDownloads 2; the first DOWNLOADED
					// leaves 1 and the notification stays, the second gives 0, so saveIfChanged
					// runs and stopForeground(true) removes the notification. Clamping keeps the
					// count from going below zero.
					if (active)
					{
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// Done for the current file. For another file the result is passed on, even when
				// the current map held the URI and was updated above.
				if (currentLoaded)
                   return;

				// The download belongs to another cache file, let AudioCacheUpdater record it there
				String cache = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.AUDIO_CACHE_FILENAME");
				String path = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.TO_PATH");
				
				if (cache == null || cache.isEmpty() || uri == null || uri.isEmpty() || path == null || path.isEmpty())
					return;

				// Carries all the original extras, so AUTOPLAY and AUTOPLAY_INTENT travel along;
				// KEY and PATH name the item for AudioCacheUpdater.
				final Intent i = new Intent("com.example.AWholeNewWorldSong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);

				if (intent != null)
				{
					i.putExtras(intent.getExtras());
				}
				
				i.putExtra("com.example.AWholeNewWorldSong.extra.AUDIO_CACHE_FILENAME", cache);
				i.putExtra("com.example.AWholeNewWorldSong.extra.KEY", uri);
				i.putExtra("com.example.AWholeNewWorldSong.extra.PATH", path);

				ContextCompat.startForegroundService(AudioCacheService.this, i);
				return;
			}
				
			// Only the notification is updated; progress is not written to the map here.
			if ("com.example.AWholeNewWorldSong.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FROM_URI");

				if (uri == null || uri.length() == 0)
                   return;

				if (!currentLoaded && !cacheMap.contains(uri))
					return;
					
				long progressBytes = intent.getLongExtra("com.example.AWholeNewWorldSong.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.example.AWholeNewWorldSong.extra.TOTAL_BYTES", 0);
				
				String path = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.TO_PATH");
				if (path == null)
					path = "";

				// The notification shows only the last path segment, split on '/' or else on a
				// backslash. For /data/cache/track.mp3 index is 11 and name becomes track.mp3; a
				// path with no separator is shown whole.
				String name = path;
				int index = name.lastIndexOf('/');
				
				if (index < 0)
					index = name.lastIndexOf('\\');

				if (index >= 0)
					name = name.substring(index + 1);
				
				Notification n =
					getNotificationBuilder()
						.setContentText(name)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();

				// Using the foreground notification's id replaces that notification in place.
				notificationManager.notify(R.id.audio_download_notification, n);
				return;
			}
				
			// The status becomes CANCELLED whenever the URI is in the current map, but the queue
			// and the count change only for the current file or a URI this service queued.
			if ("com.example.AWholeNewWorldSong.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FROM_URI");

				if (uri == null || uri.length() == 0)
					 return;

				if (!currentLoaded && !cacheMap.contains(uri))
					return;

				cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

				if (!currentLoaded && !isQueued(uri))
                     return;
			
				// Remove from queue
				if (queuedFiles != null)
				{
                     queuedFiles.remove(uri);

					if (queuedFiles.isEmpty())
                         queuedFiles = null;
                }

				--activeDownloads;

				if (activeDownloads <= 0)
				{
					activeDownloads = 0;					
					saveIfChanged();
					stopForeground(true);
				}
				return;
			}
			
			// Same bookkeeping as CANCELLED; the error is rebroadcast with the downloader's
			// message when it has one, else as a plain ERROR.
			if ("com.example.AWholeNewWorldSong.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FROM_URI");

				if (uri == null || uri.length() == 0)
					 return;

				if (!currentLoaded && !cacheMap.contains(uri))
					return;
					
				cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);

				final String message = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.ERROR_MESSAGE");

				if (message != null && message.length() > 0)
				{
					// Rebroadcast
					broadcastErrorMessage(uri, message);
				}
				else
					broadcastError();

				if (!currentLoaded && !isQueued(uri))
                     return;

				if (queuedFiles != null)
				{
					queuedFiles.remove(uri);
	
					if (queuedFiles.isEmpty())
                         queuedFiles = null;
                }
			
				--activeDownloads;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;					
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}
		
	/**
	 * Handles AudioCacheUpdater results for downloads passed on by FileDownloaderReceiver. Only
	 * keys still in queuedFiles count down activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.example.AWholeNewWorldSong.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.KEY");
				if (key == null || key.length() == 0)
                   return;
				
				String path = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.PATH");
				
				// Autoplay for a download recorded in another cache file happens here, after the
				// updater has saved it.
				if (intent.getBooleanExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY", false))
				{
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                       try
					   {
                          autoplayIntent.send();
                       }
					   catch (PendingIntent.CanceledException cex)
                       {
                       }
                    }
				}

				// SAVED is rebroadcast as DOWNLOADED in both branches; only the queued branch also
				// updates the queue and the count.
				if (isQueued(key))
				{
					if (queuedFiles != null)
					{
						queuedFiles.remove(key);
	   
						if (queuedFiles.isEmpty())
							 queuedFiles = null;
					}

					// Rebroadcast any file downloaded.
					broadcastDownloaded(key, path);
				      
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
   					
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(key, path);
			}
			else if ("com.example.AWholeNewWorldSong.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.KEY");
				
				if (key == null || key.length() == 0)
					return;
					   
				// Cancels and errors for keys no longer queued are dropped without a rebroadcast.
				if (!isQueued(key))
					return;

				if (queuedFiles != null)
				{
					queuedFiles.remove(key);
   	   
					if (queuedFiles.isEmpty())
						 queuedFiles = null;
				}
   				      
				--activeDownloads;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					
					saveIfChanged();
					stopForeground(true);
				}
			}
			else if ("com.example.AWholeNewWorldSong.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.KEY");
				
				if (key == null || key.length() == 0)
					return;
					   
				if (!isQueued(key))
					return;

				if (queuedFiles != null)
				{
					queuedFiles.remove(key);
   	   
					if (queuedFiles.isEmpty())
						 queuedFiles = null;
				}
				      
				--activeDownloads;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
   					
					saveIfChanged();
					stopForeground(true);
				}				
			}
		}
	}
		
	/**
	 * Handles AudioCacheSaver results, matched by filename against the one save in flight in
	 * savingFilename; results for other names are ignored. Each outcome clears savingFilename,
	 * which allows the next startSaver for that name, and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.AWholeNewWorldSong.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
					return;

				// Only a successful save moves lastSaveTime, which keeps isSaveNeeded false until
				// the next status change.
				lastSaveTime = System.currentTimeMillis();
				broadcastCacheSaved(filename);
				savingFilename = "";

				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					loadCache(pendingFilename);
					pendingFilename = "";
				}
			}
			else if ("com.example.AWholeNewWorldSong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
					return;

				broadcastCancelled(filename);
				savingFilename = "";

				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					loadCache(pendingFilename);
					pendingFilename = "";
				}
			}
			else if ("com.example.AWholeNewWorldSong.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
			   String filename = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FILENAME");
			   if (filename == null || !filename.equals(savingFilename))
					return;

               broadcastError();
			   savingFilename = "";

			   if (pendingFilename != null && pendingFilename.length() > 0)
			   {
		          loadCache(pendingFilename);
			      pendingFilename = "";
			   }
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. MERGE_AND_DELETE marks loads started by addToPurgeQueue,
	 * which go to mergeSelected or markNotFound; other results count only for the name in
	 * loadingFilename or, for LOADED, the current file.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.AWholeNewWorldSong.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FILENAME");
				if (filename == null || filename.length() == 0)
					return;
				
				if (intent.getBooleanExtra("com.example.AWholeNewWorldSong.extra.MERGE_AND_DELETE", false))
				{
					if (mergeSelected(filename))
					{
                        lastActivityTime = System.currentTimeMillis();
					    broadcastLoaded(filename);
					}
				}
				else
				{
					if (filename != null && filename.equals(currentFilename))
					{
						// migrate true merges the map in use into the one registered for filename.
						setCurrentCache(filename, true);

						if (filename.equals(pendingFilename))
							pendingFilename = "";

						// Counts as activity so that the next saveIfChanged writes the result.
						lastActivityTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						loadingFilename = "";
					}
				}
			}
			else if ("com.example.AWholeNewWorldSong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename))
					return;

				broadcastCancelled(filename);
				loadingFilename = "";
			}
			else if ("com.example.AWholeNewWorldSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FILENAME");
				
				// A file missing during a merge is recorded so addToPurgeQueue stops asking for
				// it.
				if (intent.getBooleanExtra("com.example.AWholeNewWorldSong.extra.MERGE_AND_DELETE", false))
				{
                    markNotFound(AudioCacheService.this, filename);
				}
				else
				{
				   if (filename != null && filename.equals(loadingFilename))
				   {
					  broadcastError();
				      loadingFilename = "";
				   }
				}
			}
			else if ("com.example.AWholeNewWorldSong.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FILENAME");

				// Errors of merge loads are dropped; only the tracked load reports an error.
				if (!intent.getBooleanExtra("com.example.AWholeNewWorldSong.extra.MERGE_AND_DELETE", false))
                {
                    if (filename == null || !filename.equals(loadingFilename))
                        return;

                    broadcastError();
                    loadingFilename = "";
                }
			}
		}
	}

	/**
	 * Folds the items of a separately loaded cache file into the current map and removes that
	 * file. Returns false for an empty name, the current file or a name with no registered map,
	 * else true. The loaded map becomes cacheMap under currentFilename, the old file in the app's
	 * private files folder is deleted in the background with the result ignored, the name is
	 * marked not found and its registry entry removed.
	 */
	private boolean mergeSelected(String filename)
	{
		do
		{
            if (filename == null || filename.length() == 0)
                     break;
               
			if (filename.equals(currentFilename))
			{
				break;
			}

			AudioCacheMap add = getCache(filename);
			if (add == null)
				break;
			
			if (add != null)
			{
				add.dataChangedListener = mapCallback;
				add.statusListener = statusCallback;

				if (add != cacheMap && cacheMap != null)
				{
					// merge is called on the loaded map with the current one, and the loaded map
					// then replaces cacheMap, so cacheMap ends up as the merged map.
					add.merge(cacheMap);
				}

				cacheMap = add;

				putCache(currentFilename, cacheMap);
			}

			File f = getFileStreamPath(filename);            
			String path = f.getAbsolutePath();
            
         	if (f.exists())
			{
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onResult(boolean success)
					{						
					}
				});			
     			task.execute(new String[] { path });
  			} // (f.exists())

		    // Marked even when no file existed, so addToPurgeQueue will not request it again.
		    AudioCacheService.markNotFound(AudioCacheService.this, filename);

		    if (filename != null && filename.length() > 0 && caches != null)
                AudioCacheService.caches.remove(filename);
            return true;
         } while (false);
   		   
		return false;
	}
	
	/**
	 * Saves the current map under filename, which need not be currentFilename; requestCurrentFile
	 * uses it for the outgoing file before switching.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}
	
	/**
	 * A second save of a name already being saved is skipped until AudioCacheSaverReceiver clears
	 * savingFilename. Only one name is tracked, so a save of another name takes its place, and the
	 * first save's result then no longer matches.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() == 0)
			return;

		if (map == null)
			return;

		if (filename.equals(savingFilename))
			return;

		Intent i = new Intent(this, AudioCacheSaver.class);

		// Must come before AudioCacheSaver starts, so the map is already registered when the saver
		// looks the name up.
		putCache(filename, map);

		// AudioCacheSaver will use this to get the AudioCacheMap back
		i.putExtra("com.example.AWholeNewWorldSong.extra.FILENAME", filename);
		savingFilename = filename;

		// On Android O and later, startForegroundService requires AudioCacheSaver to call
		// startForeground soon after it starts.
		ContextCompat.startForegroundService(this, i);
	}

	/**
	 * False when queuedFiles is null, which it is whenever nothing is queued.
	 */
	boolean isQueued(String uri)
	{
		return queuedFiles != null && uri != null && queuedFiles.contains(uri);
	}
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * One builder is created lazily and reused for every notification on the audio_cache channel
	 * that onCreate creates; values set for one notification stay for the next unless changed.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}
	
	/**
	 * Creates the set on demand; each removal path sets it back to null once empty, so null means
	 * nothing is queued.
	 */
	private void addQueued(String uri)
	{
		if (queuedFiles == null)
			queuedFiles = new ArraySet<>();

		queuedFiles.add(uri);
	}
	
	/**
	 * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

    private int activeDownloads;
	/**
	 * Set by statusCallback and by loads and merges; isSaveNeeded compares it with lastSaveTime.
	 */
	private long lastActivityTime;
	private long lastSaveTime;

	private Set<String> queuedFiles;

	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Name of the load in flight, or empty; loadCache skips a second load of the same name, and
	 * loader results are matched against it.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;

	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;

	private FileDownloaderReceiver downloaderReceiver;

    private CacheConnection.StatusListener listener;
    /**
     * Empty until requestCurrentFile selects a file; the map in use before then has no name and is
     * merged into the first file selected.
     */
    private String currentFilename = "";

	/**
	 * A load deferred until the current save ends; the saver receiver starts it, and loadCache or
	 * a LOADED for that name clears it.
	 */
	private String pendingFilename = "";
 
    /**
     * Delete listener for the maps this service makes current; turns a map's own deletions into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.FileDeleteListener mapCallback = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onDeleted(String uri, String path, boolean success)
		{
			if (success)
				 broadcastDeleted(uri, path);
			else
    			 broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created without a status listener; onCreate attaches statusCallback.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

	/**
	 * Each status change the map reports marks activity, making isSaveNeeded true, is broadcast as
	 * STATUS_CHANGE with the enum name, such as DOWNLOADING, and is then passed to listener if one
	 * is set.
	 */
	private CacheConnection.StatusListener statusCallback = new CacheConnection.StatusListener()
	{
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheStatus status)
		{
			lastActivityTime = System.currentTimeMillis();
				
			Intent i = new Intent();
			i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			    
			i.putExtra("com.example.AWholeNewWorldSong.extra.STATUS", status.name());
			i.putExtra("com.example.AWholeNewWorldSong.extra.FILE", uri);
			broadcastManager.sendBroadcast(i);
 
		  	if (listener != null)
 				listener.onStatusChanged(uri, status);
		}
	};

	/**
	 * Sets up the local broadcast manager, the low-importance notification channel required on
	 * Android O and later, the current map's listener and the four receivers. Each receiver is
	 * registered only while its field is null, and onDestroy unregisters and clears it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel =
				new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			// The channel stays silent, without badge, lights or vibration, and hidden from the
			// lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
		
		// Replaces a missing map or the shared EMPTY one with a fresh map, so the status listener
		// is not attached to EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapCallback);

		cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null)
		{
           IntentFilter filter = new IntentFilter("com.example.AWholeNewWorldSong.FileDownloader.broadcast.DOWNLOADED");
           filter.addAction("com.example.AWholeNewWorldSong.FileDownloader.broadcast.DOWNLOADING");
           filter.addAction("com.example.AWholeNewWorldSong.FileDownloader.broadcast.PROGRESS");
           filter.addAction("com.example.AWholeNewWorldSong.FileDownloader.broadcast.CANCELLED");
           filter.addAction("com.example.AWholeNewWorldSong.FileDownloader.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);

           downloaderReceiver = new FileDownloaderReceiver();

           if (downloaderReceiver != null)
		   {
               broadcastManager.registerReceiver(downloaderReceiver, filter);
		   }
		}

        if (saverReceiver == null)
		{
	        IntentFilter saved = new IntentFilter("com.example.AWholeNewWorldSong.AudioCacheSaver.broadcast.SAVED");
	        saved.addAction("com.example.AWholeNewWorldSong.AudioCacheSaver.broadcast.CANCELLED");
	        saved.addAction("com.example.AWholeNewWorldSong.AudioCacheSaver.broadcast.ERROR");
	        saved.addCategory(Intent.CATEGORY_DEFAULT);
		
		    saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
	           broadcastManager.registerReceiver(saverReceiver, saved);
		       savingFilename = "";
			}
        }

        if (loaderReceiver == null)
		{
		    IntentFilter loaded = new IntentFilter("com.example.AWholeNewWorldSong.AudioCacheLoader.broadcast.LOADED");
		    loaded.addAction("com.example.AWholeNewWorldSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		    loaded.addAction("com.example.AWholeNewWorldSong.AudioCacheLoader.broadcast.CANCELLED");
		    loaded.addAction("com.example.AWholeNewWorldSong.AudioCacheLoader.broadcast.ERROR");
		    loaded.addCategory(Intent.CATEGORY_DEFAULT);

		    loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
                broadcastManager.registerReceiver(loaderReceiver, loaded);
		        loadingFilename = "";
			}
		}

        if (updaterReceiver == null)
		{
			IntentFilter saved = new IntentFilter("com.example.AWholeNewWorldSong.AudioCacheUpdater.broadcast.SAVED");
			saved.addAction("com.example.AWholeNewWorldSong.AudioCacheUpdater.broadcast.CANCELLED");
			saved.addAction("com.example.AWholeNewWorldSong.AudioCacheUpdater.broadcast.ERROR");
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, saved);
			}
		}			
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
        // Each bind gets a new ServiceBinder wrapping this service as its CacheConnection.
        return new ServiceBinder<CacheConnection>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
       // Returning true makes the system call onRebind when clients bind again after all have
       // unbound.
       return true;
	}

	/**
	 * Receivers are removed first so no broadcast reaches the map while it is torn down; a last
	 * save starts if anything changed, then the map's listeners are cleared and the map dropped,
	 * after which the CacheConnection methods give their empty results.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
		    broadcastManager.unregisterReceiver(downloaderReceiver);
		    downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.dataChangedListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
   		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches action intents to the same paths the bound interface uses. START_NOT_STICKY keeps
	 * the system from restarting the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.example.AWholeNewWorldSong.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.example.AWholeNewWorldSong.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FILENAME");
	   		// An empty FILENAME means the current file, when there is one.
	   		if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
	   			filename = currentFilename;

			// With ONLY_IF_CHANGED the save runs only when isSaveNeeded; without it the save
			// always runs.
			if (!intent.getBooleanExtra("com.example.AWholeNewWorldSong.extra.ONLY_IF_CHANGED", false) || isSaveNeeded())
		   		saveCache(filename);
		}
		else if (action.equals("com.example.AWholeNewWorldSong.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FILENAME");
	   		if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
	   			filename = currentFilename;

	   		loadCache(filename);
		}
		else if (action.equals("com.example.AWholeNewWorldSong.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.example.AWholeNewWorldSong.AudioCache.action.DOWNLOAD"))
		{
	   		// OVERWRITE becomes replace, so true downloads again even when a cached file is
	   		// present.
	   		enqueueFileDownload(
	   			intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FROM_URI"),
	   			intent.getBooleanExtra("com.example.AWholeNewWorldSong.extra.OVERWRITE", false),
	   			intent.getBooleanExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY", false),
	   			intent.getParcelableExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.example.AWholeNewWorldSong.AudioCache.action.DELETE"))
		{
	   		requestPurgeCacheItem(intent.getStringExtra("com.example.AWholeNewWorldSong.extra.FROM_URI"));
		}
		
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Announces a save that AudioCacheSaver confirmed, with the cache file name.
	 */
	void broadcastCacheSaved(String filename)
	{
		Intent i = new Intent();

		i.setAction("com.example.AWholeNewWorldSong.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.AWholeNewWorldSong.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Starts AudioCacheLoader for filename unless that name is already loading; results arrive in
	 * AudioCacheLoaderReceiver. Only one load is tracked, so a load of another name replaces
	 * loadingFilename, and a pending load of the same name is cleared since it has now started.
	 */
	private void loadCache(String filename)
	{
		if (filename == null || filename.length() == 0)
			 return;

		if (filename.equals(loadingFilename))
			return;

		Intent i = new Intent(this, AudioCacheLoader.class);
		
		i.putExtra("com.example.AWholeNewWorldSong.extra.FILENAME", filename);
		loadingFilename = filename;

		startService(i);
		if (filename.equals(pendingFilename))
             pendingFilename = "";
	}
}
