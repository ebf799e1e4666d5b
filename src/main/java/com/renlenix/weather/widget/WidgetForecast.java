/*
 * Home-screen widget provider for a five-day forecast. A repeating RTC alarm, started on enable
 * and cancelled on disable, broadcasts WIDGET_FORECAST_UPDATE. That broadcast, the system onUpdate
 * callback and each widget's refresh button all end in updateAppWidgets, which queues widget ids
 * with WidgetUpdaterService and starts it. The static buildHolder and buildUpdate return
 * RemoteViews for a placeholder and for the finished forecast. They read per-widget settings from
 * default SharedPreferences keys that end in the widget id. buildUpdate resolves a city, fetches
 * an extended forecast and fills five day slots through populateRemoteViewsDailyForecast.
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
import com.renlenix.weather.activities.WidgetConfigForecast;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.renlenix.weather.util.CurrentLocationUtils;
import com.renlenix.weather.util.CustomLog;
import com.renlenix.weather.util.InternetsChecker;
import com.renlenix.weather.util.LocationFetcher2;
import com.renlenix.weather.util.UnitConvertor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class WidgetForecast extends AppWidgetProvider {

	/**
	 * Shared by the repeating alarm and the refresh button; onReceive tells them apart only by the
	 * extras below.
	 */
	public static String WIDGET_FORECAST_UPDATE = "com.renlenix.weather.widget.WIDGET_FORECAST_UPDATE";

	/**
	 * Set only on the refresh button intent built in buildUpdate.
	 */
	private static String EXTRA_WIDGET_ID = "extra_widget_id";
	private static String EXTRA_DIRECTION = "extra_direction";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// A null id array falls back to every placed instance of this provider.
		updateAppWidgets(appWidgetIds == null ? appWidgetManager.getAppWidgetIds(new ComponentName(context,
				WidgetForecast.class)) : appWidgetIds, context);
	}

	private void updateAppWidgets(int[] appWidgetIds, Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (int widgetId : appWidgetIds) {
			// Keys are the prefix plus the id, e.g. widget 12 reads
			// "com_renlenix_weather_widget_configured_prefix12".
			boolean configured = prefs.getBoolean("com_renlenix_weather_widget_configured_prefix" + widgetId, false);
			boolean instanciated = prefs.getBoolean("com_renlenix_weather_widget_instanciated_prefix" + widgetId, false);

			// Three cases. A widget not yet configured is only marked configured and gets no
			// update this time. A configured, instantiated widget is queued for update. A
			// configured widget that was never instantiated is skipped.
			if (instanciated || !configured) {
				if (!configured) {
					// Mark the widget as configured
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("com_renlenix_weather_widget_configured_prefix" + widgetId, true);
					editor.commit();
				} else {
					WidgetUpdaterService.requestUpdate(new int[] { widgetId });
				}
			}
		}

		// Started even when nothing was queued, for example with an empty id array.
		context.startService(new Intent(context, WidgetUpdaterService.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Lets the base class dispatch the standard widget broadcasts to onUpdate, onEnabled,
		// onDisabled and onDeleted before the custom action is checked.
		super.onReceive(context, intent);

		// Alarm broadcasts carry no extras, so widgetId is -1 and every widget is updated, but
		// only when the network is available. A refresh tap updates its own widget without
		// checking the network.
		if (WIDGET_FORECAST_UPDATE.equals(intent.getAction())) {

			String direction = intent.getStringExtra(EXTRA_DIRECTION);
			int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);

			// An id of 0 or below, or a missing direction, falls to the update-all branch. A valid
			// id with any direction other than "refresh" does nothing.
			if (widgetId > 0 && direction != null) {
				if (direction.equals("refresh")) {
					updateAppWidgets(new int[] { widgetId }, context);
				}
			} else {
				if (InternetsChecker.isNetworkAvailable(context)) {
					// Update all widgets
					updateAppWidgets(getAppWidgetIds(context), context);
				}
			}
		}
	}

	private int[] getAppWidgetIds(Context context) {

		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		return appWidgetManager.getAppWidgetIds(thisAppWidget);
	}

	private PendingIntent createWidgetForecastIntent(Context context) {

		Intent intent = new Intent(WIDGET_FORECAST_UPDATE);
		// Request code 0 and an intent with only an action mean startAlarm and stopAlarm build
		// matching PendingIntents, so cancel finds the alarm that setRepeating registered.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	@Override
	public void onEnabled(Context context) {

		super.onEnabled(context);
		// onEnabled runs when the first instance of this widget is placed, so one alarm serves all
		// instances.
		startAlarm(context);
	}

	private void startAlarm(Context context) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Start the alarm now
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// Repeat at the configured interval, given in hours
		float updateIntervalHours = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString(
				"com_renlenix_weather_widget_update_interval", "1"));
		long updateIntervalMilliseconds = (long) (updateIntervalHours * 60 * 60 * 1000);
		// RTC does not wake a sleeping device. The first trigger is the current time, so an update
		// broadcast goes out at once.
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), updateIntervalMilliseconds,
				createWidgetForecastIntent(context));
	}

	private void stopAlarm(Context context) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createWidgetForecastIntent(context));
	}

	@Override
	public void onDisabled(Context context) {

		super.onDisabled(context);
		// Called when the last instance is removed, so the shared alarm stops with it.
		stopAlarm(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

	}

	/**
	 * Cancels first so no second alarm is left behind. It then schedules again only if at least
	 * one widget of this type is placed.
	 */
	public void restartAlarm(Context context) {

		stopAlarm(context);
		int[] appWidgetIds = getAppWidgetIds(context);
		if (appWidgetIds.length > 0) {
			startAlarm(context);
		}
	}

	/**
	 * Placeholder layout: applies this widget's text colour, text size, corner style and
	 * background. It shows the message view and hides the forecast row and both buttons.
	 */
	public static RemoteViews buildHolder(Context c, int appWidgetId) {

		RemoteViews remoteViews = new RemoteViews(c.getPackageName(), R.layout.widget_forecast);

		// Get style informations

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		int textColor = prefs.getInt("com_renlenix_weather_widget_text_color_prefix" + appWidgetId, Color.WHITE);
		int bgColor = prefs.getInt("com_renlenix_weather_widget_bg_color_prefix" + appWidgetId, Color.TRANSPARENT);
		int textSize = prefs.getInt("com_renlenix_weather_widget_text_size_prefix" + appWidgetId, 12);

		remoteViews.setViewVisibility(R.id.message, View.VISIBLE);
		remoteViews.setTextViewText(R.id.message, "  正在加载…");

		remoteViews.setFloat(R.id.message, "setTextSize", textSize);
		remoteViews.setTextColor(R.id.message, textColor);

		boolean useRoundedCorners = prefs.getBoolean("com_renlenix_weather_widget_has_rounded_corners_prefix" + appWidgetId, false);
		if (useRoundedCorners) {
			remoteViews.setImageViewResource(R.id.background_image, R.drawable.widget_bg_rounded);
		} else {
			remoteViews.setImageViewResource(R.id.background_image, R.drawable.widget_bg_square);
		}

		remoteViews.setViewVisibility(R.id.background_image, View.VISIBLE);

		// Set the background color
		remoteViews.setViewVisibility(R.id.daily_forecasts, View.GONE);

		// The stored colour is split in two. RGB at full alpha goes to the colour filter and the
		// stored alpha to setAlpha. The default TRANSPARENT gives an opaque black filter with
		// alpha 0, so nothing shows; 0x80000000 gives a half-transparent black.
		int solidBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
		remoteViews.setInt(R.id.background_image, "setColorFilter", solidBgColor);
		remoteViews.setInt(R.id.background_image, "setAlpha", Color.alpha(bgColor));

		remoteViews.setViewVisibility(R.id.refresh_spot, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.edit_spot, View.INVISIBLE);
		return remoteViews;
	}

	/**
	 * Builds the complete widget in order: styling, edit and refresh buttons, background, city
	 * resolution, then the forecast. It falls back to a message when there is no city, too few
	 * forecast days or any exception.
	 */
	public static RemoteViews buildUpdate(Context c, int appWidgetId) {

		RemoteViews remoteViews = new RemoteViews(c.getPackageName(), R.layout.widget_forecast);

		// Get style informations
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

		int bgColor = prefs.getInt("com_renlenix_weather_widget_bg_color_prefix" + appWidgetId, Color.TRANSPARENT);
		int textColor = prefs.getInt("com_renlenix_weather_widget_text_color_prefix" + appWidgetId, Color.WHITE);

		// Default icon colour is white with alpha 0x66 (102 of 255); the tint is used only when
		// the has-icon-color flag is set.
		int iconColor = prefs.getInt("com_renlenix_weather_widget_icon_color_prefix" + appWidgetId, 0x66FFFFFF);
		int solidIconColor = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));

		boolean useIconColor = prefs.getBoolean("com_renlenix_weather_widget_has_icon_color_prefix" + appWidgetId, false);

		String iconSetName = prefs.getString("com_renlenix_weather_widget_icon_set_prefix" + appWidgetId, "Climacons Light");

		int locationId = prefs.getInt("com_renlenix_weather_widget_location_id_prefix" + appWidgetId, Main.NO_LOCATION_CODE);
		boolean useCurrentLocation = prefs.getBoolean("com_renlenix_weather_widget_use_current_location_prefix" + appWidgetId, true);

		boolean useRoundedCorners = prefs.getBoolean("com_renlenix_weather_widget_has_rounded_corners_prefix" + appWidgetId,
				false);

		boolean showEditSpot = prefs.getBoolean("com_renlenix_weather_widget_show_edit_spot_prefix" + appWidgetId, true);
		boolean showRefreshSpot = prefs.getBoolean("com_renlenix_weather_widget_show_refresh_spot_prefix" + appWidgetId, true);

		String tempUnits = prefs.getString("com_renlenix_weather_temperature_units", "摄氏度");
		// Only the exact default unit string selects Celsius; any other stored value converts to
		// Fahrenheit in populateRemoteViewsDailyForecast.
		boolean useCelsius = false;

		if (tempUnits.equals("摄氏度")) {
			useCelsius = true;
		}

		IconSet iconSet = IconSetManager.getIconSet(iconSetName, c);

		if (useRoundedCorners) {
			remoteViews.setImageViewResource(R.id.background_image, R.drawable.widget_bg_rounded);
		} else {
			remoteViews.setImageViewResource(R.id.background_image, R.drawable.widget_bg_square);
		}

		int solidTextColor = Color.argb(255, Color.red(textColor), Color.green(textColor), Color.blue(textColor));

		if (showEditSpot) {
			remoteViews.setViewVisibility(R.id.edit_spot, View.VISIBLE);
			remoteViews.setInt(R.id.edit_spot, "setColorFilter", solidTextColor);
			remoteViews.setInt(R.id.edit_spot, "setAlpha", Color.alpha(textColor));
		} else {
			remoteViews.setViewVisibility(R.id.edit_spot, View.INVISIBLE);
		}
		Intent editIntent = new Intent(c, WidgetConfigForecast.class);
		editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id as request code gives each widget its own edit PendingIntent, and
		// FLAG_CANCEL_CURRENT replaces an older one with the same id. It does not collide with the
		// frame intent below, which targets another activity.
		PendingIntent editPendingIntent = PendingIntent.getActivity(c, appWidgetId, editIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.edit_spot, editPendingIntent);

		if (showRefreshSpot) {
			remoteViews.setViewVisibility(R.id.refresh_spot, View.VISIBLE);
			remoteViews.setInt(R.id.refresh_spot, "setColorFilter", solidTextColor);
			remoteViews.setInt(R.id.refresh_spot, "setAlpha", Color.alpha(textColor));
		} else {
			remoteViews.setViewVisibility(R.id.refresh_spot, View.INVISIBLE);
		}
		Intent refreshIntent = new Intent(c, WidgetForecast.class);
		refreshIntent.putExtra(EXTRA_DIRECTION, "refresh");
		refreshIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
		refreshIntent.setAction(WIDGET_FORECAST_UPDATE);
		// The per-widget data URI keeps the refresh intents of different widgets distinct under
		// Intent.filterEquals, which ignores extras. Request code 40000 plus the id separates them
		// as well.
		Uri refreshData = Uri.withAppendedPath(Uri.parse("WeatherEye://widget/id/"), String.valueOf(appWidgetId));
		refreshIntent.setData(refreshData);
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(c, 40000 + appWidgetId, refreshIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		remoteViews.setOnClickPendingIntent(R.id.refresh_spot, refreshPendingIntent);

		// The spacer is removed only when both buttons are hidden.
		if (!showEditSpot && !showRefreshSpot) {
			remoteViews.setViewVisibility(R.id.edit_spot_spacer, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.edit_spot_spacer, View.VISIBLE);
		}

		int solidBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
		remoteViews.setInt(R.id.background_image, "setColorFilter", solidBgColor);
		remoteViews.setInt(R.id.background_image, "setAlpha", Color.alpha(bgColor));

		// The stored city is loaded first; with current location on, a resolved current city
		// replaces it.
		City city = null;
		if (locationId != Main.NO_LOCATION_CODE) {
			DbHelper db = new DbHelper(c);
			city = db.getCityById(locationId);
			db.close();
		}

		if (useCurrentLocation) {
			LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			Location newLocation = LocationFetcher2.getLastKnownLocation(lm);

			City currentCity;
			// Without a last known location, the last cached current city is used instead.
			if (newLocation != null) {
				currentCity = CurrentLocationUtils.getCity(newLocation, c);
			} else {
				currentCity = CurrentLocationUtils.getLastCurrentCity(c);
			}

			// If neither source gives a city, the city from the stored id, if any, stays in use.
			if (currentCity != null) {
				city = currentCity;
				// store the updated location id after resolving one of the current location
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("com_renlenix_weather_widget_location_id_prefix" + appWidgetId, city.getId());
				editor.commit();
			}
		}

		// Message and forecast row both start hidden, and only the branch taken below makes one of
		// them visible.
		remoteViews.setInt(R.id.message, "setTextColor", textColor);
		remoteViews.setViewVisibility(R.id.message, View.GONE);
		remoteViews.setViewVisibility(R.id.daily_forecasts, View.GONE);

		boolean connection = true;
		boolean success = false;

		if (city != null) {

			try {
				CustomWeatherProvider provider = new CustomWeatherProvider();
				ExtendedForecast ef = provider.getExtendedForecast(c, city.getLocationId());

				// Needs more than four entries because exactly five slots, day0 to day4, are
				// filled. With four or fewer, the unavailable message with the city name is shown.
				if (ef != null && ef.getForecasts().size() > 4) {
					success = true;

					remoteViews.setViewVisibility(R.id.daily_forecasts, View.VISIBLE);

					List<Forecast> forecasts = ef.getForecasts();

					populateRemoteViewsDailyForecast(c, remoteViews, forecasts.get(0), R.id.day0, R.id.temp0, R.id.icon0, textColor, iconSet,
							useCelsius, useIconColor, iconColor, solidIconColor);
					populateRemoteViewsDailyForecast(c, remoteViews, forecasts.get(1), R.id.day1, R.id.temp1, R.id.icon1, textColor, iconSet,
							useCelsius, useIconColor, iconColor, solidIconColor);
					populateRemoteViewsDailyForecast(c, remoteViews, forecasts.get(2), R.id.day2, R.id.temp2, R.id.icon2, textColor, iconSet,
							useCelsius, useIconColor, iconColor, solidIconColor);
					populateRemoteViewsDailyForecast(c, remoteViews, forecasts.get(3), R.id.day3, R.id.temp3, R.id.icon3, textColor, iconSet,
							useCelsius, useIconColor, iconColor, solidIconColor);
					populateRemoteViewsDailyForecast(c, remoteViews, forecasts.get(4), R.id.day4, R.id.temp4, R.id.icon4, textColor, iconSet,
							useCelsius, useIconColor, iconColor, solidIconColor);
				}

				if (!success) {
					remoteViews.setViewVisibility(R.id.message, View.VISIBLE);
					remoteViews.setTextViewText(R.id.message, "天气服务不可用：" + city.getName());
				}

			} catch (Exception e) {
				remoteViews.setViewVisibility(R.id.message, View.VISIBLE);
				remoteViews.setTextViewText(R.id.message, "没有互联网连接" + city.getName());
				connection = false;
			}
		} else {
			remoteViews.setViewVisibility(R.id.message, View.VISIBLE);

			remoteViews.setTextViewText(R.id.message, "未找到当前位置");
		}

		// Tapping the frame opens WidgetBridge with the resolved city's id, or NO_LOCATION_CODE
		// when no city was found.
		Intent i = new Intent(c, WidgetBridge.class);
		if (city != null) {
			i.putExtra("extra_location_id", city.getId());
		} else {
			i.putExtra("extra_location_id", Main.NO_LOCATION_CODE);
		}
		i.putExtra("extra_widget_id", appWidgetId);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pending = PendingIntent.getActivity(c, appWidgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.frame, pending);

		// Logs the outcome of each build: widget id, city, and the connection and success flags.
		CustomLog.appendLog("WidgetForecast: appWidgetId=" + appWidgetId + ", city=" + city + ", connection=" + connection + ", success="
				+ success, c);

		return remoteViews;
	}

	/**
	 * Fills one day slot: the short weekday name in upper case in the default locale, whole-degree
	 * high and low, and the icon from the chosen set.
	 */
	private static void populateRemoteViewsDailyForecast(Context c, RemoteViews rv, Forecast f, int dayViewId, int tempViewId,
			int iconViewId, int textColor, IconSet iconSet, boolean useCelsius, boolean useIconColor, int iconColor, int solidIconColor) {

		// TextView day, TextView temp, ImageView icon
		SimpleDateFormat sdf = new SimpleDateFormat("EEE");
		String dayString = sdf.format(f.getDate());
		rv.setTextViewText(dayViewId, "");
		rv.setTextViewText(dayViewId, dayString.toUpperCase());
		rv.setInt(dayViewId, "setTextColor", textColor);

		// The casts truncate toward zero: 21.8 shows as 21 and -3.7 as -3. In Fahrenheit mode the
		// Celsius values are converted first and then truncated.
		int high = (int) f.getHighTemp().floatValue();
		int low = (int) f.getLowTemp().floatValue();
		if (!useCelsius) {
			high = (int) UnitConvertor.celsiusToFahrenheit(f.getHighTemp());
			low = (int) UnitConvertor.celsiusToFahrenheit(f.getLowTemp());
		}
		// A high of 21 and a low of 12 show as "21°/12°".
		rv.setTextViewText(tempViewId, "" + high + "°/" + low + "°");
		rv.setInt(tempViewId, "setTextColor", textColor);

		Uri uri = iconSet.getBitmapUri(f.getIcon(), c);
		rv.setUri(iconViewId, "setImageURI", uri);
		// Without a custom colour, filter colour 0 (transparent) leaves the icon untinted, and the
		// alpha of WHITE (255) draws it fully opaque.
		if (useIconColor) {
			rv.setInt(iconViewId, "setColorFilter", solidIconColor);
			rv.setInt(iconViewId, "setAlpha", Color.alpha(iconColor));
		} else {
			rv.setInt(iconViewId, "setColorFilter", 0);
			rv.setInt(iconViewId, "setAlpha", Color.alpha(Color.WHITE));
		}
	}
}
