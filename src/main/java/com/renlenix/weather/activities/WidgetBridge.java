/*
 * Handles taps from widgets and notifications. It refreshes the tapped widget and re-posts the
 * notification when asked, then opens Main for the forwarded location and closes itself.
 */
package com.renlenix.weather.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renlenix.weather.notifications.NotificationMaker;
import com.renlenix.weather.widget.WidgetUpdaterService;

/**
 * Applies calls made from widgets and notifications.
 */
public class WidgetBridge extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// A value of -1 means the extra is missing, so no widget update is queued.
		int appWidgetId = this.getIntent().getIntExtra("extra_widget_id", -1);
		boolean fromNotification = this.getIntent().getBooleanExtra("extra_notification", false);
		
		// Request update
		if(appWidgetId != -1) {
			WidgetUpdaterService.requestUpdate(new int[] { appWidgetId });

			Intent updaterService = new Intent(this, WidgetUpdaterService.class);
			startService(updaterService);
		}
		
		if(fromNotification) {
			NotificationMaker nm = new NotificationMaker();
			nm.fetchWeatherAndShowNotification(this, 1000);
		}
		
		Intent i = new Intent(this, Main.class);
		i.putExtra("extra_location_id",this.getIntent().getIntExtra("extra_location_id", Main.NO_LOCATION_CODE));
		// Together these flags bring an existing Main to the top, closing activities above it, and
		// hand it the intent instead of creating a second copy.
		i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ); 
		i.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

		startActivity(i);

		finish();
	}
}
