/*
 * Hosts an IconsFragment in the fragment container under an action bar with an up arrow. An ad
 * banner is loaded only when no pro version is found. The ad view's pause, resume and destroy
 * calls follow the activity lifecycle, and tapping up finishes the activity.
 */
package com.renlenix.weather.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.renlenix.weather.fragments.IconsFragment;
import com.renlenix.weather.util.VersionUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows several sets of icons to choose from.
 */

public class IconSets extends SherlockFragmentActivity {

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icon_sets_layout);

		adView = (AdView) findViewById(R.id.ad);

		if(!VersionUtils.isProVersionPresent(this)) {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("629D2F76C72BD8FFD4168A6BA53915C6")
					.addTestDevice("E413933E5EA56E578F4B951B69694B04")
					.addTestDevice("D9746F12E6DCC8059CD33EA37CEA1827")
					.build();
			adView.loadAd(adRequest);
		}

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Add icons fragment
		IconsFragment iconsFragment = IconsFragment.newInstance();
		// Using replace rather than add means that on recreation the fragment restored by the
		// fragment manager is swapped for a fresh one instead of being stacked under it.
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.fragment_container, iconsFragment)
		.commit();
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

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}
}
