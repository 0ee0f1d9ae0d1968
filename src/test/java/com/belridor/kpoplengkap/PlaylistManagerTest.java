/*
 * Drives the two playlist manager services through start intents sent by Host and checks their
 * local broadcasts. Loading reads a saved playlist file and reports it as loaded, or as not loaded
 * with a status for stale, missing or unreadable files. Expanding builds a playlist from a
 * screen's array resources, hands it to the player service and can save it, and a cancel ends an
 * expansion. Tests that need remote entries start the stub music server, and tearDown stops it.
 */
package com.belridor.kpoplengkap;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built from these prefixes; the two managers differ in prefix,
     * while both read extras under the shared prefix below.
     */
    private static final String M80 = "com.belridor.kpoplengkap.Audio619880.PlaylistManager.";
    private static final String M79 = "com.belridor.kpoplengkap.Audio622479.PlaylistManager.";
    private static final String EXTRA = "com.belridor.kpoplengkap.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Set only by tests that need the stub music server; tearDown stops it only when set.
     */
    private MusicServer server;

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /**
     * Shared with PlaylistTest: each uri becomes an audio item titled "Title " plus the uri, and
     * the id is set after construction.
     */
    static Playlist playlist(String id, String... uris) {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris)
            items.add(new AudioItem(uri, "Title " + uri, "", AudioItem.Kind.AUDIO));
        Playlist playlist = new Playlist(items);
        playlist.id = id;
        return playlist;
    }

    /**
     * Clearing first makes index 0 this load's own reply; the wait ends on any broadcast, so the
     * test must listen to both the loaded and the not-loaded action.
     */
    private Intent load(String filename, long maxAge) {
        host.broadcasts.clear();
        host.start(new Intent(M80 + "action.LOAD", null, host.context, Audio619880_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.runUntil(() -> !host.broadcasts.isEmpty());
        return host.broadcasts.get(0);
    }

    @Test
    public void loadGivesTheSavedPlaylistUnlessItIsStaleOrMissing() throws Exception {
        host.listen(M80 + "broadcast.PLAYLIST_LOADED", M80 + "broadcast.PLAYLIST_NOT_LOADED");
        Playlist saved = playlist("Audio619880/list", "http://h/a.mp3", "http://h/b.mp3");
        new Playlist.PlaylistLoader(saved).save(host.context, "Audio619880_playlist.json");

        // A maximum age of one day (86400000 ms) keeps a file saved moments ago fresh.
        Intent loaded = load("Audio619880_playlist.json", 86400000L);
        assertEquals(M80 + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio619880/list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(saved.isEqualTo(Audio619880_PlaylistManager.getCurrentPlaylist()));

        // Sleeping 20 ms makes the file older than the 10 ms limit below, so the same file now
        // comes back STALE.
        Thread.sleep(20);
        Intent stale = load("Audio619880_playlist.json", 10L);
        assertEquals(M80 + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A missing file gives NOT_FOUND, and a file that does not parse as a playlist gives
        // ERROR_LOADING.
        assertEquals("NOT_FOUND", load("missing.json", 0L).getStringExtra(EXTRA + "STATUS"));
        writeFile("junk.json", "no playlist");
        assertEquals("ERROR_LOADING", load("junk.json", 0L).getStringExtra(EXTRA + "STATUS"));
    }

    private void writeFile(String name, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, the app's private file storage that the loader reads from.
        try (OutputStream out = host.context.openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void aFileThatHoldsNoPlaylistEndsTheLoadInError() throws Exception {
        host.listen(M79 + "broadcast.PLAYLIST_NOT_LOADED");
        writeFile("Audio622479_playlist.json", "no playlist");
        // Builds the load intent through the manager's own factory instead of by hand.
        host.start(Audio622479_PlaylistManager.createLoadIntent(host.context, "Audio622479_playlist.json"));
        assertEquals("ERROR_LOADING", host.await(M79 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A failed load must leave the manager idle, not still marked as loading or expanding.
        assertFalse(Audio622479_PlaylistManager.isLoadingOrExpanding(host.context));
    }

    @Test
    public void expandHandsTheExpandedPlaylistToThePlayer() {
        // The player is made bindable first so the manager can hand it the expanded playlist.
        AudioService player = host.player();
        host.listen(M80 + "broadcast.PLAYLIST_EXPANDED");
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(host.context);
        template.id = "Audio619880/list";
        // The current playlist holds only the id; the expansion fills it from the four array
        // resources.
        Audio619880_PlaylistManager.setCurrentPlaylist(template.build());
        host.start(new Intent(M80 + "action.EXPAND", null, host.context, Audio619880_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio619880_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio619880_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio619880_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio619880_track_types));
        host.await(M80 + "broadcast.PLAYLIST_EXPANDED");
        // This screen's arrays hold three tracks, so the player ends with three items.
        assertEquals(3, player.getPlaylist().size());
    }

    private Intent expand() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(host.context);
        template.id = "Audio622479/list";
        Audio622479_PlaylistManager.setLoadedPlaylist(template.build());
        // Besides the four arrays, the filename and the save flag make the manager write the
        // result once it has expanded.
        Intent intent = new Intent(M79 + "action.EXPAND", null, host.context, Audio622479_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio622479_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio622479_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio622479_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio622479_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio622479_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.start(intent);
        return intent;
    }

    @Test
    public void expandFetchesTheM3uFromTheServerAndSavesTheResult() throws Exception {
        // This screen's arrays hold a playlist entry, so the expansion fetches its M3U from this
        // server.
        server = MusicServer.start(new File("stubs/music"), MusicServer.DEFAULT_PORT);
        AudioService player = host.player();
        host.listen(M79 + "broadcast.PLAYLIST_EXPANDED", M79 + "broadcast.PLAYLIST_SAVED");
        expand();
        assertEquals("Audio622479/list", host.await(M79 + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio622479_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, expanded.size());
        // The player holds the very object the manager keeps, not a copy.
        assertSame(expanded, player.getPlaylist());
        assertEquals("http://localhost:8089/neon-heart.wav", expanded.getItem(0).uri);
        assertEquals("seoul-nights", expanded.getItem(1).title);
        // Saving is reported after the expansion, by its own broadcast, and leaves the file in
        // private storage.
        host.await(M79 + "broadcast.PLAYLIST_SAVED");
        assertTrue(host.context.getFileStreamPath("Audio622479_playlist.json").exists());
    }

    @Test
    public void cancelEndsAnExpansionWithoutAResult() throws Exception {
        server = MusicServer.start(new File("stubs/music"), MusicServer.DEFAULT_PORT);
        host.listen(M79 + "broadcast.PLAYLIST_EXPANDED", M79 + "broadcast.ERROR");
        expand();
        // The cancel goes out before the host has pumped the looper at all; the expected result is
        // an ERROR broadcast with CANCELLED_EXPANDING and no EXPANDED broadcast.
        host.start(new Intent(M79 + "action.CANCEL", null, host.context, Audio622479_PlaylistManager.class));
        assertEquals("CANCELLED_EXPANDING", host.await(M79 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(host.find(M79 + "broadcast.PLAYLIST_EXPANDED"));
    }
}
