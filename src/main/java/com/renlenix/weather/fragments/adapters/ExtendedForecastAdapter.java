/*
 * Supplies one list row per daily forecast, with day, date, icon, high/low temperature and rain
 * chance. Display settings come in through setters, and getView reads them on each bind. As in the
 * detailed list, rows are recycled through a tagged view holder. Every visibility and text is
 * reassigned on each bind, so a reused row never keeps state from its previous entry. The shared
 * ImageLoader singleton loads icons asynchronously.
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
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.util.StringUtils;
import com.renlenix.weather.util.UnitConvertor;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Custom adapter used to provide forecast data.
 * 
 */
public class ExtendedForecastAdapter extends BaseAdapter {

	/**
	 * Empty until setForecasts, which stores the given list itself, so later changes to that list
	 * reach the adapter.
	 */
	private List<Forecast> forecasts = new ArrayList<Forecast>();
	private TimeZone timezone;
	private WindSpeedUnits windSpeedUnits;
	/**
	 * The default shows the stored values. false sends both high and low through UnitConvertor.
	 */
	private boolean useCelsius = true;
	private IconSet iconSet;
	private ImageLoader imageLoader;
	private boolean narrowLayout = false;
	/**
	 * Picks the tablet-only handling of description and rain views in getView.
	 */
	private boolean isTablet;
	
	public ExtendedForecastAdapter (boolean isTablet) {
		imageLoader = ImageLoader.getInstance();
		this.isTablet = isTablet;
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
	public List<Forecast> getForecasts() {
		return forecasts;
	}

	/**
	 * @param forecasts the forecasts to set
	 */
	public void setForecasts(List<Forecast> forecasts) {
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
		// Ids are epoch milliseconds of each entry's date, so entries with the same date share an
		// id.
		Date d = forecasts.get(pos).getDate();
		return d.getTime();
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		Context c = parent.getContext();
		ExtendedForecastViewHolder viewHolder;
		// When a recycled row is passed in, its tag must hold this adapter's holder, because the
		// cast is unchecked.
		if (v==null) {
			LayoutInflater inflater =  (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.extended_forecast_row, parent, false);
			viewHolder = new ExtendedForecastViewHolder();
			viewHolder.dayView = (TextView) v.findViewById(R.id.day);
			viewHolder.dateView = (TextView) v.findViewById(R.id.date);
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
			viewHolder = (ExtendedForecastViewHolder) v.getTag();
		}
		
		Forecast f = forecasts.get(pos);
		// day and date
		SimpleDateFormat sdf1 = new SimpleDateFormat("EEE");
		// Both labels are formatted with each formatter's default time zone, not the timezone
		// field. No two-minute shift is applied, unlike the detailed list.
		String s = sdf1.format(f.getDate());
		viewHolder.dayView.setText(s.toUpperCase());
		SimpleDateFormat sdf2 = new SimpleDateFormat("M/d");
		s = sdf2.format(f.getDate());
		viewHolder.dateView.setText(s.toUpperCase());
		
		// icon
		if(f.getIcon() != null) {
			// The icon code is mapped to a URI through the icon set, and the loader binds it to
			// the row's ImageView asynchronously.
			imageLoader.displayImage(iconSet.getBitmapUriString(f.getIcon(), c), viewHolder.iconView);
		} else {
			// A reused row drops the icon of the entry it showed before.
			imageLoader.cancelDisplayTask(viewHolder.iconView);
			viewHolder.iconView.setImageDrawable(null);
		}
		
		// Layouts without a description view skip this block. Otherwise both views are hidden
		// first and shown only for a wide layout with a description.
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
		
		// high/low temperature
		if (f.getHighTemp() != null && f.getLowTemp() != null) {
			if (useCelsius) {
				s = (int) f.getHighTemp().floatValue() + "\u00B0" +
					"/" +
					(int) f.getLowTemp().floatValue() + "\u00B0";
				viewHolder.tempView.setText(s);
			}
			else {
				int tempHighF = (int) UnitConvertor.celsiusToFahrenheit(f.getHighTemp());
				int tempLowF = (int) UnitConvertor.celsiusToFahrenheit(f.getLowTemp());
				s = tempHighF + "\u00B0" + 
					"/" +
					tempLowF + "\u00B0";
				viewHolder.tempView.setText(s);
			}
		}
		else {
			viewHolder.tempView.setText("");
		}
		
		// rain % text and icon colours
		int rainTextColor = 0xEE17ACE4;
		int rainIconColor = 0xEEEEEEEE;
		// Visibility is set in both branches, because the view may be a recycled row left in the
		// other state.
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
			// A missing or zero probability switches text and icon to one translucent white and
			// shows "0%".
			rainTextColor = rainIconColor = 0x33FFFFFF;
			viewHolder.rainView.setText("0%");			
			viewHolder.rainView.setTextColor(rainTextColor);
		}
		// The RGB part of the icon colour becomes an opaque tint, and its alpha byte goes to
		// setAlpha. For example 0xEEEEEEEE gives 0xFFEEEEEE with alpha 238.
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
	 * Read in getView only when isTablet is true. A change shows once rows are bound again.
	 */
	public void setNarrowLayout(boolean narrowLayout) {
		this.narrowLayout = narrowLayout;
	}

	/**
	 * Caches the row's child views for recycling. mainDetailsView and bottomLineView are filled in
	 * but getView never touches them.
	 */
	static class ExtendedForecastViewHolder {
		TextView dayView;
		TextView dateView;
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
