/*
 * Single-method callback through which a lookup hands back a TrackInfo or null.
 */
package com.Soldeno.AWholeNewWorldSong;

/**
 * Receives a file's tags on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
