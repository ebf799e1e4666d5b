/*
 * Small working replacement for the XML weather service that providers/custom asks, which cannot
 * be had here. Location ids are time zone ids from /usr/share/zoneinfo/zone.tab, which also gives
 * each place's coordinates, so every city of the app's database has an answer. Answers are
 * computed from the request: the city, the current time, sunrise and sunset from
 * SunriseSunsetCalculator, and weather values that differ by place and day. An unknown id gets an
 * <error/> document, which the client rejects. /version serves the version document, by default
 * stubs/version.properties.
 *
 * Start: java weatherservice.WeatherServer [port] [version file]
 */
package weatherservice;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WeatherServer {

	private static final String[] DESCRIPTIONS = new String[37];
	private static final int[] CURRENT_ICONS = { 3, 7, 8, 19, 22, 30 };
	private static final String[] SEGMENTS = { "Morning", "Afternoon", "Evening", "Night" };
	private static final String[] WINDS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	static {
		String[] d = { "", "Sunny", "Mostly sunny", "Haze", "Partly cloudy", "High clouds", "Mostly cloudy", "Cloudy",
				"Fog", "Heavy fog", "Icy fog", "Sandstorm", "Early fog then sunny", "Clear", "Mostly clear",
				"Partly cloudy", "High clouds", "Mostly cloudy", "Drizzle", "Rain", "Heavy rain", "Few thunderstorms",
				"Thunderstorms", "Heavy thunderstorms", "Hail", "Tornado", "Hurricane", "Freezing rain",
				"Mixed precipitation", "Light snow", "Snow", "Heavy snow", "Flash floods", "Showers", "Showers",
				"Few thunderstorms", "Unknown" };
		System.arraycopy(d, 0, DESCRIPTIONS, 0, d.length);
	}

	private final Map<String, double[]> places = new HashMap<String, double[]>();
	private final String versionFile;
	private HttpServer server;

	public WeatherServer(String versionFile) throws IOException {
		this.versionFile = versionFile;
		for (String line : Files.readAllLines(Paths.get("/usr/share/zoneinfo/zone.tab"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#")) {
				String[] p = line.split("\t");
				places.put(p[2], parseCoordinates(p[1]));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		WeatherServer s = new WeatherServer(args.length > 1 ? args[1] : "stubs/version.properties");
		int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8077);
		System.out.println("weather service stand-in on http://127.0.0.1:" + port + "/xml");
	}

	/** Starts on 127.0.0.1 at the port (0 for any free one) and gives the port. */
	public int start(int port) throws IOException {
		// Unlike the remote service it replaces, this listens only on the loopback address, so
		// only clients on the same machine reach it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/xml", exchange -> {
			Map<String, String> q = query(exchange);
			String body = answer(q.get("product"), q.get("id"), System.currentTimeMillis());
			send(exchange, body == null ? "<error/>" : body, "text/xml; charset=UTF-8");
		});
		server.createContext("/version", exchange -> send(exchange,
				new String(Files.readAllBytes(Paths.get(versionFile)), StandardCharsets.UTF_8), "text/plain; charset=UTF-8"));
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The XML for the product and place at the time, or null for an unknown place or product. */
	String answer(String product, String id, long now) {
		double[] ll = id == null ? null : places.get(id);
		if (ll == null || product == null) {
			return null;
		}
		TimeZone tz = TimeZone.getTimeZone(id);
		String city = id.substring(id.lastIndexOf('/') + 1).replace('_', ' ');
		String head = "<report city_name=\"" + city + "\" tzinfo=\"" + id + "\"";
		Calendar day = new GregorianCalendar(tz);
		day.setTimeInMillis(now);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		switch (product) {
		case "current_conditions": {
			// None of these values are observed weather: each comes from this seed, a hash of the
			// place id plus the local year and day of year, so a place gets the same conditions,
			// icon and temperature all day and different ones the next; only unix_date and
			// daylight follow the clock.
			int seed = seed(id, day);
			int icon = CURRENT_ICONS[Math.floorMod(seed, CURRENT_ICONS.length)];
			double temp = temperature(ll[0], day) + Math.floorMod(seed, 5);
			boolean daylight = isDay(ll, tz, day);
			sb.append(head).append(" unix_date=\"").append(now / 1000).append("\">");
			sb.append("<observation description=\"").append(description(icon, seed)).append("\" temperature=\"").append(fmt(temp))
					.append("\" dew_point=\"").append(fmt(temp - 4)).append("\" comfort=\"").append(fmt(temp - 1))
					.append("\" baro_pressure=\"").append(fmt(1000 + Math.floorMod(seed, 30))).append("\" humidity=\"")
					.append(40 + Math.floorMod(seed, 50)).append("\" wind_short=\"").append(WINDS[Math.floorMod(seed, 8)])
					.append("\" wind_speed=\"").append(5 + Math.floorMod(seed, 40)).append("\" icon=\"").append(icon)
					.append("\" latitude=\"").append(fmt(ll[0])).append("\" longitude=\"").append(fmt(ll[1]))
					.append("\" daylight=\"").append(daylight ? "D" : "N").append("\"/>");
			break;
		}
		case "15day_expanded_forecast": {
			SimpleDateFormat f = new SimpleDateFormat("MMddyy");
			f.setTimeZone(tz);
			sb.append(head).append("><location>");
			for (int i = 0; i < 15; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
				int seed = seed(id, day);
				int icon = 1 + Math.floorMod(seed, 35);
				double high = temperature(ll[0], day) + Math.floorMod(seed, 7);
				// The amounts are invented to fit the invented condition: a seed of 64 gives icon
				// 1 + 64 mod 35 = 30, "Snow", which counts as wet, so precip_prob is 40 + 64 mod
				// 60 = 44, rainfall 0.1 × (1 + 64 mod 30) = 0.5 and snowfall 0.5 × (1 + 64 mod 10)
				// = 2.5.
				boolean wet = icon >= 18;
				sb.append("<forecast date=\"").append(f.format(day.getTime())).append("\" high_temp=\"").append(fmt(high))
						.append("\" low_temp=\"").append(fmt(high - 6 - Math.floorMod(seed, 4))).append("\" comfort=\"")
						.append(fmt(high - 1)).append("\" dew_point=\"").append(fmt(high - 8)).append("\" humidity=\"")
						.append(40 + Math.floorMod(seed, 50)).append("\" uv=\"").append(abs(ll[0]) < 30 ? "high" : "moderate")
						.append("\" wind_speed=\"").append(5 + Math.floorMod(seed, 40)).append("\" wind_short=\"")
						.append(WINDS[Math.floorMod(seed, 8)]).append("\" description=\"").append(description(icon, seed))
						.append("\" icon=\"").append(icon).append("\" precip_prob=\"").append(wet ? 40 + Math.floorMod(seed, 60) : Math.floorMod(seed, 20))
						.append("\" rainfall=\"").append(wet ? fmt(0.1 * (1 + Math.floorMod(seed, 30))) : "*")
						.append("\" snowfall=\"").append(icon >= 29 && icon <= 31 ? fmt(0.5 * (1 + Math.floorMod(seed, 10))) : "*")
						.append("\" baro_pressure=\"").append(fmt(1000 + Math.floorMod(seed, 30))).append("\"/>");
			}
			sb.append("</location>");
			break;
		}
		case "detailed_forecast": {
			sb.append(head).append("><location>");
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			day.add(Calendar.HOUR_OF_DAY, 6 - Math.floorMod(day.get(Calendar.HOUR_OF_DAY), 6));
			for (int i = 0; i < 8; i++, day.add(Calendar.HOUR_OF_DAY, 6)) {
				int seed = seed(id, day) + day.get(Calendar.HOUR_OF_DAY);
				int icon = 1 + Math.floorMod(seed, 35);
				double temp = temperature(ll[0], day) + Math.floorMod(seed, 7);
				sb.append("<forecast segment=\"").append(i + 1).append("\" day_segment=\"")
						.append(SEGMENTS[Math.floorMod((day.get(Calendar.HOUR_OF_DAY) - 6) / 6, 4)]).append("\" iso8601=\"")
						.append(iso(day, tz)).append("\" temperature=\"").append(fmt(temp)).append("\" comfort=\"")
						.append(fmt(temp - 1)).append("\" description=\"").append(description(icon, seed)).append("\" icon=\"")
						.append(icon).append("\" humidity=\"").append(40 + Math.floorMod(seed, 50)).append("\" wind_short=\"")
						.append(WINDS[Math.floorMod(seed, 8)]).append("\" wind_speed=\"").append(5 + Math.floorMod(seed, 40))
						.append("\" precip_prob=\"").append(Math.floorMod(seed, 100)).append("\" rainfall=\"")
						.append(icon >= 18 ? fmt(0.1 * (1 + Math.floorMod(seed, 20))) : "*").append("\" snowfall=\"*\"/>");
			}
			sb.append("</location>");
			break;
		}
		case "astronomy_forecast_ext": {
			SunriseSunsetCalculator calc = new SunriseSunsetCalculator(new Location(ll[0], ll[1]), tz);
			sb.append("<report tzinfo=\"").append(id).append("\">");
			day.set(Calendar.HOUR_OF_DAY, 12);
			for (int i = 0; i < 15; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
				sb.append("<forecast iso8601=\"").append(iso(day, tz)).append("\" sunrise=\"")
						.append(calc.getOfficialSunriseForDate(day)).append("\" sunset=\"")
						.append(calc.getOfficialSunsetForDate(day)).append("\"/>");
			}
			break;
		}
		default:
			return null;
		}
		return sb.append("</report>\n").toString();
	}

	/** The service's form: the condition, then a sentence on the wind. */
	private static String description(int icon, int seed) {
		return DESCRIPTIONS[icon] + ". Winds " + WINDS[Math.floorMod(seed, 8)] + " at " + (5 + Math.floorMod(seed, 40)) + " km/h.";
	}

	private static boolean isDay(double[] ll, TimeZone tz, Calendar now) {
		SunriseSunsetCalculator calc = new SunriseSunsetCalculator(new Location(ll[0], ll[1]), tz);
		Calendar rise = calc.getOfficialSunriseCalendarForDate(now);
		Calendar set = calc.getOfficialSunsetCalendarForDate(now);
		return rise != null && set != null && now.after(rise) && now.before(set);
	}

	/** Warm near the equator, cold near the poles, with the season of the hemisphere. */
	private static double temperature(double latitude, Calendar day) {
		double season = Math.cos(2 * Math.PI * (day.get(Calendar.DAY_OF_YEAR) - 200) / 365.0);
		// A made-up model, not a measurement: latitude 50 on day 200 gives a season of cos 0 = 1,
		// so 28 − 22.5 + 12.5 = 18, while latitude −50 on the same day gives 28 − 22.5 − 12.5 =
		// −7.
		return Math.round(28 - abs(latitude) * 0.45 + Math.signum(latitude) * season * abs(latitude) * 0.25);
	}

	private static int seed(String id, Calendar day) {
		return id.hashCode() * 31 + day.get(Calendar.YEAR) * 400 + day.get(Calendar.DAY_OF_YEAR);
	}

	private static String iso(Calendar c, TimeZone tz) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
		f.setTimeZone(tz);
		return f.format(c.getTime());
	}

	private static double abs(double d) {
		return Math.abs(d);
	}

	private static String fmt(double d) {
		return String.format(Locale.US, "%.1f", d);
	}

	private static double[] parseCoordinates(String s) {
		int split = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
		return new double[] { degrees(s.substring(0, split), 2), degrees(s.substring(split), 3) };
	}

	private static double degrees(String s, int degreeDigits) {
		double v = Integer.parseInt(s.substring(1, 1 + degreeDigits))
				+ Integer.parseInt(s.substring(1 + degreeDigits, 3 + degreeDigits)) / 60.0;
		if (s.length() > 3 + degreeDigits) {
			v += Integer.parseInt(s.substring(3 + degreeDigits, 5 + degreeDigits)) / 3600.0;
		}
		return s.charAt(0) == '-' ? -v : v;
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange exchange, String body, String type) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}
}
