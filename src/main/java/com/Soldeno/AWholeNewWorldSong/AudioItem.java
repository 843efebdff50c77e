/*
 * Holds a track's uri, display texts and Type, with optional artist, album and year filled in
 * later, and moves all of them through JSON and Parcels. Identity is uri plus type, checked by
 * isSameAs and areSame; titles and tags play no part.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Parcelable, so saved state and the ringtone intent can carry it.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The names are the playlists' track types in upper case.
     */
    public enum Type {
        /** A file under the playlist's assets folder. */
        ASSET,
        /** A remote audio file; it can be downloaded. */
        URL,
        /** A live stream; never downloaded. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Built with the ASSET type and empty strings; every empty() call returns this one object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    /** Never null. */
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes ASSET, so calls like type.name() never see null.
        this.type = type != null ? type : Type.ASSET;
    }

    /**
     * The shared item that stands for no track. Callers compare it by reference.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for both URL and STREAM.
     */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * The same track: same uri and type.
     */
    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, not even the same object.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    /**
     * Like isSameAs, with two nulls counting as the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        // org.json's put drops a key whose value is null, so an unset artist, album or year is
        // left out and reads back as null through optString's fallback.
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("type", type.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        // Type.valueOf throws IllegalArgumentException for an unknown type name; a missing type
        // reads as ASSET.
        AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), Type.valueOf(json.optString("type", Type.ASSET.name())));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // Written by name; createFromParcel must read in exactly this order: uri, title,
        // description, type, artist, album, year.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the first four reads fill uri, title,
            // description and type in write order.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(),
                    Type.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
