/*
 * An IntentService that handles one load at a time on its worker thread. AudioCacheMap.readFrom
 * parses the file into either the map AudioCacheService already holds under that name or a new
 * map. The outcome goes back as a local broadcast whose action ends in the result word.
 */
package com.belridor.kpoplengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file from the app's files directory into the map registered under its name
 * (registering a new one when there is none), then answers LOADED, FILE_NOT_FOUND or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.belridor.kpoplengkap.extra.MERGE_AND_DELETE", false);
        // The result stays ERROR when FILENAME is missing or empty, and the disk is never read in
        // that case.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = AudioCacheService.findCache(filename);
                boolean registered = map != null;
                // A registered map keeps its own entries, because readFrom only adds URIs it
                // doesn't already have.
                if (!registered)
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.readFrom(file);
                    // A new map is registered only after a successful read, so a failed parse
                    // never publishes it.
                    if (!registered)
                        AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                } catch (IOException | RuntimeException e) {
                    result = "ERROR";
                }
            }
        }
        Intent reply = new Intent("com.belridor.kpoplengkap.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply echoes the request's extras, so a receiver can match it to its request.
        reply.putExtra("com.belridor.kpoplengkap.extra.FILENAME", filename);
        reply.putExtra("com.belridor.kpoplengkap.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
