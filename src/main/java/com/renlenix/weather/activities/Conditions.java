/*
 * Shows current, extended and detailed forecasts as swipeable pages, with an ad banner below. The
 * launching intent must carry the three forecasts as serializable extras plus the index of the
 * page to open; these feed a ConditionsFragmentAdapter. The action bar title follows the selected
 * page through a pager listener. The ad is requested only when no pro version is detected, and its
 * pause, resume and destroy calls track the activity lifecycle.
 */
package com.renlenix.weather.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.renlenix.weather.fragments.adapters.ConditionsFragmentAdapter;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.DetailedForecast;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.util.VersionUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Holds a view pager of current, extended and detailed conditions, and an ad.
 */

public class Conditions extends SherlockFragmentActivity {
	protected static final String TAG = Conditions.class.getName();

	/**
	 * Keys the caller uses to pass the three forecasts and the index of the first page to show.
	 */
	public static final String EXTRA_CURRENT_CONDITIONS   = "extra_current_conditions";
	public static final String EXTRA_DETAILED_CONDITIONS = "extra_detailed_conditions";
	public static final String EXTRA_EXTENDED_CONDITIONS = "extra_extended_conditions";
	public static final String EXTRA_INDEX 				  = "extra_index";

	private ConditionsFragmentAdapter mAdapter;
	private ViewPager mPager;

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.conditions_layout);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		adView = (AdView) findViewById(R.id.ad);

		if(!VersionUtils.isProVersionPresent(this)) {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("629D2F76C72BD8FFD4168A6BA53915C6")
					.addTestDevice("E413933E5EA56E578F4B951B69694B04")
					.build();
			adView.loadAd(adRequest);
		}

		// A missing index extra reads as 0, the first page.
		Bundle args = getIntent().getExtras();

		CurrentConditions currentConditions = (CurrentConditions) args.getSerializable(EXTRA_CURRENT_CONDITIONS);
		DetailedForecast detailedConditions = (DetailedForecast) args.getSerializable(EXTRA_DETAILED_CONDITIONS);
		ExtendedForecast extendedConditions = (ExtendedForecast) args.getSerializable(EXTRA_EXTENDED_CONDITIONS);
		int index = args.getInt(EXTRA_INDEX);

		mAdapter = new ConditionsFragmentAdapter(getSupportFragmentManager(),
				currentConditions,
				extendedConditions,
				detailedConditions);
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setPageMargin(1);
		mPager.setPageMarginDrawable(R.drawable.page_margin);
		mPager.setAdapter(mAdapter);
		// The listener is attached only afterwards, so the opening page's title is set by hand on
		// the next line rather than through onPageSelected.
		mPager.setCurrentItem(index);
		getSupportActionBar().setTitle(mAdapter.getTitle(index));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setTitle(mAdapter.getTitle(position));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Don't care here.
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Don't care here.
			}
		});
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
		// The ad view is paused before the superclass call, resumed after it, and destroyed before
		// teardown, so it stays idle while the activity is in the background.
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
