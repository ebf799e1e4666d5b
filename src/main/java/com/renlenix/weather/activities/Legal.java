/*
 * Displays the open source license text that Google Play services supplies in a single text view,
 * with an up arrow that finishes the activity.
 */
package com.renlenix.weather.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Shows the open source software license info of Google Play services.
 */

public class Legal extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.legal);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView legalView = (TextView) findViewById(R.id.legal);

		// The text is fetched from the Play services library each time the screen is created
		// rather than stored in the layout.
		legalView.setText(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this));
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
