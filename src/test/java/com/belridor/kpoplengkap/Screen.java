/*
 * Wraps one audio activity that Robolectric builds and resumes, and reads and acts on its rows,
 * views and menus as a user would. Every action ends with one pump of the host, so intents the
 * screen started reach their services and posted work runs before the test checks anything.
 */
package com.belridor.kpoplengkap;

import android.app.Activity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives one audio screen in tests the way a user does: taps, long presses, menus.
 */
final class Screen {

    final Host host;
    final ActivityController<? extends AndromoActivity> controller;
    final AndromoActivity activity;

    Screen(Host host, Class<? extends AndromoActivity> type) {
        this.host = host;
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        // Rows may appear only after setup, so this waits until the first one is laid out.
        host.runUntil(() -> rows().getChildCount() > 0);
    }

    RecyclerView rows() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * position counts laid-out child views, not adapter positions, so it matches only while every
     * row is on screen.
     */
    String rowTitle(int position) {
        return ((TextView) rows().getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // One pump pass delivers whatever the click started.
        host.runUntil(() -> true);
    }

    void tapRow(int position) {
        rows().getChildAt(position).performClick();
        host.runUntil(() -> true);
    }

    /** Long-presses a row and picks the context menu entry of the group. */
    void pickFromRowMenu(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        rows().getChildAt(position).createContextMenu(menu);
        MenuItem chosen = null;
        // When several items share the group the last one wins; none at all fails the test.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                chosen = menu.getItem(i);
        if (chosen == null)
            throw new AssertionError("no entry of group " + group);
        activity.onContextItemSelected(chosen);
        host.runUntil(() -> true);
    }

    /** The options menu as the toolbar shows it. */
    Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        // Creating and then preparing makes the checked states reflect the activity's current
        // modes.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    void pickFromMenu(int id) {
        // findItem yields null for an id that the prepared menu lacks.
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        host.runUntil(() -> true);
    }
}
