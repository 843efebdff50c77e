/*
 * Lists the ways remote tracks can be played; STREAM is the only one.
 */
package com.Soldeno.AWholeNewWorldSong;

/**
 * How the screens play remote tracks. Its name is stored by PodcastPreferences.
 */
public enum PlayerType {
    STREAM
}
