/*
 * For each request, the worker thread looks up the map that AudioCacheService holds under FILENAME
 * and has AudioCacheMap.writeTo save it to that file. It then broadcasts the outcome locally, with
 * an action ending in the result word and the file name echoed.
 */
package com.belridor.kpoplengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory and answers
 * SAVED or ERROR. It is started as a foreground service, so every start shows its notification.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the intent is handed to the queue, so the service is in the foreground
        // from the moment it starts, before any work runs.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // The notification of the cache's short foreground jobs, on the cache service's channel.
    static android.app.Notification foregroundNotification(android.content.Context context) {
        // Uses the channel with id audio_cache and the system download icon, and takes its title
        // from R.string.audio_manager_notification_channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // A name with no registered map gives ERROR without touching the file.
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.belridor.kpoplengkap.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.belridor.kpoplengkap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
