/*
 * Handles one request at a time on the IntentService worker thread. For KEY, it stores PATH's file
 * name, sets the file flag and sets the DOWNLOADED state in a map, then saves that map to
 * AUDIO_CACHE_FILENAME in the app's files directory.
 */
package com.belridor.kpoplengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one (the
 * map registered under it, or the file read from disk), writes the file and answers SAVED with
 * the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Raises the same foreground notification as AudioCacheSaver, under this service's own id,
        // on every start.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply broadcast.
        if (!"com.belridor.kpoplengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.belridor.kpoplengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belridor.kpoplengkap.extra.KEY");
        String path = intent.getStringExtra("com.belridor.kpoplengkap.extra.PATH");
        // The reply starts as ERROR, so any exception below still sends an answer.
        Intent reply = new Intent("com.belridor.kpoplengkap.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists())
                    map.readFrom(file);
            }
            // Only the last name of PATH is kept, joined to the cache directory, so
            // '/tmp/x/abc.mp3' is stored as that directory plus '/abc.mp3'.
            map.setFileName(key, new File(path).getName());
            map.setHasFile(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Each setter above may notify the map's status listener on its own, and the file is
            // written once after all three.
            map.writeTo(file);
            reply = new Intent("com.belridor.kpoplengkap.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtras(intent);
        } catch (IOException | RuntimeException e) {
            // answered with ERROR
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added to both replies, so even ERROR carries it.
        reply.putExtra("com.belridor.kpoplengkap.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
