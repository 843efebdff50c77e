/*
 * Names the stages of loading, expanding and saving a playlist together with their outcomes, such
 * as fresh, stale or not found.
 */
package com.Soldeno.AWholeNewWorldSong;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * the managers' STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
