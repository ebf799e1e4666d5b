package com.renlenix.weather;

/**
 * Automatically-generated Manifest class file to support IDE autocomplete. Do
 * not make direct modifications to this file.
 */
public final class Manifest {

	/**
	 * Prefixed with the app package, so it must change if the package does.
	 */
	public static final class permission {
		/**
		 * Permission to access Google Maps v2
		 */
		public static final String MAPS_RECEIVE = "com.renlenix.weather.permission.MAPS_RECEIVE";
	}

}
