/*
 * Drives a home-screen widget that shows the current temperature of one city. Update requests come
 * from onUpdate, a repeating alarm broadcast, or the widget's refresh button. updateAppWidgets
 * queues ids with WidgetUpdaterService and starts that service. The service then calls buildHolder
 * to show a placeholder, followed by buildUpdate to build the finished view. Each widget's
 * settings live in default shared preferences under fixed key prefixes followed by the widget id.
 * The alarm starts when the widget is first enabled and is cancelled in onDisabled; restartAlarm
 * cancels it and sets it again only while widgets exist.
 */
package com.renlenix.weather.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.renlenix.weather.R;
import com.renlenix.weather.activities.Main;
import com.renlenix.weather.activities.WidgetBridge;
import com.renlenix.weather.activities.WidgetConfigTemp;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.notifications.NotificationMaker;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.Observation;
import com.renlenix.weather.util.CurrentLocationUtils;
import com.renlenix.weather.util.CustomLog;
import com.renlenix.weather.util.InternetsChecker;
import com.renlenix.weather.util.LocationFetcher2;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.UnitConvertor;

import java.util.Calendar;
import java.util.List;

public class WidgetTemp extends AppWidgetProvider {

	private static final String TAG = WidgetTemp.class.getName();

	/**
	 * Action shared by the periodic alarm broadcast and the per-widget refresh button; onReceive
	 * tells them apart by whether a widget id and direction extra are present.
	 */
	public static String WIDGET_TEMP_UPDATE = "com.renlenix.weather.widget.WIDGET_TEMP_UPDATE";

	private static String EXTRA_WIDGET_ID = "extra_widget_id";

	private static String EXTRA_DIRECTION = "extra_direction";

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onDeleted(android.content.Context, int[])
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Nothing to do
	}

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A caller that passes no ids gets every instance of this provider, so a null array
		// updates all temperature widgets.
		if (appWidgetIds == null) {
			ComponentName thisAppWidget = new ComponentName(context, WidgetTemp.class);
			
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		}

		updateAppWidgets(appWidgetIds, context);
	}

	private void updateAppWidgets(int[] appWidgetIds, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Each id falls into one of three cases. If it is not yet configured, it is only marked
		// configured and is not queued. If it is configured and instanced, it is queued. If it is
		// configured but not instanced, nothing happens. Repeated ids are queued again.
		for (int appWidgetId : appWidgetIds) {
			boolean configured = prefs.getBoolean("com_renlenix_weather_widget_configured_prefix" + appWidgetId, false);
			boolean instanced = prefs.getBoolean("com_renlenix_weather_widget_instanciated_prefix" + appWidgetId, false);
			
			
			if (instanced || !configured) {
				if (!configured) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("com_renlenix_weather_widget_configured_prefix" + appWidgetId, true);
					editor.commit();
				} else {
					WidgetUpdaterService.requestUpdate(new int[] { appWidgetId });
				}
			}
		}
		
		// The service is started even when nothing was queued here; it drains whatever ids other
		// callers have already added.
		Intent i = new Intent(context, WidgetUpdaterService.class);
		
		context.startService(i);
	}
	
	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		if (WIDGET_TEMP_UPDATE.equals(intent.getAction())) {
			String direction = intent.getStringExtra(EXTRA_DIRECTION);
			int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);
			
			// A refresh click carries both an id and a direction, and an id of 0 or the default -1
			// fails the check. The alarm intent carries neither, so it lands in the else branch
			// and refreshes every widget, but only when a network is available. A direction other
			// than refresh does nothing.
			if (widgetId > 0 && direction != null) {
				if (direction.equals("refresh")) {
					updateAppWidgets(new int[] { widgetId }, context);
				}
			} else if (InternetsChecker.isNetworkAvailable(context)) {
				// foward the click to them all
				updateAppWidgets(getAppWidgetIds(context), context);
			}
		}
	}

	
	private int[] getAppWidgetIds(Context context) {
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		
		return appWidgetIds;
	}

	/**
	 * An action-only intent with request code 0 compares equal on every call, which is what lets
	 * stopAlarm cancel the alarm that startAlarm set; FLAG_CANCEL_CURRENT replaces any earlier
	 * pending intent.
	 */
	private PendingIntent createWidgetTempIntent(Context context) {
		Intent intent = new Intent(WIDGET_TEMP_UPDATE);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		return pending;
	}
	
	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		startAlarm(context);
	}

	private void startAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// The interval is stored in hours as a string: 1 gives 1 × 60 × 60 × 1000 = 3,600,000 ms
		// and 0.5 gives 1,800,000 ms. A non-numeric value makes parseFloat throw.
		float updateIntervalHours = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString("com_renlenix_weather_widget_update_interval", "1"));
		long updateIntervalMilliseconds = (long) (updateIntervalHours * 60 * 60 * 1000);

		// The first alarm fires now, so enabling the widget triggers an update at once. RTC does
		// not wake a sleeping device, so a missed alarm waits until the device wakes.
		am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), updateIntervalMilliseconds, createWidgetTempIntent(context));
	}

	private void stopAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		am.cancel(createWidgetTempIntent(context));
	}
	
	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		stopAlarm(context);
	}
	
	public void restartAlarm(Context context) {
		stopAlarm(context);
		
		int[] appWidgetIds = getAppWidgetIds(context);
		
		if (appWidgetIds.length > 0) {
			startAlarm(context);
		}
	}
	
	/**
	 * Placeholder shown while buildUpdate runs: the message reads an ellipsis, the temperature is
	 * hidden, and both buttons are invisible but keep their space.
	 */
	public static RemoteViews buildHolder(Context c, int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(c.getPackageName(), R.layout.widget_temp);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

		int textColor = prefs.getInt("com_renlenix_weather_widget_text_color_prefix" + appWidgetId, Color.WHITE);
		int bgColor = prefs.getInt("com_renlenix_weather_widget_bg_color_prefix" + appWidgetId, Color.TRANSPARENT);

		remoteViews.setViewVisibility(R.id.message, View.VISIBLE);
		remoteViews.setTextViewText(R.id.message, "...");
		remoteViews.setInt(R.id.message, "setTextColor", textColor);

		// The color filter gets the background color made fully opaque, and the stored alpha is
		// applied to the view separately. For example, 0x80FF0000 becomes filter 0xFFFF0000 with
		// alpha 128.
		int solidBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));

		remoteViews.setInt(R.id.background_image, "setColorFilter", solidBgColor);
		remoteViews.setInt(R.id.background_image, "setAlpha", Color.alpha(bgColor));

		remoteViews.setViewVisibility(R.id.background_image, View.VISIBLE);

		remoteViews.setViewVisibility(R.id.temp, View.GONE);
		remoteViews.setViewVisibility(R.id.refresh_spot, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.edit_spot, View.INVISIBLE);

		return remoteViews;
	}

	public static RemoteViews buildUpdate(Context c, int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(c.getPackageName(), R.layout.widget_temp);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

		int bgColor = prefs.getInt("com_renlenix_weather_widget_bg_color_prefix" + appWidgetId, Color.TRANSPARENT);
		int textColor = prefs.getInt("com_renlenix_weather_widget_text_color_prefix" + appWidgetId, Color.WHITE);
		// The stored city id defaults to Main.NO_LOCATION_CODE, which skips the database lookup
		// below; current location is on by default.
		int id = prefs.getInt("com_renlenix_weather_widget_location_id_prefix" + appWidgetId, Main.NO_LOCATION_CODE);
		boolean useCurrentLocation = prefs.getBoolean("com_renlenix_weather_widget_use_current_location_prefix" + appWidgetId, true);
		boolean showEditSpot = prefs.getBoolean("com_renlenix_weather_widget_show_edit_spot_prefix" + appWidgetId, true);
		boolean showRefreshSpot = prefs.getBoolean("com_renlenix_weather_widget_show_refresh_spot_prefix" + appWidgetId, true);
		boolean showDegrees = prefs.getBoolean("com_renlenix_weather_widget_show_degrees_prefix" + appWidgetId, false);

		String tempUnits = prefs.getString("com_renlenix_weather_temperature_units", "摄氏度");

		boolean useCelsius;

		// Celsius is chosen only when the stored units string equals its own default text; any
		// other value means Fahrenheit.
		if (tempUnits.equals("摄氏度")) {
			useCelsius = true;
		} else {
			useCelsius = false;
		}

		int solidTextColor = Color.argb(255, Color.red(textColor), Color.green(textColor), Color.blue(textColor));

		if (showEditSpot) {
			remoteViews.setViewVisibility(R.id.edit_spot, View.VISIBLE);
			remoteViews.setInt(R.id.edit_spot, "setColorFilter", solidTextColor);
			remoteViews.setInt(R.id.edit_spot, "setAlpha", Color.alpha(textColor));
		} else {
			remoteViews.setViewVisibility(R.id.edit_spot, View.INVISIBLE);
		}

		Intent i;

		i = new Intent(c, WidgetConfigTemp.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// Using the widget id as request code keeps each widget's config pending intent distinct,
		// each carrying its own id.
		PendingIntent pending = PendingIntent.getActivity(c, appWidgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);

		remoteViews.setOnClickPendingIntent(R.id.edit_spot, pending);

		if (showRefreshSpot) {
			remoteViews.setViewVisibility(R.id.refresh_spot, View.VISIBLE);
			remoteViews.setInt(R.id.refresh_spot, "setColorFilter", solidTextColor);
			remoteViews.setInt(R.id.refresh_spot, "setAlpha", Color.alpha(textColor));
		} else {
			remoteViews.setViewVisibility(R.id.refresh_spot, View.INVISIBLE);
		}

		i = new Intent(c, WidgetTemp.class);
		i.putExtra(EXTRA_DIRECTION, "refresh");
		i.putExtra(EXTRA_WIDGET_ID, appWidgetId);
		i.setAction(WIDGET_TEMP_UPDATE);
		// Extras do not count when intents are compared. A per-widget data URI plus request code
		// 60000 + id (60042 for widget 42) keeps one widget's refresh intent from replacing
		// another's.
		Uri refreshData = Uri.withAppendedPath(Uri.parse("WeatherEye://widget/id/"), String.valueOf(appWidgetId));
		i.setData(refreshData);

		pending = PendingIntent.getBroadcast(c, 60000 + appWidgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);

		remoteViews.setOnClickPendingIntent(R.id.refresh_spot, pending);

		int solidBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));

		remoteViews.setInt(R.id.background_image, "setColorFilter", solidBgColor);
		remoteViews.setInt(R.id.background_image, "setAlpha", Color.alpha(bgColor));

		City city = null;

		if (id != Main.NO_LOCATION_CODE) {
			DbHelper db = new DbHelper(c);

			city = db.getCityById(id);
			
			db.close();
		}

		// A city resolved from the last known fix, or failing that the last current city,
		// overrides the stored one, and its id is saved as this widget's location id. If both
		// lookups give null, the stored city stays.
		if (useCurrentLocation) {
			Location newLocation = LocationFetcher2.getLastKnownLocation((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
			City currentCity;

			if (newLocation != null) {
				currentCity = CurrentLocationUtils.getCity(newLocation, c); 
			} else {
				currentCity = CurrentLocationUtils.getLastCurrentCity(c);
			}
			
			if (currentCity != null) {
				city = currentCity;
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("com_renlenix_weather_widget_location_id_prefix" + appWidgetId, city.getId());
				editor.commit();
			}
		}

		// Both text views start hidden. The temperature is shown only on success, and the message
		// is never shown again in this method, so a failure leaves just the background and
		// buttons.
		remoteViews.setViewVisibility(R.id.temp, View.GONE);
		remoteViews.setViewVisibility(R.id.message, View.GONE);
		
		// connection turns false only when something below throws, and success turns true only
		// when at least one observation arrives. Both feed only the log line.
		boolean connection = true;
		boolean success = false;
		
		if (city != null) {
			try {
				CustomWeatherProvider provider = new CustomWeatherProvider();
			
				CurrentConditions cc = provider.getCurrentConditions(city.getLocationId(), c);
				
				if (cc != null) {
					List<Observation> observations = cc.getObservations();
							
					// Only the first observation is shown, and the notification is refreshed from
					// the same conditions before the view is filled.
					if (observations.size() > 0) {
						Observation o = observations.get(0);

						NotificationMaker nm = new NotificationMaker();

						nm.updateNotification(c, cc, city);

						success = true;

						remoteViews.setViewVisibility(R.id.temp, View.VISIBLE);
						remoteViews.setInt(R.id.temp, "setTextColor", textColor);

						// Casting truncates toward zero, so -3.7 becomes -3 and 21.9 becomes 21;
						// the Fahrenheit value is truncated the same way.
						int temp = (int) o.getTemperature().floatValue();

						if (!useCelsius) {
							temp = (int) UnitConvertor.celsiusToFahrenheit(o.getTemperature());
						}

						String tempString = temp + "";

						// With degrees on, -3 becomes -3° while 21 becomes a space plus 21°, so a
						// non-negative value gets a leading space where a minus sign would be.
						if (showDegrees) {
							if (tempString.startsWith("-")) {
								tempString += "°";
							} else {
								tempString = " " + tempString + "°";
							}
						}

						remoteViews.setTextViewText(R.id.temp, tempString);
					}
				}
			} catch (Exception e) {
				// Any exception from the provider or the notification code ends here and leaves
				// the temperature hidden.
				LogUtil.e(TAG, "没有互联网连接", e);
				
				connection = false;
			}
		} 
		
		// Tapping the widget opens WidgetBridge with the shown city's id, or NO_LOCATION_CODE when
		// none was resolved.
		Intent ci = new Intent(c, WidgetBridge.class);

		if (city != null) {
			ci.putExtra("extra_location_id", city.getId());
		} else {
			ci.putExtra("extra_location_id", Main.NO_LOCATION_CODE);
		}

		ci.putExtra("extra_widget_id", appWidgetId);
		ci.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingClick = PendingIntent.getActivity(c, appWidgetId, ci, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.frame, pendingClick);
		
		CustomLog.appendLog("WidgetTemp: appWidgetId=" + appWidgetId + ", city=" + city + ", connection=" + connection + ", success=" + success, c);
		
		return remoteViews;
	}
}
