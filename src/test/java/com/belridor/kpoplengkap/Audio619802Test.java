/*
 * Exercises the Audio619802 screen against a local MusicServer serving stubs/music on the default
 * port. The server is started before and stopped after every test, and the AudioService from
 * host.player() is shared by the tests. Tests drive the screen through Screen helpers and read
 * results from the latest dialog Robolectric tracks. dialogText and awaitInfoDialog are static so
 * the Audio619880 and Audio622479 tests reuse them. Tag lookups are stubbed by mapping every file
 * descriptor to one DataSource key and registering metadata under that key.
 */
package com.belridor.kpoplengkap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio619802Test {

    private final Host host = new Host();
    private MusicServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = MusicServer.start(new File("stubs/music"), MusicServer.DEFAULT_PORT);
        service = host.player();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads a TextView from the most recent dialog by id. It fails if no dialog was shown or the
     * view is absent, so callers first wait with awaitInfoDialog.
     */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static Dialog awaitInfoDialog(Host host) {
        // The track-info lookup shows a ProgressDialog first. The wait ends only once a later,
        // non-progress dialog is the latest one and is showing.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndTheStreamsStatus() {
        // the host's tag reader: every packaged asset has these tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Metadata is registered under the same key the transform returns, so any asset opened by
        // descriptor yields these tags.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Screen screen = new Screen(host, Audio619802.class);
        // Row 0 is a packaged asset. Its title and description come from the playlist, and its
        // artist and year come from the stubbed tags.
        screen.pickFromRowMenu(0, 6);
        awaitInfoDialog(host);
        assertEquals("Morning Tone", dialogText(R.id.title_text));
        assertEquals("Stub Artist", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A packaged track", dialogText(R.id.description_text));

        // the host prepares a managed dialog only when it first creates it, so a new screen
        screen = new Screen(host, Audio619802.class);
        // Row 2 is a stream whose status text is built from the MusicServer's reply. Only the
        // start, the listener limit of 32 and the trailing bitrate are pinned.
        screen.pickFromRowMenu(2, 6);
        awaitInfoDialog(host);
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Status: online"));
        assertTrue(status, status.contains("Max listeners: 32"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));

        // Recreating the activity checks that the info dialog is showing again afterwards and
        // still carries the status text it had before.
        screen.controller.recreate();
        host.runUntil(() -> true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(status, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void anAssetLookupRestoredWhileThePlaylistLoadsCarriesOn() {
        // The latch holds the tag lookup inside the descriptor transform, so the screen can be
        // recreated while the lookup is still running. It is released only after the new screen
        // has asked for the dialog.
        CountDownLatch reading = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                reading.await();
            } catch (InterruptedException e) {
                // the lookup of the screen that went away
            }
            return "asset";
        });
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        Screen screen = new Screen(host, Audio619802.class);
        screen.pickFromRowMenu(0, 6);
        // the screen comes back while its playlist manager is loading, so it has no playlist yet
        host.context.getSharedPreferences("com.belridor.kpoplengkap.Audio619802.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Recreation happens while the stored manager status reads LOADING, the state in which the
        // new screen has no playlist to look a row up in.
        screen.controller.recreate();
        // Android shows a restored managed dialog again through onPrepareDialog; the host does not
        screen.controller.get().showDialog(3);
        reading.countDown();
        awaitInfoDialog(host);
        // The artist can only come from the lookup the first screen started, so its result reaches
        // the recreated screen's dialog.
        assertEquals("Stub Artist", dialogText(R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The shared server is stopped so the slow one can bind the same port.
        server.stop();
        // a stream server that answers its status page late
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", MusicServer.DEFAULT_PORT), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            // The body only has to arrive after the cancel; none of its fields are asserted.
            byte[] body = "0,1,0,32,0,128,Late".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            Screen screen = new Screen(host, Audio619802.class);
            screen.pickFromRowMenu(2, 6);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // After the cancel the test waits past the server's one-second delay. The progress
            // dialog must then still be the latest dialog and hidden, meaning the late answer
            // opened no info dialog.
            progress.cancel();
            Thread.sleep(1500);
            host.runUntil(() -> true);
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void shareDescribesTheCurrentRowWhenNothingPlays() {
        Screen screen = new Screen(host, Audio619802.class);
        // Nothing is playing, so the share text names the title of row 0.
        screen.pickFromMenu(R.id.share);
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Listening to Morning Tone", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void modesStoredByAnotherScreenApply() {
        // The modes are written to the AudioActivity preferences file, not this screen's own.
        // Tapping a row must apply them to the service and check repeat-all in the options menu.
        host.context.getSharedPreferences("com.belridor.kpoplengkap.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Screen screen = new Screen(host, Audio619802.class);
        screen.tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void broadcastsAboutAnotherPlaylistAreIgnored() {
        Screen screen = new Screen(host, Audio619802.class);
        Playlist other = PlaylistManagerTest.playlist("other", "http://h/x.mp3");
        // The service now plays a playlist that is not this screen's, so the broadcasts below
        // concern another playlist.
        service.setPlaylist(other);
        LocalBroadcastManager.getInstance(host.context).sendBroadcast(new Intent("com.belridor.kpoplengkap.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.belridor.kpoplengkap.extra.STATE", "Playing"));
        LocalBroadcastManager.getInstance(host.context).sendBroadcast(new Intent("com.belridor.kpoplengkap.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.belridor.kpoplengkap.extra.NOW_PLAYING_TEXT", "Other song"));
        host.runUntil(() -> true);
        // The play button still showing and the title still reading "No track" show that neither
        // the state nor the now-playing text was taken up.
        assertTrue(screen.shown(R.id.play));
        assertEquals("No track", screen.text(R.id.track_title));
    }
}
