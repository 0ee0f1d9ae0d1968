/*
 * The screen behaviour shared by the app's activities. onCreate lets the subclass set its layout,
 * then, if the toolbar is enabled, installs it and shows the Up arrow when isParentReachable says
 * so. onPostCreate reports a blank toolbar colour and queues onDelayedAdLoad for a later
 * main-thread turn. Up in the options menu finds the parent through findParentClass, which walks
 * getParentClassNamesArray; ParentChecker uses the same walk and caches its answer per class.
 */
package com.belridor.kpoplengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of the app's screens: it sets the content view through {@link #setContentView()},
 * sets up the toolbar, and navigates Up to the parent screen named by
 * {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to; the answer is kept per screen.
     */
    public static class ParentChecker {
        /**
         * The map is static, so answers are kept for the life of the process and shared by every
         * instance of a class. Two threads that miss at once compute the same value, and the later
         * put only overwrites it.
         */
        private static final Map<String, Boolean> reachable = new ConcurrentHashMap<String, Boolean>();

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String name = activity.getClass().getName();
            Boolean result = reachable.get(name);
            if (result == null) {
                result = activity.findParentClass() != null;
                reachable.put(name, result);
            }
            return result;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's colours for the screen to match, -1 for none; called once the screen is
     * created.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, because the toolbar exists only once the subclass has
        // set its layout.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the screen with no support action bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // no header image gives a swatch
        onToolbarSwatchReady(-1, -1);
        // Posting instead of calling directly puts ad loading off until the current main-thread
        // message, the creation pass, has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Called once, after the screen is created, to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            // CLEAR_TOP with SINGLE_TOP returns to the existing parent instance and drops the
            // screens above it, instead of stacking a new copy. Detail screens and roots only
            // finish, which goes back to whatever screen lies beneath.
            if (!isDetailActivity() && parent != null)
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The first entry that names another activity; none when this screen is the root.
    private Class<?> findParentClass() {
        // Entries are tried in order. For example '.Activity000' gets the package name put in
        // front of it. Reaching this screen's own name ends the search with none, and names that
        // don't load or aren't activities are skipped.
        for (String entry : getParentClassNamesArray()) {
            String name = entry.startsWith(".") ? getPackageName() + entry : entry;
            if (name.equals(getClass().getName()))
                return null;
            try {
                Class<?> type = Class.forName(name);
                if (Activity.class.isAssignableFrom(type))
                    return type;
            } catch (ClassNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }
}
