/*
 * Fetches four weather products as XML through Client.getClientResult and maps each report onto
 * the custom provider's data objects: current conditions, astronomy, a day-by-day extended
 * forecast and a segmented detailed forecast. Every fetch builds a query from BASE_URL, the
 * product name and the location id. It appends a language from getLanguage when one matches the
 * device locale, and passes that product's pair of cache times. When the result carries no
 * document the method returns null; otherwise it reads the root element's time zone, the city
 * where used, and child elements in document order. Numeric attributes mostly go through
 * extractFloat and extractInteger, which turn "*", empty or unparseable text into null.
 */
package com.renlenix.weather.providers.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlenix.weather.data.Icon;
import com.renlenix.weather.providers.custom.data.Astronomy;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.CustomIcon;
import com.renlenix.weather.providers.custom.data.DetailedForecast;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.custom.data.Observation;
import com.renlenix.weather.providers.custom.data.SunriseSunset;
import com.renlenix.weather.providers.custom.data.TwoDayForecast;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.sunrisesunset.NightCalculator;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds no instance fields; every method works from the static settings and its own locals, so
 * calls need no particular order.
 */
public class CustomWeatherProvider {

  /**
   * Log tag for the no-match warning in getLanguage; it is the fully qualified class name.
   */
  private static final String TAG                               = CustomWeatherProvider.class.getName();

  // The setting weather.base_url points the provider at another service, such as the stand-in.
  private static       String BASE_URL                          = System.getProperty("weather.base_url", "https://CITC.mobilexml.customweather.com/xml?client=YOUR_CLIENT_ID&client_password=YOUR_CLIENT_PASSWORD");

  /**
   * Cache times in milliseconds, passed to Client.getClientResult in pairs, one pair per product:
   * 60 * 60 * 1000 is 3,600,000 ms, one hour. The largest value, 60 * 60 * 1000 * 24 = 86,400,000,
   * still fits in int arithmetic before widening to long.
   */
  private static final long   CURRENT_CONDITIONS_CACHE_TIME     = 60 * 60 * 1000;         // 60 minutes
  private static final long   CURRENT_CONDITIONS_CACHE_EXPIRES_TIME
                                                                = 60 * 60 * 1000 * 2;     // 120 minutes

  private static final long   ASTRONOMY_CACHE_TIME              = 60 * 60 * 1000 * 12;    // 12 hours
  private static final long   ASTRONOMY_CACHE_EXPIRES_TIME      = 60 * 60 * 1000 * 24;    // 24 hours

  /**
   * Used by getDetailedForecast; no method reads a product named two-day forecast.
   */
  private static final long   TWO_DAY_FORECAST_CACHE_TIME       = 60 * 60 * 1000 * 4;     // 4 hours
  private static final long   TWO_DAY_FORECAST_CACHE_EXPIRES_TIME
                                                                = 60 * 60 * 1000 * 12;    // 12 hours

  private static final long   EXTENDED_FORECAST_CACHE_TIME      = 60 * 60 * 1000 * 6;     // 6 hours
  private static final long   EXTENDED_FORECAST_CACHE_EXPIRES_TIME
                                                                = 60 * 60 * 1000 * 24;    // 24 hours

  /**
   * Same as the three-argument form with cachedOnly false, so it returns null under the same
   * conditions.
   */
  public CurrentConditions getCurrentConditions(String id, Context c)
  throws IOException, ParseException {

    return getCurrentConditions(id, c, false);

  }

  /**
   * Builds one Observation per observation element, in document order, together with the report's
   * city, time zone, local time and the result timestamp. A missing or non-numeric unix_date makes
   * Double.parseDouble throw NumberFormatException out of this method.
   */
  public CurrentConditions getCurrentConditions(String id, Context c, boolean cachedOnly)
  throws IOException, ParseException {

    // The id is concatenated as given, with no URL encoding, so the caller passes it in a form
    // ready for a query string.
    String url = BASE_URL + "&product=current_conditions&filter_no_sky_cond=true&id=" + id;

    // A null language leaves the language parameter off the query entirely.
    String language = getLanguage(c);

    if (language != null) {

      url += "&language=" + language;

    }

    Client.ClientResult clientResult = Client.getClientResult(url, c, CURRENT_CONDITIONS_CACHE_TIME, CURRENT_CONDITIONS_CACHE_EXPIRES_TIME, cachedOnly);
    Document doc = clientResult.getDocument();

    if (doc != null) {

      CurrentConditions currentConditions = new CurrentConditions();
      // The update time comes from the client result rather than from any attribute of the report.
      currentConditions.setUpdateTimestamp(clientResult.getTimestamp());

      Element report = doc.getDocumentElement();
      String cityName = report.getAttribute("city_name");
      currentConditions.setCityName(cityName);

      String tzString = report.getAttribute("tzinfo");
      // TimeZone.getTimeZone returns GMT for an unknown ID, and getAttribute returns "" when
      // tzinfo is absent, so a missing zone quietly becomes GMT rather than failing.
      TimeZone tz = TimeZone.getTimeZone(tzString);
      currentConditions.setTimezone(tz);

      String unixDate = report.getAttribute("unix_date");
      Calendar cal = new GregorianCalendar(tz);

      // The cast binds to the parsed double before the multiplication, so fractional seconds are
      // dropped: "12.9" becomes 12 and then 12000 ms.
      long time = (long) Double.parseDouble(unixDate) * 1000;

      cal.setTimeInMillis(time);

      // The calendar only carries the instant into getTime; the stored Date has no zone, which is
      // why the zone is kept separately through setTimezone.
      currentConditions.setLocalTime(cal.getTime());

      List<Observation> observations = new ArrayList<Observation>();

      // getElementsByTagName matches observation elements at any depth below the root, in document
      // order.
      NodeList oList = report.getElementsByTagName("observation");

      for (int i = 0; i < oList.getLength(); ++i) {

        Element o = (Element) oList.item(i);

        Observation observation = new Observation();

        String descString = o.getAttribute("description");
        observation.setDesciption(descString);

        String tempString = o.getAttribute("temperature");
        // Each numeric attribute may be "*", empty or unparseable and then becomes null instead of
        // throwing.
        observation.setTemperature(extractFloat(tempString));

        String dpString = o.getAttribute("dew_point");
        observation.setDewPoint(extractFloat(dpString));

        String tempAdjustedString = o.getAttribute("comfort");
        observation.setTemperatureAdjusted(extractFloat(tempAdjustedString));

        String pressureString = o.getAttribute("baro_pressure");
        observation.setPressure(extractFloat(pressureString));

        String humidityString = o.getAttribute("humidity");
        observation.setHumidity(extractInteger(humidityString));

        String windDirection = o.getAttribute("wind_short");
        observation.setWindDirection(windDirection);

        String windSpeedString = o.getAttribute("wind_speed");
        observation.setWindSpeed(extractFloat(windSpeedString));

        String iString = o.getAttribute("icon");
        // CustomIcon.get receives null when the icon attribute is absent, "*" or not an integer.
        CustomIcon customIcon = CustomIcon.get(extractInteger(iString));

        String latitudeString = o.getAttribute("latitude");
        // Both coordinates must parse for the position check below to run; otherwise the daylight
        // flag from the report stands.
        Float latitude = extractFloat(latitudeString);

        String longitudeString = o.getAttribute("longitude");
        Float longitude = extractFloat(longitudeString);

        String daylightString = o.getAttribute("daylight");

        // Only the exact value "D" counts as daylight; any other value, including an absent
        // attribute, means night unless the position check applies.
        boolean isDaylight = false;
        if ("D".equals(daylightString)) {

          isDaylight = true;

        }

        // a known position overrides the reported daylight flag
        if (latitude != null && longitude != null && tz != null) {

          // The night test uses the parsed coordinates and the report's time zone.
          if (NightCalculator.isNight(latitude, longitude, tz)) {

            isDaylight = false;

          } else {

            isDaylight = true;

          }


        }

        // The icon is chosen from the reported icon code plus the daylight result worked out
        // above.
        Icon icon = CustomIcon.getIcon(customIcon, isDaylight);
        observation.setIcon(icon);

        observations.add(observation);

      }

      // A report with no observation elements yields an empty list, not null.
      currentConditions.setObservations(observations);

      return currentConditions;

    }

    return null;

  }

  /**
   * Returns null for null, "", "*" or text that Float.parseFloat rejects: "12.5" gives 12.5f,
   * while "*" and "n/a" give null. Float.parseFloat also accepts surrounding whitespace, "NaN" and
   * forms such as "1e3".
   */
  private Float extractFloat(String value) {

    Float f = null;

    // "*" is treated as no value and never reaches the parser.
    if (!"*".equals(value)) {

      if (value != null && !value.equals("")) {

        try {

          f = Float.parseFloat(value);

        } catch (NumberFormatException e) { // no op

        }

      }

    }

    return f;

  }

  /**
   * Follows the same rules as extractFloat but uses Integer.parseInt, which allows no decimal
   * point and no surrounding spaces: "65" gives 65, while "65.0" and " 65" give null.
   */
  private Integer extractInteger(String value) {

    Integer i = null;

    if (!"*".equals(value)) {

      if (value != null && !value.equals("")) {

        try {

          i = Integer.parseInt(value);

        } catch (NumberFormatException e) { // no op

        }

      }

    }

    return i;

  }

  /**
   * Context comes first here, unlike in getCurrentConditions. There is no cachedOnly form, so
   * false is always passed. Returns null when no document comes back.
   */
  public Astronomy getAstronomy(Context c, String id) throws IOException {

    String url = BASE_URL + "&product=astronomy_forecast_ext&id=" + id;

    String language = getLanguage(c);

    if (language != null) {

      url += "&language=" + language;

    }

    Client.ClientResult clientResult = Client.getClientResult(url, c, ASTRONOMY_CACHE_TIME, ASTRONOMY_CACHE_EXPIRES_TIME, false);
    Document doc = clientResult.getDocument();

    if (doc != null) {

      Astronomy astronomy = new Astronomy();

      Element report = doc.getDocumentElement();

      String tzString = report.getAttribute("tzinfo");

      TimeZone tz = TimeZone.getTimeZone(tzString);
      astronomy.setTimezone(tz);

      NodeList nodeList = report.getElementsByTagName("forecast");

      List<SunriseSunset> sunriseSunsetList = new ArrayList<SunriseSunset>();

      // Parses the full ISO date-time form that this formatter prints; a string it cannot parse
      // throws IllegalArgumentException, which escapes because it is unchecked.
      DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

      for (int i = 0; i < nodeList.getLength(); ++i) {

        Element f = (Element) nodeList.item(i);

        SunriseSunset se = new SunriseSunset();

        String isoString = f.getAttribute("iso8601");

        DateTime parsedDateTime = formatter.parseDateTime(isoString);

        // withZone keeps the same instant and changes only the zone. DateTimeZone.forID throws
        // IllegalArgumentException for an ID that Joda does not know, so a bad tzinfo fails here
        // even though TimeZone.getTimeZone above accepted it.
        DateTime parsedInTimezone = parsedDateTime.withZone(DateTimeZone.forID(tzString));

        // toDate keeps only the instant, so the zone survives only through setTimezone on the
        // Astronomy.
        se.setDate(parsedInTimezone.toDate());

        String sunriseString = f.getAttribute("sunrise");
        // Sunrise and sunset are stored as raw attribute text, unparsed.
        se.setSunrise(sunriseString);

        String sunsetString = f.getAttribute("sunset");
        se.setSunset(sunsetString);

        sunriseSunsetList.add(se);

      }

      astronomy.setSunriseSunsets(sunriseSunsetList);

      return astronomy;

    }

    return null;

  }

  /**
   * Same as the three-argument form with cachedOnly false.
   */
  public ExtendedForecast getExtendedForecast(Context c, String id) throws IOException, ParseException {

    return getExtendedForecast(c, id, false);

  }

  /**
   * Builds one Forecast per forecast element of the first location, in document order, and returns
   * null when no document comes back. A date that does not fit MMddyy makes the method throw
   * ParseException.
   */
  public ExtendedForecast getExtendedForecast(Context c, String id, boolean cachedOnly) throws IOException, ParseException {

    String url = BASE_URL + "&product=15day_expanded_forecast&source=cw100&id=" + id;

    String language = getLanguage(c);

    if (language != null) {

      url += "&language=" + language;

    }

    Client.ClientResult clientResult = Client.getClientResult(url, c, EXTENDED_FORECAST_CACHE_TIME, EXTENDED_FORECAST_CACHE_EXPIRES_TIME, cachedOnly);
    Document doc = clientResult.getDocument();

    if (doc != null) {

      ExtendedForecast forecast = new ExtendedForecast();
      forecast.setUpdateTimestamp(clientResult.getTimestamp());

      Element report = doc.getDocumentElement();
      String cityName = report.getAttribute("city_name");
      forecast.setCityName(cityName);

      String tzString = report.getAttribute("tzinfo");
      TimeZone tz = TimeZone.getTimeZone(tzString);
      forecast.setTimezone(tz);

      NodeList locations = report.getElementsByTagName("location");
      // Only the first location is read; item(0) is null when the report has none, and the next
      // line then throws NullPointerException.
      Element location = (Element) locations.item(0);
      NodeList nodeList = location.getElementsByTagName("forecast");

      // MMddyy takes two digits each for month, day and year. Parsing uses the default locale and
      // the device's default time zone, not tz, so each date is midnight in device time. Two-digit
      // years resolve to a span of 80 years back and 20 ahead, and lenient parsing rolls
      // out-of-range fields such as month 13 into the next year.
      SimpleDateFormat customWeatherFormat = new SimpleDateFormat("MMddyy");

      List<Forecast> forecastList = new ArrayList<Forecast>();

      for (int i = 0; i < nodeList.getLength(); ++i) {

        Element f = (Element) nodeList.item(i);

        Forecast fe = new Forecast();

        String dateString = f.getAttribute("date");
        Date date = customWeatherFormat.parse(dateString);
        fe.setDate(date);

        String highTempString = f.getAttribute("high_temp");
        fe.setHighTemp(extractFloat(highTempString));

        String lowTempString = f.getAttribute("low_temp");
        fe.setLowTemp(extractFloat(lowTempString));

        String adjustedTempString = f.getAttribute("comfort");
        fe.setAdjustedTemp(extractFloat(adjustedTempString));

        String dewPointString = f.getAttribute("dew_point");
        fe.setDewPoint(extractFloat(dewPointString));

        String humidityString = f.getAttribute("humidity");
        fe.setHumidity(extractInteger(humidityString));

        String uvString = f.getAttribute("uv");
        // UV stays the raw attribute text, not a number.
        fe.setUv(uvString);

        String windSpeedString = f.getAttribute("wind_speed");
        fe.setWindSpeed(extractFloat(windSpeedString));

        String windDirectionString = f.getAttribute("wind_short");
        fe.setWindDirection(windDirectionString);

        String descriptionString = f.getAttribute("description");
        fe.setDescription(descriptionString);

        String iconIdString = f.getAttribute("icon");

        CustomIcon cIcon = CustomIcon.get(extractInteger(iconIdString));

        // Forecast icons always pass true for daylight; no per-day night check is made.
        Icon icon = CustomIcon.getIcon(cIcon, true);

        fe.setIcon(icon);

        String precipString = f.getAttribute("precip_prob");
        fe.setRainfallProbability(extractInteger(precipString));

        String rainfallString = f.getAttribute("rainfall");
        // "*" and an absent attribute, which reads as "", are skipped here and leave the value
        // unset. Unlike extractFloat, other non-numeric text throws NumberFormatException out of
        // the method.
        if (rainfallString != null && !rainfallString.equals("*") && !rainfallString.equals("")) {

          float rainfall = Float.parseFloat(rainfallString);

          fe.setRainfall(rainfall);

        }

        String snowString = f.getAttribute("snowfall");
        // Snowfall follows the same rule as rainfall above.
        if (snowString != null && !snowString.equals("*") && !snowString.equals("")) {

          float snow = Float.parseFloat(snowString);

          fe.setSnowfall(snow);

        }

        String pressureString = f.getAttribute("baro_pressure");
        fe.setPressure(extractFloat(pressureString));

        forecastList.add(fe);

      }

      forecast.setForecasts(forecastList);

      return forecast;

    }

    return null;

  }

  /**
   * Same as the three-argument form with cachedOnly false.
   */
  public DetailedForecast getDetailedForecast(Context c, String id) throws IOException, ParseException {

    return getDetailedForecast(c, id, false);

  }

  /**
   * Builds one TwoDayForecast per forecast element of the first location, using the
   * TWO_DAY_FORECAST cache pair. Dates come from the iso8601 attribute through Joda, as in
   * getAstronomy, rather than through MMddyy.
   */
  public DetailedForecast getDetailedForecast(Context c, String id, boolean cachedOnly) throws IOException, ParseException {

    String url = BASE_URL + "&product=detailed_forecast&source=cw100&id=" + id;

    String language = getLanguage(c);

    if (language != null) {

      url += "&language=" + language;

    }

    Client.ClientResult clientResult = Client.getClientResult(url, c, TWO_DAY_FORECAST_CACHE_TIME, TWO_DAY_FORECAST_CACHE_EXPIRES_TIME, cachedOnly);
    Document doc = clientResult.getDocument();

    if (doc != null) {

      DetailedForecast forecast = new DetailedForecast();
      forecast.setUpdateTimestamp(clientResult.getTimestamp());

      Element report = doc.getDocumentElement();
      String cityName = report.getAttribute("city_name");
      forecast.setCityName(cityName);

      String tzString = report.getAttribute("tzinfo");
      TimeZone tz = TimeZone.getTimeZone(tzString);
      forecast.setTimezone(tz);

      NodeList locations = report.getElementsByTagName("location");
      // As in getExtendedForecast, only the first location is read, and a report with none throws
      // NullPointerException on the next line.
      Element location = (Element) locations.item(0);
      NodeList nodeList = location.getElementsByTagName("forecast");

      List<TwoDayForecast> forecastList = new ArrayList<TwoDayForecast>();

      DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

      for (int i = 0; i < nodeList.getLength(); ++i) {

        Element f = (Element) nodeList.item(i);

        TwoDayForecast fe = new TwoDayForecast();

        String segmentString = f.getAttribute("segment");
        // Both segment attributes are kept as raw text.
        fe.setSegment(segmentString);

        String segment = f.getAttribute("day_segment");
        fe.setDaySegment(segment);

        String isoString = f.getAttribute("iso8601");

        DateTime parsedDateTime = formatter.parseDateTime(isoString);

        // Converted through the tzinfo zone as in getAstronomy; an ID unknown to Joda throws
        // IllegalArgumentException.
        DateTime parsedInTimezone = parsedDateTime.withZone(DateTimeZone.forID(tzString));

        fe.setDate(parsedInTimezone.toDate());

        String tempString = f.getAttribute("temperature");
        fe.setTemp(extractFloat(tempString));

        String tempAdjustedString = f.getAttribute("comfort");
        fe.setTempAdjusted(extractFloat(tempAdjustedString));

        String descriptionString = f.getAttribute("description");
        fe.setDescription(descriptionString);

        String iString = f.getAttribute("icon");

        CustomIcon cIcon = CustomIcon.get(extractInteger(iString));

        // Always the daylight icon, whatever the segment attributes hold.
        Icon icon = CustomIcon.getIcon(cIcon, true);

        fe.setIcon(icon);

        String humidityString = f.getAttribute("humidity");
        fe.setHumidity(extractInteger(humidityString));

        String windDirection = f.getAttribute("wind_short");
        fe.setWindDirection(windDirection);

        String windSpeedString = f.getAttribute("wind_speed");
        fe.setWindSpeed(extractFloat(windSpeedString));

        String PPString = f.getAttribute("precip_prob");
        fe.setRainfallProbability(extractInteger(PPString));

        String rainfallString = f.getAttribute("rainfall");
        // Filtered as in getExtendedForecast, so non-numeric text other than "*" throws
        // NumberFormatException.
        if (rainfallString != null && !rainfallString.equals("*") && !rainfallString.equals("")) {

          float rainfall = Float.parseFloat(rainfallString);

          fe.setRainfall(rainfall);

        }

        String snowString = f.getAttribute("snowfall");
        if (snowString != null && !snowString.equals("*") && !snowString.equals("")) {

          float snow = Float.parseFloat(snowString);

          fe.setSnowfall(snow);

        }

        forecastList.add(fe);

      }

      forecast.setForecasts(forecastList);

      return forecast;

    }

    return null;

  }

  /**
   * Try to find a matching supported language to the current user's language.
   *
   * If no match is found then null is returned.
   *
   */
  private String getLanguage(Context c) {

    String language = null;

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
    // When the English-only preference is set, the locale is never read and null is returned, so
    // no language parameter is sent.
    boolean englishOnly = sharedPrefs.getBoolean("com_renlenix_weather_english_only", false);

    if (!englishOnly) {

      Locale l = Locale.getDefault();
      // getISO3Language gives a lower-case three-letter code, for example "deu" for German, which
      // is upper-cased below to match the enum. It returns "" for a locale with no language and
      // can throw MissingResourceException; both cases end in the catch.
      String iso3Language = l.getISO3Language();

      try {

        // valueOf throws IllegalArgumentException for a code that is not in Iso3Code, such as
        // "gle". The catch then logs it and the method returns null.
        Iso3Code code = Iso3Code.valueOf(iso3Language.toUpperCase());

        switch (code) {

        case AFR:
          language = "afrikaans";
          break;
        case AMH:
          language = "ahmaric";
          break;
        case ARA:
          language = "arab";
          break;
        case BUL:
          language = "bulgarian";
          break;
        case CAT:
          language = "catalan";
          break;
        case CES:
          language = "czech";
          break;
        case DAN:
          language = "danish";
          break;
        case DEU:
          language = "german";
          break;
        case ELL:
          language = "greek";
          break;
        case EST:
          language = "estonian";
          break;
        case FIN:
          language = "finnish";
          break;
        case FRA:
          language = "french";
          break;
        case HEB:
          language = "hebrew";
          break;
        case HIN:
          language = "hindi";
          break;
        case HRV:
          language = "croatian";
          break;
        case HUN:
          language = "hungarian";
          break;
        case IND:
          language = "indonesian";
          break;
        case ITA:
          language = "italian";
          break;
        case JPN:
          language = "japanese";
          break;
        case KOR:
          language = "korean";
          break;
        case LAV:
          language = "latvian";
          break;
        case LIT:
          language = "lithuanian";
          break;
        case MSA:
          language = "malay";
          break;
        case NLD:
          language = "dutch";
          break;
        case POL:
          language = "polish";
          break;
        case POR:
          language = "portuguese";
          break;
        case PUS:
          language = "pashto";
          break;
        case RON:
          language = "romanian";
          break;
        case RUS:
          language = "russian";
          break;
        case SLK:
          language = "slovak";
          break;
        case SLV:
          language = "slovene";
          break;
        case SPA:
          language = "spanish";
          break;
        case SRP:
          language = "serbian";
          break;
        case SWA:
          language = "swahili";
          break;
        case SWE:
          language = "swedish";
          break;
        case THA:
          language = "thai";
          break;
        case TUR:
          language = "turkish";
          break;
        case UKR:
          language = "ukraine";
          break;
        case VIE:
          language = "vietnamese";
          break;
        case ZHO:
          language = "chinese";
          break;
        case ZUL:
          language = "zulu";
          break;
        // Codes that are listed in Iso3Code but have no case here, such as ENG, BEL or NOB, end
        // here and return null with no log entry.
        default:
          break;
        }

      } catch (Exception e) {

        // Only a warning is logged; the fetch carries on without a language parameter.
        LogUtil.w(TAG, "no language match for " + iso3Language);

      }

    }

    return language;
  }

  /**
   * Constant names must equal the upper-cased Locale.getISO3Language value for valueOf in
   * getLanguage to find them. A code absent from this enum is logged there, while a listed code
   * without a switch case is not.
   */
  private static enum Iso3Code {

    // ISO 639-3 language codes; not every code has a mapped language
    AFR, // --> afrikaans
    AMH, // --> ahmaric
    ARA, // --> arab
    BEL,
    BUL, // --> bulgarian
    CAT, // --> catalan
    CES, // --> czech
    DAN, // --> danish
    DEU, // --> german
    ELL, // --> greek
    ENG,
    EST, // --> estonian
    FAS,
    FIL,
    FIN, // --> finnish
    FRA, // --> french
    HEB, // --> hebrew
    HIN, // --> hindi
    HRV, // --> croatian
    HUN, // --> hungarian
    IND, // --> indonesian
    ITA, // --> italian
    JPN, // --> japanese
    KOR, // --> korean
    LAV, // --> latvian
    LIT, // --> lithuanian
    MSA, // --> malay
    NLD, // --> dutch
    NOB,
    POL, // --> polish
    POR, // --> portuguese
    PUS, // --> pashto
    ROH,
    RON, // --> romanian
    RUS, // --> russian
    SLK, // --> slovak
    SLV, // --> slovene
    SPA, // --> spanish
    SRP, // --> serbian
    SWA, // --> swahili
    SWE, // --> swedish
    THA, // --> thai
    TUR, // --> turkish
    UKR, // --> ukraine
    VIE, // --> vietnamese
    ZHO, // --> chinese
    ZUL  // --> zulu
  }

}
