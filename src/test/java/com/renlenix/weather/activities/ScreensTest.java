/*
 * Drives the app's activities under Robolectric and checks what each screen shows or starts. Menu
 * selections, row clicks and list item clicks are made directly on the built activities, and the
 * intent each one starts is read back from the shadow activity. Tests that need weather call
 * StandIn.setVersionDocument first. They then either build Main from a city saved in the database,
 * or pass provider forecasts straight to Conditions and to the list adapters. Background loading
 * is waited on by sleeping and idling the main looper until a fragment, text or drawable appears.
 */
package com.renlenix.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.support.v4.app.ListFragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlenix.weather.Device;
import com.renlenix.weather.R;
import com.renlenix.weather.StandIn;
import com.renlenix.weather.data.WindSpeedUnits;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.fragments.AboutDialogFragment;
import com.renlenix.weather.fragments.ConditionsFragment;
import com.renlenix.weather.fragments.adapters.DetailedForecastAdapter;
import com.renlenix.weather.fragments.adapters.ExtendedForecastAdapter;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.DetailedForecast;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Selects the menu item with the given id on Main and returns the next activity it started, or
	 * null when it started none. Each call consumes that started intent, so consecutive calls only
	 * see their own.
	 */
	private static Intent menu(Main main, int id) {
		main.onMenuItemSelected(0, new RoboMenuItem(id));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void menuOpensScreensAndLinks() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(Locations.class.getName(), menu(main, 0).getComponent().getClassName());
		assertEquals(About.class.getName(), menu(main, 1).getComponent().getClassName());
		assertEquals(IconSets.class.getName(), menu(main, 2).getComponent().getClassName());
		// Item 3 is checked by the data URI it views rather than by a component class, and item 6
		// only by its ACTION_VIEW action.
		assertEquals("market://details?id=com.renlenix.weatherpro", menu(main, 3).getDataString());
		assertEquals(Intent.ACTION_VIEW, menu(main, 6).getAction());
		assertEquals(Preferences.class.getName(), menu(main, 5).getComponent().getClassName());
		// Without an app store the upgrade item does nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// menu returns null here because checkActivities(true), set just above, makes the shadow
		// drop any intent that no installed activity can handle.
		assertNull(menu(main, 3));
	}

	@Test
	public void aboutRowsOpenLinksAndLegalShowsTheLicenceText() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		// The version text only has to end with "1.0", so any label in front of the number may
		// change.
		assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().endsWith("1.0"));
		about.findViewById(R.id.rate).performClick();
		// getNextStartedActivity consumes the rate intent, so the legal click below is checked on
		// its own.
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
		about.findViewById(R.id.legal).performClick();
		assertEquals(Legal.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		// Legal is built separately because the click in About only records the intent and does
		// not launch the activity.
		Legal legal = Robolectric.buildActivity(Legal.class).setup().get();
		assertTrue(((TextView) legal.findViewById(R.id.legal)).getText().length() > 0);

		// Without an app store the store rows do nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about.findViewById(R.id.rate).performClick();
		about.findViewById(R.id.other_apps).performClick();
		// Both clicks come before the single check, so null means that neither row started
		// anything once unresolvable intents are dropped.
		assertNull(shadowOf(about).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsNavigatorAndOverviewAndTheAboutDialog() throws Exception {
		StandIn.setVersionDocument(1, "");
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		// Saves the first "Tokyo" search hit so that Main has a stored city to show. The helper is
		// closed before the activity opens its own.
		db.setSaved(db.search("Tokyo", 1).get(0).getId(), true);
		db.close();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// Polls at most 100 times, 100 ms apart, which is about 10 seconds. Each round idles the
		// main looper so posted work can add the "overview" fragment. The loop ends early once
		// that fragment exists; if it never appears, the asserts below fail.
		for (int i = 0; i < 100 && main.getSupportFragmentManager().findFragmentByTag("overview") == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_1));
		// With the large qualifier the three-panel view is visible and the tabbed panel is gone.
		assertEquals(View.VISIBLE, main.findViewById(R.id.three_panels).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_panel_with_tabs).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.humidity_row).getVisibility());
		// Turning the device keeps the screen and rebuilds its weather for the new orientation.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertSame(main, controller.get());
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(((TextView) main.findViewById(R.id.current_temp)).getText().toString().endsWith("°"));
		// A day opens the detail panel; Back closes it before it leaves.
		main.findViewById(R.id.extended).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		// The "extended" fragment is looked up by tag after idling. The item click at position 1
		// passes the second child row as the clicked view, with id 1.
		ListView days = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("extended")).getListView();
		days.performItemClick(days.getChildAt(1), 1, 1);
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_container_3).getVisibility());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_3) instanceof ConditionsFragment);
		// The first Back only hides container 3 and keeps the activity; the second Back finishes
		// it.
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.fragment_container_3).getVisibility());
		assertTrue(!main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// A fresh Main is built because the previous one is finishing. On the large screen, menu
		// id 1 adds an AboutDialogFragment tagged "about" instead of starting About, and its
		// dialog title is compared with the escaped string.
		main = Robolectric.buildActivity(Main.class).setup().get();
		main.onMenuItemSelected(0, new RoboMenuItem(1));
		main.getSupportFragmentManager().executePendingTransactions();
		AboutDialogFragment about = (AboutDialogFragment) main.getSupportFragmentManager().findFragmentByTag("about");
		assertEquals("\u5173\u4e8e", shadowOf(about.getDialog()).getTitle());
	}

	@Test
	public void conditionsPagesThroughTheDaysWithTheirTitles() throws Exception {
		StandIn.setVersionDocument(1, "");
		// Gets a full extended forecast from the provider for the given zone, so the pager runs on
		// provider data.
		ExtendedForecast ef = new CustomWeatherProvider().getExtendedForecast(RuntimeEnvironment.getApplication(), "Europe/Rome");
		// A chance of rain with neither amounts nor a low temperature.
		Forecast third = ef.getForecasts().get(2);
		// Index 2 is both edited here and passed as extra_index, so the pager opens on the edited
		// day and has to render it with these null fields.
		third.setRainfallProbability(30);
		third.setRainfall(null);
		third.setSnowfall(null);
		third.setLowTemp(null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Conditions.class)
				.putExtra(Conditions.EXTRA_EXTENDED_CONDITIONS, ef).putExtra("extra_index", 2);
		Conditions conditions = Robolectric.buildActivity(Conditions.class, intent).setup().get();
		ViewPager pager = (ViewPager) conditions.findViewById(R.id.pager);
		// The pager is expected to hold 15 pages and to open on the passed index.
		assertEquals(15, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		// The title is the day's date in the pattern "M 月 d 日 E" under the default locale. After
		// paging to 3 it must show that day's date, so the title follows the current page rather
		// than the opening index.
		String title = new SimpleDateFormat("M 月 d 日 E").format(ef.getForecasts().get(2).getDate());
		assertEquals(title, conditions.getSupportActionBar().getTitle());
		pager.setCurrentItem(3);
		assertEquals(new SimpleDateFormat("M 月 d 日 E").format(ef.getForecasts().get(3).getDate()),
				conditions.getSupportActionBar().getTitle());
	}

	@Test
	public void aReusedForecastRowDropsTheIconForAnEntryWithoutOne() throws Exception {
		StandIn.setVersionDocument(1, "");
		Context app = RuntimeEnvironment.getApplication();
		ListView list = new ListView(app);
		IconSet icons = IconSetManager.getCurrentIconSet(app);

		ExtendedForecast ef = new CustomWeatherProvider().getExtendedForecast(app, "Europe/Rome");
		// Entry 1 loses its icon while entry 0 keeps one.
		ef.getForecasts().get(1).setIcon(null);
		ExtendedForecastAdapter days = new ExtendedForecastAdapter(false);
		days.setIconSet(icons);
		days.setWindSpeedUnits(WindSpeedUnits.KMPH);
		days.setForecasts(ef.getForecasts());
		days.setTimezone(ef.getTimezone());
		// Row 0 is created fresh with a null convertView. Its icon is set asynchronously, so the
		// test waits for a drawable before asserting.
		View dayRow = days.getView(0, null, list);
		ImageView dayIcon = (ImageView) dayRow.findViewById(R.id.icon);
		Device.waitFor(() -> dayIcon.getDrawable() != null);
		assertNotNull(dayIcon.getDrawable());
		// Row 0's view is passed back as convertView for entry 1. The adapter must clear the
		// drawable left over from entry 0 instead of keeping it.
		assertNull(((ImageView) days.getView(1, dayRow, list).findViewById(R.id.icon)).getDrawable());

		DetailedForecast df = new CustomWeatherProvider().getDetailedForecast(app, "Europe/Rome");
		df.getForecasts().get(1).setIcon(null);
		DetailedForecastAdapter segments = new DetailedForecastAdapter(false);
		segments.setIconSet(icons);
		segments.setWindSpeedUnits(WindSpeedUnits.KMPH);
		segments.setForecasts(df.getForecasts());
		segments.setTimezone(df.getTimezone());
		// The detailed adapter is checked the same way, with segment forecasts in place of days.
		View segmentRow = segments.getView(0, null, list);
		ImageView segmentIcon = (ImageView) segmentRow.findViewById(R.id.icon);
		Device.waitFor(() -> segmentIcon.getDrawable() != null);
		assertNotNull(segmentIcon.getDrawable());
		assertNull(((ImageView) segments.getView(1, segmentRow, list).findViewById(R.id.icon)).getDrawable());
	}
}
