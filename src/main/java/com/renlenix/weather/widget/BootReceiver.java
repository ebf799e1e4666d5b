/*
 * After the device boots, puts back the repeating update alarms by calling restartAlarm on the
 * notification maker and on each of the four widget providers with the receiving context.
 */
package com.renlenix.weather.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlenix.weather.notifications.NotificationMaker;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// restart all alarms when the phone reboots
		NotificationMaker notificationMaker = new NotificationMaker();
		notificationMaker.restartAlarm(context);

		WidgetCities widgetCities = new WidgetCities();
		widgetCities.restartAlarm(context);

		// For this provider, restartAlarm schedules again only when at least one of its widgets is
		// still placed.
		WidgetForecast widgetForecast = new WidgetForecast();
		widgetForecast.restartAlarm(context);

		WidgetIcon widgetIcon = new WidgetIcon();
		widgetIcon.restartAlarm(context);

		WidgetTemp widgetTemp = new WidgetTemp();
		widgetTemp.restartAlarm(context);
	}
}
