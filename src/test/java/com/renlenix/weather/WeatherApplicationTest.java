/*
 * Checks what the application's start-up leaves behind and the city database's queries.
 * Application start-up should initialise ImageLoader, open a searchable database and normalise the
 * stored wind-speed unit. DbHelper should support LIKE-style search with a row limit, lookup by
 * id, saving and unsaving, and closest-city lookup by location.
 */
package com.renlenix.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherApplicationTest {

	/**
	 * Stores a raw unit string, reruns onCreate and returns what the preference holds afterwards;
	 * for example "mph" comes back as "MPH", and an unknown "furlongs" falls back to "KMPH".
	 */
	private String migrate(String stored) {
		WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("com_renlenix_weather_windspeed_units", stored).commit();
		app.onCreate();
		return prefs.getString("com_renlenix_weather_windspeed_units", null);
	}

	@Test
	public void startOpensDatabaseInitialisesImageLoaderAndMigratesWindUnits() {
		assertTrue(ImageLoader.getInstance().isInited());
		assertFalse(new DbHelper(RuntimeEnvironment.getApplication()).search("London", 5).isEmpty());
		assertEquals("KMPH", migrate("kmph"));
		assertEquals("MPH", migrate("mph"));
		assertEquals("KMPH", migrate("furlongs"));
		assertEquals("KNOTS", migrate("KNOTS"));
	}

	@Test
	public void databaseSearchesSavesAndFindsTheClosestCity() {
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		// The % in the pattern acts as a wildcard, so "par%" asks for names beginning with par;
		// the loop then checks each result case-insensitively.
		List<City> prefix = db.search("par%", 10);
		assertTrue(prefix.contains(cityNamed(prefix, "Paris")));
		for (City c : prefix) {
			assertTrue(c.getName().toLowerCase().startsWith("par"));
		}
		City newYork = cityNamed(db.search("%YORK%", 10), "New York");
		assertEquals("America/New_York", newYork.getLocationId());
		assertEquals("New York, United States", newYork.getDisplayName());
		// The second argument caps the row count: a pattern matching many cities still returns
		// exactly 2.
		assertEquals(2, db.search("%a%", 2).size());

		// An id no row can have yields null rather than an exception.
		assertNull(db.getCityById(-5));
		assertEquals(newYork, db.getCityById(newYork.getId()));
		assertTrue(db.getSavedCities().isEmpty());
		db.setSaved(newYork.getId(), true);
		assertEquals(1, db.getSavedCities().size());
		assertTrue(db.getCityById(newYork.getId()).isSaved());
		db.setSaved(newYork.getId(), false);
		assertTrue(db.getSavedCities().isEmpty());

		// A point just north-east of central Paris resolves to Paris, while one in the open South
		// Pacific, far from any city, gives null.
		assertEquals("Paris", db.getClosestCity(location(48.9, 2.4)).getName());
		assertNull(db.getClosestCity(location(-40, -130)));
	}

	private static City cityNamed(List<City> cities, String name) {
		for (City c : cities) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		// Failing with the whole list makes a missing city show what the search returned instead.
		throw new AssertionError(name + " not in " + cities);
	}

	private static Location location(double latitude, double longitude) {
		Location l = new Location("test");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		return l;
	}
}
