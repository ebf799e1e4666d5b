package com.renlenix.weather;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.renlenix.weather.data.WindSpeedUnits;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.notifications.NotificationMaker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the database and image loader when the application starts. Also sets a default value
 * for wind speed units if none was set yet.
 */
public class WeatherApplication extends Application {

	private static final String TAG = WeatherApplication.class
			.getName();

	/**
	 * Runs once per process start, before any activity, service or receiver of the app.
	 */
	@Override
	public void onCreate() {
		// Instantiate the database helper
		DbHelper helper = new DbHelper(this);

		// Force opening the database
		SQLiteDatabase db = helper.getWritableDatabase();

		// Close the database connection
		db.close();

		// Set up universal image loader
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.resetViewBeforeLoading()
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		// Must run before any image load, because ImageLoader refuses display calls until init has
		// been called.
		ImageLoader.getInstance().init(config);

		// Migrate older wind unit values ("kmph", "mph") to their current string form.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference reads as "", which none of the unit strings match, so it ends up on
		// KMPH.
		String windSpeedUnitsString =  prefs.getString("com_renlenix_weather_windspeed_units", "");
		String newWindSpeedUnitsString = null;

		if(windSpeedUnitsString.equals("kmph")) {
			newWindSpeedUnitsString = WindSpeedUnits.KMPH.toString();
		} else if(windSpeedUnitsString.equals("mph")) {
			newWindSpeedUnitsString = WindSpeedUnits.MPH.toString();
		}

		// Set a default for cases where the string wasn't set for whatever reason.
		if(windSpeedUnitsString.equals(WindSpeedUnits.KMPH.toString())
				|| windSpeedUnitsString.equals(WindSpeedUnits.MPH.toString())
				|| windSpeedUnitsString.equals(WindSpeedUnits.MPS.toString())
				|| windSpeedUnitsString.equals(WindSpeedUnits.KNOTS.toString()));
		else if(newWindSpeedUnitsString == null) {
			// Any other value that is neither a current unit string nor migrated above is replaced
			// with KMPH.
			newWindSpeedUnitsString = WindSpeedUnits.KMPH.toString();
		}

		// Replace the preference value with the migrated value
		// or the default if none was found.
		if(newWindSpeedUnitsString != null) {
			// Writes only when a migration or default was chosen, so a valid stored value is left
			// untouched.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("com_renlenix_weather_windspeed_units", newWindSpeedUnitsString);
			edit.commit();
		}

		boolean showNotifications = prefs.getBoolean("com_renlenix_weather_show_notification", false);

		// Starts the alarm only if none is scheduled, so a relaunch does not add a second one.
		if(showNotifications) {
			NotificationMaker nm = new NotificationMaker();
			boolean alarmRunning = nm.isAlarmUp(this);

			if(!alarmRunning) {
				nm.startAlarm(this);
			}

			nm.fetchWeatherAndShowNotification(this, 8000);
		}
	}
}
