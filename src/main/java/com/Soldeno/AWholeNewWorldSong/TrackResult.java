/*
 * Parses a stream server's comma-separated status page into listener counts, status, bitrate and
 * title, and keeps one shared empty result. Parsing strips markup first and gives null for a
 * malformed page rather than throwing.
 */
package com.Soldeno.AWholeNewWorldSong;

/**
 * A live stream server's status page: "current listeners,status,peak,max,unique listeners,
 * bitrate,song title".
 */
public class TrackResult {
    /**
     * All counts are 0 and the title is empty; this one instance is handed out by empty().
     */
    private static final TrackResult EMPTY = new TrackResult();

    public int currentListeners;
    /** Non-zero while the server has its source. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /**
     * The result for no status page, shared; callers compare it by reference.
     */
    public static TrackResult empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads a status page's body, tags and all. Returns null when it is not seven fields.
     */
    static TrackResult parse(String page) {
        // Markup between angle brackets is removed first. The split limit of 7 keeps commas inside
        // the title, so "<body>12,1,40,100,30,128,Song, Part 2</body>" gives the title "Song, Part
        // 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than seven fields, including an empty page, yields null.
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackResult result = new TrackResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.title = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
