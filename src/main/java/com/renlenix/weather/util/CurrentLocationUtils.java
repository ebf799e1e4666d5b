package com.renlenix.weather.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.renlenix.weather.activities.Main;
import com.renlenix.weather.activities.Preferences;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;

/**
 * Turns a location fix into the closest city of the database, and remembers it as the last
 * current city.
 */
public class CurrentLocationUtils {

	/**
	 * How near, in degrees, a fix must lie to the remembered city for the quick answer.
	 */
	private static final double NEAR = 0.5;

	public static City getCity(Location location, Context context) {
		return getCity(location, context, false);
	}

	/**
	 * With rememberedOnly, only the remembered city is given, when the fix lies near it, and null
	 * otherwise, so that the caller can look it up off the UI thread with false.
	 */
	public static City getCity(Location location, Context context, boolean rememberedOnly) {
		if (rememberedOnly) {
			City last = getLastCurrentCity(context);
			if (last != null && Math.abs(last.getLatitude() - location.getLatitude()) < NEAR
					&& Math.abs(last.getLongitude() - location.getLongitude()) < NEAR) {
				return last;
			}
			return null;
		}
		DbHelper db = new DbHelper(context);
		City city = db.getClosestCity(location);
		db.close();
		if (city != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt(Preferences.PREFERENCE_LAST_CURRENT_LOCATION_ID, city.getId()).commit();
		}
		return city;
	}

	public static City getLastCurrentCity(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int id = prefs.getInt(Preferences.PREFERENCE_LAST_CURRENT_LOCATION_ID, Main.NO_LOCATION_CODE);
		if (id == Main.NO_LOCATION_CODE) {
			return null;
		}
		DbHelper db = new DbHelper(context);
		City city = db.getCityById(id);
		db.close();
		return city;
	}
}
