/*
 * Builds a Weather object for a City from the XML weather API reached through Client. It tries a
 * coordinates query first and a city-name query if that yields nothing. getWeatherByUrl walks the
 * DOM for the place, the current conditions (description, temperature, humidity, wind, icon) and
 * one Forecast per forecast_conditions element. tweakDescription and getIcon normalise
 * descriptions and icon names. The night flag is computed once per request and applied only to
 * current conditions.
 */
package com.renlenix.weather.providers.google;

import android.content.Context;

import com.renlenix.weather.data.City;
import com.renlenix.weather.providers.google.data.CurrentConditions;
import com.renlenix.weather.providers.google.data.Forecast;
import com.renlenix.weather.providers.google.data.Icon;
import com.renlenix.weather.providers.google.data.Weather;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.sunrisesunset.NightCalculator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GoogleWeatherProvider {

	private static final String TAG = GoogleWeatherProvider.class.getName();

	/**
	 * Returns null when neither query yields forecast_information, or when any non-I/O exception
	 * is thrown, such as a number that fails to parse; such an exception also skips the name
	 * query. An IOException from the fetch is rethrown.
	 */
	public static Weather getWeather(City city, Context c) throws IOException {

		Weather result = null;

		try {

			boolean isNight = NightCalculator.isNight(city);

			result = getWeatherByCoordinates(city, c, isNight);
			if (result == null) result = getWeatherByName(city, c, isNight);

		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.e(TAG, "Unable to get weather", e);
		}

		return result;

	}

	private static Weather getWeatherByName(City city, Context c, boolean isNight) throws IOException {

		Weather result = null;

		try {

			// The city name is URL-encoded as UTF-8, so spaces become plus signs.
			String url = "http://www.google.com/ig/api?weather=" + URLEncoder.encode(city.getName(), "UTF-8");
			result = getWeatherByUrl(url, c, isNight);

		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, "Unable to encode url");
		}

		return result;
	}

	private static Weather getWeatherByCoordinates(City city, Context c, boolean isNight) throws IOException {

		// Degrees are scaled to whole micro-degrees and truncated, so a latitude of 40.5 becomes
		// 40500000. The query leaves the first three comma fields empty and puts latitude before
		// longitude.
		int longi = (int) (city.getLongitude() * 1E6F);
		int lati = (int) (city.getLatitude() * 1E6F);

		String url = "http://www.google.com/ig/api?weather=,,," + lati + "," + longi;

		return getWeatherByUrl(url, c, isNight);
	}

	private static Weather getWeatherByUrl(String url, Context c, boolean isNight) throws IOException {

		Document doc = Client.getDocument(url, c);

		Weather result = null;

		if (doc != null) {
			result = new Weather();

			Element rootElem = doc.getDocumentElement();
			Element weatherElem = getFirstElement("weather", rootElem);

			Element forecastInfo = getFirstElement("forecast_information", weatherElem);

			// Without forecast_information the response counts as no result, and null is returned.
			if (forecastInfo != null) {

				String place = getFirstElementString("city", forecastInfo);
				result.setPlace(place);

				Element currentConditionsElem = getFirstElement("current_conditions", weatherElem);
				CurrentConditions currentConditions = new CurrentConditions();

				String descriptionCc = getFirstElementString("condition", currentConditionsElem);
				descriptionCc = tweakDescription(descriptionCc, false, isNight);

				currentConditions.setDescription(descriptionCc);

				// temp_f holds a Fahrenheit value, which is stored unchanged.
				currentConditions.setTemp(Integer.parseInt(getFirstElementString("temp_f", currentConditionsElem)));

				String humidity = getFirstElementString("humidity", currentConditionsElem);
				// The data attribute is expected to start with a 10-character prefix such as
				// "Humidity: "; for "Humidity: 62%" the substring is "62".
				currentConditions.setHumidity(Integer.parseInt(humidity.substring(10, humidity.indexOf("%"))));

				String windCondition = getFirstElementString("wind_condition", currentConditionsElem);
				// For "Wind: N at 5 mph", the 6-character prefix is skipped and the direction is
				// "N"; the speed, taken between "at " and " mph", is "5".
				String windDir = windCondition.substring(6, windCondition.indexOf(" at"));
				currentConditions.setWindDirection(windDir);
				String windSpeed = windCondition.substring(windCondition.indexOf("at ") + 3, windCondition.indexOf(" mph"));
				currentConditions.setWindSpeed(Integer.parseInt(windSpeed));

				currentConditions.setIcon(getIcon(getFirstElementString("icon", currentConditionsElem), true, isNight));

				result.setCurrentConditions(currentConditions);

				List<Forecast> forecasts = result.getForecasts();

				// Searches all descendants of weather in document order, so forecasts are appended
				// in the order the response lists them.
				NodeList forecastConditionNodes = weatherElem.getElementsByTagName("forecast_conditions");

				for (int i = 0; i < forecastConditionNodes.getLength(); i++) {
					Element forecastElem = (Element) forecastConditionNodes.item(i);

					Forecast forecast = new Forecast();

					forecast.setDay(getFirstElementString("day_of_week", forecastElem));

					forecast.setLow(Integer.parseInt(getFirstElementString("low", forecastElem)));
					forecast.setHigh(Integer.parseInt(getFirstElementString("high", forecastElem)));

					String description = getFirstElementString("condition", forecastElem);
					// Forecasts pass tomorrow as true and night as false, so "Clear" becomes
					// "Sunny" and their icons are always day variants.
					description = tweakDescription(description, true, false);

					forecast.setDescription(description);

					forecast.setIcon(getIcon(getFirstElementString("icon", forecastElem), false, false));

					forecasts.add(forecast);

				}

			} else {
				result = null;
			}
		}

		return result;
	}

	/**
	 * Capitalises each word, lowercases every "Of", then swaps a few exact phrases. For example,
	 * "chance of storm" becomes "Chance Of Storm", then "Chance of Storm", then "Chance of
	 * Storms". "Clear" is renamed "Sunny" only by day, and any other description is returned after
	 * the capitalisation step.
	 */
	private static String tweakDescription(String description, boolean tomorrow, boolean isNight) {
		// fix thunderstorm, storm and chance of storm

		String tweaked = WordUtils.capitalize(description);
		tweaked = tweaked.replaceAll("Of", "of");

		if (tweaked.equals("Thunderstorm")) {
			if (tomorrow) {
				tweaked = "Thunder-storms";
			} else {
				tweaked = "Thunderstorms";
			}
		} else if (tweaked.equals("Chance of Storm")) {
			tweaked = "Chance of Storms";
		} else if (tweaked.equals("Storm")) {
			tweaked = "Storms";
		} else if (tweaked.equals("Clear") && !isNight) {
			tweaked = "Sunny";
		}

		return tweaked;
	}

	private static Icon getIcon(String name, boolean adjustForNight, boolean night) {

		// Takes the text between the last slash and the first dot, so
		// "/ig/images/weather/chance_of_rain.gif" gives "chance_of_rain".
		String iconName = name.substring(name.lastIndexOf("/") + 1, name.indexOf("."));

		Icon icon = null;

		// Night variants are chosen only when both flags are true, and unknown names fall through
		// to Icon.UNKNOWN.
		if (iconName.equals("chance_of_rain")) {
			icon = night && adjustForNight ? Icon.CHANCE_OF_RAIN_N : Icon.CHANCE_OF_RAIN_D;
		} else if (iconName.equals("chance_of_snow")) {
			icon = night && adjustForNight ? Icon.CHANCE_OF_SNOW_N : Icon.CHANCE_OF_SNOW_D;
		} else if (iconName.equals("chance_of_storm")) {
			icon = night && adjustForNight ? Icon.CHANCE_OF_STORM_N : Icon.CHANCE_OF_STORM_D;

		} else if (iconName.equals("cloudy")) {
			icon = night && adjustForNight ? Icon.CLOUDY_N : Icon.CLOUDY_D;
		} else if (iconName.equals("flurries")) {
			icon = night && adjustForNight ? Icon.FLURRIES_N : Icon.FLURRIES_D;
		} else if (iconName.equals("fog")) {
			icon = night && adjustForNight ? Icon.FOG_N : Icon.FOG_D;
		} else if (iconName.equals("haze")) {
			icon = night && adjustForNight ? Icon.HAZE_N : Icon.HAZE_D;
		} else if (iconName.equals("icy")) {
			icon = night && adjustForNight ? Icon.ICY_N : Icon.ICY_D;
		} else if (iconName.equals("mist")) {
			icon = night && adjustForNight ? Icon.MIST_N : Icon.MIST_D;
		} else if (iconName.equals("mostly_cloudy")) {
			// This branch checks night alone and ignores adjustForNight.
			icon = night ? Icon.MOSTLY_CLOUDY_N : Icon.MOSTLY_CLOUDY_D; // note night description, set to night icon
		} else if (iconName.equals("mostly_sunny")) {
			// At night, the sunny-type icons map to clear-type variants.
			icon = night && adjustForNight ? Icon.MOSTLY_CLEAR_N : Icon.MOSTLY_SUNNY_D;
		} else if (iconName.equals("partly_cloudy")) {
			icon = night && adjustForNight ? Icon.PARTLY_CLOUDY_N : Icon.PARTLY_CLOUDY_D;
		} else if (iconName.equals("rain")) {
			icon = night && adjustForNight ? Icon.RAIN_N : Icon.RAIN_D;
		} else if (iconName.equals("rain_snow")) {
			icon = night && adjustForNight ? Icon.RAIN_SNOW_N : Icon.RAIN_SNOW_D;
		} else if (iconName.equals("showers")) {
			icon = night && adjustForNight ? Icon.SHOWERS_N : Icon.SHOWERS_D;
		} else if (iconName.equals("sleet")) {
			icon = night && adjustForNight ? Icon.SLEET_N : Icon.SLEET_D;
		} else if (iconName.equals("smoke")) {
			icon = night && adjustForNight ? Icon.SMOKE_N : Icon.SMOKE_D;
		} else if (iconName.equals("snow")) {
			icon = night && adjustForNight ? Icon.SNOW_N : Icon.SNOW_D;
		} else if (iconName.equals("storm")) {
			icon = night && adjustForNight ? Icon.STORM_N : Icon.STORM_D;
		} else if (iconName.equals("sunny")) {
			icon = night && adjustForNight ? Icon.CLEAR_N : Icon.SUNNY_D;
		} else if (iconName.equals("thunderstorm")) {
			icon = night && adjustForNight ? Icon.THUNDERSTORM_N : Icon.THUNDERSTORM_D;
		} else {
			icon = Icon.UNKNOWN;
		}

		return icon;
	}

	/**
	 * Returns the data attribute of the first matching descendant. The parent must contain such an
	 * element, since a null from getFirstElement is dereferenced directly.
	 */
	private static String getFirstElementString(String elementName, Element parent) {

		String result = null;

		Element elem = getFirstElement(elementName, parent);
		result = elem.getAttribute("data");

		return result;
	}

	/**
	 * Returns the first descendant with that tag name at any depth, in document order, or null
	 * when there is none.
	 */
	private static Element getFirstElement(String elementName, Element parent) {

		Element result = null;

		NodeList elemCollection = parent.getElementsByTagName(elementName);

		if (elemCollection.getLength() > 0) {

			result = (Element) elemCollection.item(0);
		}

		return result;
	}

}
