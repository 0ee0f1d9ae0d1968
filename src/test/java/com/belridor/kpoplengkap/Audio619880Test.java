/*
 * Covers track info on the Audio619880 screen in three cases. The first is a live stream row whose
 * status page comes from MusicServer, and the second is the same row with no server running. The
 * third is a remote file row whose tags are stubbed by URL. lookUp opens a row's menu, waits for
 * the info dialog through the Audio619802Test helpers, and returns the activity. Tests then read
 * fields such as trackInfoShoutcast and lastFailedUrl from it.
 */
package com.belridor.kpoplengkap;

import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class Audio619880Test {

    private final Host host = new Host();

    @Before
    public void setUp() {
        host.player();
    }

    private Audio619880 lookUp(Screen screen, int row) {
        screen.pickFromRowMenu(row, 6);
        Audio619802Test.awaitInfoDialog(host);
        return (Audio619880) screen.activity;
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        MusicServer server = MusicServer.start(new File("stubs/music"), MusicServer.DEFAULT_PORT);
        try {
            // The server only has to answer the lookup; the dialog text is read after it is
            // stopped.
            lookUp(new Screen(host, Audio619880.class), 2);
        } finally {
            server.stop();
        }
        assertEquals("K-Pop Radio", Audio619802Test.dialogText(R.id.title_text));
        String status = Audio619802Test.dialogText(R.id.shoutcast_text);
        // The status shows the server reporting no listeners, and the text still ends with the
        // bitrate line.
        assertTrue(status, status.contains("Listeners: 0 (0 unique)"));
        assertTrue(status, status.contains("Peak listeners: 0"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void aFailedStatusPageShowsTheTitleOnlyAndIsNotFetchedAgain() throws Exception {
        Screen screen = new Screen(host, Audio619880.class);
        Audio619880 activity = lookUp(screen, 2);
        assertEquals("K-Pop Radio", Audio619802Test.dialogText(R.id.title_text));
        // With no server, the status field ends up empty and the stream's URL is kept as the last
        // failed one.
        assertEquals("", activity.trackInfoShoutcast);
        assertEquals("http://localhost:8089/stream", activity.lastFailedUrl);

        MusicServer server = MusicServer.start(new File("stubs/music"), MusicServer.DEFAULT_PORT);
        try {
            // Resetting the field to null lets the wait see the second lookup finish. It comes
            // back empty although a server now answers, so the failed URL is not fetched again.
            activity.trackInfoShoutcast = null;
            screen.pickFromRowMenu(2, 6);
            host.runUntil(() -> activity.trackInfoShoutcast != null);
        } finally {
            server.stop();
        }
        assertEquals("", activity.trackInfoShoutcast);
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        String url = "http://localhost:8089/neon-heart.wav";
        // Tags are keyed by the remote URL, the source the retriever reads for a remote row, and
        // the remaining text comes from the playlist.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        lookUp(new Screen(host, Audio619880.class), 1);
        assertEquals("Neon Heart", Audio619802Test.dialogText(R.id.title_text));
        assertEquals("Stub Artist", Audio619802Test.dialogText(R.id.artist_text));
        assertEquals("Stub Album", Audio619802Test.dialogText(R.id.album_text));
        assertEquals("A remote track", Audio619802Test.dialogText(R.id.description_text));
    }
}
