/*
 * Holds the cache switches as static fields that code in this package may set and that others read
 * through getters. It also checks whether external storage is mounted.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.os.Environment;

/**
 * The download cache's settings: where it keeps files and whether it may.
 */
public final class CacheSettings {
    /** Cached files are played and kept. */
    static boolean cacheEnabled = true;
    /** Queued tracks are downloaded without being asked for one by one. */
    static boolean autoDownloadEnabled = false;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    /**
     * The cache lives on external storage, which must be mounted and writable.
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount or a missing card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
