/*
 * Stand-in for Google Play services' utility class, which cannot be had here.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Google Play services is replaced by a stand-in in this build; it carries no open source licence text.";
	}
}
