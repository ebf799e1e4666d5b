/*
 * Shows one weather snapshot: a heading time, an icon, a temperature and a description above a
 * list of labelled detail rows. Callers build it with newInstance and a Bundle holding one or more
 * of a current observation, a two-day forecast segment or an extended forecast, plus a time zone
 * and a last-update time. On every start the arguments are read back, and updateConditions takes
 * the first non-null source in the order current, detailed, extended. It formats that source's
 * values with the user's saved unit preferences and fills the shared entries list. populateEntries
 * then rebuilds the row views from that list, so the list must be complete before it runs.
 */
package com.renlenix.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renlenix.weather.R;
import com.renlenix.weather.data.Icon;
import com.renlenix.weather.data.RainfallUnits;
import com.renlenix.weather.data.WindSpeedUnits;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.custom.data.Observation;
import com.renlenix.weather.providers.custom.data.TwoDayForecast;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.renlenix.weather.util.StringUtils;
import com.renlenix.weather.util.UnitConvertor;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.text.WordUtils;

/**
 * <p>
 * Provides the layout and data for a current weather (or detailed or extended forecasts if current
 * weather not available) with list of extra data displayed beneath.
 * 
 * <p>
 * The data is passed in to the fragment in the bundle parameters, which change depending on the
 * type of info. display to show.
 */
public class ConditionsFragment extends SherlockFragment {
	/**
	 * These are the argument keys read in onStart: the three conditions keys hold Serializable
	 * objects, EXTRA_TIMEZONE a TimeZone and EXTRA_LAST_UPDATED a time in epoch milliseconds.
	 */
	public static final String EXTRA_CURRENT_CONDITIONS_ENTRY = "extra_current_conditions_entry";
	public static final String EXTRA_DETAILED_CONDITIONS_ENTRY = "extra_detailed_conditions_entry";
	public static final String EXTRA_EXTENDED_CONDITIONS_ENTRY = "extra_extended_conditions_entry";
	public static final String EXTRA_TIMEZONE = "extra_timezone";
	public static final String EXTRA_LAST_UPDATED = "extra_last_updated";

	private static final String TAG = ConditionsFragment.class.getName();

	private ImageView iconView;
	private TextView tempView, descriptionView, lastUpdatedView, timeView;
	private LinearLayout entriesLayout;

	/**
	 * Reloaded from the arguments on each onStart, and the first non-null one in declaration order
	 * decides what the screen shows.
	 */
	private Observation currentConditions;
	private TwoDayForecast detailedConditions;
	private Forecast extendedConditions;
	private TimeZone timezone;
	/**
	 * Filled from Bundle.getLong, which yields 0 when the key is absent, so it is never null here,
	 * and a value of 0 hides the last-updated line.
	 */
	private Long lastUpdated;

	/**
	 * Label/value rows for the detail list, cleared and refilled by updateConditions before
	 * populateEntries turns them into views.
	 */
	private List<ListEntry> entries = new ArrayList<ListEntry>();

	private ImageLoader imageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View conditionsView = inflater.inflate(R.layout.conditions, container, false);

		timeView = (TextView) conditionsView.findViewById(R.id.time);
		lastUpdatedView = (TextView) conditionsView.findViewById(R.id.last_updated);
		iconView = (ImageView) conditionsView.findViewById(R.id.icon);
		tempView = (TextView) conditionsView.findViewById(R.id.temp);
		descriptionView = (TextView) conditionsView.findViewById(R.id.description);
		entriesLayout = (LinearLayout) conditionsView.findViewById(R.id.list_container);
		imageLoader = ImageLoader.getInstance();

		return conditionsView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Requires arguments set through newInstance, because a fragment built any other way has
		// null arguments here.
		Bundle args = getArguments();

		currentConditions = (Observation) args.getSerializable(ConditionsFragment.EXTRA_CURRENT_CONDITIONS_ENTRY);
		detailedConditions = (TwoDayForecast) args.getSerializable(ConditionsFragment.EXTRA_DETAILED_CONDITIONS_ENTRY);
		extendedConditions = (Forecast) args.getSerializable(ConditionsFragment.EXTRA_EXTENDED_CONDITIONS_ENTRY);
		timezone = (TimeZone) args.getSerializable(ConditionsFragment.EXTRA_TIMEZONE);
		lastUpdated = args.getLong(ConditionsFragment.EXTRA_LAST_UPDATED);

		// Runs on every start, so returning to the fragment redraws from the same arguments rather
		// than keeping earlier state.
		updateConditions();
	}

	/**
	 * One detail row, made of a display label and a value that is already formatted.
	 */
	private class ListEntry {
		public String parameter;
		public String value;

		public ListEntry(String parameter, String value) {
			this.parameter = parameter;
			this.value = value;
		}
	}

	private void populateEntries() {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Cleared first so that a repeated onStart does not append a second copy of every row.
		entriesLayout.removeAllViews();

		for (int i = 0; i < entries.size(); i++) {
			ListEntry entry = entries.get(i);
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.conditions_row, null, false);

			TextView parameterView = (TextView) row.findViewById(R.id.label);
			parameterView.setText(entry.parameter);
			TextView valueView = (TextView) row.findViewById(R.id.value);
			valueView.setText(entry.value);

			// Hide the first divider line
			View line = row.findViewById(R.id.top_line);
			// INVISIBLE rather than GONE keeps the first row the same height as the others while
			// showing no line above it.
			if (i == 0) {
				line.setVisibility(View.INVISIBLE);
			} else {
				line.setVisibility(View.VISIBLE);
			}

			entriesLayout.addView(row);

		}

	}

	/**
	 * Updates all onscreen views with the conditions (Either current, detailed, or extended
	 * conditions).
	 */
	private void updateConditions() {

		// The fragment must be attached, since the preferences, the icon set and the image URI all
		// come from this context.
		Context c = getActivity();

		IconSet iconSet = IconSetManager.getCurrentIconSet(c);

		String description = null, temp = null, time = null;
		Icon icon = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Any stored value other than this default label switches every temperature on the screen
		// to Fahrenheit.
		String tempUnits = prefs.getString("com_renlenix_weather_temperature_units", "摄氏度");
		boolean useCelsius = (tempUnits.equals("摄氏度"));

		String windSpeedUnitsString = prefs.getString("com_renlenix_weather_windspeed_units", WindSpeedUnits.KMPH.toString());
		// valueOf needs the stored string to match an enum constant name exactly, such as the KMPH
		// default, and any other text throws IllegalArgumentException; the same holds for rainfall
		// units below.
		WindSpeedUnits windSpeedUnits = WindSpeedUnits.valueOf(windSpeedUnitsString);

		String rainfallUnitsString = prefs.getString("com_renlenix_weather_rainfall_units", RainfallUnits.MM.toString());
		RainfallUnits rainfallUnits = RainfallUnits.valueOf(rainfallUnitsString);

		entries.clear();

		// Only one branch runs, so a current observation hides any forecast passed alongside it.
		if (currentConditions != null) {
			description = currentConditions.getDesciption();
			icon = currentConditions.getIcon();
			temp = getTempString(currentConditions.getTemperature(), useCelsius, false);

			// The calendar holds the present moment in the location's zone, and attaching it to
			// the formatter makes the weekday and hour come out in that zone, for example a short
			// weekday then 14:05.
			Calendar cal = new GregorianCalendar(timezone);
			SimpleDateFormat sdf = new SimpleDateFormat("E H:mm");
			sdf.setCalendar(cal);

			String dateString = sdf.format(cal.getTime()).toUpperCase();
			time = "当前天气状况 - " + dateString;

			String tempAdjusted = getTempString(currentConditions.getTemperatureAdjusted(), useCelsius, true);
			if (tempAdjusted != null) {
				entries.add(new ListEntry("体感温度", tempAdjusted));
			}
			String sunrise = currentConditions.getSunrise();
			if (sunrise != null) {
				entries.add(new ListEntry("日出", sunrise));
			}
			String sunset = currentConditions.getSunset();
			if (sunset != null) {
				entries.add(new ListEntry("日落", sunset));
			}

			String dewPoint = getTempString(currentConditions.getDewPoint(), useCelsius, true);
			if (dewPoint != null) {
				entries.add(new ListEntry("露点温度", dewPoint));
			}

			if (currentConditions.getHumidity() != null) {
				entries.add(new ListEntry("湿度", (currentConditions.getHumidity()) + "%"));
			}

			String windString = getWindString(currentConditions.getWindSpeed(), currentConditions.getWindDirection(), windSpeedUnits);
			if (windString != null) {
				entries.add(new ListEntry("风速", windString));
			}

			if (currentConditions.getPressure() != null) {
				// Pressure is truncated, not rounded, so 1013.8 shows as 1013 mbar.
				entries.add(new ListEntry("气压",
						(int) currentConditions.getPressure().floatValue() + " mbar"));
			}

		}

		// Derive details from detailed forecast
		else if (detailedConditions != null) {

			description = detailedConditions.getDescription();
			icon = detailedConditions.getIcon();
			temp = getTempString(detailedConditions.getTemp(), useCelsius, false);
			DateFormat df1 = new SimpleDateFormat("EEEE ");
			DateFormat df2 = new SimpleDateFormat(" - M 月 d 日");

			Calendar cal = new GregorianCalendar(timezone);
			df1.setCalendar(cal);
			df2.setCalendar(cal);
			cal.setTime(detailedConditions.getDate());
			// Stepping back two minutes makes a segment stamped exactly at midnight count as the
			// previous day, so 00:00 on a Tuesday is labelled Monday.
			cal.add(Calendar.MINUTE, -2);
			// The heading is the weekday, then the segment name, then the month and day, all
			// upper-cased.
			time = df1.format(cal.getTime()).toUpperCase() + detailedConditions.getDaySegment().toUpperCase() + df2.format(cal.getTime())
					.toUpperCase();

			String tempAdjusted = getTempString(detailedConditions.getTempAdjusted(), useCelsius, true);
			if (tempAdjusted != null) {
				entries.add(new ListEntry("体感温度", tempAdjusted));
			}

			// The row appears only for a probability above zero, for example 40%, and
			// getPrecipitationString picks its label using the segment temperature.
			if ((detailedConditions.getRainfallProbability() != null) && (detailedConditions.getRainfallProbability() > 0)) {

				String precipitaionString = getPrecipitationString(detailedConditions.getRainfall(), detailedConditions.getSnowfall(), detailedConditions.getTemp());
				entries.add(new ListEntry(precipitaionString, detailedConditions.getRainfallProbability() + "%"));
			}

			// Rain and snow each get their own row when present, converted from centimetres to the
			// chosen unit.
			String rainString = getRainfallString(detailedConditions.getRainfall(), rainfallUnits);
			if (rainString != null) {
				entries.add(new ListEntry("降雨量", rainString));
			}

			String snowString = getRainfallString(detailedConditions.getSnowfall(), rainfallUnits);
			if (snowString != null) {
				entries.add(new ListEntry("降雪量", snowString));
			}

			if (detailedConditions.getHumidity() != null) {
				entries.add(new ListEntry("湿度", (detailedConditions.getHumidity()) + "%"));
			}

			String windString = getWindString(detailedConditions.getWindSpeed(), detailedConditions.getWindDirection(), windSpeedUnits);
			if (windString != null) {
				entries.add(new ListEntry("风速", windString));
			}
		}

		// Derive details from extended forecast
		else if (extendedConditions != null) {
			description = extendedConditions.getDescription();
			icon = extendedConditions.getIcon();
			// A range is shown only when both ends exist, and each end is truncated, so 21.7 and
			// 12.3 give 21°/12°; otherwise the temperature view keeps its previous text.
			if (extendedConditions.getHighTemp() != null && extendedConditions.getLowTemp() != null) {
				if (useCelsius) {
					temp = (int) extendedConditions.getHighTemp().floatValue() + "°/"
							+ (int) extendedConditions.getLowTemp().floatValue() + "°";
				} else {
					int tempHighF = (int) UnitConvertor.celsiusToFahrenheit(extendedConditions.getHighTemp());
					int tempLowF = (int) UnitConvertor.celsiusToFahrenheit(extendedConditions.getLowTemp());
					temp = tempHighF + "°/" + tempLowF + "°";
				}
			}

			// No calendar is attached here, so the date is formatted in the default time zone
			// rather than the location zone used by the other two branches.
			DateFormat df1 = new SimpleDateFormat("E - M 月 d 日");

			time = df1.format(extendedConditions.getDate()).toUpperCase();

			String tempAdjusted = getTempString(extendedConditions.getAdjustedTemp(), useCelsius, true);
			if (tempAdjusted != null) {
				entries.add(new ListEntry("体感温度", tempAdjusted));
			}
			String sunrise = extendedConditions.getSunrise();
			if (sunrise != null) {
				entries.add(new ListEntry("日出", sunrise));
			}
			String sunset = extendedConditions.getSunset();
			if (sunset != null) {
				entries.add(new ListEntry("日落", sunset));
			}

			String dewPoint = getTempString(extendedConditions.getDewPoint(), useCelsius, true);
			if (dewPoint != null) {
				entries.add(new ListEntry("露点温度", (dewPoint)));
			}

			// Rainfall probability
			if ((extendedConditions.getRainfallProbability() != null) && (extendedConditions.getRainfallProbability() > 0)) {
				// The low temperature is used to pick the label, so with no rainfall amount and no
				// snowfall a low below -10 gives the snow label.
				String precipitaionString = getPrecipitationString(extendedConditions.getRainfall(), extendedConditions.getSnowfall(), extendedConditions.getLowTemp());
				entries.add(new ListEntry(precipitaionString, extendedConditions.getRainfallProbability() + "%"));
			}

			String rainString = getRainfallString(extendedConditions.getRainfall(), rainfallUnits);
			if (rainString != null) {
				entries.add(new ListEntry("降雨量", rainString));
			}

			String snowString = getRainfallString(extendedConditions.getSnowfall(), rainfallUnits);
			if (snowString != null) {
				entries.add(new ListEntry("降雪量", snowString));
			}

			// Humidity
			if (extendedConditions.getHumidity() != null) {
				entries.add(new ListEntry("湿度", (extendedConditions.getHumidity()) + "%"));
			}

			// UV
			if (extendedConditions.getUv() != null) {
				// capitalize upper-cases the first letter of each whitespace-separated word, so
				// "very high" becomes "Very High".
				String uvString = WordUtils.capitalize(extendedConditions.getUv());
				entries.add(new ListEntry("紫外线", uvString));
			}

			// Wind
			String windString = getWindString(extendedConditions.getWindSpeed(), extendedConditions.getWindDirection(), windSpeedUnits);
			if (windString != null) {
				entries.add(new ListEntry("风速", windString));
			}

			if (extendedConditions.getPressure() != null) {
				entries.add(new ListEntry("气压",
						(int) extendedConditions.getPressure().floatValue() + " mbar"));
			}
		}

		// Update views with information

		if (description != null) {
			description = StringUtils.capitalizeFirstLetterInEverySentence(description);
			descriptionView.setText(description);
		} else {
			// An empty string clears text left by an earlier update, whereas a null icon,
			// temperature or time below leaves the previous value on screen.
			descriptionView.setText("");
		}

		if (icon != null) {
			// The icon set maps the icon to a URI, and ImageLoader loads that URI into the view
			// asynchronously.
			imageLoader.displayImage(iconSet.getBitmapUriString(icon, c), iconView);
		}

		if (temp != null) {
			tempView.setText(temp);
		}

		if (time != null) {
			timeView.setText(time);
		}

		if ((lastUpdated != null) && (lastUpdated > 0)) {
			// The span is measured from now, so a time five minutes in the past gives a phrase
			// like "5 minutes ago", upper-cased with the prefix.
			String lastUpdatedString = "上次更新：" + DateUtils.getRelativeTimeSpanString(lastUpdated).toString();
			lastUpdatedView.setText(lastUpdatedString.toUpperCase());
			lastUpdatedView.setVisibility(View.VISIBLE);
		} else {
			lastUpdatedView.setVisibility(View.GONE);
		}

		// This must run last, after the chosen branch has finished adding to entries.
		populateEntries();

	}

	/**
	 * Chooses the label for the probability row: a non-null rainfall always keeps the rain label,
	 * even when snowfall is also given.
	 */
	private String getPrecipitationString(Float rainfall, Float snowfall, Float temp) {

		String chanceOfRain = "降雨概率";
		String chanceOfSnow = "降雪概率";
		String chanceOfPrecipitation = "降水概率";

		// No rainfall details passed.
		if (rainfall == null) {
			// Snowfall alone means snow. With neither amount, temp decides: above 2 gives rain,
			// below -10 snow, and anything from -10 to 2 (e.g. 0), or no temp, the general
			// precipitation label.
			if (snowfall != null) {
				chanceOfRain = chanceOfSnow;
			} else {
				// Else use the temperature to derive whether chance of rain or
				// snow.
				if (temp != null && temp > 2) {
					// Warm enough: keep chance of rain
				} else if (temp != null && temp < -10) {
					chanceOfRain = chanceOfSnow;
				} else {
					chanceOfRain = chanceOfPrecipitation;
				}
			}
		}
		return chanceOfRain;
	}

	/**
	 * Derives the temperature string
	 * 
	 * @param temp
	 *            The temperature in °C
	 * @param useCelsius
	 *            Whether to use °C scale or °F
	 * 
	 * @param showLetter
	 *            Whether to show °C text in string
	 * 
	 * @return The string representation of temperature with appropriate scale
	 *         units.
	 */
	private String getTempString(Float temp, boolean useCelsius, boolean showLetter) {
		// The value is truncated after any conversion, so 21.9 gives 21° in Celsius, and
		// showLetter appends the scale letter as in 21°C; a null temperature returns null so
		// callers skip the row.
		String tempString = null;
		if (temp != null) {
			if (useCelsius) {

				tempString = (int) temp.floatValue() + "°";
				if (showLetter) {
					tempString += "C";
				}

			} else {
				tempString = (int) UnitConvertor.celsiusToFahrenheit(temp) + "°";
				if (showLetter) {
					tempString += "F";
				}
			}
		}
		return tempString;
	}

	/**
	 * Derives the wind speed string
	 * 
	 * @param windSpeed
	 *            The wind speed, accepts value in KMpH
	 * @param windDirectionString
	 *            e.g. NNE
	 * 
	 * @return The string representation of wind, e.g. 12 km/h NNE
	 */
	private String getWindString(Float windSpeed, String windDirectionString, WindSpeedUnits windSpeedUnits) {
		String windString = null;
		// Both speed and direction are required, and if either is null the result is null and no
		// wind row is added.
		if ((windSpeed != null) && (windDirectionString != null)) {
			int windSpeedInt;
			int windSpeedConverted;
			switch (windSpeedUnits) {
			case KMPH:
				// The input is already in km/h, so it is only truncated: 12.9 with NNE gives 12,
				// the KMPH label, then NNE.
				windSpeedInt = (int) windSpeed.floatValue();
				windString = windSpeedInt + " " + WindSpeedUnits.getValue(WindSpeedUnits.KMPH) + " " + windDirectionString;
				break;
			case MPH:
				// The other units convert from km/h first and then truncate the converted value.
				windSpeedConverted = (int) UnitConvertor.kmphToMph(windSpeed);
				windString = windSpeedConverted + " " + WindSpeedUnits.getValue(WindSpeedUnits.MPH) + " " + windDirectionString;
				break;
			case MPS:
				windSpeedConverted = (int) UnitConvertor.kmphToMps(windSpeed);
				windString = windSpeedConverted + " " + WindSpeedUnits.getValue(WindSpeedUnits.MPS) + " " + windDirectionString;
				break;
			case KNOTS:
				windSpeedConverted = (int) UnitConvertor.kmphToKnots(windSpeed);
				windString = windSpeedConverted + " " + WindSpeedUnits.getValue(WindSpeedUnits.KNOTS) + " " + windDirectionString;
				break;
			}
		}
		return windString;
	}

	private String getRainfallString(Float rainfall, RainfallUnits rainfallUnits) {
		String rainString = null;
		// The formatter keeps at most two fraction digits, so 3.14159 prints as 3.14; the CM
		// branch does not use it.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		float rainfallMm;
		float rainfallInches;
		if (rainfall != null) {
			switch (rainfallUnits) {
			case CM:
				// Amounts arrive in centimetres, so this branch does no conversion and prints the
				// raw float, as in 0.5 cm.
				rainString = rainfall + " cm";
				break;
			case MM:
				rainfallMm = UnitConvertor.cmToMm(rainfall);
				rainString = df.format(rainfallMm) + " mm";
				break;
			case INCHES:
				rainfallInches = UnitConvertor.cmToInches(rainfall);
				rainString = df.format(rainfallInches) + " inches";
				break;
			}
		}
		return rainString;
	}

	/**
	 * The bundle stored here is what onStart reads, so it should carry the EXTRA_ keys declared
	 * above.
	 */
	public static ConditionsFragment newInstance(Bundle args) {
		ConditionsFragment f = new ConditionsFragment();
		f.setArguments(args);
		return f;
	}
}
