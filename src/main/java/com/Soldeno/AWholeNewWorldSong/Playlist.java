/*
 * Holds a screen's tracks and the current position among them. next and previous walk either the
 * plain row order or a stored shuffled order, chosen by shuffleMode. PlaylistExpander builds
 * playlists from resource arrays and RSS feeds. toJson and fromJson let PlaylistLoader save a
 * playlist to a private file with a timestamp and read it back. The order array always has one
 * entry per item, so the two must stay the same length.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the current track, the play order and the shuffle and repeat modes.
 * Indices are display indices (the order of the resource arrays); -1 means none. The play order is
 * kept apart from the item order, so shuffling never moves a row.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the playlist moves on: a user's skip, or the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** Stable identity: the expander path the playlist was built from. */
    public final String id;
    /** Class name of the screen that owns the playlist. */
    public final String name;
    /** Assets folder of the asset tracks. */
    public final String folder;
    public String title;
    public String source;
    public String description;
    public int version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Nothing in this class changes it. PlaylistAdapter reads it to label the current row as
     * playing or paused.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * A copy of the caller's list, so later changes to that list never change the rows.
     */
    private final List<AudioItem> items;
    /** Display indices in play order. */
    private int[] order;
    /**
     * setCurrentIndex turns any out-of-range value into -1, so this is either -1 or a valid row.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // The asset folder is the expander path itself, the same value as id.
        this.folder = id;
        this.items = new ArrayList<AudioItem>(items);
        // Starts as the identity order, e.g. {0, 1, 2} for three tracks. It is only read when
        // shuffleMode is SHUFFLE.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Playlists are handed between the screens and the service on the main thread only.
     */
    static void checkState() {
        // Compares the calling thread's looper with the main one, so any worker thread, with or
        // without a looper, fails here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist handed over off the main thread");
        }
    }

    /**
     * True when the track types hold a podcast feed, which only an expansion can turn into tracks.
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Stops at the shorter of the two arrays, so a "podcast" type with no file at the same
        // position does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With three tracks, setCurrentIndex(5) or setCurrentIndex(-7) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test makes isCurrentIndex(-1) false even when nothing is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate tracks the lowest row wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Rows with a null uri are skipped, and asking for a null uri never matches because
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, whatever its version: built from the same path.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same, even though both ids are null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The strict test: the same playlist holding the same tracks in the same rows.
     */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Compares tracks row by row. Version, modes, current index and play order are ignored.
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored shuffle orders even when shuffleMode is SEQUENTIAL.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle() {
        // Gathers every row except the current one. With four tracks and current 2 this gives [0,
        // 1, 3].
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        // The other rows are shuffled with Collections.shuffle's default random source.
        Collections.shuffle(shuffled);
        if (currentIndex != -1) {
            // The current row is put back at the front, e.g. [2, 3, 0, 1], so shuffling does not
            // jump away from the playing track. With no current track, every row is shuffled.
            shuffled.add(0, currentIndex);
        }
        // shuffled holds exactly items.size() entries, the same as order.length, so every slot is
        // overwritten.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        // Sequential mode builds a new identity array each time, leaving the stored shuffle order
        // untouched for when SHUFFLE comes back.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Gives -1 when nothing is current, so next starts at position 0 and previous wraps to the
     * last position.
     */
    private int orderPosition(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. A finished track is repeated
     * under ONE_TRACK; past the last track the order starts again under ALL_TRACKS or on a user's
     * skip. Otherwise -1 is returned and the current track stays.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only a track that finished on its own repeats. A manual skip under ONE_TRACK moves on as
        // usual, and with no current track the normal path picks the first one.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        int[] playOrder = playOrder();
        int position = orderPosition(playOrder) + 1;
        // Example with three tracks, sequential, current 2: position 3 is past the end. COMPLETED
        // with repeat OFF returns -1 and keeps 2 current. MANUAL, or ALL_TRACKS, wraps to 0.
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return -1;
            }
            position = 0;
        }
        // currentIndex changes only here, after the end-of-order check has passed.
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] playOrder = playOrder();
        int position = orderPosition(playOrder) - 1;
        // Always wraps, whatever repeatMode is: from the first track in play order, previous goes
        // to the last.
        if (position < 0) {
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /**
     * expandMode and playerState are not written, so fromJson leaves them at their defaults.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        // JSONObject.put with a null value removes the key, so a null title, source or description
        // is simply absent and comes back as null through optString.
        json.put("title", title);
        json.put("source", source);
        json.put("description", description);
        json.put("version", version);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray jsonItems = new JSONArray();
        JSONArray jsonOrder = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            jsonItems.put(items.get(i).toJson());
            // order[i] is written next to item i. Both arrays have the same length, so the "order"
            // array has one entry per item.
            jsonOrder.put(order[i]);
        }
        json.put("items", jsonItems);
        json.put("order", jsonOrder);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray jsonItems = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < jsonItems.length(); i++) {
            items.add(AudioItem.fromJson(jsonItems.getJSONObject(i)));
        }
        // id is required, and getString throws JSONException without it. The other text fields are
        // optional.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
        playlist.title = json.optString("title", null);
        playlist.source = json.optString("source", null);
        playlist.description = json.optString("description", null);
        playlist.version = json.optInt("version");
        // An unknown mode name throws IllegalArgumentException from valueOf, not JSONException, so
        // it passes through callers that catch only JSONException.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray jsonOrder = json.getJSONArray("order");
        // Extra saved entries are dropped, and missing ones keep the identity order that the
        // constructor set.
        for (int i = 0; i < jsonOrder.length() && i < playlist.order.length; i++) {
            playlist.order[i] = jsonOrder.getInt(i);
        }
        // Goes through setCurrentIndex, so a saved index out of range for the restored items
        // becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Writes a playlist to, or reads one from, a JSON file in app-private storage. The file holds
     * the time it was written, so a manager can reject an old one.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to drop the result. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file read was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /** Moves to a new state unless cancelled meanwhile. */
        private synchronized void moveTo(LoaderState newState) {
            // CANCELLED is final for moveTo. A cancel from another thread is never overwritten by
            // the loader's own progress. moveTo is synchronized so the check and the write happen
            // as one step.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its timestamp; parse then builds the playlist.
         */
        public void read(Context context, String filename) throws IOException {
            moveTo(LoaderState.READING);
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Checks for cancellation before each 8 KB read, so a cancel stops the reading
                // early. Whatever happens next, moveTo leaves the state CANCELLED.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without "timestamp", or with text that is not JSON, ends in FAILED
                // without throwing. After read, callers have to check hasFailed instead of relying
                // on an exception.
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            } finally {
                // A missing file throws from openFileInput before this try, so this close only
                // runs for a stream that was opened.
                in.close();
            }
        }

        public Playlist parse(Context context) throws IOException {
            try {
                // Needs a successful read first, because it parses the "playlist" object that read
                // kept.
                playlist = fromJson(json.getJSONObject("playlist"));
                return playlist;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // Unlike read, a bad playlist here is both marked FAILED and thrown as an
                // IOException.
                throw new IOException("Bad playlist file", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            moveTo(LoaderState.WRITING);
            try {
                JSONObject file = new JSONObject();
                // The file is an object of the form {"timestamp": <ms>, "playlist": {...}}. Its
                // time is when it is written, not when the playlist changed.
                file.put("timestamp", System.currentTimeMillis());
                // Uses the playlist passed to the constructor, so only a loader built with one can
                // write.
                file.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist not writable as JSON", e);
            }
        }
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays: fromResources with no network,
     * expand on a worker thread, turning each podcast feed into its audio enclosures.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile so a cancel from another thread is seen by the loops in add and readFeed.
         */
        private volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /** Assets folder of the playlist, and its identity. */
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String source;
        public String description;
        public int version;

        public PlaylistExpander(Context context) {
        }

        /**
         * Rebuilds the playlist with the given id and name.
         */
        public PlaylistExpander(String id, String name) {
            // The id becomes both the playlist's identity and its asset folder in build.
            path = id;
            ownerClassName = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            // Feeds are not expanded here, so "podcast" rows are skipped without any network
            // access.
            add(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId), false);
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
            // Only the first call leaves PENDING. A cancel during the loop keeps CANCELLED,
            // because the check at the end only completes a RUNNING state.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The arrays run parallel to files, and shorter ones get defaults. With three
                // files and two titles, the third track's title is "" and a missing type means
                // "asset".
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                String type = i < types.length ? types[i] : "asset";
                // A podcast row never becomes a track itself. Only its enclosures do, and only
                // when expanding.
                if ("podcast".equals(type)) {
                    if (expandFeeds) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            // A failing feed is logged and skipped, and the remaining rows are
                            // still added.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The type is upper-cased to find the enum constant, so "url" becomes URL. A
                    // name that is not a constant throws IllegalArgumentException.
                    items.add(new AudioItem(files[i], title, description, AudioItem.Type.valueOf(type.toUpperCase())));
                }
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /**
         * Adds each RSS item's audio enclosure as a url track.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new FileNotFoundException(feedUrl + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the encoding from the document itself.
                parser.setInput(connection.getInputStream(), null);
                String title = null;
                String description = null;
                String enclosure = null;
                boolean inItem = false;
                // Cancellation is checked between parser events, so a cancel stops the feed
                // mid-document and keeps the items already added.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Each new item clears the fields, so values from a previous item
                            // never carry over.
                            title = description = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            String type = parser.getAttributeValue(null, "type");
                            // An enclosure with no type is accepted. With several audio enclosures
                            // in one item, the last one wins.
                            if (type == null || type.startsWith("audio/")) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item is only added at its closing tag, and only if it had an audio
                        // enclosure.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, title, description, AudioItem.Type.URL));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // The constructor copies the list, so the playlist does not share items with this
            // expander.
            Playlist playlist = new Playlist(path, ownerClassName, items);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.source = source;
            playlist.description = description;
            playlist.version = version;
            return playlist;
        }
    }
}
