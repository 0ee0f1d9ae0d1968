/*
 * Keeps fixed cache switches (cache on, prefetch off) and the cache directory path. init must run
 * with a Context before getDirectory gives the app-private folder. Until then getDirectory falls
 * back to an "audio_cache" folder under the JVM temp directory.
 */
package com.belridor.kpoplengkap;

import android.content.Context;

import java.io.File;

/**
 * Cache settings: whether downloaded media is kept, whether QUEUED items are downloaded ahead,
 * and the directory the cached files go to.
 */
public final class CachePrefs {

    private static final boolean cacheEnabled = true;
    private static final boolean prefetchEnabled = false;
    /**
     * volatile, so a path set by init on one thread is seen by getDirectory on another.
     */
    private static volatile String directory;

    private CachePrefs() {
    }

    /**
     * The cache directory is the app's files directory plus "audio_cache".
     */
    public static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isPrefetchEnabled() {
        return prefetchEnabled;
    }

    static String getDirectory() {
        return directory != null ? directory
                : new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }
}
