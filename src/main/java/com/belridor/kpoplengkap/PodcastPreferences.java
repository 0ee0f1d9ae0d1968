/*
 * Reads the playback type from the private "PodcastPreferences" store, with STREAM as the default.
 */
package com.belridor.kpoplengkap;

import android.content.Context;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackType getPlaybackType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlaybackType", PlaybackType.STREAM.name());
        try {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException,
            // and STREAM is returned instead.
            return PlaybackType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlaybackType.STREAM;
        }
    }
}
