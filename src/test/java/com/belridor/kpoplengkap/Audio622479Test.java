/*
 * Tests the Audio622479 screen, whose playlist is built from files that a local MusicServer serves
 * out of a temporary copy of two stub tracks. A test can add a file there and see it appear. The
 * screen drives its playlist manager through started-service intents, and managerGot scans
 * host.startedServices for an action with the MANAGER prefix. The status stored in the manager's
 * SharedPreferences and the saved JSON file decide whether a screen expands, loads or saves.
 */
package com.belridor.kpoplengkap;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class Audio622479Test {

    /**
     * Prefix of the manager's action names; managerGot appends EXPAND, LOAD or SAVE to it.
     */
    private static final String MANAGER = "com.belridor.kpoplengkap.Audio622479.PlaylistManager.action.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    private File music;
    private MusicServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        music = folder.newFolder("music");
        // Tracks are copied into a temporary folder so a test that adds files never changes
        // stubs/music.
        for (String name : new String[]{"neon-heart.wav", "seoul-nights.wav"})
            Files.copy(new File("stubs/music", name).toPath(), new File(music, name).toPath());
        server = MusicServer.start(music, MusicServer.DEFAULT_PORT);
        service = host.player();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean managerGot(String action) {
        for (Intent intent : host.startedServices)
            if ((MANAGER + action).equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void firstOpenExpandsAndSavesThenASecondOpenLoadsTheSavedList() {
        Screen screen = new Screen(host, Audio622479.class);
        assertTrue(managerGot("EXPAND"));
        assertEquals("neon-heart", screen.rowTitle(0));
        // Only once the JSON file exists does a second screen load the saved list instead of
        // expanding again.
        host.runUntil(() -> host.context.getFileStreamPath("Audio622479_playlist.json").exists());

        // Clearing the recorded starts leaves only what the second screen sends for the next
        // asserts.
        host.startedServices.clear();
        Screen second = new Screen(host, Audio622479.class);
        assertTrue(managerGot("LOAD"));
        assertFalse(managerGot("EXPAND"));
        assertEquals(2, second.rows().getChildCount());
    }

    @Test
    public void refreshExpandsAgainAndTheRowsFollowTheChangedPlaylist() throws Exception {
        Screen screen = new Screen(host, Audio622479.class);
        screen.tapRow(1);
        // The new file's row lands at index 0, pushing the two existing tracks down one row each.
        Files.copy(new File(music, "neon-heart.wav").toPath(), new File(music, "autumn-leaves.wav").toPath());
        MenuItem refresh = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the playlist is rebuilt and
        // collapses once the rows are updated.
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> screen.rows().getChildCount() == 3);
        assertEquals("autumn-leaves", screen.rowTitle(0));
        host.runUntil(() -> !refresh.isActionViewExpanded());
        // the playing track moved from row 1 to row 2 and stays the current one
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("seoul-nights", service.getCurrentItem().title);
        // The current track's row is the one drawn bold.
        assertTrue(bold(screen, 2));
        assertFalse(bold(screen, 1));
    }

    /**
     * True only for a title whose typeface style is exactly BOLD; a null typeface counts as not
     * bold.
     */
    private static boolean bold(Screen screen, int row) {
        Typeface typeface = ((TextView) screen.rows().getChildAt(row).findViewById(R.id.title)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    @Test
    public void trackInfoShowsTheTagsOrTheTitleOnly() {
        String url = "http://localhost:8089/seoul-nights.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        Screen screen = new Screen(host, Audio622479.class);
        // Row 1 has stubbed tags. Row 0 has none, so its dialog shows the title only and
        // trackInfoArtist stays empty.
        screen.pickFromRowMenu(1, 6);
        Audio619802Test.awaitInfoDialog(host);
        assertEquals("seoul-nights", Audio619802Test.dialogText(R.id.title_text));
        assertEquals("Stub Artist", Audio619802Test.dialogText(R.id.artist_text));

        // the host prepares a managed dialog only when it first creates it, so a new screen
        screen = new Screen(host, Audio622479.class);
        screen.pickFromRowMenu(0, 6);
        Audio619802Test.awaitInfoDialog(host);
        assertEquals("neon-heart", Audio619802Test.dialogText(R.id.title_text));
        assertFalse(Audio619802Test.dialogText(R.id.artist_text).equals("Stub Artist"));
        assertFalse(((Audio622479) screen.activity).trackInfoArtist.length() > 0);
    }

    @Test
    public void leavingSavesThePlaylistUnlessTheManagerIsBusy() {
        Screen screen = new Screen(host, Audio622479.class);
        // Waiting for SAVED means the first expansion has finished before the screen is left.
        host.runUntil(() -> Audio622479_PlaylistManager.readStatus(host.context) == PlaylistStatus.SAVED);
        host.startedServices.clear();
        // Leaving the screen with the manager idle sends a SAVE.
        screen.controller.pause().stop();
        host.runUntil(() -> true);
        assertTrue(managerGot("SAVE"));

        screen.controller.start().resume();
        // With EXPANDING stored as the manager's status, leaving the screen sends no SAVE.
        host.context.getSharedPreferences("com.belridor.kpoplengkap.Audio622479.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        host.startedServices.clear();
        screen.controller.pause().stop();
        assertFalse(managerGot("SAVE"));
    }
}
