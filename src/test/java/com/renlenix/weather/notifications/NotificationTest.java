/*
 * Tests the weather notification through the preferences screen, the alarm it schedules, the
 * configure dialog, and the app-start and boot paths. Turning the setting on schedules one alarm.
 * Firing that alarm's PendingIntent fetches the current or chosen location's weather and posts a
 * notification, which the tests read from the shadow NotificationManager. setUp saves Paris and
 * places the device near Tokyo, so the current location resolves to Tokyo. Fetches run in the
 * background and can outlive a test, so the threads running NotificationMaker code are interrupted
 * and joined after each test.
 */
package com.renlenix.weather.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.renlenix.weather.Device;
import com.renlenix.weather.R;
import com.renlenix.weather.StandIn;
import com.renlenix.weather.WeatherApplication;
import com.renlenix.weather.activities.Conditions;
import com.renlenix.weather.activities.Main;
import com.renlenix.weather.activities.Preferences;
import com.renlenix.weather.activities.WidgetBridge;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.widget.WidgetUpdaterService;

import java.text.DecimalFormat;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private Application app;
	private SharedPreferences prefs;
	private NotificationManager notifications;
	private AlarmManager alarms;
	private City tokyo;
	private City paris;

	@Before
	public void setUp() throws Exception {
		StandIn.setVersionDocument(1, "");
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		DbHelper db = new DbHelper(app);
		tokyo = db.search("Tokyo", 1).get(0);
		paris = db.search("Paris", 1).get(0);
		db.setSaved(paris.getId(), true);
		db.close();
		// Placing the device near Tokyo makes current-location notifications name Tokyo.
		Device.locate(35.6, 139.7);
	}

	/**
	 * App start and the notification's tap leave delayed fetches behind; they are dropped, as
	 * NotificationMaker drops one that is interrupted while it waits, so that none posts into the
	 * next test.
	 */
	@After
	public void dropPendingFetches() throws InterruptedException {
		// Scans every live thread's stack. A frame whose class name starts with
		// NotificationMaker's name, including its nested classes, marks a fetch thread. The break
		// makes sure each thread is interrupted and joined once.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(NotificationMaker.class.getName())) {
					thread.getKey().interrupt();
					// The join waits at most 10 seconds, so a thread that ignores the interrupt
					// cannot block the run forever.
					thread.getKey().join(10000);
					break;
				}
			}
		}
	}

	private Notification shown() {
		// Returns the first posted notification, or null when none is posted; only that first one
		// is ever checked.
		return shadowOf(notifications).getAllNotifications().isEmpty() ? null : shadowOf(notifications).getAllNotifications().get(0);
	}

	private static String title(Notification n) {
		// String.valueOf turns a missing title into "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static void click(Preferences screen, String key) {
		// Clicks a preference as the screen itself would, so its click and change handlers run.
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
	}

	@Test
	public void turningTheNotificationOnPostsTheWeatherAndOffRemovesIt() throws Exception {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		// Configure stays disabled until the notification is turned on.
		assertFalse(screen.findPreference("com_renlenix_weather_configure_notification").isEnabled());
		click(screen, "com_renlenix_weather_show_notification");
		assertTrue(((CheckBoxPreference) screen.findPreference("com_renlenix_weather_show_notification")).isChecked());
		assertTrue(screen.findPreference("com_renlenix_weather_configure_notification").isEnabled());
		// Turning it on must schedule exactly one alarm.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// The alarm's broadcast fetches the current location's weather and posts it.
		shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
		// The notification is posted from the background, so the test waits for it before reading
		// it.
		Device.waitFor(() -> shown() != null);
		Notification n = shown();
		float temp = new CustomWeatherProvider().getCurrentConditions(tokyo.getLocationId(), app, true).getObservations().get(0).getTemperature();
		// The title is the truncated temperature, a dash and the city, so 18.4 gives "18° — Tokyo,
		// Japan".
		assertEquals((int) temp + "° — Tokyo, Japan", title(n));
		// The text is the full description, not cut at a period.
		assertEquals(new CustomWeatherProvider().getCurrentConditions(tokyo.getLocationId(), app, true).getObservations().get(0).getDesciption(),
				String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertNotNull(n.getLargeIcon());
		// With no configuration stored, the notification uses the blue small icon, the big layout
		// and the ongoing flag.
		assertEquals(R.drawable.notify_blue, n.getSmallIcon().getResId());
		assertEquals(R.layout.big_notification, n.bigContentView.getLayoutId());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Tapping it opens Main on that city through WidgetBridge.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// getSavedIntent reads the intent wrapped inside the contentIntent PendingIntent.
		assertEquals(WidgetBridge.class.getName(), tap.getComponent().getClassName());
		// WidgetBridge, launched with that intent, must forward to Main with Tokyo's database id
		// and then finish itself.
		WidgetBridge bridge = Robolectric.buildActivity(WidgetBridge.class, tap).setup().get();
		Intent main = shadowOf(bridge).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals(tokyo.getId(), main.getIntExtra("extra_location_id", -1));
		assertTrue(bridge.isFinishing());

		// A second click unchecks the preference, which must cancel the alarm and remove the
		// notification.
		click(screen, "com_renlenix_weather_show_notification");
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void configureDialogStoresTheChoicesAndRebuildsTheNotification() throws Exception {
		// The choices are stored before the screen is built, so the dialog opens on them.
		prefs.edit().putBoolean("com_renlenix_weather_show_notification", true)
				.putString("com_renlenix_weather_notification_color", "White")
				.putInt("com_renlenix_weather_notification_priority", Notification.PRIORITY_LOW).commit();
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		click(screen, "com_renlenix_weather_configure_notification");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner location = (Spinner) dialog.findViewById(R.id.location_spinner);
		Spinner priority = (Spinner) dialog.findViewById(R.id.priority_spinner);
		Spinner color = (Spinner) dialog.findViewById(R.id.color_spinner);
		Spinner icon = (Spinner) dialog.findViewById(R.id.icon_spinner);
		Spinner iconSet = (Spinner) dialog.findViewById(R.id.icon_set_spinner);
		// It opens on the stored choices.
		assertEquals("当前位置", location.getSelectedItem());
		assertEquals("低优先级", priority.getSelectedItem());
		assertEquals("白色", color.getSelectedItem());
		assertEquals("温度", icon.getSelectedItem());
		assertEquals("Climacons Light", iconSet.getSelectedItem());

		// Location position 1 is the first saved city, Paris, because position 0 is the current
		// location.
		location.setSelection(1);
		// Position 0 of priority, color and icon set maps to PRIORITY_MAX, "Black" and "Climacons
		// Dark", as the stored values asserted below show.
		priority.setSelection(0);
		color.setSelection(0);
		iconSet.setSelection(0);
		((CheckBox) dialog.findViewById(R.id.ongoing)).setChecked(false);
		((CheckBox) dialog.findViewById(R.id.expandable)).setChecked(false);
		// The positive button saves the choices, and idling the looper runs the work the save
		// posts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(prefs.getBoolean("com_renlenix_weather_notification_use_current_location", true));
		assertEquals(paris.getId(), prefs.getInt("com_renlenix_weather_notification_location_id", -1));
		assertEquals(Notification.PRIORITY_MAX, prefs.getInt("com_renlenix_weather_notification_priority", 0));
		assertEquals("Black", prefs.getString("com_renlenix_weather_notification_color", null));
		// The icon spinner was left alone, so the stored "Temp" is kept.
		assertEquals("Temp", prefs.getString("com_renlenix_weather_notification_icon", null));
		assertEquals("Climacons Dark", prefs.getString("com_renlenix_weather_notification_icon_set", null));

		// Saving rebuilds the notification for Paris with the new choices.
		Device.waitFor(() -> shown() != null);
		Notification n = shown();
		assertTrue(title(n).endsWith("Paris, France"));
		assertEquals(R.drawable.notify_black, n.getSmallIcon().getResId());
		assertEquals(Notification.PRIORITY_MAX, n.priority);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) == 0);
		// With expandable unchecked, the big view is either absent or not the big layout.
		assertTrue(n.bigContentView == null || n.bigContentView.getLayoutId() != R.layout.big_notification);

		// Choosing the icon and the current location instead shows the weather icon there.
		click(screen, "com_renlenix_weather_configure_notification");
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog reopens on the saved Paris choice.
		assertEquals("Paris, France", ((Spinner) again.findViewById(R.id.location_spinner)).getSelectedItem());
		((Spinner) again.findViewById(R.id.icon_spinner)).setSelection(0);
		((Spinner) again.findViewById(R.id.location_spinner)).setSelection(0);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Icon", prefs.getString("com_renlenix_weather_notification_icon", null));
		assertTrue(prefs.getBoolean("com_renlenix_weather_notification_use_current_location", false));
		// The wait also checks the icon, because the Paris notification may still be shown until
		// the rebuild posts the new one.
		Device.waitFor(() -> shown() != null && shown().getSmallIcon().getResId() == R.drawable.notify_icon);
		assertEquals(R.drawable.notify_icon, shown().getSmallIcon().getResId());
		assertTrue(title(shown()).endsWith("Tokyo, Japan"));
	}

	@Test
	public void settingsShowSummariesAndUnitsChangeTheWeatherScreens() throws Exception {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		// Each summary shows its list preference's current value.
		assertEquals("1 小时", screen.findPreference("com_renlenix_weather_widget_update_interval").getSummary());
		assertEquals("摄氏度", screen.findPreference("com_renlenix_weather_temperature_units").getSummary());
		assertEquals("km/h", screen.findPreference("com_renlenix_weather_windspeed_units").getSummary());
		assertEquals("mm", screen.findPreference("com_renlenix_weather_rainfall_units").getSummary());

		((ListPreference) screen.findPreference("com_renlenix_weather_temperature_units")).setValue("\u534e\u6c0f\u5ea6");
		((ListPreference) screen.findPreference("com_renlenix_weather_windspeed_units")).setValue("MPS");
		((ListPreference) screen.findPreference("com_renlenix_weather_rainfall_units")).setValue("INCHES");
		((ListPreference) screen.findPreference("com_renlenix_weather_widget_update_interval")).setValue("0.5");
		// setValue updates each summary at once.
		assertEquals("华氏度", screen.findPreference("com_renlenix_weather_temperature_units").getSummary());
		assertEquals("m/s", screen.findPreference("com_renlenix_weather_windspeed_units").getSummary());
		assertEquals("inches", screen.findPreference("com_renlenix_weather_rainfall_units").getSummary());
		assertEquals("30 分钟", screen.findPreference("com_renlenix_weather_widget_update_interval").getSummary());
		// Changing a unit starts WidgetUpdaterService with ACTION_UPDATE_ALL so that the widgets
		// redraw.
		Intent redraw = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdaterService.ACTION_UPDATE_ALL, redraw.getAction());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		android.widget.TextView wind = null;
		// Polls at most 100 times at 50 ms, finding the wind view again each round because it may
		// not exist until loading ends.
		for (int i = 0; i < 100 && (wind == null || wind.length() == 0); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			wind = (android.widget.TextView) main.findViewById(R.id.current_wind);
		}
		float temp = new CustomWeatherProvider().getCurrentConditions(tokyo.getLocationId(), app, true).getObservations().get(0).getTemperature();
		// Converts and then truncates, so 20.3 °C gives 68.54 and "68°".
		assertEquals((int) (temp * 9 / 5 + 32) + "°", ((android.widget.TextView) main.findViewById(R.id.current_temp)).getText().toString());
		assertTrue(wind.getText().toString().contains(" m/s "));

		// A day with rain shows it in inches.
		ExtendedForecast days = new CustomWeatherProvider().getExtendedForecast(app, tokyo.getLocationId(), true);
		// Finds the first day with a rainfall amount. If no day has one, get throws and the test
		// fails.
		int rainy = 0;
		while (days.getForecasts().get(rainy).getRainfall() == null) {
			rainy++;
		}
		Intent open = new Intent(app, Conditions.class).putExtra(Conditions.EXTRA_EXTENDED_CONDITIONS, days).putExtra(Conditions.EXTRA_INDEX, rainy);
		Conditions conditions = Robolectric.buildActivity(Conditions.class, open).setup().get();
		// Divides the stored rainfall by 2.54 and formats with at most two decimals, so 5 gives
		// 1.9685 and "1.97 inches".
		String inches = new DecimalFormat("#.##").format(days.getForecasts().get(rainy).getRainfall() / 2.54f) + " inches";
		// The whole decor view is searched, since the text's view id is not fixed here.
		assertTrue(shows(conditions.getWindow().getDecorView(), inches));
	}

	private static boolean shows(View v, String text) {
		// Depth-first search that stops at the first TextView whose text equals the string
		// exactly; partial matches do not count.
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void bootAndAppStartSetTheAlarmWhenTheNotificationIsOn() {
		prefs.edit().putBoolean("com_renlenix_weather_show_notification", true).commit();
		// The preference is on, but no alarm exists before start.
		assertFalse(new NotificationMaker().isAlarmUp(app));
		((WeatherApplication) app).onCreate();
		// Calling onCreate again repeats app start, which must set the alarm because the
		// preference is on.
		assertTrue(new NotificationMaker().isAlarmUp(app));
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		new NotificationMaker().stopAlarm(app);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		// After the alarm is stopped, the boot broadcast for this package must reschedule it;
		// idling the looper delivers the broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}
}
