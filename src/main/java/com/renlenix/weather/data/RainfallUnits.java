/*
 * Maps each rainfall unit to its display label, e.g. INCHES to "inches"; getValue throws
 * NullPointerException on null.
 */
package com.renlenix.weather.data;

public enum RainfallUnits {

	CM, MM, INCHES;

	public static String getValue(RainfallUnits ru) {
		String s = "";

		switch (ru) {
		case CM:
			s = "cm";
			break;
		case MM:
			s = "mm";
			break;
		case INCHES:
			s = "inches";
			break;
		}

		return s;
	}

}
