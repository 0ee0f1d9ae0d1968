/*
 * Runs the app end to end in one test: with the stub music server up and the player bindable, it
 * opens the launcher activity, then for each text in the tap property finds the first view showing
 * that text, taps it and shows the screen that results. print lets each screen settle for 2 s by
 * pumping the host, prints its visible texts depth first and saves a drawing of its window as a
 * numbered PNG.
 */
package com.belridor.kpoplengkap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, with the stub music server: launches the
 * manifest's launcher activity, taps the views whose texts -Dtap lists (comma separated), prints
 * what each screen shows and writes it to target/screen-N.png.
 * Run: mvn -B test -Dtest=RunApp [-Dtap="K-Pop Hits,Morning Tone"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private final Host host = new Host();
    /**
     * Counts the screens printed, so the first PNG is screen-1.png.
     */
    private int screens;

    @Test
    public void run() throws Exception {
        // The finally block below stops the server even when a tap fails.
        MusicServer server = MusicServer.start(new File("stubs/music"), MusicServer.DEFAULT_PORT);
        try {
            host.player();
            Activity activity = show(host.context.getPackageManager().getLaunchIntentForPackage(host.context.getPackageName()));
            // With no tap property the split yields one empty string, which the check below skips.
            for (String text : System.getProperty("tap", "").split(",")) {
                if (text.trim().isEmpty())
                    continue;
                System.out.println("> tap \"" + text.trim() + "\"");
                tap(find(activity.getWindow().getDecorView(), text.trim()));
                // A tap that starts an activity shows the new screen; otherwise the current one is
                // printed again in its new state.
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = next != null ? show(next) : print(activity);
            }
        } finally {
            server.stop();
        }
    }

    private Activity show(Intent intent) throws Exception {
        // The intent must name its component, and that class must be an activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible before it is printed.
        return print(Robolectric.buildActivity(type, intent).setup().get());
    }

    private Activity print(Activity activity) throws Exception {
        // let the screen settle: services, lookups and the playlist manager
        long settled = System.currentTimeMillis() + 2000;
        // The condition only turns true once 2 s have passed, so the host keeps delivering
        // services and idling the looper for that long.
        host.runUntil(() -> System.currentTimeMillis() > settled);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // A window not yet laid out has zero size, and a bitmap needs at least 1 by 1 pixels,
        // hence the floor of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + (++screens) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(" + png + ")");
        return activity;
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A toolbar prints its title in brackets, and its children are then walked like those of
        // any group, in child order.
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null)
            System.out.println("[" + ((Toolbar) view).getTitle() + "]");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches too;
        // the first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    // A list row is tapped through its list; any other view is clicked, or its clickable parent.
    private static void tap(View view) {
        // Walks from the view up through its parents, stopping when a parent is not a view.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A row's position comes from its list, and performItemClick fires the list's item
            // listener as a real tap would.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            // Otherwise the nearest clickable view, the tapped one included, takes the click.
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        // Also reached when find returned null, since the loop then never runs.
        throw new AssertionError("nothing to tap");
    }
}
