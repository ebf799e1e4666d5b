/*
 * Reads a whole asset file as UTF-8 text, closing the stream even when reading throws.
 */
package com.renlenix.weather.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AssetReader {

	public static String readTextFile(Context context, String fileName) throws IOException {
		InputStream in = context.getAssets().open(fileName);
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}
}
