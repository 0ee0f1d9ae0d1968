/*
 * Launches the app's entry screen under Robolectric and checks its root list. startApp resolves
 * the launch intent from the package manager, builds that activity through setup, and returns its
 * android.R.id.list view, which both tests read. The second test clicks a row and reads the next
 * started activity from the shadow context.
 */
package com.belridor.kpoplengkap;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Host host = new Host();

    private ListView startApp() throws Exception {
        // The launcher class comes from the manifest's launch intent instead of being named here,
        // so the test follows whichever activity the manifest marks as the entry point.
        Intent launch = host.context.getPackageManager().getLaunchIntentForPackage(host.context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the list's adapter is in place before
        // the view is looked up.
        Activity root = Robolectric.buildActivity(type, launch).setup().get();
        return root.findViewById(android.R.id.list);
    }

    @Test
    public void theRootScreenListsTheThreeAudioScreens() throws Exception {
        ListView list = startApp();
        assertEquals(3, list.getCount());
        assertEquals("K-Pop Hits", list.getItemAtPosition(0));
        assertEquals("K-Pop Online", list.getItemAtPosition(1));
        assertEquals("K-Pop Playlist", list.getItemAtPosition(2));
    }

    @Test
    public void tappingATitleOpensItsScreen() throws Exception {
        ListView list = startApp();
        // Row 2 is "K-Pop Playlist", so the screen it starts must be Audio622479.
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(host.context).getNextStartedActivity();
        assertEquals(Audio622479.class.getName(), started.getComponent().getClassName());
    }
}
