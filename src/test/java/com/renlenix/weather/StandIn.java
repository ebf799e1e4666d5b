package com.renlenix.weather;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weatherservice.WeatherServer;

/**
 * Starts the weather service stand-in once a JVM, at the port of the weather.base_url setting that
 * the build gives the tests. Each Robolectric sandbox loads this class anew, so the version file's
 * path is kept in a system property, which they share.
 */
public final class StandIn {

	private static final String VERSION_FILE_PROPERTY = "weather.stand_in.version_file";
	private static final File VERSION_FILE;

	static {
		try {
			String path = System.getProperty(VERSION_FILE_PROPERTY);
			if (path == null) {
				File file = File.createTempFile("version", ".properties");
				file.deleteOnExit();
				Files.write(file.toPath(), "latest_version=1\nbad_versions=\n".getBytes(StandardCharsets.UTF_8));
				new WeatherServer(file.getPath()).start(new URL(System.getProperty("weather.base_url")).getPort());
				System.setProperty(VERSION_FILE_PROPERTY, file.getPath());
				path = file.getPath();
			}
			VERSION_FILE = new File(path);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static void setVersionDocument(int latest, String bad) throws IOException {
		Files.write(VERSION_FILE.toPath(), ("latest_version=" + latest + "\nbad_versions=" + bad + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Rewrites the answers the app has kept in its cache, as if the service had sent them so. */
	public static void editCachedAnswers(Context context, String regex, String replacement) throws IOException {
		for (File f : context.getCacheDir().listFiles()) {
			if (f.isFile()) {
				String answer = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				Files.write(f.toPath(), answer.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	public static void init() {
	}

	private StandIn() {
	}
}
