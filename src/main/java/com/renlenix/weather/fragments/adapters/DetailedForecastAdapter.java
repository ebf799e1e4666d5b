/*
 * Feeds a list of day-segment forecasts to a list view as reusable rows. The caller sets the list,
 * timezone, unit flag, icon set and narrowLayout through setters, and getView reads them on every
 * bind. getView inflates a row only when no recycled view is given, and caches its child views in
 * a holder stored as the view tag. It then rewrites every field and visibility, so nothing from
 * the entry a recycled row showed before is left behind. Icons load asynchronously through the
 * shared ImageLoader singleton.
 */
package com.renlenix.weather.fragments.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenix.weather.R;
import com.renlenix.weather.data.WindSpeedUnits;
import com.renlenix.weather.providers.custom.data.TwoDayForecast;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.util.StringUtils;
import com.renlenix.weather.util.UnitConvertor;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Custom adapter used to provide detailed forecast data.
 * 
 */
public class DetailedForecastAdapter extends BaseAdapter {

	/**
	 * Starts as an empty list, so getCount is 0 before any data arrives. setForecasts keeps the
	 * caller's list reference rather than a copy of it.
	 */
	private List<TwoDayForecast> forecasts = new ArrayList<TwoDayForecast>();
	/**
	 * This sets the zone of the calendar that turns each forecast date into a day name in getView.
	 */
	private TimeZone timezone;
	private WindSpeedUnits windSpeedUnits;
	/**
	 * When false, temperatures pass through UnitConvertor before display. The default shows stored
	 * values as they are.
	 */
	private boolean useCelsius = true;
	private IconSet iconSet;
	private ImageLoader imageLoader;
	/**
	 * This only changes anything on tablets. It then hides the description, the rain text, the
	 * rain icon and the spacers.
	 */
	private boolean narrowLayout = false;
	private boolean isTablet;
	
	public DetailedForecastAdapter(boolean isTablet) {
		this.isTablet = isTablet;
		imageLoader = ImageLoader.getInstance();
	}
	
	public boolean isNarrowLayout() {
		return narrowLayout;
	}

	public void setNarrowLayout(boolean narrowLayout) {
		this.narrowLayout = narrowLayout;
	}

	/**
	 * @return the timezone
	 */
	public TimeZone getTimezone() {
		return timezone;
	}

	/**
	 * @param timezone the timezone to set
	 */
	public void setTimezone(TimeZone timezone) {
		this.timezone = timezone;
	}

	/**
	 * @return the useCelsius
	 */
	public boolean isUseCelsius() {
		return useCelsius;
	}

	/**
	 * @param useCelsius the useCelsius to set
	 */
	public void setUseCelsius(boolean useCelsius) {
		this.useCelsius = useCelsius;
	}

	/**
	 * @return the windSpeedUnits
	 */
	public WindSpeedUnits getWindSpeedUnits() {
		return windSpeedUnits;
	}

	/**
	 * @param windSpeedUnits the windSpeedUnits to set
	 */
	public void setWindSpeedUnits(WindSpeedUnits windSpeedUnits) {
		this.windSpeedUnits = windSpeedUnits;
	}
	
	/**
	 * @return the iconSet
	 */
	public IconSet getIconSet() {
		return iconSet;
	}

	/**
	 * @param iconSet the iconSet to set
	 */
	public void setIconSet(IconSet iconSet) {
		this.iconSet = iconSet;
	}

	/**
	 * @return the forecasts
	 */
	public List<TwoDayForecast> getForecasts() {
		return forecasts;
	}

	/**
	 * @param forecasts the forecasts to set
	 */
	public void setForecasts(List<TwoDayForecast> forecasts) {
		this.forecasts = forecasts;
	}

	@Override
	public int getCount() {
		return forecasts.size();
	}

	@Override
	public Object getItem(int pos) {
		return forecasts.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row id is the entry's time in epoch milliseconds, so two entries with the same date
		// share an id.
		Date d = forecasts.get(pos).getDate();
		return d.getTime();
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		Context c = parent.getContext();
		DetailedForecastViewHolder viewHolder;
		// A recycled view must be one this adapter made, because its tag is cast back to the
		// holder without a check.
		if (v==null) {
			LayoutInflater inflater =  (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.detailed_forecast_row, parent, false);
			viewHolder = new DetailedForecastViewHolder();
			viewHolder.dayView = (TextView) v.findViewById(R.id.day);
			viewHolder.daySegmentView = (TextView) v.findViewById(R.id.day_segment);
			viewHolder.descriptionView = (TextView) v.findViewById(R.id.description);
			viewHolder.mainDetailsView = (LinearLayout) v.findViewById(R.id.main_details);
			viewHolder.iconView = (ImageView) v.findViewById(R.id.icon);
			viewHolder.rainIconView = (ImageView) v.findViewById(R.id.rain_icon);
			viewHolder.rainView = (TextView) v.findViewById(R.id.rain);
			viewHolder.tempView = (TextView) v.findViewById(R.id.temp);
			viewHolder.topLineView = v.findViewById(R.id.top_line);
			viewHolder.bottomLineView = v.findViewById(R.id.bottom_line);
			viewHolder.rainSpacerView = v.findViewById(R.id.rain_spacer);
			viewHolder.descriptionSpacerView = v.findViewById(R.id.description_spacer);
			v.setTag(viewHolder);
		}
		else {
			viewHolder = (DetailedForecastViewHolder) v.getTag();
		}
		
		TwoDayForecast f = forecasts.get(pos);
		// day
		DateFormat df = new SimpleDateFormat("EEE");
		// A calendar in the forecast's timezone, moved back two minutes, makes an entry stamped
		// exactly Wednesday 00:00 show "TUE". That way a segment ending at midnight is named after
		// the day it belongs to.
		Calendar cal = new GregorianCalendar(timezone);
		cal.setTime(f.getDate());
		cal.add(Calendar.MINUTE, -2);
		df.setCalendar(cal);
		String s = df.format(cal.getTime()).toUpperCase();
		viewHolder.dayView.setText(s);
		
		// day segment
		viewHolder.daySegmentView.setText(f.getDaySegment().toUpperCase());
		
		// icon
		if(f.getIcon() != null) {
			// The icon set turns the icon code into a URI for the loader. The loader then fills
			// the recycled ImageView asynchronously.
			imageLoader.displayImage(iconSet.getBitmapUriString(f.getIcon(), c), viewHolder.iconView);
		} else {
			// A reused row drops the icon of the entry it showed before.
			imageLoader.cancelDisplayTask(viewHolder.iconView);
			viewHolder.iconView.setImageDrawable(null);
		}
		
		// The description view exists only in some row layouts, so a null check guards it. Both
		// views are first reset to GONE and shown again only when the layout is wide and a
		// description exists.
		if (isTablet && viewHolder.descriptionView != null) {
			viewHolder.descriptionView.setVisibility(View.GONE);
			viewHolder.descriptionSpacerView.setVisibility(View.GONE);
			
			if (!narrowLayout && f.getDescription() != null) {
				s = StringUtils.capitalizeFirstLetterInEverySentence(f.getDescription());
				viewHolder.descriptionView.setText(s);
				viewHolder.descriptionView.setVisibility(View.VISIBLE);
				viewHolder.descriptionSpacerView.setVisibility(View.VISIBLE);
			}
		}
		
		// temperature
		if (f.getTemp() != null) {
			if (useCelsius) {
				// The cast truncates toward zero, so 21.7 shows as 21° and -3.6 as -3°.
				s = (int) f.getTemp().floatValue() + "\u00B0";
				viewHolder.tempView.setText(s);
			}
			else {
				int i = (int) UnitConvertor.celsiusToFahrenheit(f.getTemp());
				s = i + "\u00B0";
				viewHolder.tempView.setText(s);
			}
		}
		else {
			viewHolder.tempView.setText("");
		}
		
		// rain % text and icon colours
		int rainTextColor = 0xEE17ACE4;
		int rainIconColor = 0xEEEEEEEE;
		// Both tablet branches set visibility explicitly, because a recycled row may still carry
		// the other state.
		if (isTablet) {
			if (narrowLayout) {
				viewHolder.rainView.setVisibility(View.GONE);
				viewHolder.rainIconView.setVisibility(View.GONE);
				viewHolder.rainSpacerView.setVisibility(View.GONE);
			}
			else {
				viewHolder.rainView.setVisibility(View.VISIBLE);
				viewHolder.rainIconView.setVisibility(View.VISIBLE);
				viewHolder.rainSpacerView.setVisibility(View.VISIBLE);
			}
		}
		if (f.getRainfallProbability() != null && f.getRainfallProbability().intValue() > 0) {			
			viewHolder.rainView.setText(f.getRainfallProbability() + "%");			
			viewHolder.rainView.setTextColor(rainTextColor);
		}
		else {
			// A missing or zero probability still shows "0%", just dimmed, so the column keeps its
			// width and the row does not look empty.
			rainTextColor = rainIconColor = 0x33FFFFFF;
			viewHolder.rainView.setText("0%");			
			viewHolder.rainView.setTextColor(rainTextColor);
		}
		// The icon is tinted with the RGB part at full opacity, and the alpha byte is applied on
		// its own. For example 0xEEEEEEEE gives filter 0xFFEEEEEE and alpha 238. The dimmed
		// 0x33FFFFFF gives white at alpha 51.
		int colorFilter = Color.argb(0xFF, Color.red(rainIconColor), Color.green(rainIconColor), Color.blue(rainIconColor));
		viewHolder.rainIconView.setColorFilter(colorFilter);
		viewHolder.rainIconView.setAlpha(Color.alpha(rainIconColor));

		// top line
		if (pos == 0) {
			viewHolder.topLineView.setVisibility(View.INVISIBLE);
		}
		else {
			viewHolder.topLineView.setVisibility(View.VISIBLE);			
		}
		
		return v;
	}

	/**
	 * Holds the row's child views so that a recycled row skips findViewById. mainDetailsView and
	 * bottomLineView are looked up but not changed by getView.
	 */
	static class DetailedForecastViewHolder {
		TextView dayView;
		TextView daySegmentView;
		TextView descriptionView;
		LinearLayout mainDetailsView;
		ImageView iconView;
		ImageView rainIconView;
		TextView rainView;
		TextView tempView;
		View topLineView;
		View bottomLineView;
		View rainSpacerView;
		View descriptionSpacerView;
	}
}
