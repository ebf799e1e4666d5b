/*
 * Appends one line to log.txt in the app's files directory: the current date, a space and the
 * text. A write failure is only logged, not thrown.
 */
package com.renlenix.weather.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Appends a dated line to log.txt in the app's files directory.
 */
public class CustomLog {

	private static final String TAG = CustomLog.class.getName();

	public static void appendLog(String text, Context context) {
		try {
			FileUtils.writeStringToFile(new File(context.getFilesDir(), "log.txt"), new Date() + " " + text + "\n", "UTF-8", true);
		} catch (IOException e) {
			LogUtil.e(TAG, "Unable to append to log", e);
		}
	}
}
