/*
 * Reads the chosen player type from the app's private preferences; STREAM is used when nothing has
 * been stored.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The podcast settings the audio screens read.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.Soldeno.AWholeNewWorldSong.PodcastPreferences", Context.MODE_PRIVATE);
        // A stored name that is not a PlayerType constant throws IllegalArgumentException from
        // valueOf.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
