/*
 * Opens a MediaMetadataRetriever on the given source in doInBackground and reads four tags from
 * it. Any failure gives null, and the retriever is always released. onPostExecute hands the
 * result, null included, to the listener.
 */
package com.belridor.kpoplengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its file path or URL.
 */
public final class TrackLoadTask extends PendingTrackTask<String, TrackDetails> {

    private final TrackDetailsListener listener;

    public TrackLoadTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String source = params[0];
            // URLs use the overload with a header map, here empty, while other sources are passed
            // as local paths.
            if (source.startsWith("http://") || source.startsWith("https://"))
                retriever.setDataSource(source, new HashMap<String, String>());
            else
                retriever.setDataSource(source);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure, so the retriever is freed exactly once.
            release(retriever);
        }
    }

    /**
     * The title, artist, album and year tags, or null when there is none of them.
     */
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Only when all four tags are absent; a single tag is enough for a result.
        if (title == null && artist == null && album == null && year == null)
            return null;
        return new TrackDetails(title, artist, album, year);
    }

    // release() declares IOException from API 29 on
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onDetails(details);
    }
}
