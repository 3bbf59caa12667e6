/*
 * Builds the launcher list: each entry of TITLES is resolved to its text and shown as a plain row,
 * and tapping position n starts the activity at SCREENS[n]. Both arrays are read by the same
 * index, so they must hold one screen per position, in the same order.
 */
package com.velroria.lagucinta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the audio screens by their titles and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity {
    /** The audio screens, in the order they are listed. */
    static final Class<?>[] SCREENS = {Audio272891.class, Audio272938.class, Audio273033.class, Audio273211.class, Audio273214.class, Audio273313.class, Audio273454.class, Audio273464.class, Audio273469.class, Audio273479.class};
    /**
     * String resources of the row labels, one per entry of SCREENS and in the same order; a tap on
     * position 3 opens SCREENS[3], so an extra title here would throw
     * ArrayIndexOutOfBoundsException when tapped.
     */
    static final int[] TITLES = {R.string.Audio272891_activity_title, R.string.Audio272938_activity_title, R.string.Audio273033_activity_title, R.string.Audio273211_activity_title, R.string.Audio273214_activity_title, R.string.Audio273313_activity_title, R.string.Audio273454_activity_title, R.string.Audio273464_activity_title, R.string.Audio273469_activity_title, R.string.Audio273479_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById call, which searches the views this layout inflates.
        setContentView(R.layout.activity_000);
        setSupportActionBar(findViewById(R.id.toolbar));
        List<String> titles = new ArrayList<>();
        for (int title : TITLES) {
            titles.add(getString(title));
        }
        ListView list = findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(Activity000.this, SCREENS[position]));
            }
        });
    }
}
