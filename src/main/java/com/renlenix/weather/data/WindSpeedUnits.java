/*
 * Maps each wind speed unit to its display label, e.g. KMPH to "km/h"; getValue throws
 * NullPointerException on null.
 */
package com.renlenix.weather.data;

public enum WindSpeedUnits {

	KMPH, MPH, MPS, KNOTS;

	public static String getValue(WindSpeedUnits wsu) {
		String s = "";

		switch (wsu) {
		case KMPH:
			s = "km/h";
			break;
		case MPH:
			s = "mph";
			break;
		case MPS:
			s = "m/s";
			break;
		case KNOTS:
			s = "knots";
			break;
		}

		return s;
	}
}
