package com.renlenix.weather;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weatherservice.WeatherServer;

/**
 * Starts the weather service stand-in once, at the port of the weather.base_url setting that the
 * build gives the tests.
 */
public final class StandIn {

	public static final WeatherServer SERVER;
	public static final File VERSION_FILE;

	static {
		try {
			VERSION_FILE = File.createTempFile("version", ".properties");
			setVersionDocument(1, "");
			SERVER = new WeatherServer(VERSION_FILE.getPath());
			SERVER.start(new URL(System.getProperty("weather.base_url")).getPort());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static void setVersionDocument(int latest, String bad) throws IOException {
		Files.write(VERSION_FILE.toPath(), ("latest_version=" + latest + "\nbad_versions=" + bad + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public static void init() {
	}

	private StandIn() {
	}
}
