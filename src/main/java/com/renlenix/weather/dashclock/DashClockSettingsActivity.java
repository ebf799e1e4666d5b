/*
 * Lets the user choose which location the DashClock weather extension shows, and offers a second
 * preference that opens the main app. On each resume it rebuilds the choice list. The list is a
 * fixed current-location entry followed by the cities read from the database. It fills the
 * ListPreference with their display names and string ids, and shows the chosen city's name as the
 * summary. While resumed it listens for changes to the location key so the summary follows each
 * new pick. The listener is registered in onResume and removed in onPause, so those two calls must
 * stay paired.
 */
package com.renlenix.weather.dashclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.renlenix.weather.activities.Main;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class DashClockSettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Key that stores the chosen city id as a decimal string; the extension reads the same key to
	 * decide which city to show.
	 */
	public final static String PREFERENCE_DASHCLOCK_LOCATION = "com_renlenix_weather_dashclock_location";
	public final static String PREFERENCE_DASHCLOCK_MORE_SETTINGS = "com_renlenix_weather_dashclock_more_settings";
	private ListPreference locationPref;
	private Preference moreSettingsPref;
	/**
	 * Choice list rebuilt in onResume; position i here is position i in both the entries and
	 * entry-values arrays, and getCityName searches it for the summary.
	 */
	private List<City> cities;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_dashclock);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.locationPref = (ListPreference) findPreference(PREFERENCE_DASHCLOCK_LOCATION);
		this.moreSettingsPref = findPreference(PREFERENCE_DASHCLOCK_MORE_SETTINGS);
		moreSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(DashClockSettingsActivity.this,
						Main.class);
				// Main is started in its own task instead of being stacked on this settings
				// screen; returning true marks the click as handled.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume rather than once in onCreate, so cities saved or removed in the
		// app in the meantime show up here.
		this.cities = new ArrayList<City>();
		// Id -2 stands for the device's current location
		City currentCity = new City();
		currentCity.setId(Main.CURRENT_LOCATION_CODE);
		currentCity.setName("当前位置");
		cities.add(currentCity);
		List<City> savedCities = getSavedCities();
		cities.addAll(savedCities);
		// Entries and values are built from the same list in the same order, so each label lines
		// up with its id.
		this.locationPref.setEntries(getLocationEntries());
		this.locationPref.setEntryValues(getLocationEntryValues());

		SharedPreferences sharedPreferences = getPreferenceScreen()
				.getSharedPreferences();
		// Set before the listener is registered, so the summary is right even when nothing changes
		// while the screen is open.
		updateLocationSummary(sharedPreferences);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	private void updateLocationSummary(SharedPreferences sharedPreferences) {
		String cityIdString = sharedPreferences.getString(
				PREFERENCE_DASHCLOCK_LOCATION,
				"-2");
		// Values written through this list come from Integer.toString of a city id, so they parse
		// back to that id.
		int cityId = Integer.parseInt(cityIdString);
		String cityName = getCityName(cityId);
		this.locationPref.setSummary(cityName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	private String getCityName(int id) {
		for (City city : cities) {
			if (city.getId() == id) {
				return city.getDisplayName();
			}
		}

		// An id that is no longer in the list, for example a saved city deleted after it was
		// chosen, leaves the summary empty.
		return "";
	}

	private CharSequence[] getLocationEntries() {
		CharSequence[] res = new CharSequence[cities.size()];

		for (int i = 0; i < cities.size(); i++) {
			City city = cities.get(i);
			res[i] = city.getDisplayName();
		}

		return res;
	}

	private CharSequence[] getLocationEntryValues() {
		CharSequence[] res = new CharSequence[cities.size()];

		for (int i = 0; i < cities.size(); i++) {
			City city = cities.get(i);
			res[i] = Integer.toString(city.getId());
		}

		return res;
	}

	private List<City> getSavedCities() {
		// A helper is opened and closed for each lookup, so no database handle outlives this call.
		DbHelper db = new DbHelper(this);
		List<City> cities = db.getSavedCities();
		db.close();
		return cities;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Up just finishes this screen, returning to whatever opened it instead of launching a
			// parent activity.
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the location key affects the summary; changes to other keys are ignored.
		if (key.equals(PREFERENCE_DASHCLOCK_LOCATION)) {
			updateLocationSummary(sharedPreferences);
		}
	}
}
