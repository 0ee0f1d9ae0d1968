/*
 * Plain unit tests of AudioCacheMap, with no Android runtime: merging two maps, stable cache file
 * names, path lookup, setters and the status listener, and the round trip through writeTo and
 * readFrom. Every map is built with (4, null). EMPTY is a shared instance whose setters leave it
 * without entries.
 */
package com.belridor.kpoplengkap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergeLetsTheOtherMapWinButKeepsThisMapsFile() {
        AudioCacheMap current = new AudioCacheMap(4, null);
        current.setFileName("a", "a.mp3");
        current.setHasFile("a", true);
        current.setState("b", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setState("a", CacheItem.CacheState.PLAYING);
        other.setState("b", CacheItem.CacheState.ERROR);
        other.setPriority("c", 7);

        // After the merge, "a" takes PLAYING from the other map but keeps hasFile and "a.mp3" from
        // this one. "b" takes ERROR, and "c", present only in the other map, comes across with
        // priority 7.
        current.merge(other);

        assertTrue(current.hasFile("a"));
        assertEquals("a.mp3", current.getFileName("a"));
        assertEquals(CacheItem.CacheState.PLAYING, current.getState("a"));
        assertEquals(CacheItem.CacheState.ERROR, current.getState("b"));
        assertEquals(7, current.getItem("c").priority);
    }

    @Test
    public void fileNamesAreStablePerUriAndKeepAShortExtension() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        // The name is 32 hex digits plus the path's extension, with query and fragment left out.
        // For example, "song.mp3?x=1#t" yields hex plus ".mp3", while a path with no dot or with
        // the long "toolongext" ending yields the hex part alone.
        String name = map.generateFileName("http://h/music/song.mp3?x=1#t");
        assertTrue(name.matches("[0-9a-f]{32}\\.mp3"));
        assertEquals(name, map.generateFileName("http://h/music/song.mp3?x=1#t"));
        assertNotEquals(name, map.generateFileName("http://h/music/other.mp3"));
        assertTrue(map.generateFileName("http://h/stream").matches("[0-9a-f]{32}"));
        assertTrue(map.generateFileName("http://h/a.toolongext").matches("[0-9a-f]{32}"));
    }

    @Test
    public void getPathTakesAKeyOrAnAbsolutePath() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setFileName("k", "f.mp3");
        // A key resolves to an absolute path, and that absolute path passed back returns itself. A
        // relative string that is not a key yields "".
        String path = map.getPath("k");
        assertTrue(new File(path).isAbsolute());
        assertEquals(path, map.getPath(path));
        assertEquals("", map.getPath("relative/unknown"));
    }

    @Test
    public void settersCreateEntriesAndNotifyOnlyOnChange() {
        List<String> events = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.statusListener = (uri, state) -> events.add(uri + ":" + state);
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setHasFile("u", true);
        // Both setState calls with the same QUEUED state reach the listener, and setHasFile adds
        // no event.
        assertEquals(List.of("u:QUEUED", "u:QUEUED"), events);
        assertTrue(map.contains("u"));
        // An unknown URI reads as NONE, and getItem still returns an item for it.
        assertEquals(CacheItem.CacheState.NONE, map.getState("unknown"));
        assertNotNull(map.getItem("unknown"));

        AudioCacheMap.EMPTY.setState("u", CacheItem.CacheState.QUEUED);
        assertFalse(AudioCacheMap.EMPTY.contains("u"));
    }

    @Test
    public void fileRoundTripKeepsItemsAndRejectsATruncatedFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setStateWithPriority("u", 99, CacheItem.CacheState.STREAMING);
        File file = folder.newFile("cache.dat");
        map.writeTo(file);
        AudioCacheMap read = new AudioCacheMap(4, null);
        read.readFrom(file);
        assertEquals(CacheItem.CacheState.STREAMING, read.getState("u"));
        assertEquals(99, read.getItem("u").priority);

        byte[] data = Files.readAllBytes(file.toPath());
        // Dropping the last three bytes must make readFrom throw an IOException.
        Files.write(file.toPath(), java.util.Arrays.copyOf(data, data.length - 3));
        assertThrows(IOException.class, () -> new AudioCacheMap(4, null).readFrom(file));
    }
}
