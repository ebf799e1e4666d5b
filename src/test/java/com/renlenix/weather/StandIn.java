package com.renlenix.weather;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weatherservice.WeatherServer;

/**
 * Starts the weather service stand-in once and points the app's settings at it, before any class
 * that reads them is loaded.
 */
public final class StandIn {

	public static final WeatherServer SERVER;
	public static final File VERSION_FILE;

	static {
		try {
			VERSION_FILE = File.createTempFile("version", ".properties");
			setVersionDocument(1, "");
			SERVER = new WeatherServer(VERSION_FILE.getPath());
			int port = SERVER.start(0);
			System.setProperty("weather.base_url", "http://127.0.0.1:" + port + "/xml?client=test&client_password=test");
			System.setProperty("weather.version_url", "http://127.0.0.1:" + port + "/version");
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
