/*
 * Shows the titles of the six ringtone screens in a ListView built in code, and starts the screen
 * whose row is tapped. SCREENS and TITLES are parallel arrays indexed by the row position, so they
 * must keep the same length and order.
 */
package com.selririx.ringtonesmobilelegends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Home screen (activity 000): lists the six ringtone screens and opens the tapped one.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String[] SCREENS = {"Audio456069", "Audio456072", "Audio456074",
            "Audio456075", "Audio456076", "Audio456077"};
    private static final int[] TITLES = {R.string.Audio456069_activity_title,
            R.string.Audio456072_activity_title, R.string.Audio456074_activity_title,
            R.string.Audio456075_activity_title, R.string.Audio456076_activity_title,
            R.string.Audio456077_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved from resources once, when the screen is created.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The activity is named by a string under the app's package; for example, row 0 starts
        // Audio456069. That class must be declared in the manifest for startActivity to succeed.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
