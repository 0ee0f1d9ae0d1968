/*
 * Tests the track lookups: Downloader fetches a stream's live status and reports to a
 * TrackListener, while TrackLoadTask and AssetTagTask read tags from a file path or an asset
 * descriptor. Every callback is appended to calls, so each test can assert the exact sequence of
 * calls and their values. A failed lookup first reports the URL with an error code and then still
 * delivers an empty TrackInfoResult, which is why lookUp waits for a result as the last call. Tag
 * tests seed Robolectric's ShadowMediaMetadataRetriever with metadata for one data source; a
 * source with nothing registered yields null details.
 */
package com.belridor.kpoplengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    /**
     * Holds "url code" strings for failures, TrackInfoResult objects, or TrackDetails and null
     * from the tag tasks, in the order they arrive.
     */
    private final List<Object> calls = new ArrayList<>();

    private final Downloader.TrackListener listener = new Downloader.TrackListener() {
        @Override
        public void onFailure(String url, int errorCode) {
            calls.add(url + " " + errorCode);
        }

        @Override
        public void onTrackInfo(TrackInfoResult result) {
            calls.add(result);
        }
    };

    private void lookUp(String url) {
        new Downloader(listener).execute(url);
        // Waiting only for a non-empty list would stop after the failure string and miss the empty
        // result that follows it.
        host.runUntil(() -> calls.size() > 0 && calls.get(calls.size() - 1) instanceof TrackInfoResult);
    }

    @Test
    public void liveStreamStatusComesFromTheServer() throws Exception {
        MusicServer server = MusicServer.start(new File("stubs/music"), 0);
        try (InputStream stream = new URL(server.url("stream")).openStream()) {
            // Reading 100 bytes before the lookup, with the connection still open, makes this test
            // one connected listener. So current, unique and peak listeners all show 1.
            stream.read(new byte[100]);
            lookUp(server.url("stream"));
        } finally {
            server.stop();
        }
        TrackInfoResult result = (TrackInfoResult) calls.get(0);
        assertEquals(1, result.online);
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.uniqueListeners);
        assertEquals(1, result.peakListeners);
        assertEquals(MusicServer.MAX_LISTENERS, result.maxListeners);
        assertEquals(MusicServer.BITRATE, result.bitrate);
        // The stream sets the title to the file it is sending, without its extension, so
        // neon-heart.wav shows as neon-heart.
        assertEquals("neon-heart", result.getDescription());
    }

    @Test
    public void aPageThatIsNoStatusLineOrNoServerFailsWithItsCode() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path returns a page with no status line in it, so the lookup's parse fails.
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Welcome</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String url = "http://localhost:" + page.getAddress().getPort() + "/stream";
        try {
            lookUp(url);
        } finally {
            page.stop(0);
        }
        // -3 marks a reply that could not be parsed, and the empty result still follows it.
        assertEquals(List.of(url + " -3", TrackInfoResult.empty()), calls);

        int port;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connection itself fails and is reported as -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        calls.clear();
        lookUp("http://localhost:" + port + "/stream");
        assertEquals(List.of("http://localhost:" + port + "/stream -1", TrackInfoResult.empty()), calls);
    }

    private void tag(DataSource source) {
        // The shadow returns these values only to a retriever whose data source equals this one.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    private TrackDetails awaitDetails() {
        host.runUntil(() -> calls.size() > 0);
        // A null first call is returned as null rather than failing the cast.
        return (TrackDetails) calls.get(0);
    }

    @Test
    public void tagsOfAFileAndOfAnAssetOrNoneReadable() throws Exception {
        tag(DataSource.toDataSource("/music/song.mp3"));
        new TrackLoadTask(calls::add).execute("/music/song.mp3");
        TrackDetails details = awaitDetails();
        assertEquals("Song", details.title);
        assertEquals("Artist", details.artist);
        assertEquals("Album", details.album);
        assertEquals("2024", details.year);

        calls.clear();
        AssetFileDescriptor asset = host.context.getAssets().openFd("audio619802/morning-tone.wav");
        // The key is the asset's descriptor, start offset and length, so the task must read
        // exactly that region for its tags to be found.
        tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        new AssetTagTask(calls::add).execute(asset);
        assertEquals("Album", awaitDetails().album);

        calls.clear();
        new TrackLoadTask(calls::add).execute("/music/untagged.mp3");
        host.runUntil(() -> calls.size() > 0);
        // No metadata was registered for this path, so the task reports null, not details with
        // empty fields.
        assertNull(calls.get(0));
    }

    @Test
    public void aCancelledLookupCallsNothing() throws Exception {
        MusicServer server = MusicServer.start(new File("stubs/music"), 0);
        try {
            Downloader downloader = new Downloader(listener);
            downloader.execute(server.url("stream"));
            // Cancelling right after execute; the sleep gives the background work time to finish.
            // Idling the main looper then runs anything it posted, so an empty list proves no
            // callback fires after cancel.
            downloader.cancel(true);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
        assertTrue(calls.isEmpty());
    }

    @Test
    public void statusLineRules() {
        // The HTML tags are stripped. The fields are current listeners, status, peak, max, unique
        // listeners, bitrate and title, so here current is 2, peak 10, max 100 and unique 3. The
        // title is everything after the sixth comma, so commas inside it are kept.
        TrackInfoResult result = TrackInfoResult.parse("<html><body>2,1,10,100,3,128,Artist - Song, with comma</body></html>");
        assertEquals(2, result.currentListeners);
        assertEquals(3, result.uniqueListeners);
        assertEquals(100, result.maxListeners);
        assertEquals("Artist - Song, with comma", result.getDescription());
        // With exactly six fields the title is empty; with five the parse gives null, and so do
        // non-numeric fields.
        assertEquals("", TrackInfoResult.parse("2,1,10,100,3,128").getDescription());
        assertNull(TrackInfoResult.parse("2,1,10,100,3"));
        assertNull(TrackInfoResult.parse("a,b,c,d,e,f,g"));
    }
}
