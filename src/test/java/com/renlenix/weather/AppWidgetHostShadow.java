package com.renlenix.weather;

import android.appwidget.AppWidgetHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;

/**
 * The home screen's part: Robolectric's AppWidgetHost does not take deletions, so this one keeps
 * the ids that the app deletes.
 */
@Implements(AppWidgetHost.class)
public class AppWidgetHostShadow extends ShadowAppWidgetHost {

	public static final List<Integer> DELETED = new ArrayList<Integer>();

	@Implementation
	protected void deleteAppWidgetId(int appWidgetId) {
		DELETED.add(appWidgetId);
	}
}
