/*
 * Runs download requests one at a time on the IntentService worker thread. Cancel requests are
 * caught in onStartCommand on the main thread and stored in a static map from URI to cancel time.
 * onHandleIntent checks that map before starting and after every read, and streams the body into a
 * ".part" file beside the target. It sends PROGRESS at most every 250 ms and renames the part file
 * onto the target only on full success. Failures delete the part file and report ERROR with the
 * exception message.
 */
package com.belridor.kpoplengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, sending the Accept header and refusing the listed MIME
 * types. It answers DOWNLOADING, PROGRESS and then exactly one of DOWNLOADED (with all the
 * request's extras), CANCELLED or ERROR; each broadcast carries FROM_URI and
 * AUDIO_CACHE_FILENAME. A CANCEL cancels the requests for its URI made up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.belridor.kpoplengkap.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.belridor.kpoplengkap.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    // URI -> time of its latest cancel request
    private static final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are recorded at once, on the main thread, so a running download sees them.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
                cancels.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelled = cancels.get(fromUri);
        // A request is cancelled when it was made at or before the latest cancel for its URI. A
        // cancel at 5000 stops requests stamped 4000 or 5000, but a later request stamped 6000
        // downloads again.
        return cancelled != null && timestamp <= cancelled;
    }

    private void send(Intent request, String result, Intent extras) {
        // The result becomes the last part of the action, e.g. "DOWNLOADED".
        Intent reply = new Intent("com.belridor.kpoplengkap.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            reply.putExtras(extras);
        // Put last, so FROM_URI and AUDIO_CACHE_FILENAME always come from the request, even when
        // extras holds other values for them.
        reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Without a TIMESTAMP the request is stamped with the current time, so only a cancel
        // stamped at that time or later stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        // TO_PATH goes with DOWNLOADING and PROGRESS; DOWNLOADED instead carries all the request's
        // extras.
        Intent pathExtra = new Intent().putExtra(EXTRA + "TO_PATH", toPath);
        if (fromUri == null || toPath == null) {
            send(intent, "ERROR", null);
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            send(intent, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // An existing file counts as already downloaded unless OVERWRITE is set, and then no
        // connection is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(intent, "DOWNLOADED", intent);
            return;
        }
        send(intent, "DOWNLOADING", pathExtra);
        // Writing to a separate part file means the file at toPath only ever appears complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" is compared, lowercased: "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg", so listed types must be lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + " " + fromUri);
            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long loaded = 0, lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per buffer, so a cancel takes effect within one read.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    loaded += n;
                    long now = SystemClock.uptimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; after that, one
                    // PROGRESS per 250 ms of uptime at most.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        send(intent, "PROGRESS", new Intent(pathExtra)
                                .putExtra(EXTRA + "PROGRESS_BYTES", loaded)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(intent, "CANCELLED", null);
            } else if (part.renameTo(target)) {
                send(intent, "DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // The part file is removed on every failure, including the HTTP status and
            // content-type rejections thrown above.
            part.delete();
            send(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
