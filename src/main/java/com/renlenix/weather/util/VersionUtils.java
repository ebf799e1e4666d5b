package com.renlenix.weather.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.renlenix.weather.activities.Preferences;
import com.renlenix.weather.data.VersionInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Reads the version document (properties "latest_version" and "bad_versions", a comma-separated
 * list) from the address in the system property weather.version_url; without it no check is made.
 */
public class VersionUtils {

	private static final String TAG = VersionUtils.class.getName();

	private static final String PRO_PACKAGE = "com.renlenix.weatherpro";

	private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours

	/**
	 * Fetches the version document off the UI thread, at most once per check interval, stores it,
	 * and then messages the handler when one is given.
	 */
	public static void checkVersion(final Context context, final Handler handler) {
		final String versionUrl = System.getProperty("weather.version_url");
		if (versionUrl == null) {
			return;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long now = System.currentTimeMillis();
		if (now - prefs.getLong(Preferences.PREFERENCE_UPGRADE_LAST_CHECK_TIME, 0) < CHECK_INTERVAL) {
			return;
		}
		prefs.edit().putLong(Preferences.PREFERENCE_UPGRADE_LAST_CHECK_TIME, now).commit();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(versionUrl).openConnection();
					connection.setConnectTimeout(15 * 1000);
					connection.setReadTimeout(10 * 1000);
					Properties props = new Properties();
					InputStream in = connection.getInputStream();
					try {
						props.load(in);
					} finally {
						in.close();
						connection.disconnect();
					}
					VersionInfo info = new VersionInfo(Integer.parseInt(props.getProperty("latest_version").trim()),
							props.getProperty("bad_versions", "").trim());
					prefs.edit()
							.putInt(Preferences.PREFERENCE_LATEST_VERSION, info.getLatestVersion())
							.putString(Preferences.PREFERENCE_BAD_VERSIONS, info.getBadVersionsString())
							.commit();
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "Unable to check version", e);
				}
			}
		}).start();
	}

	/**
	 * The stored version info, or null when none was ever fetched.
	 */
	public static VersionInfo getSavedVersionInfo(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.contains(Preferences.PREFERENCE_LATEST_VERSION)) {
			return null;
		}
		return new VersionInfo(prefs.getInt(Preferences.PREFERENCE_LATEST_VERSION, -1),
				prefs.getString(Preferences.PREFERENCE_BAD_VERSIONS, ""));
	}

	/**
	 * True only when the pro key app is installed.
	 */
	public static boolean isProVersionPresent(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PRO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
