/*
 * Tests Main's screen through launch, city switching, refresh, rotation and prompts. Each test
 * saves cities in the database or sets preferences, builds Main, then idles the looper until
 * fetched weather reaches the views. Expected temperatures are fetched separately from the same
 * server through CustomWeatherProvider. One test swaps CustomWeatherProvider's BASE_URL for a
 * local HttpServer that holds its answers, so an older city's fetch finishes after a newer one.
 * StandIn's version document drives the release-notes and upgrade dialogs.
 */
package com.renlenix.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlenix.weather.R;
import com.renlenix.weather.Device;
import com.renlenix.weather.StandIn;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// StandIn's version file is shared across tests, so each starts from latest_version=1.
		StandIn.setVersionDocument(1, "");
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Marks the top search hit saved, so Main lists saved cities in the order tests call this.
	 */
	private City save(String name) {
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		City c = db.search(name, 1).get(0);
		db.setSaved(c.getId(), true);
		db.close();
		return c;
	}

	/** Lets the fetch threads finish and their results reach the screen. */
	private static void settle(Main main) throws InterruptedException {
		// Runs at least five 100 ms rounds, then until the progress bar is hidden and the
		// temperature has text, for at most about ten seconds; if the layout has no current_temp
		// view, the loop uses all ten.
		View progress = main.findViewById(R.id.progress_bar);
		TextView temp = (TextView) main.findViewById(R.id.current_temp);
		for (int i = 0; i < 100 && (i < 5 || progress.getVisibility() == View.VISIBLE || temp == null || temp.length() == 0); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartWithoutCityShowsNoLocationTextAndReleaseNotesOnce() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_location_text).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
		// Refresh has no city to fetch.
		main.onMenuItemSelected(0, new RoboMenuItem(4));
		assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
		AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(notes);
		assertTrue(notes.isShowing());
		notes.dismiss();
		controller.pause().resume();
		// After dismissal, a pause and resume must not raise a new dialog: the latest is still the
		// same one.
		assertSame(notes, ShadowDialog.getLatestDialog());
	}

	@Test
	public void savedCitiesAreListedAndTheSelectedCitysWeatherIsShown() throws Exception {
		City london = save("London");
		City paris = save("Paris");
		prefs.edit().putInt("com_renlenix_weather_lookup_location_id", paris.getId())
				.putBoolean("com_renlenix_weather_lookup_location_id_is_current", false).commit();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		settle(main);

		assertEquals(2, main.getSupportActionBar().getNavigationItemCount());
		// Paris, saved second and stored as the lookup city, is selected at index 1.
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("当前", pager.getAdapter().getPageTitle(1));
		// The cast truncates toward zero, so 18.7 shows as "18°" and -2.5 as "-2°".
		float parisTemp = new CustomWeatherProvider().getCurrentConditions(paris.getLocationId(), main, true)
				.getObservations().get(0).getTemperature();
		assertEquals((int) parisTemp + "°", text(main.getWindow().getDecorView(), R.id.current_temp));
		// A phone's current page has no room for the large screen's detail rows.
		assertEquals(View.GONE, main.findViewById(R.id.humidity_row).getVisibility());

		main.getSupportActionBar().setSelectedNavigationItem(0);
		settle(main);
		// Selecting a city in the action bar also stores it as the lookup location.
		assertEquals(london.getId(), prefs.getInt("com_renlenix_weather_lookup_location_id", -1));
		float londonTemp = new CustomWeatherProvider().getCurrentConditions(london.getLocationId(), main, true)
				.getObservations().get(0).getTemperature();
		assertEquals((int) londonTemp + "°", text(main.getWindow().getDecorView(), R.id.current_temp));

		// Tapping the current conditions opens Conditions on them.
		main.findViewById(R.id.current_content).performClick();
		Intent conditions = shadowOf(main).getNextStartedActivity();
		assertEquals(Conditions.class.getName(), conditions.getComponent().getClassName());
		// Index 0 opens Conditions on the current conditions; tapping day child 1 below passes
		// index 1.
		assertEquals(0, conditions.getIntExtra("extra_index", -1));
		// Tapping a day opens Conditions on that day.
		((ViewGroup) main.findViewById(R.id.forecasts_content)).getChildAt(1).performClick();
		conditions = shadowOf(main).getNextStartedActivity();
		assertNotNull(conditions.getSerializableExtra(Conditions.EXTRA_EXTENDED_CONDITIONS));
		assertEquals(1, conditions.getIntExtra("extra_index", -1));

		// Refresh fetches again.
		long fetched = prefs.getLong("com_renlenix_weather_last_successful_weather_fetch", 0);
		assertTrue(fetched > 0);
		// Sleeping 5 ms lets the next fetch's timestamp differ from the last one in milliseconds.
		Thread.sleep(5);
		main.onMenuItemSelected(0, new RoboMenuItem(4));
		// Waits up to ten seconds for the fetch timestamp to move.
		for (int i = 0; i < 100 && prefs.getLong("com_renlenix_weather_last_successful_weather_fetch", 0) == fetched; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(prefs.getLong("com_renlenix_weather_last_successful_weather_fetch", 0) > fetched);

		// Turning the device keeps the screen and its weather.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// The same instance survives the change, so Main is not recreated.
		assertSame(main, controller.get());
		settle(main);
		assertEquals((int) londonTemp + "°", text(main.getWindow().getDecorView(), R.id.current_temp));
	}

	@Test
	public void anEarlierFetchThatEndsLastKeepsTheNewerCitysWeather() throws Exception {
		City london = save("London");
		City paris = save("Paris");
		prefs.edit().putInt("com_renlenix_weather_lookup_location_id", paris.getId())
				.putBoolean("com_renlenix_weather_lookup_location_id_is_current", false).commit();
		// A service that holds its answers until released, then gives the stand-in's.
		String base = System.getProperty("weather.base_url");
		// Waits for three requests to reach the held server; release holds every answer until
		// counted down.
		CountDownLatch asked = new CountDownLatch(3);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets each held request block on its own thread instead of queuing behind
		// the first.
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.createContext("/", exchange -> {
			asked.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body;
			// The base URL already has a query string, so the request's query is appended after an
			// ampersand and the server's answer is passed through unchanged.
			try (InputStream in = new URL(base + "&" + exchange.getRequestURI().getRawQuery()).openStream()) {
				body = IOUtils.toByteArray(in);
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		slow.start();
		try {
			ReflectionHelpers.setStaticField(CustomWeatherProvider.class, "BASE_URL",
					"http://127.0.0.1:" + slow.getAddress().getPort() + "/xml?client=test&client_password=test");
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			// Only Paris's initial requests go to the held server; London's fetch, started next,
			// goes straight to the fast one.
			ReflectionHelpers.setStaticField(CustomWeatherProvider.class, "BASE_URL", base);

			main.getSupportActionBar().setSelectedNavigationItem(0);
			View progress = main.findViewById(R.id.progress_bar);
			Device.waitFor(() -> ReflectionHelpers.getField(main, "currentConditions") != null && progress.getVisibility() == View.GONE);
			assertEquals("London", ReflectionHelpers.<CurrentConditions>getField(main, "currentConditions").getCityName());

			// Paris's fetch ends last.
			long fetched = prefs.getLong("com_renlenix_weather_last_successful_weather_fetch", 0);
			release.countDown();
			// The timestamp changes only when Paris's late fetch succeeds; the sleep and idle then
			// let any result posted to the main thread run before the check.
			Device.waitFor(() -> prefs.getLong("com_renlenix_weather_last_successful_weather_fetch", 0) != fetched);
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
			assertEquals("London", ReflectionHelpers.<CurrentConditions>getField(main, "currentConditions").getCityName());
			assertEquals(london.getId(), main.getSelectedCity().getId());
		} finally {
			// Restores the URL and releases the latch even on failure, so held handler threads
			// finish and later tests use the normal server.
			ReflectionHelpers.setStaticField(CustomWeatherProvider.class, "BASE_URL", base);
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void unpaidUpgradeBannerClosesIntoTheAd() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View upgrade = main.findViewById(R.id.upgrade);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		main.findViewById(R.id.upgrade_close).performClick();
		assertEquals(View.GONE, upgrade.getVisibility());
		// Closing the banner hides it and leaves the ad view showing its text.
		assertEquals("Ad", text(main.getWindow().getDecorView(), R.id.ad));
	}

	@Test
	public void newerVersionPromptsOnce() throws Exception {
		StandIn.setVersionDocument(9, "");
		// Notes already shown for version 1 keep the release-notes dialog out of the way.
		prefs.edit().putInt("com_renlenix_weather_notes_shown_for_version_x", 1).commit();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		// Polls up to five seconds for the dialog; its title is compared with the app's escaped
		// update string.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("\u6709\u53ef\u7528\u7684\u66f4\u65b0", shadowOf(prompt).getTitle());
		assertEquals(9, prefs.getInt("com_renlenix_weather_upgrade_shown_for_version_x", -1));
		prompt.dismiss();
		// Clearing the last check time lets the resume check again, so the prompt's absence is due
		// to the version already shown.
		prefs.edit().remove("com_renlenix_weather_upgrade_last_check_time").commit();
		controller.pause().resume();
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		// The latest dialog is still the dismissed one, so version 9 is not prompted twice.
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}
}
