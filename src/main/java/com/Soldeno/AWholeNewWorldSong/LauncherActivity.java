/*
 * Builds a plain list of screen titles in code, with no layout file, and starts the screen at the
 * tapped position.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by title and opens the one chosen. The screens name
 * it as their parent, so their Up arrow returns here.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * SCREENS and TITLES are parallel arrays: the title at a position names the screen at the same
     * position, so both must keep the same order and length.
     */
    private static final Class<?>[] SCREENS = {Audio532549.class, Audio532551.class, Audio532552.class};
    private static final int[] TITLES = {R.string.Audio532549_activity_title, R.string.Audio532551_activity_title,
            R.string.Audio532552_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        String[] titles = new String[TITLES.length];
        // Titles are resolved from resources once, when the list is built.
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes SCREENS directly, which relies on the two arrays
                // matching.
                startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
