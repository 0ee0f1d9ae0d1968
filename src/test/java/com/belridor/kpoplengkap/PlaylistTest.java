/*
 * Checks Playlist on its own: how advance and previous move the current index under each repeat
 * mode, that shuffling keeps the current item and then visits every item once, which resource
 * arrays count as expandable, and that PlaylistLoader writes a playlist and reads it back with its
 * state while failing on malformed or missing files.
 */
package com.belridor.kpoplengkap;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Three items a, b and c under the id list.
     */
    private Playlist three() {
        return PlaylistManagerTest.playlist("list", "a", "b", "c");
    }

    @Test
    public void advanceAndPreviousAtTheEnds() {
        Playlist playlist = three();
        playlist.setCurrentIndex(2);
        // With the default repeat mode, a track ending on the last item returns false and the
        // index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual advance from the last item wraps to 0 and returns true.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Going back from the first item stays at 0 when nothing repeats.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeating one track keeps index 0 when a track ends, while a manual advance still moves
        // on to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // Repeating all wraps backwards too: from 0, previous goes to 2, and a track ending at 2
        // goes on to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndPlaysEveryItemOnce() {
        Playlist playlist = three();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 1 leaves index 1 current.
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Each advance must land on an index not yet played, and the loop ends when advance
        // returns false after the last one.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(3, played.size());
    }

    @Test
    public void onlyAPlaylistEntryMakesTheArraysExpandable() {
        // Of these three pairs of arrays, only the first holds a playlist entry.
        assertTrue(Playlist.isExpandable(context, R.array.Audio622479_track_types, R.array.Audio622479_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio619802_track_types, R.array.Audio619802_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio619880_track_types, R.array.Audio619880_track_files));
        // An empty type with an .M3U path and a query counts, so the check ignores the extension's
        // case and the query string.
        assertTrue(Playlist.PlaylistExpander.isPlaylistEntry("", "http://h/list.M3U?x=1"));
        // An explicit audio type wins over an .m3u path.
        assertFalse(Playlist.PlaylistExpander.isPlaylistEntry("audio", "http://h/list.m3u"));
    }

    @Test
    public void savedPlaylistReadsBackAndAMalformedFileFails() throws Exception {
        Playlist playlist = three();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.getItem(0).artist = "Artist";
        new Playlist.PlaylistLoader(playlist).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        // load reads the file and readPlaylist builds the playlist from it, restoring the current
        // index, the repeat mode and item fields.
        Playlist read = loader.readPlaylist(context);
        assertTrue(playlist.isEqualTo(read));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Artist", read.getItem(0).artist);
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(context, "bad.json");
        // A malformed file does not throw; the loader marks itself failed instead.
        assertTrue(bad.hasFailed());
        // A missing file, by contrast, makes load throw FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(context, "none.json"));
    }
}
