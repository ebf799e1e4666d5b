package com.renlenix.weather;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * The host's part: Robolectric's AssetManager.list gives every file below a folder with its path,
 * where Android gives the folder's own entries, files and folders by name. This keeps the first
 * part of each path, so the app's asset listings work as on a device.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class AssetListShadow extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
		if (all == null) {
			return null;
		}
		Set<String> entries = new LinkedHashSet<String>();
		for (String entry : all) {
			int slash = entry.indexOf('/');
			entries.add(slash < 0 ? entry : entry.substring(0, slash));
		}
		return entries.toArray(new String[0]);
	}
}
