package com.renlenix.weather.util;

import android.location.Location;
import android.location.LocationManager;

public class LocationFetcher2 {

	/**
	 * The newest last known fix of all providers, or null when none has one.
	 */
	public static Location getLastKnownLocation(LocationManager lm) {
		Location newest = null;
		for (String provider : lm.getProviders(false)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (newest == null || l.getTime() > newest.getTime())) {
				newest = l;
			}
		}
		return newest;
	}
}
