/*
 * Runs the same user tasks on each of three audio screens, each case with a fresh Host, the stub
 * music server and the player service bound with 30 s tracks. Each parameter row gives an activity
 * class, its expected toolbar title and its row titles in order. Each test opens the screen
 * through Screen, taps rows, buttons and menu entries, and checks the player service's state and
 * what the screen shows, along with the toasts, dialogs, started activities, permission requests
 * and service starts the actions produce.
 */
package com.belridor.kpoplengkap;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs the three audio screens share, each on each screen, as a user does them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The {0} pattern names each run by its activity class; only the first two screens have the
     * live radio row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[]{Audio619802.class, "K-Pop Hits", List.of("Morning Tone", "Evening Tone", "K-Pop Radio")},
                new Object[]{Audio619880.class, "K-Pop Online", List.of("Seoul Nights", "Neon Heart", "K-Pop Radio")},
                new Object[]{Audio622479.class, "K-Pop Playlist", List.of("neon-heart", "seoul-nights")});
    }

    private final Class<? extends AndromoActivity> type;
    private final String title;
    private final List<String> rows;
    /**
     * A fresh host per case also resets the local broadcast manager.
     */
    private final Host host = new Host();
    private MusicServer server;
    private AudioService service;

    public ScreenTest(Class<? extends AndromoActivity> type, String title, List<String> rows) {
        this.type = type;
        this.title = title;
        this.rows = rows;
    }

    @Before
    public void setUp() throws Exception {
        server = MusicServer.start(new File("stubs/music"), MusicServer.DEFAULT_PORT);
        // Bound before any screen opens, so the screen connects to this instance and the test can
        // query it.
        service = host.player();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Screen open() {
        return new Screen(host, type);
    }

    @Test
    public void openShowsTheTitleTheRowsAndNoTrack() {
        Screen screen = open();
        assertEquals(title, screen.activity.getSupportActionBar().getTitle());
        // Every row must be laid out at once, since rows are compared by child index.
        assertEquals(rows.size(), screen.rows().getChildCount());
        for (int i = 0; i < rows.size(); i++)
            assertEquals(rows.get(i), screen.rowTitle(i));
        // Before anything plays, the track title reads No track.
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        Screen screen = open();
        screen.tapRow(1);
        assertEquals(rows.get(1), service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals(rows.get(1), screen.text(R.id.track_title));
        // The total time and the seek bar maximum both come from the 30000 ms length that Host
        // gives every track.
        assertEquals("0:30", screen.text(R.id.time_total));
        assertEquals(30000, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(screen.shown(R.id.pause));
        // While playing, pause is shown and play is hidden.
        assertFalse(screen.shown(R.id.play));
    }

    @Test
    public void theButtonsAndTheSeekBarControlPlayback() {
        Screen screen = open();
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.shown(R.id.play));
        screen.click(R.id.play);
        assertTrue(service.isPlaying());
        // Next from row 0 plays row 1, and previous returns to row 0.
        screen.click(R.id.next);
        assertEquals(rows.get(1), service.getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals(rows.get(0), service.getCurrentItem().title);

        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        // The listener is called as a user drag would call it, with fromUser true, at 12000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.runUntil(() -> true);
        assertEquals("0:12", screen.text(R.id.time_current));
        // 12000 ms shows as 0:12 and seeks the service to 12 s, compared in whole seconds.
        assertEquals(12, service.getPosition() / 1000);

        screen.pickFromMenu(R.id.stop);
        assertTrue(service.isStopped());
    }

    private static boolean checked(Menu menu, int id) {
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatModesAreSetShownAndKept() {
        Screen screen = open();
        // The shuffle indicator toggles on and off, each time with a toast and with the matching
        // menu entry checked.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen.optionsMenu(), R.id.shuffle_mode_on));
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen.optionsMenu(), R.id.shuffle_mode_off));

        // The repeat indicator cycles through one track, all tracks, then off.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        screen.pickFromMenu(R.id.shuffle_mode_on);
        screen.pickFromMenu(R.id.repeat_mode_single);
        // After the activity is destroyed, a new screen on the same host must show the modes
        // picked from the menu.
        screen.controller.pause().stop().destroy();
        Menu reopened = open().optionsMenu();
        assertTrue(checked(reopened, R.id.shuffle_mode_on));
        assertTrue(checked(reopened, R.id.repeat_mode_single));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Screen screen = open();
        screen.tapRow(0);
        screen.pickFromMenu(R.id.share);
        // The share menu starts a send intent whose text names the playing track.
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + rows.get(0)));
        // a remote track's URL goes with it
        AudioItem playing = service.getCurrentItem();
        // The text ends with a space and the track's uri exactly when the track is remote.
        assertEquals(playing.isRemote(), shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + playing.uri));

        // Group 4 of a row's menu shares that row, and its send intent may come wrapped in a
        // chooser.
        screen.pickFromRowMenu(1, 4);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + rows.get(1)));
    }

    @Test
    public void settingARingtoneAsksForTheGrantsThenStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        Screen screen = open();
        // Write-settings access is refused first, so the group 1 entry asks in a dialog and then
        // opens the system settings screen for a result.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.pickFromRowMenu(0, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> true);
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With settings access allowed but no storage grant, the group 2 entry requests the
        // storage permission.
        screen.pickFromRowMenu(0, 2);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With both grants and storage mounted, the group 3 entry starts SetRingtoneService with
        // the item, the alarm type and a folder.
        screen.pickFromRowMenu(0, 3);
        // The last delivered start is the one this entry caused.
        Intent started = host.startedServices.get(host.startedServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(rows.get(0), ((AudioItem) started.getParcelableExtra("com.belridor.kpoplengkap.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra("com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_TYPE", 0));
        assertTrue(started.hasExtra("com.belridor.kpoplengkap.SetRingtoneService.AUDIO_FOLDER"));

        // indexOf gives -1 on the screen without a live row, which skips this check.
        int live = rows.indexOf("K-Pop Radio");
        if (live >= 0) {
            // A live stream is refused as an alarm sound, with a toast.
            screen.pickFromRowMenu(live, 3);
            assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void goToCurrentTrackStopAndUp() {
        Screen screen = open();
        screen.pickFromMenu(R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.tapRow(0);
        screen.pickFromMenu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(screen.shown(R.id.play));
        // After stop the title is empty, unlike the No track shown on opening.
        assertEquals("", screen.text(R.id.track_title));

        // The home item navigates up to Activity000 and finishes this activity.
        screen.activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.activity.isFinishing());
    }
}
