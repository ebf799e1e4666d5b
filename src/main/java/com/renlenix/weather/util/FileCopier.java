/*
 * Copies an asset path to the same relative path under external storage, descending depth-first
 * through folders.
 */
package com.renlenix.weather.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Copies a folder of the assets, recursively, to Android/data/&lt;package&gt;/ on external storage,
 * where IconSetManager reads the custom icon sets.
 */
public class FileCopier {

	private final Context context;

	public FileCopier(Context context) {
		this.context = context;
	}

	public void copyFileOrDir(String path) throws IOException {
		AssetManager assets = context.getAssets();
		String[] children = assets.list(path);
		File target = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName(), path);
		// A path with no listed children is copied as a file; one with children becomes a folder,
		// and each child gets a recursive call.
		if (children == null || children.length == 0) {
			// FileOutputStream does not create missing folders, so the parents are made first.
			target.getParentFile().mkdirs();
			InputStream in = assets.open(path);
			OutputStream out = new FileOutputStream(target);
			try {
				IOUtils.copy(in, out);
			} finally {
				in.close();
				out.close();
			}
		} else {
			target.mkdirs();
			for (String child : children) {
				// Listed child names are relative, so "icons" with child "a.png" becomes
				// "icons/a.png".
				copyFileOrDir(path + "/" + child);
			}
		}
	}
}
