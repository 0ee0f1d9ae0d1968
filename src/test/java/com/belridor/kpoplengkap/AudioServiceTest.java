/*
 * Drives AudioService through intents carrying a TRACK_INDEX extra and reads its states from
 * recorded STATE_CHANGED broadcasts. The player shadow makes every source last 1000 ms, so
 * finishTrack, which idles the main looper for 1100 ms, plays one track to its end. send idles the
 * main looper after each intent, so queued player callbacks run before the asserts.
 */
package com.belridor.kpoplengkap;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String STATE_CHANGED = "com.belridor.kpoplengkap.broadcast.STATE_CHANGED";

    private final Host host = new Host();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // the host's player: every track lasts one second
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.listen(STATE_CHANGED);
        service = host.service(AudioService.class);
        // Three tracks at indexes 0 to 2, each with a distinct URI.
        playlist = PlaylistManagerTest.playlist("list", "http://h/0.mp3", "http://h/1.mp3", "http://h/2.mp3");
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        host.start(new Intent(action, null, host.context, AudioService.class)
                .putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX", index));
        // Without idling, prepare and start callbacks queued on the main looper would not have run
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts)
            states.add(intent.getStringExtra("com.belridor.kpoplengkap.extra.STATE"));
        return states;
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playPauseStopNextAndPreviousControlThePlayer() {
        send(service.getPlayAction(), 1);
        // A play command moves through Preparing to Playing, and the now-playing text and 1000 ms
        // duration come from track 1.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("http://h/1.mp3", service.getCurrentItem().uri);
        assertEquals("Title http://h/1.mp3", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        // -1 goes with commands that act on the current track, not a chosen one.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals("http://h/2.mp3", service.getCurrentItem().uri);
        send(service.getPreviousAction(), -1);
        assertEquals("http://h/1.mp3", service.getCurrentItem().uri);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stopping resets position and duration to -1 but keeps the playlist.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // At the end of track 2, ONE_TRACK replays index 2, ALL_TRACKS wraps to index 0, and OFF
        // stops the player.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals("http://h/0.mp3", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfTrackFollowsTheShuffledOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order;
        // Reshuffles until the two tracks after index 0 are not in plain order 1 then 2, so
        // shuffled playback can be told from sequential playback. For example, [2, 1] ends the
        // loop while [1, 2] repeats it.
        do {
            playlist.setCurrentIndex(0);
            playlist.shuffle();
            order = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                order.add(playlist.getCurrentIndex());
            }
        } while (order.equals(List.of(1, 2)));
        send(service.getPlayAction(), 0);
        // Each track end must move to the next index in the recorded order, and the end after the
        // last one must stop playback.
        for (int expected : order) {
            finishTrack();
            assertEquals(expected, playlist.getCurrentIndex());
        }
        finishTrack();
        assertTrue(service.isStopped());
    }
}
