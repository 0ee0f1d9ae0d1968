/*
 * Runs as an AsyncTask: doInBackground resolves "/7.html" against the given stream URL and reads
 * at most MAX_BYTES of the reply. It hands that text to TrackInfoResult.parse and records an error
 * code whenever it returns null. onPostExecute then reads that code and the URL, so both fields
 * carry state from the background step to the callback.
 */
package com.belridor.kpoplengkap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's status: fetches /7.html from the stream's server and parses its status
 * line. On failure a TrackListener first gets onFailure with the URL it was given, then the
 * callback gets {@link TrackInfoResult#empty()}.
 */
public final class Downloader extends PendingTrackTask<String, TrackInfoResult> {

    /** Unreachable, an HTTP error, or a malformed URL. */
    public static final int ERROR_IO = -1;
    /** The server did not answer in time. */
    public static final int ERROR_TIMEOUT = -2;
    /** The reply is not a status line. */
    public static final int ERROR_NOT_STATUS = -3;

    private static final int TIMEOUT_MS = 10000;
    // Shoutcast servers send other clients the stream itself, so only this much is read
    private static final int MAX_BYTES = 4096;

    public interface TrackListener extends TrackInfoCallback {
        void onFailure(String url, int errorCode);
    }

    private final TrackInfoCallback callback;
    private String url;
    private int errorCode;

    public Downloader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoResult doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status outside 200–299 counts as an I/O error.
            if (connection.getResponseCode() / 100 != 2) {
                errorCode = ERROR_IO;
                return null;
            }
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            try (InputStream in = connection.getInputStream()) {
                // Reads until the buffer is full or the stream ends; a read that returns 0 also
                // ends the loop.
                for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0; )
                    length += n;
            }
            TrackInfoResult result = TrackInfoResult.parse(new String(buffer, 0, length, StandardCharsets.UTF_8));
            if (result == null)
                errorCode = ERROR_NOT_STATUS;
            return result;
        } catch (SocketTimeoutException e) {
            // Caught before IOException because SocketTimeoutException is a subclass of it.
            errorCode = ERROR_TIMEOUT;
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_IO;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        if (result == null) {
            if (callback instanceof TrackListener)
                ((TrackListener) callback).onFailure(url, errorCode);
            // The callback is always called, with an empty result in place of null.
            result = TrackInfoResult.empty();
        }
        callback.onTrackInfo(result);
    }
}
