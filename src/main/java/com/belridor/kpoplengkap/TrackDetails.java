/*
 * Immutable track tags whose fields are never null.
 */
package com.belridor.kpoplengkap;

/**
 * The tags of a track; "" where a tag is absent.
 */
public final class TrackDetails {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackDetails(String title, String artist, String album, String year) {
        // Nulls become "", so callers can show any field without a null check.
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
