package com.Soldeno.AWholeNewWorldSong;

/**
 * Stand-in for the ad service, which is not part of this build: it loads and shows no ads. The
 * screens call it where ads would load and refresh.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd() {
    }

    public static void refreshAds() {
    }
}
