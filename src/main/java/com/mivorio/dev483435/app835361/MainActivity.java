/*
 * Builds the start screen as a plain list of the titles in TITLES, and a tap on a row opens the
 * screen at the same index in SCREENS.
 */
package com.mivorio.dev483435.app835361;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 	The app's start: lists the player screens by their titles and opens the one picked
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * SCREENS and TITLES are parallel arrays: entry i of TITLES labels the screen at entry i of
	 * SCREENS, so both must keep the same length and order.
	 */
	static final Class<?>[] SCREENS = {Audio368266.class, Audio368268.class, Audio368270.class, Audio368271.class,
			Audio368273.class, Audio368277.class, Audio368278.class, Audio368279.class, Audio368285.class,
			Audio368286.class, Audio368288.class, Audio368289.class};
	static final int[] TITLES = {R.string.Audio368266_activity_title, R.string.Audio368268_activity_title,
			R.string.Audio368270_activity_title, R.string.Audio368271_activity_title, R.string.Audio368273_activity_title,
			R.string.Audio368277_activity_title, R.string.Audio368278_activity_title, R.string.Audio368279_activity_title,
			R.string.Audio368285_activity_title, R.string.Audio368286_activity_title, R.string.Audio368288_activity_title,
			R.string.Audio368289_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The resource ids are resolved to strings first because ArrayAdapter shows each element's
		// toString, which for an int id would be the bare number.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		// position is the row index, which is also the index into both arrays; for example,
		// tapping the third row starts Audio368270.
		list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, SCREENS[position])));
		setContentView(list);
	}
}
