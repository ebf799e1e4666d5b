package com.renlenix.weather.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;

/**
 * Keeps fetched texts as files in the app's cache directory, one file a URL, with the file's
 * modification time as the time it was stored.
 */
public class Cache {

	private static final String TAG = Cache.class.getName();

	/**
	 * Gives the value stored for url less than validFor ms ago, or a null value. An entry older
	 * than keepFor ms is deleted.
	 */
	public static CacheResult get(String url, Context context, long validFor, long keepFor, String encoding) {
		File file = getFile(url, context);
		if (file.exists()) {
			long age = System.currentTimeMillis() - file.lastModified();
			if (age >= keepFor) {
				file.delete();
			} else if (age < validFor) {
				try {
					return new CacheResult(FileUtils.readFileToString(file, encoding), file.lastModified());
				} catch (IOException e) {
					LogUtil.e(TAG, "Unable to read cache for " + url, e);
				}
			}
		}
		return new CacheResult(null, 0);
	}

	/**
	 * Stores value for url. It is written to a file of its own first and then renamed, so that a
	 * fetch on another thread never reads a half-written entry.
	 */
	public static void put(String url, String value, Context context, String encoding) {
		try {
			File file = getFile(url, context);
			File part = File.createTempFile(file.getName(), null, file.getParentFile());
			FileUtils.writeStringToFile(part, value, encoding);
			if (!part.renameTo(file)) {
				part.delete();
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "Unable to write cache for " + url, e);
		}
	}

	private static File getFile(String url, Context context) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
			return new File(context.getCacheDir(), new BigInteger(1, digest).toString(16));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A stored value and the time it was stored; a null value with timestamp 0 when there is none.
	 */
	public static class CacheResult {
		private final String value;
		private final long timestamp;

		public CacheResult(String value, long timestamp) {
			this.value = value;
			this.timestamp = timestamp;
		}

		public String getValue() {
			return value;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}
}
