/*
 * Lets clients read and update the cache's per-uri records and queue downloads and purges.
 * AudioService uses it to find cached files and to save resume positions.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the download cache.
 */
public interface CacheConnection {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFlag(String uri, boolean flag);

    boolean hasCacheItem(String uri);

    boolean isInCache(String uri);

    String getKeyPath(String uri);

    CacheItem getCacheItem(String uri);

    void requestCurrentFile(String filename);

    boolean enqueueFileDownload(String uri, boolean replace, boolean autoplay, PendingIntent autoPlayIntent);

    void setProgress(String uri, int progress);

    boolean requestPurgeCacheItem(String uri);

    void addToPurgeQueue(String purgeFile);

    /**
     * The position is in milliseconds, as read from MediaPlayer.
     */
    void setPosition(String uri, int position);
}
