/*
 * Decides whether the current wall-clock time in the given zone lies at or before official
 * sunrise, or at or after official sunset. It gets today's times from the sunrise/sunset library
 * and compares all three values as minutes past midnight.
 */
package com.renlenix.weather.util.sunrisesunset;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NightCalculator {

	private static final String TAG = NightCalculator.class.getName();

	public static boolean isNight(float latitude, float longitude, TimeZone timezone) {

		Location location = new Location(latitude, longitude);
		SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, timezone);

		Calendar now = new GregorianCalendar(timezone);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minutes = now.get(Calendar.MINUTE);
		int totalMinutesNow = hour * 60 + minutes;

		String dawnString = calculator.getOfficialSunriseForDate(now);
		int totalMinutesDawn = getTotalMinutes(dawnString);

		String duskString = calculator.getOfficialSunsetForDate(now);
		int totalMinutesDusk = getTotalMinutes(duskString);

		// A sunset before noon is taken to fall after midnight and moved a day later: "00:30"
		// gives 30, which becomes 1470, so the dusk test cannot match today. A sunrise after noon
		// is moved a day earlier in the same way.
		if (totalMinutesDusk < 720) // 720 == 12 hours
			totalMinutesDusk += 1440; // 1440 == 24 hours

		if (totalMinutesDawn > 720)
			totalMinutesDawn -= 1440;

		return totalMinutesNow <= totalMinutesDawn || totalMinutesNow >= totalMinutesDusk;
	}

	/**
	 * Expects hours and minutes separated by a colon, such as "06:45" giving 405; any other shape
	 * throws.
	 */
	private static int getTotalMinutes(String dawnString) {
		String[] parts = dawnString.split(":");
		int hours = Integer.parseInt(parts[0]);
		int minutes = Integer.parseInt(parts[1]);
		return hours * 60 + minutes;
	}
}
