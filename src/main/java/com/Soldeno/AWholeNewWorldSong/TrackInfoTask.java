/*
 * Base class for background track-info lookups, with a shared helper that turns a
 * MediaMetadataRetriever's artist, album and year tags into a TrackInfo.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup that a screen keeps while its progress dialog shows and cancels with it. A
 * cancelled task calls nobody back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * The tags of the retriever's data source, or null when it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null is returned only when all three tags are absent; a file with any tag at all still
        // yields a TrackInfo.
        if (artist == null && album == null && year == null) {
            return null;
        }
        // Missing tags become empty strings, so a file with only an artist gives album "" and year
        // "", and callers never see null fields.
        return new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
    }
}
