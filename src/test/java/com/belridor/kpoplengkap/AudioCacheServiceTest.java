/*
 * Exercises AudioCacheService against a MusicServer on port 0, serving a 40000-byte song.mp3 and
 * an HTML page from a temporary folder. Commands go in as started-service intents with a FROM_URI
 * extra, and replies are read from the broadcasts the Host listens for. boundService reaches the
 * instance through the binder's serviceRef, while other calls go straight to the service object.
 * registerCache runs before each Host builds the service.
 */
package com.belridor.kpoplengkap;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the reply broadcasts; each test appends DOWNLOADED, ERROR, SAVED and so on.
     */
    private static final String BROADCAST = "com.belridor.kpoplengkap.AudioCache.broadcast.";
    /**
     * Prefix of the extras on both the command intents and the replies.
     */
    private static final String EXTRA = "com.belridor.kpoplengkap.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        File music = folder.newFolder("music");
        // 40000 zero bytes, a size the download test checks on the cached file.
        Files.write(new File(music, "song.mp3").toPath(), new byte[40000]);
        Files.write(new File(music, "page.html").toPath(), "<html></html>".getBytes());
        server = MusicServer.start(music, 0);
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new Host().listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "CANCELLED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(String action, String uri) {
        host.start(new Intent("com.belridor.kpoplengkap.AudioCache.action." + action, null, host.context,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }

    private AudioCacheService boundService() {
        // onBind returns a ServiceBinder whose serviceRef holds the service instance.
        return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
    }

    private String downloadSong() {
        String uri = server.url("song.mp3");
        send("DOWNLOAD", uri);
        // Blocks until the DOWNLOADED broadcast arrives, so callers can read the cache straight
        // away.
        host.await(BROADCAST + "DOWNLOADED");
        return uri;
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndAnswersAlreadyInCacheAfterwards() {
        String uri = downloadSong();
        Intent done = host.find(BROADCAST + "DOWNLOADED");
        File file = new File(done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
        // The file lands in an audio_cache folder under the app's files directory with all 40000
        // bytes. The item is marked DOWNLOADED and flagged.
        assertEquals(new File(host.context.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(40000, file.length());
        CacheItem item = boundService().getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.flagged);

        send("DOWNLOAD", uri);
        // A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the same path.
        assertEquals(file.getPath(), host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadOfAnHtmlPageOrAMissingFileIsAnError() {
        // Both the HTML page and the missing file must end in an ERROR broadcast that names the
        // URI and carries a message. Their state must be ERROR, and neither the target file nor
        // its ".part" file may remain.
        for (String uri : new String[]{server.url("page.html"), server.url("missing.mp3")}) {
            host.broadcasts.clear();
            send("DOWNLOAD", uri);
            Intent error = host.await(BROADCAST + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            File path = new File(service.getItemPath(uri));
            assertFalse(path.exists());
            assertFalse(new File(path + ".part").exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = server.url("stream");
        // The download is started through the bound instance, which returns true here, and must
        // reach DOWNLOADING before cancelDownload is called.
        assertTrue(boundService().download(uri, false, false, null));
        host.runUntil(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        host.runUntil(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // Once cancelled, the item is CANCELLED and no file is left at its path.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String uri = downloadSong();
        File file = new File(service.getItemPath(uri));
        send("DELETE", uri);
        Intent deleted = host.await(BROADCAST + "DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // Deleting clears the item's flag along with the file.
        assertFalse(service.getItem(uri).flagged);
    }

    @Test
    public void savedCacheComesBackInANewServiceInstance() throws Exception {
        service.selectFile("audio_cache.dat");
        host.await(BROADCAST + "ERROR"); // no file to load yet
        service.setItemFlag("http://x/a.mp3", true);
        service.setItemPriority("http://x/a.mp3", 1234);
        host.start(new Intent("com.belridor.kpoplengkap.AudioCache.action.SAVE_CACHE", null, host.context,
                AudioCacheService.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        // a change while the save runs is still unsaved after it
        Thread.sleep(5);
        // This change is made after the save was sent. The ONLY_IF_CHANGED save below must
        // therefore still write and broadcast SAVED.
        service.setItemState("http://x/b.mp3", CacheItem.CacheState.QUEUED);
        host.await(BROADCAST + "SAVED");
        host.broadcasts.clear();
        host.start(new Intent("com.belridor.kpoplengkap.AudioCache.action.SAVE_CACHE", null, host.context,
                AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await(BROADCAST + "SAVED");

        // a new process: nothing registered, a new service
        AudioCacheService.registerCache("audio_cache.dat", null);
        Host next = new Host().listen(BROADCAST + "LOADED");
        AudioCacheService restarted = next.service(AudioCacheService.class);
        // Selecting the same file in a fresh service loads it, restoring the flag and priority
        // 1234.
        restarted.selectFile("audio_cache.dat");
        next.await(BROADCAST + "LOADED");
        CacheItem item = restarted.getItem("http://x/a.mp3");
        assertTrue(item.flagged);
        assertEquals(1234, item.priority);
    }

    @Test
    public void mergeAndDeleteJoinsAnOlderCacheFileOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setHasFile("http://x/old.mp3", true);
        File oldFile = host.context.getFileStreamPath("Audio619880_cache.dat");
        // The older file is written with AudioCacheMap itself under the name mergeAndDelete is
        // given.
        old.writeTo(oldFile);
        service.setItemState("http://x/new.mp3", CacheItem.CacheState.QUEUED);

        service.mergeAndDelete("Audio619880_cache.dat");
        host.await(BROADCAST + "LOADED");
        // After the merge the old item is flagged, the existing QUEUED item keeps its state, and
        // the old file is deleted.
        host.runUntil(() -> !oldFile.exists());
        assertTrue(service.getItem("http://x/old.mp3").flagged);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://x/new.mp3").state);

        service.mergeAndDelete("Audio619880_cache.dat");
        // With the old file gone, a second call starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
