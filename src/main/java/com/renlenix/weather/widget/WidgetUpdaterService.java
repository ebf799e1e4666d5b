/*
 * Updates widgets of four provider types on one background thread, draining a static queue of
 * widget ids that requestUpdate fills from any caller. For each id it first pushes the provider's
 * placeholder view and then its full view, so the widget shows a waiting state while data is
 * fetched. sLock guards the queue and the running flag. hasMoreUpdates clears the flag in the same
 * locked step that finds the queue empty, so the next start sees it cleared and launches a fresh
 * thread.
 */
package com.renlenix.weather.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.renlenix.weather.util.LogUtil;

import java.util.LinkedList;
import java.util.Queue;

public class WidgetUpdaterService extends Service implements Runnable {

	private static String TAG = WidgetUpdaterService.class.getSimpleName();

	public static final String ACTION_UPDATE_ALL = "com.renlenix.weather.UPDATE_ALL";

	private static Object sLock = new Object();
	private static boolean sThreadRunning = false;
	/**
	 * Static, so ids queued before the service starts are kept; repeated ids are not merged.
	 */
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
	// The newest start's id, guarded by sLock.
	private int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// An update-all start queues every instance of all four provider types; any other start
		// only makes sure the worker is running.
		if (intent != null && intent.getAction() != null && ACTION_UPDATE_ALL.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(this);

			// forecast
			int[] widgetForecastIds = manager.getAppWidgetIds(new ComponentName(this, WidgetForecast.class));

			requestUpdate(widgetForecastIds);

			// temp
			int[] widgetTempIds = manager.getAppWidgetIds(new ComponentName(this, WidgetTemp.class));

			requestUpdate(widgetTempIds);

			// icon
			int[] widgetIconIds = manager.getAppWidgetIds(new ComponentName(this, WidgetIcon.class));

			requestUpdate(widgetIconIds);

			// cities
			int[] widgetCitiesIds = manager.getAppWidgetIds(new ComponentName(this, WidgetCities.class));

			requestUpdate(widgetCitiesIds);
		}

		synchronized (sLock) {
			lastStartId = startId;
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}

			// START_STICKY asks the system to restart the service if it is killed; such a restart
			// may bring a null intent, which the check above allows.
			return START_STICKY;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void run() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		while (hasMoreUpdates()) {
			try {
				int appWidgetId = getNextUpdate();

				// An id no longer bound to a widget gives null info, and the resulting exception
				// is caught below so the loop moves on to the next id.
				AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
				String providerName = info.provider.getClassName();
				RemoteViews holderViews = null;

				if (providerName.equals(WidgetForecast.class.getName())) {
					holderViews = WidgetForecast.buildHolder(this, appWidgetId);
				} else if (providerName.equals(WidgetTemp.class.getName())) {
					holderViews = WidgetTemp.buildHolder(this, appWidgetId);
				} else if (providerName.equals(WidgetIcon.class.getName())) {
					holderViews = WidgetIcon.buildHolder(this, appWidgetId);
				} else if (providerName.equals(WidgetCities.class.getName())) {
					holderViews = WidgetCities.buildHolder(this, appWidgetId);
				}

				if (holderViews != null) {
					appWidgetManager.updateAppWidget(appWidgetId, holderViews);
				} else {
					LogUtil.e(TAG, "HolderViews is null for appwidgetid: " + appWidgetId);
				}

				RemoteViews updateViews = null;

				if (providerName.equals(WidgetForecast.class.getName())) {
					updateViews = WidgetForecast.buildUpdate(this, appWidgetId);
				} else if (providerName.equals(WidgetTemp.class.getName())) {
					updateViews = WidgetTemp.buildUpdate(this, appWidgetId);
				} else if (providerName.equals(WidgetIcon.class.getName())) {
					updateViews = WidgetIcon.buildUpdate(this, appWidgetId);
				} else if (providerName.equals(WidgetCities.class.getName())) {
					updateViews = WidgetCities.buildUpdate(this, appWidgetId);
				}

				if (updateViews != null) {
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				} else {
					LogUtil.e(TAG, "UpdateViews is null for appwidgetid: " + appWidgetId);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "Failed updating widget", e);
			}
		}

		// A start that came after the queue ran empty has a thread of its own, which stops the
		// service when it ends. stopSelf(lastStartId) also keeps a start not yet handled here.
		synchronized (sLock) {
			if (!sThreadRunning) {
				stopSelf(lastStartId);
			}
		}
	}

	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			boolean hasMore = !sAppWidgetIds.isEmpty();

			if (!hasMore) {
				sThreadRunning = false;
			}

			return hasMore;
		}
	}

	/**
	 * Returns 0 on an empty queue, but run calls this only after hasMoreUpdates saw an entry, and
	 * the worker is the only consumer.
	 */
	private static int getNextUpdate() {
		synchronized (sLock) {
			Integer id = sAppWidgetIds.peek();

			return id == null ? 0 : sAppWidgetIds.poll();
		}
	}

	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				LogUtil.i(TAG, "Added appwidget:" + appWidgetId);
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}
}
