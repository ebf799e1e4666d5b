/*
 * Supplies the pages of a swipeable pager from exactly one of three weather data sets handed in at
 * construction. Every method picks its mode by checking currentConditions, then extendedForecast,
 * then detailedForecast, and the first one that is non-null wins. In that mode getCount sizes the
 * pager, getItem packs the entry at a page index into a Bundle for a new ConditionsFragment, and
 * getTitle builds that page's label.
 */
package com.renlenix.weather.fragments.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renlenix.weather.fragments.ConditionsFragment;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.DetailedForecast;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.custom.data.TwoDayForecast;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Pager Adapter used to provide fragments for each forecast page.
 * 
 */
public class ConditionsFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Only the first non-null of these three fields in this order is ever read, so passing more
	 * than one leaves the later ones ignored.
	 */
	private CurrentConditions currentConditions;
	private ExtendedForecast extendedForecast;
	private DetailedForecast detailedForecast;
	
	public ConditionsFragmentAdapter(FragmentManager fm, CurrentConditions currentConditions, ExtendedForecast extendedForecast, DetailedForecast detailedForecast) {
		super (fm);
		
		this.currentConditions = currentConditions;
		this.extendedForecast = extendedForecast;
		this.detailedForecast = detailedForecast;
	}

	/**
	 * Returns null when all three data sets are null. For current conditions the same fixed label
	 * is used whatever pos is.
	 */
	public String getTitle (int pos) {
		String s = null;
		if (currentConditions != null) {
			s = "当前天气状况";
		}
		else if (extendedForecast != null) {
			Forecast f = extendedForecast.getForecasts().get(pos);
			// The pattern gives the month number, the day number and a short weekday, with literal
			// text between them. The formatter uses its default time zone, not the forecast's
			// timezone.
			DateFormat df = new SimpleDateFormat("M 月 d 日 E");
			s = df.format(f.getDate());
		}
		else if (detailedForecast != null) {
			DateFormat df = new SimpleDateFormat("EEEE ");
			Calendar cal = new GregorianCalendar(detailedForecast.getTimezone());
			df.setCalendar(cal);
			TwoDayForecast f = detailedForecast.getForecasts().get(pos);
			cal.setTime(f.getDate());
			// The date is moved back two minutes before formatting. A segment stamped exactly at
			// midnight, say Tuesday 00:00, becomes Monday 23:58 and gets the name "Monday". The
			// label is the day name, a space from the pattern, then the segment text.
			cal.add(Calendar.MINUTE, -2);
			s = df.format(cal.getTime()) + f.getDaySegment();
		}
		return s;
	}
	
	@Override
	public Fragment getItem(int pos) {
		ConditionsFragment f = null;
		if (currentConditions != null) {
			Bundle args = new Bundle();
			// Current conditions always show observation 0 on their single page. Each entry is
			// cast to Serializable, so an entry type that does not implement it throws
			// ClassCastException here.
			args.putSerializable("extra_current_conditions_entry", (Serializable) currentConditions.getObservations().get(0));
			args.putSerializable("extra_timezone", currentConditions.getTimezone());
			args.putLong("extra_last_updated", currentConditions.getUpdateTimestamp());						
			f = ConditionsFragment.newInstance(args);
		}
		else if (extendedForecast != null) {
			Bundle args = new Bundle();
			args.putSerializable("extra_extended_conditions_entry", (Serializable) extendedForecast.getForecasts().get(pos));
			args.putSerializable("extra_timezone", extendedForecast.getTimezone());
			args.putLong("extra_last_updated", extendedForecast.getUpdateTimestamp());						
			f = ConditionsFragment.newInstance(args);
		} 
		else if (detailedForecast != null) {
			Bundle args = new Bundle();
			args.putSerializable("extra_detailed_conditions_entry", (Serializable) detailedForecast.getForecasts().get(pos));
			args.putSerializable("extra_timezone", detailedForecast.getTimezone());
			args.putLong("extra_last_updated", detailedForecast.getUpdateTimestamp());						
			f = ConditionsFragment.newInstance(args);
		}
		return f;
	}

	@Override
	public int getCount() {
		// The modes yield 1, the number of extended forecasts, or the number of detailed
		// forecasts. -1 is returned when all three data sets are null.
		return currentConditions != null ? 1 : 
			extendedForecast != null ? 
					extendedForecast.getForecasts().size() : 
					detailedForecast != null ? 
							detailedForecast.getForecasts().size() : -1;
	}
}
