/*
 * The launcher list. onCreate turns the TITLES string resources into the rows of a simple list,
 * and tapping a row starts the screen in SCREENS at the same position.
 */
package com.belridor.kpoplengkap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's root screen: lists the audio screens and opens the one tapped.
 */
public class Activity000 extends ListActivity {

    /**
     * SCREENS runs parallel to TITLES: the row showing title i opens entry i, so the two arrays
     * must keep the same length and order.
     */
    private static final Class<?>[] SCREENS = {Audio619802.class, Audio619880.class, Audio622479.class};
    private static final int[] TITLES = {R.string.Audio619802_activity_title, R.string.Audio619880_activity_title,
            R.string.Audio622479_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
