/*
 * Hosts a LocationsFragment and hands it the id of the city the caller considers current. An ad
 * banner is requested only when no pro version is present. The up arrow finishes the activity, and
 * the ad view's pause, resume and destroy calls are tied to the matching lifecycle callbacks.
 */
package com.renlenix.weather.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.renlenix.weather.fragments.LocationsFragment;
import com.renlenix.weather.util.VersionUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows a list of locations that weather can be requested for.
 */

public class Locations extends SherlockFragmentActivity {
	protected static final String TAG = Locations.class.getName();

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locations_layout);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		adView = (AdView) findViewById(R.id.ad);

		if(!VersionUtils.isProVersionPresent(this)) {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("629D2F76C72BD8FFD4168A6BA53915C6")
					.addTestDevice("E413933E5EA56E578F4B951B69694B04")
					.addTestDevice("D9746F12E6DCC8059CD33EA37CEA1827")
					.build();
			adView.loadAd(adRequest);
		}

		// Without the extra, Main.NO_LOCATION_CODE is passed on, so the fragment still gets a
		// value when no current city is known.
		int currentCityId = getIntent().getIntExtra("extra_current_city_id", Main.NO_LOCATION_CODE);

		LocationsFragment locationsFragment = LocationsFragment.newInstance(currentCityId);
		// Replacing the container's content leaves a recreated activity with one fresh fragment
		// rather than the restored one plus a new one.
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.fragment_container, locationsFragment)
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
