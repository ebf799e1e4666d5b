/*
 * Keeps one weather notification up to date, refreshing it on a repeating alarm and publishing it
 * through the system notification service. startAlarm schedules a broadcast carrying
 * ACTION_SHOW_NOTIFICATION at the interval stored in preferences, and onReceive answers that
 * broadcast by starting a background thread. That thread resolves a City through getCity, fetches
 * current conditions and, on Jelly Bean or later, a detailed forecast, then calls
 * showNotification. updateNotification is a second entry point that reuses already fetched
 * conditions when the city matches the stored notification location. Every call posts under the
 * same id, so each new notification replaces the one before, and cancelNotification removes it.
 */
package com.renlenix.weather.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renlenix.weather.R;
import com.renlenix.weather.activities.Main;
import com.renlenix.weather.activities.WidgetBridge;
import com.renlenix.weather.data.City;
import com.renlenix.weather.data.Icon;
import com.renlenix.weather.data.WindSpeedUnits;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.DetailedForecast;
import com.renlenix.weather.providers.custom.data.Observation;
import com.renlenix.weather.providers.custom.data.TwoDayForecast;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.renlenix.weather.util.CurrentLocationUtils;
import com.renlenix.weather.util.DescriptionUtils;
import com.renlenix.weather.util.LocationFetcher2;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.UnitConvertor;

import java.util.Calendar;
import java.util.Locale;

/**
 * Receives an alarm and displays a notification if the setting is enabled
 */
public class NotificationMaker extends BroadcastReceiver {
	/**
	 * Log tag shared by the background thread and the fetch error paths.
	 */
	protected static final String TAG = NotificationMaker.class.getName();
	/**
	 * Every notify and cancel call uses this single id, so showing again replaces the current
	 * notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * The same action string is built into the alarm intent and checked in onReceive, so the alarm
	 * and the receiver must agree on it.
	 */
	private static final String ACTION_SHOW_NOTIFICATION = "com.renlenix.weather.notifications.ACTION_SHOW_NOTIFICATION";
	
	/**
	 * Reports whether the alarm broadcast is still registered by asking for its PendingIntent with
	 * FLAG_NO_CREATE, which returns null when no matching intent exists instead of creating one.
	 */
	public boolean isAlarmUp(Context context) {
		Intent serviceIntent = new Intent(ACTION_SHOW_NOTIFICATION);
		PendingIntent pendingService = PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_NO_CREATE);
		if (pendingService != null) {
			return true;
		}
		return false;
	}
	/**
	 * Schedules nothing while the show-notification preference is off, so calling it with
	 * notifications disabled leaves any earlier alarm untouched.
	 */
	public void startAlarm(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Check to see if notifications are enabled
		boolean showNotifications = prefs.getBoolean("com_renlenix_weather_show_notification", false);
		
		if (showNotifications) {
			AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Calendar cal = Calendar.getInstance();
			long now = System.currentTimeMillis();
			cal.setTimeInMillis(now);
			
			// The interval is stored as a string of hours and may be fractional: "1" gives
			// 3,600,000 ms and "0.5" gives 1,800,000 ms; a string that is not a number makes
			// parseFloat throw.
			float updateIntervalHours = Float.parseFloat(prefs.getString("com_renlenix_weather_widget_update_interval", "1"));
			long updateIntervalMilliseconds = (long) (updateIntervalHours*60*60*1000); // Hrs - min - sec - millisec
			
			// The first alarm fires at the current time, so a notification is fetched right away;
			// RTC alarms do not wake a sleeping device.
			service.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), updateIntervalMilliseconds, getPendingIntent(context));
		}
	}
	/**
	 * Cancelling works with a freshly built PendingIntent because AlarmManager matches on an equal
	 * intent, not on the same object.
	 */
	public void stopAlarm(Context context) {
		AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		service.cancel(getPendingIntent(context));
	}
	/**
	 * Stopping first means a changed interval or a disabled preference takes effect, since
	 * startAlarm schedules again only when notifications are enabled.
	 */
	public void restartAlarm(Context context) {
		stopAlarm(context);
		startAlarm(context);
	}
	/**
	 * FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this action before creating a new
	 * one with the same request code.
	 */
	private PendingIntent getPendingIntent(Context context) {
		Intent serviceIntent = new Intent(ACTION_SHOW_NOTIFICATION);
		PendingIntent pendingService = PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		return pendingService;
	}
	
	
	/**
	 * Other actions delivered to this receiver are ignored, and the alarm path runs with no delay.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_SHOW_NOTIFICATION.equals(action)) {
			fetchWeatherAndShowNotification(context, 0);
		}
		
	}
	/**
	 * Network and database work runs on a new thread so onReceive returns at once; the optional
	 * delay is slept on that thread before anything is fetched.
	 */
	public void fetchWeatherAndShowNotification(final Context context, final long delay) {
		new Thread(new Runnable() {

			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					LogUtil.e(TAG, "Unable to create notification", e);
					return;
				}
				// With no resolvable city the thread ends quietly and no notification is posted.
				City city = getCity(context);
				if (city == null) {
					return;
				}
				
				try {
					CustomWeatherProvider provider = new CustomWeatherProvider();
					CurrentConditions cc = provider.getCurrentConditions(city.getLocationId(), context);
					DetailedForecast df = null;
					// The detailed forecast is fetched here whatever the expandable preference
					// says; showNotification checks that preference before using it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // Expanding forecast is only for jelly bean
						df = provider.getDetailedForecast(context, city.getLocationId());
					}
					
					// A null result is only logged, so the notification already shown stays as it
					// is.
					if (cc != null) {
						showNotification(context, cc, df, city);
					} else {
						LogUtil.w(TAG, "Unable to fetch weather for notification - null");
					}
					
				} catch (Exception e) {
					LogUtil.e(TAG, "Unable to fetch weather for notification", e);
				}
			}
			
		}).start();
	}
	
	/**
	 * Chooses the city to report: with current location enabled it uses the last known fix, or
	 * else the last current-location city; otherwise, or when both yield nothing, it loads the
	 * stored location id from the database.
	 */
	private City getCity(Context context) {
		City c = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean useCurrentLocation = prefs.getBoolean("com_renlenix_weather_notification_use_current_location", true);
		if (useCurrentLocation) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location loc = LocationFetcher2.getLastKnownLocation(lm);
			if (loc != null) {
				c = CurrentLocationUtils.getCity(loc, context);
			} else {
				c = CurrentLocationUtils.getLastCurrentCity(context);
			}
			
			// Saving the id keeps updateNotification able to match this city, and gives the
			// database path a fallback on a later run.
			if (c != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("com_renlenix_weather_notification_location_id", c.getId());
				editor.commit();
				return c;
			}
		}
		
		// The sentinel means no notification location was ever stored, in which case there is
		// nothing to show.
		int locationId = prefs.getInt("com_renlenix_weather_notification_location_id", Main.NO_LOCATION_CODE);
		if (locationId != Main.NO_LOCATION_CODE) {
			DbHelper db = new DbHelper(context);
			c = db.getCityById(locationId);
			// The helper is closed right after the single lookup, so it is never held open across
			// calls.
			db.close();
			
			if (c != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("com_renlenix_weather_notification_location_id", c.getId());
				editor.commit();
			}
			
			return c;
		}
		
		return null;
	}
	
	/**
	 * Refreshes the notification from conditions fetched elsewhere, but only when notifications
	 * are enabled and the given city is the one stored as the notification location; other cities
	 * are ignored.
	 */
	public void updateNotification(Context context, CurrentConditions cc, City city) {
		if (cc != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			int notificationLocationId = prefs.getInt("com_renlenix_weather_notification_location_id", Main.NO_LOCATION_CODE);
			boolean showNotification = prefs.getBoolean("com_renlenix_weather_show_notification", false);
			boolean expandable = prefs.getBoolean("com_renlenix_weather_notification_expandable", true);
			if (showNotification && notificationLocationId != Main.NO_LOCATION_CODE) {
	    		if (city.getId() == notificationLocationId) {
	    			DetailedForecast df = null;
	    			try {
						CustomWeatherProvider provider = new CustomWeatherProvider();
						// A failed forecast fetch is only logged and leaves df null, so the
						// collapsed notification is still shown without the expanded view.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && expandable) { // Expanding forecast is only for jelly bean
							df = provider.getDetailedForecast(context, city.getLocationId());
						}
					} catch (Exception e) {
						LogUtil.e(TAG, "Unable to fetch detailed forecast for notification", e);
					}
	    			showNotification(context, cc, df, city);
	    		}
			}
		}
	}
	
	/**
	 * Assembles and posts the notification; the expanded forecast view is built only on Jelly Bean
	 * or later, the forecast holds at least four periods and the expandable preference is on.
	 */
	@SuppressLint("NewApi")
	public void showNotification(Context context, CurrentConditions cc, DetailedForecast df, City city) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String tempUnits = prefs.getString("com_renlenix_weather_temperature_units", "摄氏度");
		boolean useCelsius;
		// Only the default unit string selects Celsius; any other stored value switches every
		// temperature here to Fahrenheit.
		if (tempUnits.equals("摄氏度")) {
			useCelsius = true;
		} else {
			useCelsius = false;
		}
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, WidgetBridge.class);
		notificationIntent.putExtra("extra_location_id", city.getId());
		notificationIntent.putExtra("extra_notification", true);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Tapping opens WidgetBridge with the city id and a notification flag; FLAG_CANCEL_CURRENT
		// replaces any earlier intent so the extras are current.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Construct the notification.
		Observation o = cc.getObservations().get(0);
		// Only the first observation is read, and the decimal part is dropped, so 21.8 shows as
		// 21.
		int ccTemp = (int) o.getTemperature().floatValue();
		if (!useCelsius) {
			ccTemp = (int) UnitConvertor.celsiusToFahrenheit(o.getTemperature());
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		String iconType = prefs.getString("com_renlenix_weather_notification_icon", "Temp");
		if (iconType.equals("Icon")) {
			int notificationLogoId = R.drawable.notify_icon;
			int iconLevel = getIconLevel(o.getIcon());
			builder.setSmallIcon(notificationLogoId, iconLevel);
		} else if (iconType.equals("Temp")) {
			// The small icon level is offset by 1000 so it stays positive below zero: 21 degrees
			// gives level 1021 and -5 gives 995.
			int iconLevel = 1000 + ccTemp;
			String color = prefs.getString("com_renlenix_weather_notification_color", "Blue");
			int notificationLogoId = R.drawable.ic_notification_logo;
			if (color.equals("Black")) {
				notificationLogoId = R.drawable.notify_black;
			} else if (color.equals("Blue")) {
				notificationLogoId = R.drawable.notify_blue;
			} else if (color.equals("White")) {
				notificationLogoId = R.drawable.notify_white;
			}
			
			builder.setSmallIcon(notificationLogoId, iconLevel);
		} else {
			int notificationLogoId = R.drawable.ic_notification_logo;
			builder.setSmallIcon(notificationLogoId);
		}
		
		int priority = prefs.getInt("com_renlenix_weather_notification_priority", Notification.PRIORITY_DEFAULT);
		builder.setPriority(priority);
		
		builder.setWhen(cc.getUpdateTimestamp());
		
        String iconSetString = prefs.getString("com_renlenix_weather_notification_icon_set", "Climacons Light");
        IconSet iconSet = IconSetManager.getIconSet(iconSetString, context);
        
        String title = ccTemp + "° — " + city.getDisplayName();
        String secondaryText  = o.getDesciption();
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        Bitmap bmp = iconSet.getBitmap(o.getIcon(), context);
	        // The large icon is 58 dp in pixels, for example 116 px at a density of 2.0, and is
	        // kept square.
	        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, context.getResources().getDisplayMetrics());
	        int width = height;
	        Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        
	        // Separate x and y ratios stretch the source to fill the square: a 256 by 256 bitmap
	        // drawn into 116 px scales by about 0.453 on both axes.
	        float ratioX = width / (float) bmp.getWidth();
	        float ratioY = height / (float) bmp.getHeight();
	        
	        Matrix scaleMatrix = new Matrix();
	        scaleMatrix.setScale(ratioX, ratioY, 0f, 0f);
	        
	        Canvas canvas = new Canvas(scaledBitmap);
	        canvas.setMatrix(scaleMatrix);
	        canvas.drawBitmap(bmp, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
	        
	        builder.setLargeIcon(scaledBitmap);
	        
			// Setup the notification object.
			builder.setContentTitle(title);
			builder.setContentText(secondaryText);
		}
		builder.setContentIntent(contentIntent);
		
		boolean ongoing = prefs.getBoolean("com_renlenix_weather_notification_ongoing", true);
		builder.setOngoing(ongoing);
		
		Notification notification = builder.build();

		// Before Honeycomb the builder was given no title or text, so a custom layout carries the
		// icon, title and description instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.notification);
	        contentView.setUri(R.id.notification_image, "setImageURI", iconSet.getBitmapUri(o.getIcon(), context));
	        contentView.setTextViewText(R.id.notification_title, title);
	        contentView.setTextViewText(R.id.notification_text, secondaryText);
			notification.contentView = contentView;
		}
		
		boolean expandable = prefs.getBoolean("com_renlenix_weather_notification_expandable", true);
		// Four periods are required because exactly indexes 0 to 3 are read below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && df != null && df.getForecasts().size() >= 4 && expandable) {
			RemoteViews bigContentView = new RemoteViews(context.getPackageName(), R.layout.big_notification);
			bigContentView.setUri(R.id.current_icon, "setImageURI", iconSet.getBitmapUri(o.getIcon(), context));
			String currentTemp = (int) o.getTemperature().floatValue() + "°";
			if (!useCelsius) {
				currentTemp = (int) UnitConvertor.celsiusToFahrenheit(o.getTemperature().floatValue()) + "°";
			}
			bigContentView.setTextViewText(R.id.current_temp, currentTemp);
			
			// The stored unit must be an enum constant name, or valueOf throws.
			WindSpeedUnits windSpeedUnits = WindSpeedUnits.valueOf(prefs.getString("com_renlenix_weather_windspeed_units", WindSpeedUnits.KMPH.toString()));
			String windString = null;
			// Speeds are treated as km/h and converted for the other units; when speed or
			// direction is missing the wind line is hidden rather than left blank.
			if (o.getWindSpeed() != null && o.getWindDirection() != null) {
				switch (windSpeedUnits) {
					case KMPH:
						windString = (int)o.getWindSpeed().floatValue() + " " + WindSpeedUnits.getValue(WindSpeedUnits.KMPH) + " " + o.getWindDirection();
						break;
					case MPH:
						windString = (int)UnitConvertor.kmphToMph(o.getWindSpeed().floatValue()) + " " + WindSpeedUnits.getValue(WindSpeedUnits.MPH) + " " + o.getWindDirection();
						break;
					case MPS:
						windString = (int)UnitConvertor.kmphToMps(o.getWindSpeed().floatValue()) + " " + WindSpeedUnits.getValue(WindSpeedUnits.MPS) + " " + o.getWindDirection();
						break;
					case KNOTS:
						windString = (int)UnitConvertor.kmphToKnots(o.getWindSpeed().floatValue()) + " " + WindSpeedUnits.getValue(WindSpeedUnits.KNOTS) + " " + o.getWindDirection();
						break;
				}
			}
			if (windString == null) {
				bigContentView.setViewVisibility(R.id.current_wind, View.GONE);
			} else {
				bigContentView.setTextViewText(R.id.current_wind, windString);	
			}
			
			if (TextUtils.isEmpty(o.getDesciption())) {
				bigContentView.setViewVisibility(R.id.current_description, View.GONE);
			} else {
				bigContentView.setTextViewText(R.id.current_description, o.getDesciption());	
			}
			
			// Each call fills one period column of the expanded layout from the matching forecast
			// entry.
			setPeriod(useCelsius, iconSet, context, bigContentView, df.getForecasts().get(0), R.id.period_1_day, R.id.period_1_icon, R.id.period_1_temp, R.id.period_1_description);
			setPeriod(useCelsius, iconSet, context, bigContentView, df.getForecasts().get(1), R.id.period_2_day, R.id.period_2_icon, R.id.period_2_temp, R.id.period_2_description);
			setPeriod(useCelsius, iconSet, context, bigContentView, df.getForecasts().get(2), R.id.period_3_day, R.id.period_3_icon, R.id.period_3_temp, R.id.period_3_description);
			setPeriod(useCelsius, iconSet, context, bigContentView, df.getForecasts().get(3), R.id.period_4_day, R.id.period_4_icon, R.id.period_4_temp, R.id.period_4_description);
			notification.bigContentView = bigContentView;
		}
		
		// Publish the notification.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Writes one forecast period into the given view ids: the day segment in upper case, its icon,
	 * its formatted description and its temperature.
	 */
	private void setPeriod(boolean useCelsius, IconSet iconSet, Context context, RemoteViews bigContentView, TwoDayForecast tdf, int dayViewId, int iconViewId, int tempViewId, int descriptionViewId) {
		bigContentView.setTextViewText(dayViewId, tdf.getDaySegment().toUpperCase(Locale.getDefault()));
        bigContentView.setUri(iconViewId, "setImageURI", iconSet.getBitmapUri(tdf.getIcon(), context));
        bigContentView.setTextViewText(descriptionViewId, DescriptionUtils.formatDescription(tdf.getDescription()));
        
        String temp;
        if (useCelsius) {
        	temp = (int)tdf.getTemp().floatValue() + "°";
        } else {
        	temp = (int) UnitConvertor.celsiusToFahrenheit(tdf.getTemp().floatValue()) + "°";
        }
        
        // Non-negative values get a leading space so they take up the place a minus sign would: 7
        // becomes " 7°" while -3 stays "-3°".
        if (!temp.startsWith("-")) {
        	temp = " " + temp;
        }
        bigContentView.setTextViewText(tempViewId, temp);
	}
	
	/**
	 * Maps a weather icon to the level passed with the notify_icon drawable; several day and night
	 * pairs share a level, and UNKNOWN or any unlisted value gives 44.
	 */
	private int getIconLevel(Icon icon) {
		int icon_level;
		
		switch(icon) {
		
		case CHANCE_OF_RAIN_D:
			icon_level = 12;
			break;
		case CHANCE_OF_RAIN_N:
			icon_level = 13;
			break;
		case CHANCE_OF_SNOW_D:
			icon_level = 23;
			break;
		case CHANCE_OF_SNOW_N:
			icon_level = 23;
			break;
		case CHANCE_OF_STORM_D:
			icon_level = 40;
			break;
		case CHANCE_OF_STORM_N:
			icon_level = 41;
			break;
		case CLOUDY_D:
			icon_level = 1;
			break;
		case CLOUDY_N:
			icon_level = 1;
			break;
		case FLURRIES_D:
			icon_level = 26;
			break;
		case FLURRIES_N:
			icon_level = 26;
			break;
		case FOG_D:
			icon_level = 29;
			break;
		case FOG_N:
			icon_level = 29;
			break;
		case HAZE_D:
			icon_level = 33;
			break;
		case HAZE_N:
			icon_level = 34;
			break;
		case ICY_D:
			icon_level = 18;
			break;
		case ICY_N:
			icon_level = 19;
			break;
		case MIST_D:
			icon_level = 15;
			break;
		case MIST_N:
			icon_level = 16;
			break;
		case MOSTLY_CLOUDY_D:
			icon_level = 3;
			break;
		case MOSTLY_CLOUDY_N:
			icon_level = 4;
			break;
		case MOSTLY_SUNNY_D:
			icon_level = 3;
			break;
		case MOSTLY_CLEAR_N:
			icon_level = 4;
			break;
	
		case PARTLY_CLOUDY_D:
			icon_level = 3;
			break;
		case PARTLY_CLOUDY_N:
			icon_level = 4;
			break;
		case RAIN_D:
			icon_level = 11;
			break;
		case RAIN_N:
			icon_level = 11;
			break;
		case RAIN_SNOW_D:
			icon_level = 26;
			break;
		case RAIN_SNOW_N:
			icon_level = 26;
			break;
		case SHOWERS_D:
			icon_level = 14;
			break;
		case SHOWERS_N:
			icon_level = 14;
			break;
		case SLEET_D:
			icon_level = 5;
			break;
		case SLEET_N:
			icon_level = 5;
			break;
		case SMOKE_D:
			icon_level = 32;
			break;
		case SMOKE_N:
			icon_level = 32;
			break;
		case SNOW_D:
			icon_level = 26;
			break;
		case SNOW_N:
			icon_level = 26;
			break;
		case STORM_D:
			icon_level = 11;
			break;
		case STORM_N:
			icon_level = 11;
			break;
			
		case SUNNY_D:
			icon_level = 42;
			break;
		case CLEAR_N:
			icon_level = 43;
			break;
		case THUNDERSTORM_D:
			icon_level = 39;
			break;
		case THUNDERSTORM_N:
			icon_level = 39;
			break;
		case UNKNOWN:
			icon_level = 44;
			break;
	
		default:
			icon_level = 44;
			break;
			
		}
		return icon_level;
	}
	
	/**
	 * Removes the notification posted under the shared id; the alarm is left running, so stopAlarm
	 * is needed to end later updates.
	 */
	public void cancelNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NotificationMaker.NOTIFICATION_ID);
	}
}
