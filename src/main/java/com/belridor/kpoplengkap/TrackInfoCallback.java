/*
 * The callback that gets a live stream's status as a TrackInfoResult.
 */
package com.belridor.kpoplengkap;

/**
 * Receives a live stream's status on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfoResult result);
}
