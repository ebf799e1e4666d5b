package com.renlenix.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renlenix.weather.R;
import com.renlenix.weather.data.WindSpeedUnits;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.custom.data.Observation;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.renlenix.weather.util.DescriptionUtils;
import com.renlenix.weather.util.UnitConvertor;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Fragment representing the overview contents (current conditions and the upcoming daily forecasts). 
 * In tablet layouts, extra detail rows are shown for the current conditions.
 */
public class OverviewFragment extends SherlockFragment {
	
	/**
	 * Bundle key for a serializable CurrentConditions passed in the fragment arguments.
	 */
	public static final String EXTRA_CURRENT_CONDITIONS = "extra_current_conditions";
	
	/**
	 * Bundle key for a serializable ExtendedForecast passed in the fragment arguments.
	 */
	public static final String EXTRA_EXTENDED_FORECAST = "extra_extended_forecast";
	
	// The tag name of this component (uesd for debugging).
	private static final String TAG = OverviewFragment.class.getName();
	
	// Container view for the current conditions.
	private LinearLayout currentContent;
	
	// Container view for the daily forecasts.
	private LinearLayout forecastsContent;
	
	// The progress bar.
	private ProgressBar progressBar;
	
	// The error view.
	private TextView errorView;
	
	// The description view.
	private TextView currentDescriptionView;
	
	// The icon view.
	private ImageView currentIconView;
	
	// The temperature view.
	private TextView currentTempView;
	
	// The humidity view.
	private TextView currentHumidityView;
	
	// The wind view.
	private TextView currentWindView;
	
	// The humidity row label view (only on tablet).
	private TextView humidityRowLabel;
	
	// The pressure row label view (only on tablet).
	private TextView pressureRowLabel;
	
	// The dew point row label view (only on tablet).
	private TextView dewRowLabel;
	
	// The feels like row label view (only on tablet).
	private TextView feelsRowLabel;
	
	// The wind row label view (only on tablet).
	private TextView windRowLabel;
	
	// The time row label view (only on tablet).
	private TextView timeRowLabel;
	
	// The humidity row value view (only on tablet).
	private TextView humidityRowValue;
	
	// The pressure row value view (only on tablet).
	private TextView pressureRowValue;
	
	// The dew point row value view (only on tablet).
	private TextView dewRowValue;
	
	// The feels like row value view (only on tablet).
	private TextView feelsRowValue;
	
	// The wind row value view (only on tablet).
	private TextView windRowValue;
	
	// The time row value view (only on tablet).
	private TextView timeRowValue;
	
	// The current conditions.
	private CurrentConditions currentConditions;
	
	// The extended forecast.
	private ExtendedForecast extendedForecast;
	
	// Flag indicating whether this fragment runs on a tablet layout or not.
	private boolean isTablet;
	
	// The image loader.
	private ImageLoader imageLoader;
	
	/**
	 * Implement interface to receive events when the current conditions are clicked.
	 */
	private OnCurrentConditionsClickedListener currentConditionsClickedListener;
	
	/**
	 * Must be implemented by the host activity; it receives the conditions shown when the current
	 * block is tapped.
	 */
	public interface OnCurrentConditionsClickedListener {
		public void onCurrentConditionsClicked(CurrentConditions currentConditions);
	};
	
	/**
	 * Implement interface to receive events when an extended forecast is selected.
	 */
	private ExtendedForecastFragment.OnExtendedSelectedListener extendedSelectedListener;
	
	/**
	 * Overrides method of Fragment class.
	 */
	@Override
	public void onAttach(Activity activity) { 
		// The host activity must implement both listener interfaces; a missing one fails here with
		// a message naming the interface.
		super.onAttach(activity);
		try {
			currentConditionsClickedListener = (OnCurrentConditionsClickedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCurrentConditionsClickedListener");
		}
		
		try {
			extendedSelectedListener = (ExtendedForecastFragment.OnExtendedSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnExtendedSelectedListener");
		}
	}
	
	/**
	 * Overrides method of Fragment class.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments() is null unless arguments were set, so the fragment has to be built
		// through newInstance with both extras.
		Bundle arguments = getArguments();
		currentConditions = (CurrentConditions) arguments
				.getSerializable(EXTRA_CURRENT_CONDITIONS);
		extendedForecast = (ExtendedForecast) arguments
				.getSerializable(EXTRA_EXTENDED_FORECAST);
		
	    imageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Overrides method of Fragment class.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		View v = inflater.inflate(R.layout.overview, container, false);
		// The font is loaded on every view creation, even in locales that will not use it.
		Typeface customFont = Typeface.createFromAsset(
				getActivity().getAssets(), "fonts/FuturaStd-Medium.otf");
		
		currentContent = (LinearLayout) v.findViewById(R.id.current_content);
		forecastsContent = (LinearLayout) v.findViewById(R.id.forecasts_content);
		progressBar = (ProgressBar) v.findViewById(R.id.current_progress_bar);
		errorView = (TextView) v.findViewById(R.id.error);
		
		currentDescriptionView = (TextView) v.findViewById(R.id.current_text);
		if(useCustomFont())
			currentDescriptionView.setTypeface(customFont);		
		currentIconView = (ImageView) v.findViewById(R.id.current_icon);
		currentTempView = (TextView) v.findViewById(R.id.current_temp);
		currentHumidityView = (TextView) v.findViewById(R.id.current_humidity);
		currentWindView = (TextView) v.findViewById(R.id.current_wind);
		
		// Read from resources, so the flag follows the layout chosen for the current
		// configuration.
		isTablet = getResources().getBoolean(R.bool.tabletLayout);
		if(isTablet) {
			// On tablet, display extra rows:
			// - humidity
			// - pressure
			// - dew point
			// - feels like
			// - wind
			// - local time

			LinearLayout humidityRow = (LinearLayout) v.findViewById(R.id.humidity_row);
			// Every row layout reuses the ids label and value, so each lookup is scoped to its own
			// row.
			humidityRowLabel = (TextView) humidityRow.findViewById(R.id.label);
			humidityRowLabel.setText("湿度");
			humidityRowValue = (TextView) humidityRow.findViewById(R.id.value);
			
			LinearLayout pressureRow = (LinearLayout) v.findViewById(R.id.pressure_row);
			pressureRowLabel = (TextView) pressureRow.findViewById(R.id.label);
			pressureRowLabel.setText("气压");
			pressureRowValue = (TextView) pressureRow.findViewById(R.id.value);
			
			LinearLayout dewRow = (LinearLayout) v.findViewById(R.id.dew_point_row);
			dewRowLabel = (TextView) dewRow.findViewById(R.id.label);
			dewRowLabel.setText("露点温度");
			dewRowValue = (TextView) dewRow.findViewById(R.id.value);
			
			LinearLayout feelsRow = (LinearLayout) v.findViewById(R.id.feels_like_row);
			feelsRowLabel = (TextView) feelsRow.findViewById(R.id.label);
			feelsRowLabel.setText("体感温度");
			feelsRowValue = (TextView) feelsRow.findViewById(R.id.value);
			
			LinearLayout windRow = (LinearLayout) v.findViewById(R.id.wind_speed_row);
			windRowLabel = (TextView) windRow.findViewById(R.id.label);
			windRowLabel.setText("风速");
			windRowValue = (TextView) windRow.findViewById(R.id.value);
			
			LinearLayout timeRow = (LinearLayout) v.findViewById(R.id.time_row);
			timeRowLabel = (TextView) timeRow.findViewById(R.id.label);
			timeRowLabel.setText("当地时间");
			timeRowValue = (TextView) timeRow.findViewById(R.id.value);
		}
		
		// The contents start INVISIBLE, not GONE, so they keep their space until updateWeather
		// decides what to show.
		currentContent.setVisibility(View.INVISIBLE);
		forecastsContent.setVisibility(View.INVISIBLE);
		
		return v;
	}
	
	/**
	 * Overrides method of Fragment class.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Update with whatever information we currently have.
		updateWeather();
	}
	
	/**
	 * Overrides method of Fragment class.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Returns whether the custom font should be used for the current locale.
	 */
	private boolean useCustomFont(){
		// Return a reference to the current locale.
		String language = Locale.getDefault().toString();
		
		/*
		 * Specify locales that do not use the FuturaStd font. 
		 * We're going to default to the system font when one of 
		 * these locales is specified.
		 */
		String langsArray[] = {
			"hr_HR",
			"lv_LV",
			"hu_HU",
			"pl_PL",
			"ro_RO",
			"sk_SK",
			"sl_SI",
			"vi_VN",
			"el_GR",
			"uk_UA",
			"tl_PH",
			"lt_LT",
			"tr_TR",
			"cs_CZ"
		};
		
		// Loop through the langs Strings for an adequate match.
		for(String lang : langsArray){
			// This is an exact match on Locale.toString(), so a locale without a country, such as
			// "pl", does not match and keeps the custom font.
			if(language.equals(lang))
				return false;
		}
		return true;
	}
	
	/**
	 * Overrides method of Fragment class.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Overrides method of Fragment class.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Updates the weather with the latest information.
	 */
	private void updateWeather() {
		// The data comes from the fragment arguments, so there is no load to wait for and the
		// progress bar is hidden at once.
		progressBar.setVisibility(View.INVISIBLE);
		
		Context context = getActivity();
		IconSet iconSet = IconSetManager.getCurrentIconSet(context);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String tempUnits = prefs.getString("com_renlenix_weather_temperature_units", "摄氏度");
		boolean useCelsius = tempUnits.equals("摄氏度") ? true : false;
		
		String windSpeedUnitsString = prefs.getString("com_renlenix_weather_windspeed_units", WindSpeedUnits.KMPH.toString());
		// valueOf throws IllegalArgumentException if the stored preference is not the exact name
		// of a WindSpeedUnits constant, so stored values must use enum names such as "KMPH".
		WindSpeedUnits windSpeedUnits = WindSpeedUnits.valueOf(windSpeedUnitsString);
		
		boolean hasCurrentConditions = false;
		boolean hasExtendedForecast = false;
		
		// Only the first observation is shown; an empty list counts as having no current
		// conditions.
		if (currentConditions != null && currentConditions.getObservations().size() > 0) {
			hasCurrentConditions = true;
			
			Observation observation = currentConditions.getObservations().get(0);
			
			currentContent.setVisibility(View.VISIBLE);
			currentContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					currentConditionsClickedListener.onCurrentConditionsClicked(currentConditions);
				}
			});
			
			if (observation.getTemperature() != null) {
				if (useCelsius) {
					// The cast truncates toward zero, e.g. 21.9 shows "21°" and -2.7 shows "-2°".
					currentTempView.setText((int) observation.getTemperature().floatValue() + "°");
				}
				else {
					int tempF = (int) UnitConvertor.celsiusToFahrenheit(observation.getTemperature());
					currentTempView.setText(tempF + "°");
				}
			}
			else {
				currentTempView.setText("");
			}
			
			String description = observation.getDesciption();
			if (description != null) {
				description = DescriptionUtils.truncateDescription(description);
				description = WordUtils.capitalize(description);
				currentDescriptionView.setText(description);
				currentDescriptionView.setSelected(true);
			}
			else {
				currentDescriptionView.setText("");
			}

			// With no icon, the view keeps whatever image it already holds.
			if (observation.getIcon() != null) {
				imageLoader.displayImage(iconSet.getBitmapUriString(observation.getIcon(), context), currentIconView);
			}
			
			String windString = "";
			// Speed and direction must both be present, otherwise only "-" is shown.
			if (observation.getWindSpeed() == null || observation.getWindDirection() == null) {
				windString = "-";
			}
			else {
				switch (windSpeedUnits) {
				case KMPH:
					windString = (int) observation.getWindSpeed().floatValue() + " " + WindSpeedUnits.getValue(WindSpeedUnits.KMPH) + " " + observation.getWindDirection();
					break;
				case MPH:
					windString = (int) UnitConvertor.kmphToMph(observation.getWindSpeed().floatValue()) + " " + WindSpeedUnits.getValue(WindSpeedUnits.MPH) + " " + observation.getWindDirection();
					break;
				case MPS:
					windString = (int) UnitConvertor.kmphToMps(observation.getWindSpeed().floatValue()) + " " + WindSpeedUnits.getValue(WindSpeedUnits.MPS) + " " + observation.getWindDirection();
					break;
				case KNOTS:
					windString = (int) UnitConvertor.kmphToKnots(observation.getWindSpeed().floatValue()) + " " + WindSpeedUnits.getValue(WindSpeedUnits.KNOTS) + " " + observation.getWindDirection();
					break;
				default:
					break;					
				}
			}
			
			// On tablets the wind and humidity text goes to the detail rows, and the compact views
			// keep their layout text.
			if(isTablet) {
				windRowValue.setText(windString);
			} else {
				currentWindView.setText(windString);
			}
			
			String humidityText = "-";
			if (observation.getHumidity() != null) {
				humidityText = observation.getHumidity() + "%";
			}
			
			if(isTablet) {
				humidityRowValue.setText(humidityText);
			} else {
				currentHumidityView.setText(humidityText);
			}
			
			if(isTablet) {
				// Set the pressure row.
				if(observation.getPressure() == null){
					pressureRowValue.setText("-");
				} else {
					// Pressure is truncated the same way, e.g. 1013.8 shows "1013 mbar".
					pressureRowValue.setText((int) observation.getPressure().floatValue() + " mbar");
				}
				
				// Set the dew point row.
				String dewString = "-";
				if (observation.getDewPoint() != null) {
					if(useCelsius){
						dewString = (int) observation.getDewPoint().floatValue() + "°C";
					} else {
						dewString = (int) UnitConvertor.celsiusToFahrenheit(observation.getDewPoint().floatValue()) + "°F";
					}
				}
				dewRowValue.setText(dewString);
				
				// Set the feels like row.
				String feelsString = "-";
				if (observation.getTemperatureAdjusted() != null) {
					if(useCelsius){
						feelsString = (int) observation.getTemperatureAdjusted().floatValue() + "°C";
					} else {
						feelsString = (int) UnitConvertor.celsiusToFahrenheit(observation.getTemperatureAdjusted().floatValue()) + "°F";
					}
				}
				feelsRowValue.setText(feelsString);
				
				// Set the time string.
		        Calendar cal  = new GregorianCalendar(currentConditions.getTimezone());
		        // The pattern uses the default locale for the day name, e.g. "Mon 9:05" in
		        // English; setting the calendar makes the time show in the conditions' time zone,
		        // not the device's.
		        SimpleDateFormat sdf = new SimpleDateFormat("E H:mm");
		        sdf.setCalendar(cal);
		        String dateString = sdf.format(cal.getTime());
				timeRowValue.setText(dateString);
			}
		}
		
		if (extendedForecast != null) {
			List<Forecast> forecasts = extendedForecast.getForecasts();
			// More than four entries are required, so at least five forecasts must exist before
			// any are shown; with exactly four, the forecast area stays hidden.
			if (forecasts.size() > 4) { // Make sure we have forecasts for the next few days.
				hasExtendedForecast = true;
				
				// Make sure the forecasts content layout is visible.
				forecastsContent.setVisibility(View.VISIBLE);
				
				// Allow for 2 extra daily forecasts on tablet landscape mode.
				int length = 4;
				// Orientation is read at update time, so the slot count matches the configuration
				// in effect when the fragment starts.
				if (isTablet && !isPortrait()) {
					length = 6;
				}
				
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// Remove all the views from before.
				forecastsContent.removeAllViews();
				
				// The loop stops at whichever is smaller, the list size or the slot count: five
				// forecasts on a tablet in landscape fill five of six slots.
				for (int i = 0; i < forecasts.size() && i < length; i++) {
					Forecast forecast = forecasts.get(i);
					// With a null parent no layout params come from the XML, so they are passed to
					// addView; weight 1.0 gives each entry an equal share.
					View v = inflater.inflate(R.layout.daily_forcast_overview, null);
					setDailyForecast((LinearLayout) v, forecast, iconSet, useCelsius, i, context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					forecastsContent.addView(v, params);
				}
			}
		}
		
		// Missing current conditions hide only the current block; if forecasts exist they stay
		// visible and the error names only the current conditions.
		if (!hasCurrentConditions) {	
			// Set container visibilities.
			currentContent.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
			
			// Set error text.
			if (!hasExtendedForecast)	{
				forecastsContent.setVisibility(View.GONE);
				errorView.setText("无法获取概况");
			} else {
				errorView.setText("无法获取当前天气状况");
			}
		}
	}
	
	/**
	 * Returns a value indicating whether the device is in portrait mode or not.
	 * @return true if the current orientation is portrait
	 */
	private boolean isPortrait() {
		int orientation = getResources().getConfiguration().orientation;
		return Configuration.ORIENTATION_PORTRAIT == orientation;
	}
	
	/**
	 * Set the daily forecast.
	 * 
	 * @param parent the daily forecast layout to fill
	 * @param forecast the forecast to display
	 * @param iconSet the icon set used for the forecast icon
	 * @param useCelsius whether or not the Celsius scale is used
	 */
	private void setDailyForecast(LinearLayout parent, Forecast forecast, IconSet iconSet, boolean useCelsius, final int position, Context context) {

		// On phone layouts, each forecast entry opens the extended forecast view.
		if(!isTablet) {
			parent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// position is the entry's index in the forecast list, so the listener can open
					// that same day.
					extendedSelectedListener.onExtendedSelected(position);
				}
			});
		}
		
		ImageView iconView = (ImageView) parent.findViewById(R.id.icon);
		imageLoader.displayImage(iconSet.getBitmapUriString(forecast.getIcon(), context), iconView);
		
		TextView dayView = (TextView) parent.findViewById(R.id.day);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE"); 
	    String dayString = sdf.format(forecast.getDate());
		// Upper-cases the short day name, e.g. "Mon" becomes "MON".
		dayView.setText(dayString.toUpperCase());

		TextView maxTempView = (TextView) parent.findViewById(R.id.max_temp);
		TextView minTempView = (TextView) parent.findViewById(R.id.min_temp);
		// High and low temperatures are unboxed here, so every forecast must carry both.
		int high = (int) forecast.getHighTemp().floatValue();
		int low = (int) forecast.getLowTemp().floatValue();
		if (!useCelsius) {
			high = (int) UnitConvertor.celsiusToFahrenheit(forecast.getHighTemp());
			low = (int) UnitConvertor.celsiusToFahrenheit(forecast.getLowTemp());
		}
		maxTempView.setText(high + "°");
		minTempView.setText(low + "°");
		
		TextView descriptionView = (TextView) parent.findViewById(R.id.description);
		descriptionView.setText(DescriptionUtils.formatDescription(forecast.getDescription()));
	}
	
	/**
	 * Static creator for the fragment.
	 * 
	 * @param arguments The fragment's arguments.
	 * @return The fragment instance with the passed in arguments.
	 */
	public static OverviewFragment newInstance(Bundle arguments) {
		// The arguments must hold the two extras read in onCreate.
		OverviewFragment fragment = new OverviewFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
}
