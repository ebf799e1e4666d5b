/*
 * Exercises the DashClock extension by playing its host: it binds the extension service,
 * initialises it with a recording host, asks for an update and returns whatever is published.
 * setUp saves Paris but not Tokyo. The chosen-city preference can therefore switch between the
 * current location and Paris, while Tokyo is only reached through Device.locate. Expected values
 * come from asking CustomWeatherProvider for the same city's conditions. The last test checks the
 * settings screen that picks the city.
 */
package com.renlenix.weather.dashclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.renlenix.weather.Device;
import com.renlenix.weather.R;
import com.renlenix.weather.StandIn;
import com.renlenix.weather.activities.Main;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.Observation;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DashClockTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Both cities are looked up before each test, but only paris is saved, so the settings list
	 * offers it alone beside the current-location entry.
	 */
	private City tokyo;
	private City paris;

	@Before
	public void setUp() throws Exception {
		StandIn.setVersionDocument(1, "");
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		DbHelper db = new DbHelper(app);
		tokyo = db.search("Tokyo", 1).get(0);
		paris = db.search("Paris", 1).get(0);
		db.setSaved(paris.getId(), true);
		db.close();
	}

	/** The DashClock host's part: binds, initialises, asks for an update and takes what is published. */
	private ExtensionData update() throws Exception {
		// A one-slot array lets the anonymous host hand the published data back to this method.
		final ExtensionData[] published = new ExtensionData[1];
		// Only publishUpdate records anything; the other host callbacks are accepted and ignored.
		IExtensionHost host = new IExtensionHost.Stub() {
			@Override
			public void publishUpdate(ExtensionData data) {
				published[0] = data;
			}

			@Override
			public void addWatchContentUris(String[] uris) {
			}

			@Override
			public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
			}

			@Override
			public void removeAllWatchContentUris() {
			}
		};
		EyeInSkyDashClockExtension service = Robolectric.buildService(EyeInSkyDashClockExtension.class).create().get();
		// The binder from onBind is wrapped by IExtension.Stub.asInterface, so the calls below go
		// through the same AIDL interface a host uses.
		IExtension extension = IExtension.Stub.asInterface(service.onBind(new Intent("com.google.android.apps.dashclock.Extension")));
		extension.onInitialize(host, false);
		extension.onUpdate(1);
		// Waits at most 100 rounds of 50 ms, about 5 seconds, idling the main looper so posted
		// work can publish. The method returns null if nothing was published, and the service is
		// destroyed either way.
		for (int i = 0; i < 100 && published[0] == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		service.onDestroy();
		return published[0];
	}

	@Test
	public void publishesTheCurrentLocationsWeatherThenTheChosenCitys() throws Exception {
		// Puts the device near Tokyo. With no city chosen yet, the expected values are taken from
		// Tokyo's conditions.
		Device.locate(35.6, 139.7);
		ExtensionData data = update();
		Observation o = new CustomWeatherProvider().getCurrentConditions(tokyo.getLocationId(), app, true).getObservations().get(0);
		// The int cast truncates, so 12.7 gives "12°".
		int temp = (int) o.getTemperature().floatValue();
		assertTrue(data.visible());
		assertEquals(temp + "°", data.status());
		// The expanded title keeps only the description's text before its first period, so "Light
		// rain. Cool" with 12.7 gives "12° — Light rain".
		assertEquals(temp + "° — " + o.getDesciption().substring(0, o.getDesciption().indexOf('.')), data.expandedTitle());
		assertEquals("Tokyo, Japan", data.expandedBody());
		// Any of these eight drawables is accepted, rather than one exact icon.
		assertTrue(Arrays.asList(R.drawable.climacons_light_1, R.drawable.climacons_light_4, R.drawable.climacons_light_11,
				R.drawable.climacons_light_26, R.drawable.climacons_light_29, R.drawable.climacons_light_33,
				R.drawable.climacons_light_34, R.drawable.climacons_light_39).contains(data.icon()));
		assertEquals(Main.class.getName(), data.clickIntent().getComponent().getClassName());
		// The click intent carries the city's database id, not its provider location id.
		assertEquals(tokyo.getId(), data.clickIntent().getIntExtra("extra_location_id", -1));

		// Choosing Paris by id and switching the temperature units changes both the city and the
		// conversion on the next update.
		prefs.edit().putString(DashClockSettingsActivity.PREFERENCE_DASHCLOCK_LOCATION, "" + paris.getId())
				.putString("com_renlenix_weather_temperature_units", "\u534e\u6c0f\u5ea6").commit();
		data = update();
		float celsius = new CustomWeatherProvider().getCurrentConditions(paris.getLocationId(), app, true).getObservations().get(0).getTemperature();
		// Fahrenheit is computed from the float and then truncated, so 10.5 °C gives 50.9 and
		// "50°".
		assertEquals((int) (celsius * 9 / 5 + 32) + "°", data.status());
		assertEquals("Paris, France", data.expandedBody());
		assertEquals(paris.getId(), data.clickIntent().getIntExtra("extra_location_id", -1));

		// A description without a period is shown whole.
		StandIn.editCachedAnswers(app, " description=\"([^\".]*)\\.[^\"]*\"", " description=\"$1\"");
		// The regex rewrite keeps each description attribute only up to its first period.
		// Refetching the same cached answers then yields a description with no period at all.
		String plain = new CustomWeatherProvider().getCurrentConditions(paris.getLocationId(), app, true).getObservations().get(0).getDesciption();
		assertFalse(plain.contains("."));
		data = update();
		assertTrue(data.visible());
		// With no period present, the whole description must follow the separator rather than
		// being cut.
		assertTrue(data.expandedTitle().endsWith("° — " + plain));
	}

	@Test
	public void hidesWithoutACityOrWithoutAnAnswer() throws Exception {
		// No location is set in this test and no city is chosen, so the update must be marked not
		// visible.
		assertFalse(update().visible());

		prefs.edit().putString(DashClockSettingsActivity.PREFERENCE_DASHCLOCK_LOCATION, "" + paris.getId()).commit();
		// A stored version listing the installed one as bad stops every fetch, so there is no answer.
		prefs.edit().putInt("com_renlenix_weather_latest_version", 1).putString("com_renlenix_weather_bad_versions", "1")
				.putLong("com_renlenix_weather_upgrade_last_check_time", System.currentTimeMillis()).commit();
		assertFalse(update().visible());
	}

	@Test
	public void settingsListTheCitiesAndShowTheChosenOne() {
		DashClockSettingsActivity settings = Robolectric.buildActivity(DashClockSettingsActivity.class).setup().get();
		ListPreference location = (ListPreference) settings.findPreference(DashClockSettingsActivity.PREFERENCE_DASHCLOCK_LOCATION);
		// The entries are turned into strings because ListPreference returns CharSequences. The
		// list must hold the current-location entry followed only by saved cities, so unsaved
		// Tokyo is absent.
		assertEquals(Arrays.asList("当前位置", "Paris, France"), Arrays.asList(location.getEntries()).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
		assertEquals("当前位置", location.getSummary());
		// The default stored value "-2" selects the current-location entry and its summary.
		assertEquals("-2", location.getValue());
		location.setValue("" + paris.getId());
		// setValue alone has to update the summary to the chosen city.
		assertEquals("Paris, France", location.getSummary());

		// The "more settings" preference is expected to start Main.
		settings.findPreference(DashClockSettingsActivity.PREFERENCE_DASHCLOCK_MORE_SETTINGS).performClick(settings.getPreferenceScreen());
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
	}
}
