/*
 * Runs a home-screen weather widget that shows one city at a time, with arrow buttons that step
 * through the current location and the saved cities. Each widget's settings live in the default
 * SharedPreferences under keys that end with the widget id. onUpdate and onReceive both lead to
 * updateAppWidgets, which marks new widgets as configured, queues refreshes with
 * WidgetUpdaterService and then starts that service. buildHolder returns a loading layout, and
 * buildUpdate reads the settings, resolves the city, fetches current conditions and a four-day
 * forecast through CustomWeatherProvider, and wires the clickable spots back to this receiver.
 * onEnabled starts a repeating alarm that broadcasts the same update action with no widget id, and
 * onDisabled cancels it.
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
import com.renlenix.weather.activities.WidgetConfigCities;
import com.renlenix.weather.data.City;
import com.renlenix.weather.data.Icon;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.notifications.NotificationMaker;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.custom.data.Observation;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.renlenix.weather.util.CurrentLocationUtils;
import com.renlenix.weather.util.CustomLog;
import com.renlenix.weather.util.InternetsChecker;
import com.renlenix.weather.util.LocationFetcher2;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.UnitConvertor;
import com.renlenix.weather.util.circularlist.DoublyLinkedList;
import com.renlenix.weather.util.circularlist.Node;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class WidgetCities extends AppWidgetProvider {

	private static final String TAG = WidgetCities.class.getName();
	
	/**
	 * Action shared by the repeating alarm and the arrow and refresh buttons; onReceive tells them
	 * apart by whether a positive widget id extra is present.
	 */
	public static String WIDGET_CITIES_UPDATE = "com.renlenix.weather.widget.WIDGET_CITIES_UPDATE";
	/**
	 * Button intents put "left", "right" or "refresh" here; only "left" and "right" change the
	 * selected city.
	 */
	private static String EXTRA_DIRECTION = "extra_direction"; 
	private static String EXTRA_WIDGET_ID = "extra_widget_id"; 
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// A null array means the caller named no widgets, so every instance of this provider is
		// updated.
		if(appWidgetIds == null) {
			ComponentName thisWidget = new ComponentName(context, WidgetCities.class);
			int[] theseAppWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			appWidgetIds = theseAppWidgetIds;
		}
		
		updateAppWidgets(appWidgetIds, context);
		
	}
	
	private void updateAppWidgets(final int[] appWidgetIds, final Context context) {
		
		//mark unconfigured widgets as configured, queue updates for instanciated ones
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The loop only sets flags and queues ids; the service is started after it in every case,
		// even when the array is empty.
		for(int appWidgetId : appWidgetIds) {
			boolean configured = prefs.getBoolean("com_renlenix_weather_widget_configured_prefix" + appWidgetId, false);
			boolean instanciated = prefs.getBoolean("com_renlenix_weather_widget_instanciated_prefix" + appWidgetId, false);
			
			// There are three outcomes per id: a never-configured widget only gets its configured
			// flag set and no queued update; a configured and instantiated widget is queued; a
			// configured widget that is not yet instantiated is skipped.
			if(instanciated || !configured) {			
				if(!configured) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("com_renlenix_weather_widget_configured_prefix" + appWidgetId, true);
					editor.commit();
				} else {
					WidgetUpdaterService.requestUpdate(new int[]{appWidgetId});
				}
			}
		}

		//now update the views
		context.startService(new Intent(context,
				WidgetUpdaterService.class));

	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// Alarm broadcasts from createWidgetCitiesIntent carry no extras, so widgetId falls back
		// to -1 and the else branch refreshes all widgets, but only when a network is available.
		// Button clicks carry the widget id and take the first branch.
		if(WIDGET_CITIES_UPDATE.equals(intent.getAction())) {
			String direction = intent.getStringExtra(EXTRA_DIRECTION);
			int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);
			
			if(widgetId > 0 && direction != null) {
				if(direction.equals("left")) {
					incrementCity(context, widgetId, false);
				} else if (direction.equals("right")) {
					incrementCity(context, widgetId, true);
				}
				// A "refresh" click matches neither direction, so it reaches this line without
				// moving the city and only re-queues this one widget.
				updateAppWidgets(new int[]{widgetId}, context);
			} else if(InternetsChecker.isNetworkAvailable(context)){
				updateAppWidgets(getAppWidgetIds(context), context);
			}
		} 
	}
	
	/**
	 * Builds an ordered list with the current location first (unless it is already saved),
	 * followed by the saved cities in database order. It finds the node whose id matches the
	 * widget's stored location id and moves one step: reverse true (right arrow) takes the next
	 * node, false (left arrow) takes the previous one. The new id and the use-current-location
	 * flag are written back for buildUpdate to read.
	 */
	private void incrementCity(final Context c, int widgetId, boolean reverse) {
		
		//get ordered list of cities
		DoublyLinkedList<City> list = new DoublyLinkedList<City>();
		DbHelper db = new DbHelper(c);
		List<City> savedCities = db.getSavedCities();
		db.close();
		LocationManager lm = (LocationManager) c
				.getSystemService(Context.LOCATION_SERVICE);
		Location newLocation = LocationFetcher2.getLastKnownLocation(lm);
		
		City currentCity = null;
		if (newLocation != null) {
			currentCity = CurrentLocationUtils.getCity(newLocation, c);
		} else {
			currentCity = CurrentLocationUtils.getLastCurrentCity(c);
		}
		
		// When there is neither a fresh fix nor a last current city, a placeholder with
		// NO_LOCATION_CODE keeps the current-location slot in the cycle.
		if(currentCity == null) {
			currentCity = new City();
			currentCity.setId(Main.NO_LOCATION_CODE);
			currentCity.setName("当前位置");
		}
		
		// contains relies on City equality, so a current city that is also saved appears once, at
		// its saved position, and is not added again in front.
		if(currentCity != null && !savedCities.contains(currentCity)) {
			list.add(currentCity);
		}
		
		for(City city : savedCities) {
			list.add(city);
		}
		
		//read the currently selected location id
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		int selectedLocationId = prefs.getInt(
				"com_renlenix_weather_widget_location_id_prefix" + widgetId, Main.NO_LOCATION_CODE);
		
		//get next 
		Node<City> rootNode = list.getRoot();
		
		if(rootNode != null) {
			// If no id matches, matchedNode stays at the root, so the step starts from the first
			// entry. The loop is bounded by list.size(), so each entry is checked once.
			Node<City> matchedNode = rootNode;
			Node<City> currentNode = rootNode;
			for(int i = 0; i < list.size(); i++) {
				City city  = currentNode.getValue();
				if(selectedLocationId == city.getId()) {
					matchedNode = currentNode;
					break;
				}
				currentNode = currentNode.getNext();
			}
			
			// Right (reverse true) moves forward through the list and left moves backward.
			if(reverse) {
				matchedNode = matchedNode.getNext();
			} else {
				matchedNode = matchedNode.getPrev();
			}				
			City newCity = matchedNode.getValue();
			SharedPreferences.Editor editor = prefs.edit();
			boolean useCurrentLocation = false;
			// The flag is set when the chosen entry matches the current city's name or is named
			// "Current Location"; buildUpdate then resolves the device location again instead of
			// relying on the stored id.
			if(currentCity != null) {
				if(newCity.getName().equals(currentCity.getName())) {
					useCurrentLocation = true;
				} else if(newCity.getName().equals("Current Location")) {
					useCurrentLocation = true;
				}
			}
			editor.putBoolean("com_renlenix_weather_widget_use_current_location_prefix" + widgetId, useCurrentLocation);
			editor.putInt("com_renlenix_weather_widget_location_id_prefix" + widgetId, newCity.getId());
			editor.commit();
		}
		
	}
	
	private int[] getAppWidgetIds(Context context) {
        // Looks up every instance of this provider class in this package; the result may be empty
        // but restartAlarm reads its length directly.
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        
        return appWidgetIds;
	}
		
	/**
	 * The fixed action, request code 0 and no extras yield a matching PendingIntent on every call.
	 * That lets stopAlarm's cancel find the one startAlarm registered, and FLAG_UPDATE_CURRENT
	 * reuses it rather than creating another.
	 */
	private PendingIntent createWidgetCitiesIntent(Context context) {
		Intent intent = new Intent(WIDGET_CITIES_UPDATE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pendingIntent;
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		startAlarm(context);
	}
	
	private void startAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		// The interval is stored as a string of hours, default "1". For example "0.5" gives
		// 0.5*60*60*1000 = 1,800,000 ms and "1" gives 3,600,000 ms. A non-numeric value makes
		// parseFloat throw NumberFormatException.
		float updateIntervalHours = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString("com_renlenix_weather_widget_update_interval", "1"));
		
		long updateIntervalMilliseconds = (long) (updateIntervalHours * 60 * 60 * 1000);
		

		// Using RTC with the current time makes the first broadcast due immediately. RTC alarms do
		// not wake a sleeping device and are delivered once it wakes.
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), updateIntervalMilliseconds, createWidgetCitiesIntent(context));
	}

	private void stopAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createWidgetCitiesIntent(context));
		
	}
		
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		stopAlarm(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}
	
	/**
	 * Cancels the alarm first and registers it again only if at least one widget instance remains,
	 * so a changed interval takes effect and no alarm is left running when no widgets exist.
	 */
	public void restartAlarm(Context context) {
		stopAlarm(context);
		
		int[] appWidgetIds = getAppWidgetIds(context);
		if(appWidgetIds.length > 0) {		
			startAlarm(context);
		}
	}

	/**
	 * Builds the loading state: arrows, main body and both spots are hidden, the loading message
	 * is shown in the text color, and the chosen background shape is applied. The default
	 * background color 0 has alpha 0, so the background starts fully transparent.
	 */
	public static RemoteViews buildHolder(Context c, int appWidgetId) {
		RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_cities);
		
		//get prefs
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		int textColor = prefs.getInt("com_renlenix_weather_widget_text_color_prefix"
				+ appWidgetId, Color.WHITE);
		int bgColor = prefs.getInt("com_renlenix_weather_widget_bg_color_prefix"
				+ appWidgetId, 0);
		
		rv.setViewVisibility(R.id.left, View.GONE);
		rv.setViewVisibility(R.id.right, View.GONE);
		rv.setViewVisibility(R.id.message, View.VISIBLE);
		rv.setTextViewText(R.id.message, "  正在加载…");
		rv.setInt(R.id.message, "setTextColor", textColor);
		
		boolean hasRoundedCorners = prefs.getBoolean("com_renlenix_weather_widget_has_rounded_corners_prefix"
				+ appWidgetId, false);
		if(hasRoundedCorners) {
			rv.setImageViewResource(R.id.background_image, R.drawable.widget_bg_rounded);
		} else {
			rv.setImageViewResource(R.id.background_image, R.drawable.widget_bg_square);
		}
		rv.setViewVisibility(R.id.background_image, View.VISIBLE);
		rv.setViewVisibility(R.id.main, View.GONE);
		// The color filter always uses an opaque copy of the color, and the original alpha is
		// applied separately with setAlpha. For example 0x80FF0000 gives filter 0xFFFF0000 and
		// alpha 128.
		int solidBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
		rv.setInt(R.id.background_image, "setColorFilter", solidBgColor);
		rv.setInt(R.id.background_image, "setAlpha", Color.alpha(bgColor));
		
		rv.setViewVisibility(R.id.refresh_spot, View.INVISIBLE);
		rv.setViewVisibility(R.id.edit_spot, View.INVISIBLE);
		
		return rv;
		
	}
	
	/**
	 * Builds the full widget for one id. The order of steps is: read the per-widget settings,
	 * style the background and spots, wire the click intents, resolve the city, show or hide the
	 * arrows, fetch the weather, and then show either the main body or a message. It may write the
	 * resolved location id back to preferences, and it calls the weather provider and the database
	 * on the calling thread.
	 */
	public static RemoteViews buildUpdate(Context c, int appWidgetId) {
		
		RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_cities);
		
		// get prefs
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		int bgColor = prefs.getInt("com_renlenix_weather_widget_bg_color_prefix"
				+ appWidgetId, Color.TRANSPARENT);
		int iconColor = prefs.getInt("com_renlenix_weather_widget_icon_color_prefix"
				+ appWidgetId, Color.TRANSPARENT);
		int solidIconColor = Color.argb(255, Color.red(iconColor),
				Color.green(iconColor), Color.blue(iconColor));
		boolean hasIconColor = prefs.getBoolean(
				"com_renlenix_weather_widget_has_icon_color_prefix" + appWidgetId, false);
		int textColor = prefs.getInt("com_renlenix_weather_widget_text_color_prefix"
				+ appWidgetId, Color.WHITE);
		// If the widget has no stored icon set, this named set is used.
		String iconSetName = prefs.getString("com_renlenix_weather_widget_icon_set_prefix"
				+ appWidgetId, "Climacons Light");
		int locationId = prefs.getInt(
				"com_renlenix_weather_widget_location_id_prefix" + appWidgetId, Main.NO_LOCATION_CODE);
		// The default is true, so a widget with no stored choice follows the device location.
		boolean useCurrentLocation = prefs.getBoolean(
				"com_renlenix_weather_widget_use_current_location_prefix" + appWidgetId,
				true);
		boolean hasRoundedCorners = prefs.getBoolean(
				"com_renlenix_weather_widget_has_rounded_corners_prefix" + appWidgetId,
				false);
		boolean showEditSpot = prefs.getBoolean(
				"com_renlenix_weather_widget_show_edit_spot_prefix" + appWidgetId,
				true);
		boolean showRefreshSpot = prefs.getBoolean(
				"com_renlenix_weather_widget_show_refresh_spot_prefix" + appWidgetId,
				true);
		boolean showArrows = prefs.getBoolean(
				"com_renlenix_weather_widget_show_arrows_prefix" + appWidgetId,
				true);
		

		
		// get units
		String tempUnits = prefs.getString(
				"com_renlenix_weather_temperature_units", "摄氏度");
		// Any stored unit other than the default string is treated as Fahrenheit.
		boolean isCelsius = true;
		
		if (!tempUnits.equals("摄氏度"))
			isCelsius = false;
		
		//get icon set
		IconSet iconSet = IconSetManager.getIconSet(iconSetName, c);
		
		//update background
		if(hasRoundedCorners) {
			rv.setImageViewResource(R.id.background_image, R.drawable.widget_bg_rounded);
		} else {
			rv.setImageViewResource(R.id.background_image, R.drawable.widget_bg_square);
			
		}
		
		int solidTextColor = Color.argb(255, Color.red(textColor),
				Color.green(textColor), Color.blue(textColor));
		if(showRefreshSpot) {
			rv.setViewVisibility(R.id.refresh_spot, View.VISIBLE);
			rv.setInt(R.id.refresh_spot, "setColorFilter", solidTextColor);
			rv.setInt(R.id.refresh_spot, "setAlpha", Color.alpha(textColor));
		} else {
			rv.setViewVisibility(R.id.refresh_spot, View.INVISIBLE);
		}

		// The refresh, right and left intents share the same action and per-widget data URI, and
		// extras are ignored when PendingIntents are matched. So the request codes (id+30000,
		// id+20000, id+10000) are what keep the three buttons distinct, and the URI keeps
		// different widgets apart.
		Intent refresh = new Intent(c, WidgetCities.class);
		refresh.putExtra(EXTRA_DIRECTION, "refresh");
		refresh.putExtra(EXTRA_WIDGET_ID, appWidgetId);
		refresh.setAction(WIDGET_CITIES_UPDATE);
		Uri data = Uri.withAppendedPath(
				Uri.parse("WeatherEye" + "://widget/id/"),
				String.valueOf(appWidgetId));
		refresh.setData(data);
		PendingIntent pendingRefresh = PendingIntent.getBroadcast(c,
				appWidgetId + 30000, refresh,
				PendingIntent.FLAG_CANCEL_CURRENT);
		rv.setOnClickPendingIntent(R.id.refresh_spot, pendingRefresh);
		
		if(showEditSpot) {
			rv.setViewVisibility(R.id.edit_spot, View.VISIBLE);
			rv.setInt(R.id.edit_spot, "setColorFilter", solidTextColor);
			rv.setInt(R.id.edit_spot, "setAlpha", Color.alpha(textColor));
		} else {
			rv.setViewVisibility(R.id.edit_spot, View.INVISIBLE);
		}
		
		Intent configIntent = new Intent(c, WidgetConfigCities.class);
		configIntent.putExtra("appWidgetId", appWidgetId);
		// Uses the plain widget id as its request code. The main-frame intent below also uses it
		// but targets a different activity, so the two PendingIntents do not match each other.
		PendingIntent newPending = PendingIntent.getActivity(c, appWidgetId, configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		rv.setOnClickPendingIntent(R.id.edit_spot, newPending);
		

		// update backround color
		int solidBgColor = Color.argb(255, Color.red(bgColor),
				Color.green(bgColor), Color.blue(bgColor));
		rv.setInt(R.id.background_image, "setColorFilter", solidBgColor);
		rv.setInt(R.id.background_image, "setAlpha", Color.alpha(bgColor));

		City city = null;
		// city stays null when the widget has no stored location id; the current-location branch
		// below may replace it.
		if (locationId != Main.NO_LOCATION_CODE) {
			DbHelper db = new DbHelper(c);
			city = db.getCityById(locationId);
			db.close();
		} 

		// The current location overrides the stored id. The resolved id is saved so the arrows
		// step from it. If nothing resolves, the NO_LOCATION_CODE placeholder sends the flow to
		// the location-not-found message.
		if (useCurrentLocation) {
			LocationManager lm = (LocationManager) c
					.getSystemService(Context.LOCATION_SERVICE);
			Location newLocation = LocationFetcher2.getLastKnownLocation(lm);
			City newCity = null;
			if (newLocation != null) {
				newCity = CurrentLocationUtils.getCity(newLocation, c);
			} else {
				newCity = CurrentLocationUtils.getLastCurrentCity(c);
			} 
			
			if (newCity != null) {
				city = newCity;
				// update saved location id
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("com_renlenix_weather_widget_location_id_prefix" + appWidgetId, city.getId());
				
				editor.commit();
			} else {
				city = new City();
				city.setId(Main.NO_LOCATION_CODE);
			}
			
		} 
		
		rv.setInt(R.id.message, "setTextColor", textColor);
		// Both the message and the main body are hidden here; the weather result below makes
		// exactly one of them visible again.
		rv.setViewVisibility(R.id.message, View.GONE);
		rv.setViewVisibility(R.id.main, View.GONE);
		
		if(showArrows) {
			DbHelper db = new DbHelper(c);
			List<City> savedCities = db.getSavedCities();
			db.close();
			
			// Arrows are shown only when there is at least one saved city; with none, the cycle
			// would contain only the current location.
			if(savedCities.size() == 0) {
				rv.setViewVisibility(R.id.left, View.GONE);
				rv.setViewVisibility(R.id.right, View.GONE);
			} else {
				rv.setViewVisibility(R.id.left, View.VISIBLE);
				rv.setViewVisibility(R.id.right, View.VISIBLE);
				rv.setInt(R.id.left, "setColorFilter", solidTextColor);
				rv.setInt(R.id.left, "setAlpha", Color.alpha(textColor));
				rv.setInt(R.id.right, "setColorFilter", solidTextColor);
				rv.setInt(R.id.right, "setAlpha", Color.alpha(textColor));
				
				//add right action to right arrow
				Intent rightIntent = new Intent(c, WidgetCities.class);
				rightIntent.putExtra(EXTRA_DIRECTION, "right");
				rightIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
				rightIntent.setAction(WIDGET_CITIES_UPDATE);
				Uri rightData = Uri.withAppendedPath(
						Uri.parse("WeatherEye" + "://widget/id/"),
						String.valueOf(appWidgetId));
				rightIntent.setData(rightData);
				PendingIntent rightPendingIntent = PendingIntent.getBroadcast(c,
						appWidgetId + 20000, rightIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				rv.setOnClickPendingIntent(R.id.right, rightPendingIntent);
				
				//add left action to left arrow
				Intent leftIntent = new Intent(c, WidgetCities.class);
				leftIntent.putExtra(EXTRA_DIRECTION, "left");
				leftIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
				leftIntent.setAction(WIDGET_CITIES_UPDATE);
				Uri leftData = Uri.withAppendedPath(
						Uri.parse("WeatherEye" + "://widget/id/"),
						String.valueOf(appWidgetId));
				leftIntent.setData(leftData);
				PendingIntent leftPendingIntent = PendingIntent.getBroadcast(c,
						appWidgetId + 10000, leftIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				rv.setOnClickPendingIntent(R.id.left, leftPendingIntent);
			}
		
		} else {
			rv.setViewVisibility(R.id.left, View.GONE);
			rv.setViewVisibility(R.id.right, View.GONE);

		}
		boolean success = false;
		boolean connection = true;
		
		// A weather fetch is attempted only for a real city; the null and placeholder cases go to
		// the location-not-found message instead.
		if(city != null && city.getId() != Main.NO_LOCATION_CODE) {
		
			try {
				
				CustomWeatherProvider wp = new CustomWeatherProvider();			
				CurrentConditions cc  = wp.getCurrentConditions(city.getLocationId(), c);
				ExtendedForecast ef = wp.getExtendedForecast(c, city.getLocationId());

				rv.setInt(R.id.temp_now, "setTextColor", textColor);
				rv.setInt(R.id.description_now, "setTextColor", textColor);
				rv.setInt(R.id.city, "setTextColor", textColor);
				String cityName = fix(city.getName().toUpperCase());
				
				rv.setTextViewText(R.id.city, cityName);
				// Unknown-icon and placeholder texts are set first, so they stay on screen if the
				// current conditions are missing or empty while the forecast still succeeds.
				rv.setUri(R.id.icon_now, "setImageURI",
						iconSet.getBitmapUri(Icon.UNKNOWN, c));
				rv.setTextViewText(R.id.description_now, "不可用"); //unavailable
				rv.setTextViewText(R.id.temp_now, "NA ");
				
				if(cc != null) {
					List<Observation> observations = cc.getObservations();
					// Only the first observation is shown, and the same conditions also refresh
					// the notification through NotificationMaker.
					if(observations.size() > 0) {
						success = true;
						Observation o = observations.get(0);
						
						//update notification
						NotificationMaker nm = new NotificationMaker();
						nm.updateNotification(c, cc, city);
						
						success = true;
						rv.setUri(R.id.icon_now, "setImageURI",
							iconSet.getBitmapUri(o.getIcon(), c));
						if (hasIconColor) {
							rv.setInt(R.id.icon_now, "setColorFilter",
									solidIconColor);
							rv.setInt(R.id.icon_now, "setAlpha",
									Color.alpha(iconColor));

						} else {
							rv.setInt(R.id.icon_now, "setColorFilter",
									Color.TRANSPARENT);
							rv.setInt(R.id.icon_now, "setAlpha",
									Color.alpha(Color.WHITE));
						}
						
						// The cast truncates toward zero: 21.7 shows "21°" and -3.6 shows "-3°".
						// In Fahrenheit mode the Celsius value is converted first, so 20.0 shows
						// "68°".
						String nowTemp = (int)o.getTemperature().floatValue()+"°";
						if (!isCelsius){
							nowTemp = (int)(UnitConvertor.celsiusToFahrenheit(o.getTemperature().floatValue())) + "°" ;
						}
						
						rv.setTextViewText(R.id.temp_now, nowTemp);
						
						// The text is cut at the first period when it is not at position 0, then
						// wrapped by fix. For example "PARTLY CLOUDY. WINDY" becomes "PARTLY
						// CLOUDY" and then "PARTLY\nCLOUDY".
						String description = o.getDesciption().toUpperCase();
						int index = description.indexOf(".");
						if (index > 0) {
							description = description.substring(0, index);
						}       
						description = fix(description);
						description = description.replaceAll("THUNDERSTORMS", "TSTORMS");
						rv.setTextViewText(R.id.description_now, description);
						
						
					}
				}

				
				if (ef != null) {
					List<Forecast> forecasts = ef.getForecasts();
					// The four forecast slots need at least four entries; with three or fewer the
					// forecast row is left untouched, and success depends only on the current
					// conditions.
					if(forecasts.size() > 3) {
						success = true;
						populateRemoteViewsDailyForecast(c, rv, forecasts.get(0), R.id.day1, R.id.temp1, R.id.icon1, textColor, iconSet, isCelsius, hasIconColor, iconColor, solidIconColor);
						populateRemoteViewsDailyForecast(c, rv, forecasts.get(1), R.id.day2, R.id.temp2, R.id.icon2, textColor, iconSet, isCelsius, hasIconColor, iconColor, solidIconColor);
						populateRemoteViewsDailyForecast(c, rv, forecasts.get(2), R.id.day3, R.id.temp3, R.id.icon3, textColor, iconSet, isCelsius, hasIconColor, iconColor, solidIconColor);
						populateRemoteViewsDailyForecast(c, rv, forecasts.get(3), R.id.day4, R.id.temp4, R.id.icon4, textColor, iconSet, isCelsius, hasIconColor, iconColor, solidIconColor);
						
					} 
					
				}

				// success is true if either the current conditions or the forecast filled the
				// view; otherwise the message names the city instead.
				if(!success) {
					rv.setViewVisibility(R.id.message, View.VISIBLE);
					rv.setTextViewText(R.id.message, "天气服务不可用：" + city.getName());
				} else {
					rv.setViewVisibility(R.id.main, View.VISIBLE);
				}
			} catch (Exception e) {
				// Any exception thrown while fetching or filling the views ends here and is shown
				// as the no-internet message; connection is used only in the log line below.
				LogUtil.w(TAG, "Unable to create remoteviews", e);
				rv.setViewVisibility(R.id.message, View.VISIBLE);
				rv.setTextViewText(R.id.message, "没有互联网连接" + city.getName());
				connection = false;
			}
		} else {
			rv.setViewVisibility(R.id.message, View.VISIBLE);
			rv.setTextViewText(R.id.message, "未找到当前位置");
		}
		
		//action to take if main body clicked
		Intent i = new Intent(c, WidgetBridge.class);
		// Tapping the main frame opens WidgetBridge with the shown city's id, or NO_LOCATION_CODE
		// when there is no city, plus the widget id.
		if(city != null) {
			i.putExtra("extra_location_id", city.getId());
		} else {
			i.putExtra("extra_location_id", Main.NO_LOCATION_CODE);
		}
		i.putExtra("extra_widget_id", appWidgetId);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pending = PendingIntent.getActivity(c, appWidgetId, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		rv.setOnClickPendingIntent(R.id.frame, pending);
		
		// Records the outcome of each build to the app log so widget failures can be traced per
		// widget id.
		CustomLog.appendLog("WidgetCities: appWidgetId=" + appWidgetId + ", city=" + city + ", connection=" + connection + ", success=" + success, c);
		
		return rv;
	}
	/**
	 * Splits on single spaces and keeps the first word. Each following word goes on a new line if
	 * it is longer than four characters, otherwise it is joined with a space. "SAN FRANCISCO"
	 * becomes "SAN\nFRANCISCO", while "NEW YORK CITY" stays on one line because "YORK" and "CITY"
	 * have four letters. An empty string returns empty.
	 */
	private static String fix(String s) {
		StringBuffer sb = new StringBuffer();
		String[] parts = s.split(" ");
		
		sb.append(parts[0]);
		
		for(int i = 1; i < parts.length; i++) {
			String part = parts[i];
			if(part.length() > 4) {
				sb.append("\n");
			} else {
				sb.append(" ");
			}
			sb.append(part);
		}
		
		return sb.toString();
	}
	/**
	 * Fills one forecast slot: weekday label, "high°/low°" text and icon, all in the widget's
	 * colors. The four calls in buildUpdate pass matching view ids for slots one to four.
	 */
	private static void populateRemoteViewsDailyForecast(Context c, RemoteViews rv, Forecast f,
			int dayViewId, int tempViewId, int iconViewId, int textColor, IconSet iconSet,
				boolean isCelsius, boolean hasIconColor, int iconColor, int solidIconColor) {
		
		
			// "EEE" gives the abbreviated weekday in the default locale, for example "Mon", which
			// is shown as "MON".
			SimpleDateFormat sdf = new SimpleDateFormat("EEE");
			String dayString = sdf.format(f.getDate());
			
			rv.setTextViewText(dayViewId, dayString.toUpperCase());
			rv.setInt(dayViewId, "setTextColor", textColor);
			
			// Values are truncated toward zero. In Fahrenheit mode they are converted first, so a
			// 24/15 Celsius day shows "75°/59°".
			int high = (int)f.getHighTemp().floatValue();
			int low = (int)f.getLowTemp().floatValue();
			
			if (!isCelsius){
				high = (int)UnitConvertor.celsiusToFahrenheit(f.getHighTemp());
				low = (int)UnitConvertor.celsiusToFahrenheit(f.getLowTemp());
			}
			
			rv.setTextViewText(tempViewId, high + "°/" + low+ "°");
			rv.setInt(tempViewId, "setTextColor", textColor);
			
			rv.setUri(iconViewId, "setImageURI", iconSet.getBitmapUri(f.getIcon(), c));
			// With an icon color the opaque filter and that color's alpha are applied; without one
			// a transparent filter and full alpha 255 leave the icon as drawn.
			if (hasIconColor) {
				rv.setInt(iconViewId, "setColorFilter",
						solidIconColor);
				rv.setInt(iconViewId, "setAlpha",
						Color.alpha(iconColor));

			} else {
				rv.setInt(iconViewId, "setColorFilter",
						Color.TRANSPARENT);
				rv.setInt(iconViewId, "setAlpha",
						Color.alpha(Color.WHITE));
			}
			

		
	}
	

}
