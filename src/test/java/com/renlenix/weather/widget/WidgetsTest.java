/*
 * Drives the app's home-screen widgets under Robolectric the way a launcher would. add() creates a
 * widget and opens its configuration activity, confirm() picks a location and presses OK, and
 * runStartedServices() runs the queued WidgetUpdaterService intents and waits for the updater's
 * thread to finish. setUp saves Paris and locates the device at Tokyo's coordinates, so position 0
 * of each location list is the current location, Tokyo, and position 1 is Paris. Updates run on
 * their own thread, so each assertion on widget text first waits with Device.waitFor until the
 * expected value appears in the view held by the shadow AppWidgetManager. The tests cover the
 * configuration screen and its preview, each widget kind's content and tap spots, and the alarm,
 * boot and settings paths that schedule updates.
 */
package com.renlenix.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlenix.weather.AppWidgetHostShadow;
import com.renlenix.weather.Device;
import com.renlenix.weather.R;
import com.renlenix.weather.StandIn;
import com.renlenix.weather.activities.Locations;
import com.renlenix.weather.activities.Main;
import com.renlenix.weather.activities.Preferences;
import com.renlenix.weather.activities.WidgetBridge;
import com.renlenix.weather.activities.WidgetConfigCities;
import com.renlenix.weather.activities.WidgetConfigForecast;
import com.renlenix.weather.activities.WidgetConfigIcon;
import com.renlenix.weather.activities.WidgetConfigTemp;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.custom.data.Observation;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// Native graphics decode the icon files that the widgets show.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	private Application app;
	private SharedPreferences prefs;
	private AppWidgetManager widgets;
	/**
	 * Found by name in setUp; the tests use it as the city that the current location resolves to.
	 */
	private City tokyo;
	/**
	 * Saved in setUp, so it is the one saved city in every location list at first.
	 */
	private City paris;

	@Before
	public void setUp() throws Exception {
		// DELETED is static, so it keeps ids from earlier tests unless it is cleared here.
		AppWidgetHostShadow.DELETED.clear();
		StandIn.setVersionDocument(1, "");
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		widgets = AppWidgetManager.getInstance(app);
		DbHelper db = new DbHelper(app);
		tokyo = db.search("Tokyo", 1).get(0);
		paris = db.search("Paris", 1).get(0);
		// Marking Paris as saved puts it in the configuration spinners right after the current
		// location entry.
		db.setSaved(paris.getId(), true);
		db.close();
		// These coordinates make the current location entry resolve to Tokyo, which the Locations
		// intent's current city id later confirms.
		Device.locate(35.6, 139.7);
	}

	/** The home screen's part: starts the services the app asked for. */
	/**
	 * Runs the updates asked for and waits for the updater's thread to end: until then a view may
	 * still hold a tap intent that the new one has cancelled.
	 */
	private void runStartedServices() throws InterruptedException {
		// Drains the started services queue and runs each intent through a fresh service, calling
		// create and then startCommand with flags 0 and start id 1. It then polls the static
		// sThreadRunning flag, read by reflection, until it is false.
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(WidgetUpdaterService.class, i).create().startCommand(0, 1);
		}
		Device.waitFor(() -> !ReflectionHelpers.<Boolean>getStaticField(WidgetUpdaterService.class, "sThreadRunning"));
	}

	/** The text the home screen shows; "" while the updater thread is replacing the widget's views. */
	private String text(int widgetId, int viewId) {
		// The shadow gives null while the widget has no view, and the method returns "" in that
		// case so waitFor conditions can simply test the text.
		View widget = shadowOf(widgets).getViewFor(widgetId);
		return widget == null ? "" : ((TextView) widget.findViewById(viewId)).getText().toString();
	}

	/** The home screen's part: places a widget and opens its configuration. */
	private <T extends Activity> ActivityController<T> add(Class<? extends AppWidgetProvider> provider, int layout, Class<T> config) {
		// Registering the provider info, including its configure component, gives the widget an
		// entry in the manager, as a launcher would create one.
		int id = shadowOf(widgets).createWidget(provider, layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		info.initialLayout = layout;
		info.configure = new ComponentName(app, config);
		shadowOf(widgets).putWidgetInfo(id, info);
		// The intent carries the widget id the same way a launcher's configure intent does;
		// setup() then takes the activity through create, start and resume.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, config)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(config, configure).setup();
	}

	/** Adds a widget, picks the location at that position of the list, presses OK and runs the update. */
	private <T extends Activity> int place(Class<? extends AppWidgetProvider> provider, int layout, Class<T> config, int locationPosition) throws InterruptedException {
		return confirm(add(provider, layout, config), locationPosition);
	}

	/**
	 * Selects the spinner position and presses OK, then requires RESULT_OK and a finishing
	 * activity. Tearing the activity down afterwards runs the same destroy path that deletes an
	 * unconfirmed widget, so the later checks show that a confirmed widget survives it. The id
	 * comes from the result intent and is -1 if the intent lacks one.
	 */
	private <T extends Activity> int confirm(ActivityController<T> controller, int locationPosition) throws InterruptedException {
		T activity = controller.get();
		((Spinner) activity.findViewById(R.id.locations_spinner)).setSelection(locationPosition);
		activity.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		runStartedServices();
		return shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	}

	private Observation now(City city) throws Exception {
		// Uses a fresh provider; a null answer for the city would fail here with a
		// NullPointerException.
		return new CustomWeatherProvider().getCurrentConditions(city.getLocationId(), app).getObservations().get(0);
	}

	/**
	 * Searches depth first in child order for a TextView whose text matches exactly, and returns
	 * null when none does. EditText is a TextView subclass, so this also finds an input field by
	 * its current content.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void configurationListsLocationsAndThePreviewFollowsEachChange() {
		ActivityController<WidgetConfigTemp> controller = add(WidgetTemp.class, R.layout.widget_temp, WidgetConfigTemp.class);
		WidgetConfigTemp config = controller.get();
		Spinner locations = (Spinner) config.findViewById(R.id.locations_spinner);
		// Entry 0 is the current location entry and entry 1 is the saved city, Paris.
		assertEquals("当前位置", locations.getAdapter().getItem(0));
		assertEquals("Paris, France", locations.getAdapter().getItem(1));
		assertEquals("Climacons Dark", ((Spinner) config.findViewById(R.id.icon_sets_spinner)).getSelectedItem());
		// The temperature widget's configuration hides the arrows option and shows the degrees
		// option.
		assertEquals(View.GONE, config.findViewById(R.id.arrows_checkbox).getVisibility());
		assertEquals(View.VISIBLE, config.findViewById(R.id.degrees_checkbox).getVisibility());

		ViewGroup preview = (ViewGroup) config.findViewById(R.id.container);
		TextView temp = (TextView) preview.getChildAt(0).findViewById(R.id.temp);
		assertTrue(temp.getText().toString().endsWith("°"));
		config.findViewById(R.id.degrees_checkbox).performClick();
		// The temperature view is looked up again after each change because the preview may now
		// hold a new view.
		temp = (TextView) preview.getChildAt(0).findViewById(R.id.temp);
		assertFalse(temp.getText().toString().endsWith("°"));

		// The text colour through the colour picker, alpha included.
		config.findViewById(R.id.text_color_container).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((EditText) find(picker.getWindow().getDecorView(), "#FF444444")).setText("#80FF0000");
		find(picker.getWindow().getDecorView(), "OK").performClick();
		temp = (TextView) preview.getChildAt(0).findViewById(R.id.temp);
		assertEquals(0x80FF0000, temp.getCurrentTextColor());
		assertEquals(0x80FF0000, prefs.getInt("com_renlenix_weather_widget_last_text_color", 0));

		// The add button opens Locations and comes back with the new city.
		DbHelper db = new DbHelper(app);
		City rome = db.search("Rome", 1).get(0);
		config.findViewById(R.id.add_location).performClick();
		Intent locationsScreen = shadowOf(config).getNextStartedActivityForResult().intent;
		assertEquals(Locations.class.getName(), locationsScreen.getComponent().getClassName());
		// The current city id passed to Locations is Tokyo's, matching the location set in setUp.
		assertEquals(tokyo.getId(), locationsScreen.getIntExtra("extra_current_city_id", -1));
		// Rome must be saved before the result arrives so that the rebuilt spinner lists it and
		// can select it.
		db.setSaved(rome.getId(), true);
		db.close();
		shadowOf(config).receiveResult(locationsScreen, Activity.RESULT_OK, new Intent().putExtra("extra_location_id", rome.getId()));
		assertEquals("Rome, Italy", locations.getSelectedItem());

		// Leaving without OK removes the widget.
		int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// Destroying the activity without OK must clear the widget's instantiation flag and hand
		// the id to the host for deletion.
		controller.pause().stop().destroy();
		assertFalse(prefs.getBoolean("com_renlenix_weather_widget_instanciated_prefix" + id, false));
		assertTrue(AppWidgetHostShadow.DELETED.contains(id));
	}

	@Test
	public void tempWidgetShowsItsCitysTemperatureAndItsSpotsWork() throws Exception {
		// The device turns while the new widget is being configured.
		ActivityController<WidgetConfigTemp> controller = add(WidgetTemp.class, R.layout.widget_temp, WidgetConfigTemp.class);
		WidgetConfigTemp config = controller.get();
		// Configuration handles the orientation change itself, so the same activity instance
		// remains.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertSame(config, controller.get());
		// A change it does not handle makes the screen anew, and the new widget stays.
		RuntimeEnvironment.setQualifiers("+night");
		controller.configurationChange();
		assertNotSame(config, controller.get());
		int id = confirm(controller, 1);
		assertFalse(AppWidgetHostShadow.DELETED.contains(id));
		assertEquals(paris.getId(), prefs.getInt("com_renlenix_weather_widget_location_id_prefix" + id, -1));
		// The (int) cast truncates toward zero, so 12.9 gives 12 and -3.7 gives -3.
		int temp = (int) now(paris).getTemperature().floatValue();
		Device.waitFor(() -> text(id, R.id.temp).contains(temp + "°"));
		// Non-negative values get a leading space and negative ones do not: 12 shows as " 12°" and
		// -3 as "-3°".
		assertEquals((temp < 0 ? "" : " ") + temp + "°", text(id, R.id.temp));

		// The refresh spot fetches again.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.refresh_spot).performClick();
		// The click's pending work runs on the main looper, and only then does a started service
		// appear in the queue.
		ShadowLooper.idleMainLooper();
		assertNotNull(shadowOf(app).peekNextStartedService());
		runStartedServices();
		// The edit spot opens the configuration.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.edit_spot).performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetConfigTemp.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// Tapping the widget opens Main on its city through WidgetBridge, which asks for an update.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.frame).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetBridge.class.getName(), tap.getComponent().getClassName());
		WidgetBridge bridge = Robolectric.buildActivity(WidgetBridge.class, tap).setup().get();
		Intent main = shadowOf(bridge).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals(paris.getId(), main.getIntExtra("extra_location_id", -1));
		assertNotNull(shadowOf(bridge).getNextStartedService());
	}

	@Test
	public void iconForecastAndCitiesWidgetsShowTheirCitysWeather() throws Exception {
		// Position 0 gives the icon and cities widgets the current location, Tokyo; the forecast
		// widget gets position 1, Paris.
		int icon = place(WidgetIcon.class, R.layout.widget_icon, WidgetConfigIcon.class, 0);
		// A translucent background leaves the forecast widget's messages at their size.
		prefs.edit().putInt("com_renlenix_weather_widget_last_bg_color", 0x601A237E).commit();
		int forecast = place(WidgetForecast.class, R.layout.widget_forecast, WidgetConfigForecast.class, 1);
		int cities = place(WidgetCities.class, R.layout.widget_cities, WidgetConfigCities.class, 0);

		int tokyoTemp = (int) now(tokyo).getTemperature().floatValue();
		Device.waitFor(() -> text(icon, R.id.temp).contains(tokyoTemp + "°"));
		assertEquals(" " + tokyoTemp + "°", text(icon, R.id.temp));
		assertNotNull(((ImageView) shadowOf(widgets).getViewFor(icon).findViewById(R.id.icon)).getDrawable());

		ExtendedForecast days = new CustomWeatherProvider().getExtendedForecast(app, paris.getLocationId());
		Forecast first = days.getForecasts().get(0);
		Device.waitFor(() -> text(forecast, R.id.temp0).length() > 0);
		// High and low are each truncated: for example, 21.6 and 12.2 show as "21°/12°".
		assertEquals((int) first.getHighTemp().floatValue() + "°/" + (int) first.getLowTemp().floatValue() + "°", text(forecast, R.id.temp0));
		// The day label is forecast 4's date in the default locale's short weekday form,
		// upper-cased, for example "MON".
		assertEquals(new SimpleDateFormat("EEE").format(days.getForecasts().get(4).getDate()).toUpperCase(), text(forecast, R.id.day4));
		TextView message = (TextView) shadowOf(widgets).getViewFor(forecast).findViewById(R.id.message);
		// The widget's messages must stay at 12 sp, which is 12 times the scaled density in
		// pixels, within half a pixel.
		assertEquals(12 * app.getResources().getDisplayMetrics().scaledDensity, message.getTextSize(), 0.5);

		// More than one update may be under way; the last one's views stay.
		Device.waitFor(() -> text(cities, R.id.temp_now).startsWith(tokyoTemp + "°"));
		assertEquals("TOKYO", text(cities, R.id.city));
		assertTrue(text(cities, R.id.temp_now).startsWith(tokyoTemp + "°"));
		// The arrows step through the current location and the saved cities.
		shadowOf(widgets).getViewFor(cities).findViewById(R.id.right).performClick();
		ShadowLooper.idleMainLooper();
		runStartedServices();
		Device.waitFor(() -> text(cities, R.id.city).equals("PARIS"));
		assertEquals("PARIS", text(cities, R.id.city));
		shadowOf(widgets).getViewFor(cities).findViewById(R.id.left).performClick();
		ShadowLooper.idleMainLooper();
		runStartedServices();
		Device.waitFor(() -> text(cities, R.id.city).equals("TOKYO"));
		assertEquals("TOKYO", text(cities, R.id.city));
	}

	@Test
	public void alarmsUpdateAllAndBootRedrawAndRestartEveryWidget() throws Exception {
		// Both widgets show Paris, so one temperature value checks both kinds.
		int temp = place(WidgetTemp.class, R.layout.widget_temp, WidgetConfigTemp.class, 1);
		int icon = place(WidgetIcon.class, R.layout.widget_icon, WidgetConfigIcon.class, 1);
		int parisTemp = (int) now(paris).getTemperature().floatValue();
		Device.waitFor(() -> text(temp, R.id.temp).contains(parisTemp + "°") && text(icon, R.id.temp).contains(parisTemp + "°"));

		// The temperature unit changes: UPDATE_ALL redraws every kind.
		prefs.edit().putString("com_renlenix_weather_temperature_units", "\u534e\u6c0f\u5ea6").commit();
		// Starts the UPDATE_ALL service directly, not through the started services queue.
		Robolectric.buildService(WidgetUpdaterService.class, new Intent(WidgetUpdaterService.ACTION_UPDATE_ALL)).create().startCommand(0, 1);
		// Converts to Fahrenheit in float arithmetic, then truncates: 21.5 gives 38.7 + 32 = 70.7,
		// shown as 70.
		int fahrenheit = (int) (now(paris).getTemperature() * 9 / 5 + 32);
		Device.waitFor(() -> text(temp, R.id.temp).contains(fahrenheit + "°") && text(icon, R.id.temp).contains(fahrenheit + "°"));
		assertTrue(text(temp, R.id.temp).contains(fahrenheit + "°"));
		assertTrue(text(icon, R.id.temp).contains(fahrenheit + "°"));

		// The widgets' alarm updates every placed widget of its kind.
		app.sendBroadcast(new Intent(WidgetTemp.WIDGET_TEMP_UPDATE).setClass(app, WidgetTemp.class));
		ShadowLooper.idleMainLooper();
		assertNotNull(shadowOf(app).peekNextStartedService());
		runStartedServices();

		// A boot, or a new interval, restarts the alarms of the kinds that are placed.
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Clearing the alarms first means the count below counts only alarms set by the boot
		// broadcast.
		shadowOf(alarms).getScheduledAlarms().clear();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		// Two widget kinds are placed, temperature and icon, so there are two alarms.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		((ListPreference) settings.findPreference("com_renlenix_weather_widget_update_interval")).setValue("4");
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		// The value "4" gives an interval of 4 × 60 × 60 × 1000 = 14,400,000 ms.
		assertEquals(4 * 60 * 60 * 1000, shadowOf(alarms).getScheduledAlarms().get(0).interval);
	}
}
