/*
 * Drives SetRingtoneService under Robolectric: each test starts it with an AudioItem, an asset
 * folder and a RingtoneManager type, then waits for the first broadcast and checks whether it is
 * the set action or the error action. On success, fileOf follows the default-sound URI for that
 * type into MediaStore and reads the DATA column to find the written file. That file must sit in
 * the public directory matching the type and have the full length of the source. Remote items come
 * from an in-process MusicServer on a free port, which is stopped before the later assertions.
 */
package com.belridor.kpoplengkap;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and broadcast action is the service's class name, a dot, and a suffix.
     */
    private static final String PREFIX = "com.belridor.kpoplengkap.SetRingtoneService.";

    /**
     * JUnit builds a new instance for each test, so every test starts with its own host and an
     * empty broadcast list.
     */
    private final Host host = new Host().listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

    private String set(AudioItem item, String folder, int type) {
        host.start(new Intent(host.context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type));
        // This blocks until at least one broadcast arrives, and only the first is returned. A test
        // that calls set twice must clear the broadcasts in between.
        host.runUntil(() -> !host.broadcasts.isEmpty());
        return host.broadcasts.get(0).getAction();
    }

    private static AudioItem item(String uri) {
        // In these tests the URI is either a file name inside the folder passed with it or a full
        // URL with an empty folder.
        return new AudioItem(uri, "Tone", "", AudioItem.Kind.AUDIO);
    }

    @Test
    public void anAssetBecomesTheRingtone() {
        assertEquals(PREFIX + "RINGTONE_SET", set(item("morning-tone.wav"), "audio619802", RingtoneManager.TYPE_RINGTONE));
        File file = fileOf(RingtoneManager.TYPE_RINGTONE);
        assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
        // 8044 bytes means the whole sound was copied, not just a part of it.
        assertEquals(8044, file.length());
    }

    // the file of the default sound's MediaStore entry
    private File fileOf(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.context, type);
        try (Cursor row = host.context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // This asserts a row exists, so a missing MediaStore entry fails here with a clear
            // message rather than later in getString.
            assertTrue(row.moveToFirst());
            return new File(row.getString(0));
        }
    }

    @Test
    public void aRemoteTrackBecomesTheAlarm() throws Exception {
        MusicServer server = MusicServer.start(new File("stubs/music"), 0);
        try {
            assertEquals(PREFIX + "RINGTONE_SET", set(item(server.url("neon-heart.wav")), "", RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop();
        }
        assertEquals(Environment.DIRECTORY_ALARMS, fileOf(RingtoneManager.TYPE_ALARM).getParentFile().getName());
        assertEquals(8044, fileOf(RingtoneManager.TYPE_ALARM).length());
    }

    @Test
    public void anUnreadableTrackChangesNothing() throws Exception {
        assertEquals(PREFIX + "ERROR", set(item("missing.wav"), "audio619802", RingtoneManager.TYPE_NOTIFICATION));
        MusicServer server = MusicServer.start(new File("stubs/music"), 0);
        // Without this clear, the second set would return the first call's ERROR again.
        host.broadcasts.clear();
        try {
            assertEquals(PREFIX + "ERROR", set(item(server.url("missing.wav")), "", RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            server.stop();
        }
        // Neither failed call may leave a default behind, so the notification URI is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
