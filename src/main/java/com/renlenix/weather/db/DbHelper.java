/*
 * Reads the city table of an SQLite database that SQLiteAssetHelper copies from the app's assets,
 * and writes only its saved flag. Each query runs raw SQL, turns each cursor row into a City by
 * column position and closes the cursor before returning. getClosestCity narrows rows to a box
 * around a location in SQL, then picks the nearest one in Java with calculateDistance.
 */
package com.renlenix.weather.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.renlenix.weather.data.City;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteAssetHelper {

	private static final String TAG = DbHelper.class.getName();
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "cities";

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// An installed copy older than version 2 is overwritten from the assets rather than
		// migrated, so saved flags in it are not kept.
		setForcedUpgradeVersion(DATABASE_VERSION);
	}

	public List<String> getCityNames() {
		List<String> cityNames = new ArrayList<String>();
		// No ORDER BY, so entries of the form "name, country" come in whatever order SQLite
		// returns.
		String selectQuery = "SELECT name, country FROM city";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// moveToFirst is false on an empty result, so the list comes back empty.
		if (cursor.moveToFirst()) {
			do {
				String name = cursor.getString(0);
				String country = cursor.getString(1);
				cityNames.add(name + ", " + country);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return cityNames;
	}

	public List<City> getRandomCities() {

		List<City> cities = new ArrayList<City>();
		// Returns up to 90 rows in a new random order on each call.
		String selectQuery = "SELECT * FROM city ORDER BY RANDOM() LIMIT 90";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {

				City c = new City();
				// Positions 0 to 7 rely on the table's column order: id, location id, name, state,
				// country, latitude, longitude, saved. The same mapping repeats in every query
				// below.
				c.setId(cursor.getInt(0));
				c.setLocationId(cursor.getString(1));
				c.setName(cursor.getString(2));
				c.setState(cursor.getString(3));
				c.setCountry(cursor.getString(4));
				c.setLatitude(cursor.getFloat(5));
				c.setLongitude(cursor.getFloat(6));
				c.setSaved(cursor.getInt(7) != 0);

				cities.add(c);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return cities;
	}

	public List<City> search(String searchTerm, int limit) {

		List<City> cities = new ArrayList<City>();
		// limit is concatenated as an int; searchTerm is bound unchanged, so any % or _ wildcards
		// must come from the caller, and NOCASE folds only ASCII letters.
		String selectQuery = "SELECT * FROM city where name LIKE ? COLLATE NOCASE LIMIT " + limit;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { searchTerm });

		if (cursor.moveToFirst()) {
			do {

				City c = new City();
				c.setId(cursor.getInt(0));
				c.setLocationId(cursor.getString(1));
				c.setName(cursor.getString(2));
				c.setState(cursor.getString(3));
				c.setCountry(cursor.getString(4));
				c.setLatitude(cursor.getFloat(5));
				c.setLongitude(cursor.getFloat(6));
				c.setSaved(cursor.getInt(7) != 0);

				cities.add(c);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return cities;
	}

	public List<City> getSavedCities() {

		List<City> cities = new ArrayList<City>();
		// saved holds 1 or 0, as setSaved writes it.
		String selectQuery = "SELECT * FROM city where saved=" + 1;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {

				City c = new City();
				c.setId(cursor.getInt(0));
				c.setLocationId(cursor.getString(1));
				c.setName(cursor.getString(2));
				c.setState(cursor.getString(3));
				c.setCountry(cursor.getString(4));
				c.setLatitude(cursor.getFloat(5));
				c.setLongitude(cursor.getFloat(6));
				c.setSaved(cursor.getInt(7) != 0);

				cities.add(c);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return cities;
	}

	public City getCityById(int id) {
		// Stays null when no row has this _id.
		City c = null;
		String selectQuery = "SELECT * FROM city where _id=?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] {"" + id});

		if (cursor.moveToFirst()) {
			c = new City();
			c.setId(cursor.getInt(0));
			c.setLocationId(cursor.getString(1));
			c.setName(cursor.getString(2));
			c.setState(cursor.getString(3));
			c.setCountry(cursor.getString(4));
			c.setLatitude(cursor.getFloat(5));
			c.setLongitude(cursor.getFloat(6));
			c.setSaved(cursor.getInt(7) != 0);
		}

		cursor.close();

		return c;
	}

	public void setSaved(int id, boolean saved) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		// Stored as 1 or 0; the readers treat any nonzero value as saved.
		cv.put("saved", (saved)?1:0);

		// An id with no row updates nothing and raises no error.
		db.update("city", cv, "_id=?", new String[] { String.valueOf(id) });
	}

	// Only cities within 5 degrees of latitude and longitude are considered
	public City getClosestCity(Location loc) {
		// Bounds are exclusive. For a location at latitude 40, longitude 10, the box is latitude
		// 35 to 45 and longitude 5 to 15.
		String selectQuery = "SELECT * FROM city WHERE " +
				"longitude> " + (loc.getLongitude()-5) + " AND longitude<" + (loc.getLongitude()+5) +
				" AND latitude> " + (loc.getLatitude()-5) + " AND latitude<" + (loc.getLatitude()+5);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		double distance;
		// Larger than any distance inside the box, so the first row always becomes the current
		// closest.
		double minDistance = 10000000000.0;
		City closest = null;

		if (cursor.moveToFirst()) {
			do {

				City c = new City();
				c.setId(cursor.getInt(0));
				c.setLocationId(cursor.getString(1));
				c.setName(cursor.getString(2));
				c.setState(cursor.getString(3));
				c.setCountry(cursor.getString(4));
				c.setLatitude(cursor.getFloat(5));
				c.setLongitude(cursor.getFloat(6));
				c.setSaved(cursor.getInt(7) != 0);

				distance = calculateDistance(loc, c);
				// Strict < keeps the earlier row on a tie; with no rows in the box, closest stays
				// null.
				if(distance < minDistance) {
					minDistance = distance;
					closest = c;
				}

			} while (cursor.moveToNext());
		}

		cursor.close();

		return closest;
	}

	private double calculateDistance(Location loc, City c) {
		// Straight-line distance in degrees, treating a degree of longitude like one of latitude;
		// offsets of 3 and 4 degrees give 5.
		return Math.sqrt(Math.pow((loc.getLatitude()-c.getLatitude()), 2) + Math.pow((loc.getLongitude()-c.getLongitude()), 2));
	}

}
