/*
 * Stateless unit conversions from the service's units, plus a dp-to-pixel helper.
 */
package com.renlenix.weather.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts the service's units (°C, km/h, cm) to the ones the user may choose.
 */
public class UnitConvertor {

	public static float celsiusToFahrenheit(float celsius) {
		return celsius * 9f / 5f + 32f;
	}

	public static float kmphToMph(float kmph) {
		// One mile is 1.609344 km, so 100 km/h gives about 62.14 mph.
		return kmph / 1.609344f;
	}

	public static float kmphToMps(float kmph) {
		return kmph / 3.6f;
	}

	public static float kmphToKnots(float kmph) {
		return kmph / 1.852f;
	}

	public static float cmToMm(float cm) {
		return cm * 10f;
	}

	public static float cmToInches(float cm) {
		return cm / 2.54f;
	}

	public static int getPixels(int dp, Context context) {
		// The cast truncates: 10 dp at density 1.5 gives 15 px, while 3 dp gives 4.5, cut to 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
