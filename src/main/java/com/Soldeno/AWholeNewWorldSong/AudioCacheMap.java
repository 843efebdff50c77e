/*
 * Keeps a CacheItem per uri behind the map's own lock and saves them as one JSON object keyed by
 * uri. Setters and getItem create items on demand through entry; the other getters leave the map
 * unchanged and return defaults for unknown uris. setStatus and merge change the map under the
 * lock and call their listeners after releasing it, and createPath names files under getCacheDir.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's items by track uri. An entry is created on first use; a status change is
 * reported to statusListener, and a file dropped in a merge to dataChangedListener.
 */
public class AudioCacheMap {
    /**
     * Told the uri and path of a file that merge removed, and whether File.delete succeeded.
     */
    public interface FileDeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /** A map that stands for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheConnection.StatusListener statusListener;
    public FileDeleteListener dataChangedListener;
    /**
     * Guarded by this; fromJson fills it without the lock, before the new map is returned.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener listener) {
        dataChangedListener = listener;
    }

    /**
     * Callers must hold the lock. Gets or inserts a default CacheItem, so a later contains for the
     * same uri returns true.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        return entry(uri);
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The listener fires only when the stored status really changes, and outside the lock so it
     * can call back into this map; setting the same status twice notifies once.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(uri);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setFlag(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    /**
     * fileName is the path's last segment, so /x/audio/1a2b.mp3 gives 1a2b.mp3; a null path
     * throws, since File rejects null.
     */
    public synchronized void setPath(String uri, String path) {
        CacheItem item = entry(uri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public synchronized void setPosition(String uri, int position) {
        entry(uri).position = position;
    }

    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /**
     * A path in the cache folder for uri: a name made from the uri's hash, with its extension.
     */
    public String createPath(String uri) {
        // toHexString prints the hash as unsigned, so a negative hash gives eight hex digits and
        // no minus sign.
        String name = Integer.toHexString(uri.hashCode());
        // A uri with no slash gives lastIndexOf -1, so the whole uri is used.
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        int dot = last.lastIndexOf('.');
        // The extension is kept only if it has at most four characters after the dot: song.mp3 has
        // its dot at 4 and length 8, and 8-4=4, so .mp3 is added; file.backup gives 11-4=7, so it
        // gets none.
        if (dot >= 0 && last.length() - dot <= 5) {
            name += last.substring(dot);
        }
        return new File(getCacheDir(), name).getPath();
    }

    /**
     * Takes in the other map's items. Where both hold a uri, a cached item wins over one that is
     * not; when both are cached in different files, this map's file stays and the other's is
     * deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        // The other map is copied under its own lock, then this map's lock is taken per entry, so
        // both locks are never held at once.
        synchronized (other) {
            incoming = new HashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            String dropped = null;
            synchronized (this) {
                CacheItem ours = items.get(uri);
                // Their item is taken when we have none, or when only theirs is cached; the same
                // CacheItem object is stored, not a copy.
                if (ours == null || (!ours.cached && theirs.cached)) {
                    items.put(uri, theirs);
                } else if (ours.cached && theirs.cached && !ours.path.equals(theirs.path)) {
                    dropped = theirs.path;
                }
            }
            if (dropped != null) {
                // Deletion and notification run outside the lock, and our item stays as it was.
                boolean deleted = new File(dropped).delete();
                if (dataChangedListener != null) {
                    dataChangedListener.onDeleted(uri, dropped, deleted);
                }
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }

    /**
     * The result has no listeners; callers that need them set them after loading.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            map.items.put(uri, CacheItem.fromJson(json.getJSONObject(uri)));
        }
        return map;
    }
}
