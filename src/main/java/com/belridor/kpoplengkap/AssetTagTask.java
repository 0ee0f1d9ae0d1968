/*
 * Reads tags in the background for an asset descriptor. It points a MediaMetadataRetriever at the
 * asset's bytes, lets TrackLoadTask.readTags pull out the details, and hands them to the listener,
 * or null on failure.
 */
package com.belridor.kpoplengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset; the task owns the descriptor and closes it.
 */
public final class AssetTagTask extends PendingTrackTask<AssetFileDescriptor, TrackDetails> {

    private final TrackDetailsListener listener;

    public AssetTagTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own bytes within the descriptor's
            // file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects gives null, and that null still reaches the listener.
            return null;
        } finally {
            // This runs on every path, so the retriever and the descriptor are freed even when
            // reading fails.
            TrackLoadTask.release(retriever);
            close(descriptor);
        }
    }

    private static void close(AssetFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onDetails(details);
    }
}
