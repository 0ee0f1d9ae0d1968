/*
 * The callback that gets the outcome of a tag read, such as TrackLoadTask's.
 */
package com.belridor.kpoplengkap;

/**
 * Receives a track's tags on the main thread; null when none could be read.
 */
public interface TrackDetailsListener {
    void onDetails(TrackDetails details);
}
