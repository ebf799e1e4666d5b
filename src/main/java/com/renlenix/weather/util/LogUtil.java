/*
 * Each method passes its tag, message and optional throwable straight to the android.util.Log
 * method of the same letter, with nothing filtered or added.
 */
package com.renlenix.weather.util;

import android.util.Log;

/**
 * The app's logging, handed on to android.util.Log.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable t) {
		Log.i(tag, msg, t);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Cache, CustomLog and VersionUtils call this form for the failures they catch.
	 */
	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
