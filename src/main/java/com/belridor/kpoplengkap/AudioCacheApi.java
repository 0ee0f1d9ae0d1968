/*
 * The contract between the download cache and its clients: a status listener that is told each
 * URI's new CacheState, and two calls that request a download by source URI.
 */
package com.belridor.kpoplengkap;

import android.app.PendingIntent;

/**
 * The download cache as its clients see it; implemented by {@link AudioCacheService}.
 */
public interface AudioCacheApi {

    interface AudioCacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    boolean downloadItem(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
