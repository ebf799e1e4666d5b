/*
 * Shows the about screen: it inflates the about layout, enables the up arrow, and lets AboutHookUp
 * wire up the views; tapping up finishes the activity.
 */
package com.renlenix.weather.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.renlenix.weather.fragments.adapters.AboutHookUp;

/**
 * Shows info about the application.
 */

public class About extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The decor view is the window's top-level group, so the hookup can reach every inflated
		// view.
		ViewGroup v  = (ViewGroup) getWindow().getDecorView();
		AboutHookUp.hookup(v, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			
			case android.R.id.home:
				finish();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
