package com.renlenix.weather;

import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric's own WallpaperManager shadow names a class that SDK 35 lacks and
 * cannot load there, so this one stands in for the device's wallpaper with a plain colour.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {

	@Implementation
	protected Drawable getFastDrawable() {
		return new ColorDrawable(0xFF607D8B);
	}
}
