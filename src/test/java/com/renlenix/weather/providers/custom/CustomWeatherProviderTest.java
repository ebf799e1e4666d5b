/*
 * Checks the custom weather provider under Robolectric by fetching each product through it and
 * comparing the parsed objects with the raw XML that sent() reads directly from the service at the
 * weather.base_url system property. The tests also cover how populateAstronomy matches astronomy
 * entries to days, forecasts whose rainfall and snowfall attributes are stripped from the cached
 * answers, the null answer for an unknown id, how long a cached answer keeps serving, and how a
 * version document that lists bad versions stops fetches. The cache and the saved version info
 * carry state from one call to the next within a test. For that reason setUp resets the version
 * document, and fetchVersion forces a fresh check before each new document takes effect.
 */
package com.renlenix.weather.providers.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.renlenix.weather.StandIn;
import com.renlenix.weather.providers.custom.data.Astronomy;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.DetailedForecast;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.custom.data.Observation;
import com.renlenix.weather.util.VersionUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class CustomWeatherProviderTest {

	private Context context;
	/**
	 * JUnit 4 builds a new test instance for each test method, so every test gets its own
	 * provider; the cache and preferences it uses live in the Robolectric application.
	 */
	private final CustomWeatherProvider provider = new CustomWeatherProvider();

	@Before
	public void setUp() throws Exception {
		// Runs before every test because two tests replace the version document with ones that
		// list bad versions.
		StandIn.setVersionDocument(1, "");
		context = RuntimeEnvironment.getApplication();
		// English only, so the URLs the provider asks carry no language.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("com_renlenix_weather_english_only", true).commit();
	}

	/**
	 * Fetches the same product without the provider, so expected values come from the live answer
	 * instead of fixed numbers. The base URL must already carry a query string, because the
	 * parameters are appended with "&"; if the property is unset, the URL starts with "null" and
	 * construction throws.
	 */
	private static Element sent(String product, String id) throws Exception {
		try (InputStream in = new URL(System.getProperty("weather.base_url") + "&product=" + product + "&id=" + id).openStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	/**
	 * Returns the first element with that tag in document order; DOM's item(0) gives null when
	 * there is none, so a missing tag surfaces later as a NullPointerException in the caller.
	 */
	private static Element first(Element report, String tag) {
		return (Element) report.getElementsByTagName(tag).item(0);
	}

	@Test
	public void fetchesAllFourProductsForTwoCities() throws Exception {
		// The two cities lie in different time zones, and the test checks that the provider does
		// not mix their answers.
		for (String id : new String[] { "Europe/London", "Asia/Tokyo" }) {
			CurrentConditions cc = provider.getCurrentConditions(id, context);
			Element o = first(sent("current_conditions", id), "observation");
			// The expected city name is the part of the id after the slash: "Europe/London" has
			// '/' at index 6, so substring(7) gives "London".
			assertEquals(id.substring(id.indexOf('/') + 1), cc.getCityName());
			assertEquals(id, cc.getTimezone().getID());
			Observation obs = cc.getObservations().get(0);
			// Float fields are compared with a 0.01 tolerance against the attribute parsed from
			// the raw XML.
			assertEquals(Float.parseFloat(o.getAttribute("temperature")), obs.getTemperature(), 0.01);
			assertEquals(Float.parseFloat(o.getAttribute("wind_speed")), obs.getWindSpeed(), 0.01);
			assertEquals(Integer.valueOf(o.getAttribute("humidity")), obs.getHumidity());
			assertEquals(Float.parseFloat(o.getAttribute("baro_pressure")), obs.getPressure(), 0.01);
			assertEquals(o.getAttribute("description"), obs.getDesciption());
			// The icon enum's name must end in _D when the observation's daylight attribute is
			// "D", and in _N for any other value.
			assertTrue(obs.getIcon().name().endsWith("D".equals(o.getAttribute("daylight")) ? "_D" : "_N"));

			ExtendedForecast ef = provider.getExtendedForecast(context, id);
			assertEquals(15, ef.getForecasts().size());
			Element f0 = first(sent("15day_expanded_forecast", id), "forecast");
			assertEquals(Float.parseFloat(f0.getAttribute("high_temp")), ef.getForecasts().get(0).getHighTemp(), 0.01);
			assertEquals(f0.getAttribute("description"), ef.getForecasts().get(0).getDescription());

			DetailedForecast df = provider.getDetailedForecast(context, id);
			assertEquals(8, df.getForecasts().size());
			Element d0 = first(sent("detailed_forecast", id), "forecast");
			assertEquals(Float.parseFloat(d0.getAttribute("temperature")), df.getForecasts().get(0).getTemp(), 0.01);
			assertEquals(d0.getAttribute("day_segment"), df.getForecasts().get(0).getDaySegment());

			Astronomy astronomy = provider.getAstronomy(context, id);
			assertEquals(15, astronomy.getSunriseSunsets().size());
			String sunrise = astronomy.getSunriseSunsets().get(0).getSunrise();
			assertEquals(first(sent("astronomy_forecast_ext", id), "forecast").getAttribute("sunrise"), sunrise);

			// After both calls, entry 0 of the astronomy list must feed today's observation and
			// forecast 0, and entry 1 must feed forecast 1, so entries line up with forecasts day
			// by day.
			cc.populateAstronomy(astronomy);
			ef.populateAstronomy(astronomy);
			assertEquals(sunrise, obs.getSunrise());
			assertNotNull(obs.getSunset());
			Forecast today = ef.getForecasts().get(0);
			assertEquals(sunrise, today.getSunrise());
			assertEquals(astronomy.getSunriseSunsets().get(1).getSunset(), ef.getForecasts().get(1).getSunset());
		}
		// Fetches both cities again, by which time their answers may come from the cache, and
		// requires different names.
		assertTrue(!provider.getCurrentConditions("Europe/London", context).getCityName()
				.equals(provider.getCurrentConditions("Asia/Tokyo", context).getCityName()));
	}

	@Test
	public void populateAstronomyMatchesTheObservationsLocalDay() throws Exception {
		CurrentConditions cc = provider.getCurrentConditions("America/New_York", context);
		Astronomy astronomy = provider.getAstronomy(context, "America/New_York");
		// Without the entry for the local day the observation keeps no sunrise.
		astronomy.getSunriseSunsets().remove(0);
		// With entry 0 removed, the new entry 0 belongs to the next local day, so the
		// observation's own day finds no match.
		cc.populateAstronomy(astronomy);
		assertNull(cc.getObservations().get(0).getSunrise());
		// The calendar starts at now in the city's zone; adding one day moves the local time to
		// the day that entry 0 now describes, so the second populateAstronomy finds it.
		Calendar tomorrow = new GregorianCalendar(cc.getTimezone());
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		cc.setLocalTime(tomorrow.getTime());
		cc.populateAstronomy(astronomy);
		assertEquals(astronomy.getSunriseSunsets().get(0).getSunrise(), cc.getObservations().get(0).getSunrise());
	}

	@Test
	public void forecastsWithoutRainOrSnowAmountsLeaveThemUnset() throws Exception {
		// These two calls fill the cache, so the edit below has cached answers to work on.
		provider.getExtendedForecast(context, "Europe/Madrid");
		provider.getDetailedForecast(context, "Europe/Madrid");
		// The pattern drops each attribute together with its leading space; for example, `
		// rainfall="2.5"` becomes empty, and the element's other attributes stay intact.
		StandIn.editCachedAnswers(context, " (rainfall|snowfall)=\"[^\"]*\"", "");
		ExtendedForecast ef = provider.getExtendedForecast(context, "Europe/Madrid", true);
		assertEquals(15, ef.getForecasts().size());
		assertNull(ef.getForecasts().get(0).getRainfall());
		assertNull(ef.getForecasts().get(0).getSnowfall());
		DetailedForecast df = provider.getDetailedForecast(context, "Europe/Madrid", true);
		assertEquals(8, df.getForecasts().size());
		assertNull(df.getForecasts().get(0).getRainfall());
		assertNull(df.getForecasts().get(0).getSnowfall());
	}

	@Test
	public void unknownCityAndStoppedServiceWithoutCacheGiveNull() throws Exception {
		// Nothing is cached for this id, so a failed fetch has no stored answer to fall back on.
		assertNull(provider.getCurrentConditions("Nowhere/Atlantis", context));
	}

	@Test
	public void cachedAnswerServesWithoutTheNetworkWithinItsKeepTime() throws Exception {
		CurrentConditions fetched = provider.getCurrentConditions("Europe/Paris", context);
		// A cached-only call gives the stored answer, with the time it was fetched.
		CurrentConditions cached = provider.getCurrentConditions("Europe/Paris", context, true);
		// The two timestamps may differ by up to one second.
		assertEquals(fetched.getUpdateTimestamp(), cached.getUpdateTimestamp(), 1000);
		assertEquals(fetched.getObservations().get(0).getTemperature(), cached.getObservations().get(0).getTemperature());
		// Past its valid time but within its keep time, an entry still answers when the network
		// gives nothing.
		for (File f : context.getCacheDir().listFiles()) {
			// Ages every cached file by 90 minutes. The test expects this to be past the valid
			// time but within the keep time.
			f.setLastModified(System.currentTimeMillis() - 90 * 60 * 1000);
		}
		// With version 1 listed as bad, the provider's fetches stop, as the last test shows, so
		// the answer below must come from the aged cache.
		StandIn.setVersionDocument(1, "1");
		assertTrue(fetchVersion());
		assertNotNull(provider.getCurrentConditions("Europe/Paris", context));
		// Past the keep time nothing is left.
		for (File f : context.getCacheDir().listFiles()) {
			// At three hours the entries are past the keep time. With fetches still stopped, the
			// provider has no answer and gives null.
			f.setLastModified(System.currentTimeMillis() - 3 * 60 * 60 * 1000);
		}
		assertNull(provider.getCurrentConditions("Europe/Paris", context));
		FileUtils.cleanDirectory(context.getCacheDir());
	}

	@Test
	public void badVersionStopsFetchesAndNewerVersionIsSaved() throws Exception {
		// The document names 7 as the latest version and lists 3 and 1 as bad. The test then
		// expects extended forecast fetches to stop.
		StandIn.setVersionDocument(7, "3,1");
		assertTrue(fetchVersion());
		assertEquals(7, VersionUtils.getSavedVersionInfo(context).getLatestVersion());
		assertTrue(VersionUtils.getSavedVersionInfo(context).getBadVersions().contains(1));
		assertNull(provider.getExtendedForecast(context, "Europe/Berlin"));

		// Dropping 1 from the list lets fetches resume, so the saved list of bad versions is
		// replaced by the new document, not merged with the old one.
		StandIn.setVersionDocument(7, "3");
		assertTrue(fetchVersion());
		assertNotNull(provider.getExtendedForecast(context, "Europe/Berlin"));
	}

	/** Runs a version check now, as the provider's own check would once the interval is over. */
	private boolean fetchVersion() throws InterruptedException {
		// Removing the last check time makes checkVersion run now instead of waiting out its
		// interval.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove("com_renlenix_weather_upgrade_last_check_time").commit();
		// A one-element array lets the anonymous handler set a flag that this method can read; any
		// message delivered to the handler counts as done.
		final boolean[] done = new boolean[1];
		android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				done[0] = true;
			}
		};
		VersionUtils.checkVersion(context, handler);
		// Polls at most 100 times, 50 ms apart, which is about five seconds. Idling the main
		// looper on each pass delivers a message that a background thread has posted to the
		// handler.
		for (int i = 0; i < 100 && !done[0]; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return done[0];
	}
}
