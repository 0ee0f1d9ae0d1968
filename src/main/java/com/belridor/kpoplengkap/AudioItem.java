/*
 * Models one playable track and carries it between components. The constructor turns null uri,
 * title and description into empty strings and a null kind into AUDIO, so readers need no null
 * checks. isRemote and isAsset sort the uri by its prefix, and isSameTrack compares tracks by uri
 * alone. equals and hashCode also compare title, description and kind. The Parcelable pair writes
 * and reads seven strings in one fixed order.
 */
package com.belridor.kpoplengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset path (relative to the playlist's folder), a file
 * path or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    public enum Kind {
        AUDIO, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its empty uri makes isSameTrack false against any item, this one included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Kind kind;

    public AudioItem(String uri, String title, String description, Kind kind) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.kind = kind != null ? kind : Kind.AUDIO;
    }

    /**
     * A shared item that matches no real one.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * A packaged asset: a relative path with no scheme.
     */
    public boolean isAsset() {
        return uri.length() > 0 && !uri.startsWith("/") && !uri.contains(":");
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // An empty uri on the first item never matches, so two empty items are not the same track.
        return a != null && b != null && a.uri.length() > 0 && a.uri.equals(b.uri);
    }

    public boolean isSameTrackAs(AudioItem other) {
        return isSameTrack(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // artist, album and year take no part in equality or hashing.
        return uri.equals(other.uri) && title.equals(other.title)
                && description.equals(other.description) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(uri, title, description, kind);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // These reads must follow writeToParcel's order. Passing a null kind gives AUDIO until
            // the saved kind name is read below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
