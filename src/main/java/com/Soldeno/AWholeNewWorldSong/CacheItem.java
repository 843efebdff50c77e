/*
 * Holds one cache record and turns it to and from JSON, with every field stored under a key of the
 * same name, so records can be kept as text.
 */
package com.Soldeno.AWholeNewWorldSong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the download cache knows of one track, keyed by its uri.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    /** The file at path holds the whole track. */
    public boolean cached;
    /** Name of the file in the cache folder. */
    public String fileName = "";
    public String path = "";
    /** Percent downloaded. */
    public int progress;
    /** Where playback resumes, in ms. */
    public int position;

    /**
     * The item for an unknown uri, shared and never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The status is stored by enum name, so renaming a constant breaks reading records written
        // earlier.
        json.put("status", status.name());
        json.put("cached", cached);
        json.put("fileName", fileName);
        json.put("path", path);
        json.put("progress", progress);
        json.put("position", position);
        return json;
    }

    static CacheItem fromJson(JSONObject json) {
        CacheItem item = new CacheItem();
        // A missing status reads as NONE, but a name not in CacheStatus makes valueOf throw
        // IllegalArgumentException.
        item.status = CacheStatus.valueOf(json.optString("status", CacheStatus.NONE.name()));
        // Missing keys fall back to the org.json defaults: false, an empty string or 0.
        item.cached = json.optBoolean("cached");
        item.fileName = json.optString("fileName");
        item.path = json.optString("path");
        item.progress = json.optInt("progress");
        item.position = json.optInt("position");
        return item;
    }
}
