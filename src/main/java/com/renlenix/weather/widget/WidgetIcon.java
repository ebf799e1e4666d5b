/*
 * Builds and refreshes a home-screen widget that shows a weather icon and an optional temperature
 * for a stored or current location. The system enters through onUpdate, onReceive, onEnabled and
 * onDisabled. updateAppWidgets sorts widget ids by per-widget preference flags, queues updates
 * with WidgetUpdaterService and starts that service. buildHolder returns a placeholder layout, and
 * buildUpdate returns the filled layout after a weather lookup. All per-widget settings are read
 * from default SharedPreferences under fixed key prefixes with the widget id appended. A repeating
 * alarm, started when the first instance appears and cancelled when the last goes, broadcasts
 * WIDGET_ICON_UPDATE, and onReceive turns that into an update of every instance.
 */
package com.renlenix.weather.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.renlenix.weather.R;
import com.renlenix.weather.activities.Main;
import com.renlenix.weather.activities.WidgetBridge;
import com.renlenix.weather.activities.WidgetConfigIcon;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.notifications.NotificationMaker;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.Observation;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.renlenix.weather.util.CurrentLocationUtils;
import com.renlenix.weather.util.CustomLog;
import com.renlenix.weather.util.InternetsChecker;
import com.renlenix.weather.util.LocationFetcher2;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.UnitConvertor;

import java.util.Calendar;
import java.util.List;

public class WidgetIcon extends AppWidgetProvider {

    private static final String TAG = WidgetIcon.class.getName();
    /**
     * Action shared by the repeating alarm and each widget's refresh button, so onReceive must use
     * the extras to tell the two apart.
     */
    public static String WIDGET_ICON_UPDATE = "com.renlenix.weather.widget.WIDGET_ICON_UPDATE";
    private static String EXTRA_WIDGET_ID = "extra_widget_id";
    private static String EXTRA_DIRECTION = "extra_direction";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A null id array makes the provider update every instance of itself rather than none.
        updateAppWidgets(appWidgetIds == null ? appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetIcon.class)) : appWidgetIds,
                context);
    }

    /**
     * Per widget, an unconfigured id is only marked configured (no update request). A configured
     * and instantiated id gets an update request. A configured but not instantiated id is skipped.
     * For example, ids {3, 7} where 3 is new and 7 is configured and instantiated mark 3 and queue
     * only 7.
     */
    private void updateAppWidgets(int[] appWidgetIds, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        for (int appWidgetId : appWidgetIds) {
            boolean widgetSetupCompleted = prefs.getBoolean("com_renlenix_weather_widget_configured_prefix" + appWidgetId, false);
            boolean instanciated = prefs.getBoolean("com_renlenix_weather_widget_instanciated_prefix" + appWidgetId, false);

            if (instanciated || !widgetSetupCompleted) {
                if (!widgetSetupCompleted) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("com_renlenix_weather_widget_configured_prefix" + appWidgetId, true);
                    // commit writes synchronously, so the next pass over this id already sees it
                    // as configured.
                    editor.commit();
                } else {
                    WidgetUpdaterService.requestUpdate(new int[]{appWidgetId});
                }
            }
        }

        // The service is started once per call, after all requests are queued, and even when no id
        // was queued.
        context.startService(new Intent(context, WidgetUpdaterService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled and the
        // other callbacks, so they still run alongside the custom action.
        super.onReceive(context, intent);
        if (WIDGET_ICON_UPDATE.equals(intent.getAction())) {

            String direction = intent.getStringExtra(EXTRA_DIRECTION);
            // -1 is the "missing" marker. The alarm's intent carries no extras, so it always falls
            // through to the update of every instance.
            int appWidgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);
            // Only a positive id together with a direction counts as a button press. With those
            // present, any direction other than "refresh" does nothing and does not reach the else
            // branch.
            if (appWidgetId > 0 && direction != null) {
                if (direction.equals("refresh")) {
                    updateAppWidgets(new int[]{appWidgetId}, context);

                }

            } else {
                // if the network is available
                if (InternetsChecker.isNetworkAvailable(context)) {
                    updateAppWidgets(getAppWidgetIds(context), context);
                }
            }
        }
    }

    private int[] getAppWidgetIds(Context context) {
        // Looks up every placed instance of this provider by package and class name.
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager.getAppWidgetIds(thisAppWidget);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

    }


    /**
     * Request code 0 and an extra-less intent are always identical, so the PendingIntent built in
     * stopAlarm matches the one registered by startAlarm. FLAG_CANCEL_CURRENT replaces any earlier
     * copy.
     */
    private PendingIntent createWidgetIconIntent(Context context) {
        Intent intent = new Intent(WIDGET_ICON_UPDATE);
        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Runs when the first instance of this widget is added, so one alarm serves every
        // instance.
        startAlarm(context);
    }

    private void startAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval preference holds hours as a string, with "1" as the default. A non-numeric
        // value makes parseFloat throw. For example, "0.5" gives 0.5 × 3,600,000 = 1,800,000 ms
        // between ticks.
        float interval = Float.parseFloat(prefs.getString("com_renlenix_weather_widget_update_interval", "1"));
        long intervalMin = (long) (interval * 60 * 60 * 1000);
        // RTC fires on wall-clock time without waking the device, and the first tick is due
        // immediately.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), intervalMin, createWidgetIconIntent(context));
    }

    private void stopAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel matches by an equal intent, which createWidgetIconIntent rebuilds exactly.
        alarmManager.cancel(createWidgetIconIntent(context));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last instance is removed, ending the periodic broadcasts.
        stopAlarm(context);
    }

    /**
     * Always cancels first, then re-arms only when at least one instance exists, so no alarm keeps
     * ticking with zero widgets.
     */
    public void restartAlarm(Context context) {
        stopAlarm(context);
        int[] appWidgetIds = getAppWidgetIds(context);
        if (appWidgetIds.length > 0) {
            startAlarm(context);
        }
    }

    /**
     * Placeholder layout: shows "..." in the text colour, hides the weather content and both tap
     * spots, and styles the background exactly as buildUpdate does.
     */
    public static RemoteViews buildHolder(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_icon);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int textColor = prefs.getInt("com_renlenix_weather_widget_text_color_prefix" + appWidgetId, Color.WHITE);
        int bgColor = prefs.getInt("com_renlenix_weather_widget_bg_color_prefix" + appWidgetId, Color.TRANSPARENT);

        views.setViewVisibility(R.id.message, View.VISIBLE);
        views.setTextViewText(R.id.message, "...");
        views.setInt(R.id.message, "setTextColor", textColor);

        // set the background rounded corner or regular
        boolean hasRoundedCorner = prefs.getBoolean("com_renlenix_weather_widget_has_rounded_corners_prefix" + appWidgetId, false);
        if (hasRoundedCorner) {
            views.setImageViewResource(R.id.background_image, R.drawable.widget_bg_rounded);
        } else {
            views.setImageViewResource(R.id.background_image, R.drawable.widget_bg_square);
        }
        views.setViewVisibility(R.id.background_image, View.VISIBLE);
        views.setViewVisibility(R.id.content, View.GONE);

        // The colour filter gets the opaque RGB part and the alpha is applied separately through
        // setAlpha. For example, 0x80FF0000 gives filter 0xFFFF0000 and alpha 128. The TRANSPARENT
        // default gives alpha 0, which leaves the background invisible.
        int bgColorNoAlpha = Color.argb(0xff, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        views.setInt(R.id.background_image, "setColorFilter", bgColorNoAlpha);
        views.setInt(R.id.background_image, "setAlpha",
                Color.alpha(bgColor));

        // hide the edit and refresh spots while the placeholder is shown
        views.setViewVisibility(R.id.refresh_spot, View.INVISIBLE);
        views.setViewVisibility(R.id.edit_spot, View.INVISIBLE);

        return views;
    }


    /**
     * Reads the widget's settings, wires the edit, refresh and frame taps, resolves a city and
     * fetches current conditions synchronously on the caller's thread. On any failure the content
     * stays hidden.
     */
    public static RemoteViews buildUpdate(Context context, int appWidgetId) {
        // grab all settings
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_icon);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int bgColor = prefs.getInt("com_renlenix_weather_widget_bg_color_prefix" + appWidgetId, Color.TRANSPARENT);
        int textColor = prefs.getInt("com_renlenix_weather_widget_text_color_prefix" + appWidgetId, Color.WHITE);
        int iconColor = prefs.getInt("com_renlenix_weather_widget_icon_color_prefix" + appWidgetId, Color.TRANSPARENT);
        // The tint is split into opaque RGB here and its alpha is applied at the icon below, as is
        // done for the background.
        int iconColorNoAlpha = Color.argb(0xff, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
        boolean hasIconColor = prefs.getBoolean("com_renlenix_weather_widget_has_icon_color_prefix" + appWidgetId, false);
        int locationId = prefs.getInt("com_renlenix_weather_widget_location_id_prefix" + appWidgetId, Main.NO_LOCATION_CODE);
        // Current-location mode is on unless explicitly switched off.
        boolean isCurrentLocationWidget = prefs.getBoolean("com_renlenix_weather_widget_use_current_location_prefix" + appWidgetId, true);
        boolean showEditSpot = prefs.getBoolean("com_renlenix_weather_widget_show_edit_spot_prefix" + appWidgetId, true);
        boolean showRefreshSpot = prefs.getBoolean("com_renlenix_weather_widget_show_refresh_spot_prefix" + appWidgetId, true);
        boolean showCurrentConditions = prefs.getBoolean("com_renlenix_weather_widget_show_current_conditions_prefix" + appWidgetId, false);
        boolean hasRoundedCorner = prefs.getBoolean("com_renlenix_weather_widget_has_rounded_corners_prefix" + appWidgetId, false);
        String tempUnits = prefs.getString("com_renlenix_weather_temperature_units", "\u6444\u6c0f\u5ea6");
        // An unset preference yields the same default string that is compared here, so it counts
        // as Celsius.
        boolean isCelsius = tempUnits.equals("\u6444\u6c0f\u5ea6");

        String prefIconSetName = prefs.getString("com_renlenix_weather_widget_icon_set_prefix" + appWidgetId, "Climacons Light");
        // The icon set is resolved up front even if no weather is later shown.
        IconSet iconSet = IconSetManager.getIconSet(prefIconSetName, context);
        int colorNoAlphaText = Color.argb(0xff, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        // handle edit buttons
        if (showEditSpot) {
            views.setViewVisibility(R.id.edit_spot, View.VISIBLE);
            views.setInt(R.id.edit_spot, "setColorFilter", colorNoAlphaText);
            views.setInt(R.id.edit_spot, "setAlpha",
                    Color.alpha(textColor));
        } else {
            views.setViewVisibility(R.id.edit_spot, View.INVISIBLE);
        }
        Intent editIntent = new Intent(context, WidgetConfigIcon.class);
        editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as request code keeps each widget's edit PendingIntent separate, so
        // FLAG_CANCEL_CURRENT only replaces this widget's own intent.
        PendingIntent editPendingIntent = PendingIntent.getActivity(context, appWidgetId, editIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.edit_spot, editPendingIntent);


        // handle refresh buttons
        if (showRefreshSpot) {
            views.setViewVisibility(R.id.refresh_spot, View.VISIBLE);
            views.setInt(R.id.refresh_spot, "setColorFilter", colorNoAlphaText);
            views.setInt(R.id.refresh_spot, "setAlpha",
                    Color.alpha(textColor));
        } else {
            views.setViewVisibility(R.id.refresh_spot, View.INVISIBLE);
        }
        Intent refreshIntent = new Intent(context, WidgetIcon.class);
        refreshIntent.putExtra(EXTRA_DIRECTION, "refresh");
        refreshIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
        refreshIntent.setAction(WIDGET_ICON_UPDATE);
        // The per-widget data Uri makes each refresh intent distinct by intent equality, on top of
        // the distinct request code.
        Uri uri = Uri.withAppendedPath(Uri.parse("WeatherEye://widget/id/"), String.valueOf(appWidgetId));
        refreshIntent.setData(uri);
        // Offsetting by 50000 keeps these request codes apart from the plain widget-id codes used
        // by the activity intents.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 50000 + appWidgetId, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.refresh_spot, refreshPendingIntent);


        // set the background rounded corner or regular
        if (hasRoundedCorner) {
            views.setImageViewResource(R.id.background_image, R.drawable.widget_bg_rounded);
        } else {
            views.setImageViewResource(R.id.background_image, R.drawable.widget_bg_square);
        }

        // set the background image alpha
        int bgColorNoAlpha = Color.argb(0xff, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        views.setInt(R.id.background_image, "setColorFilter", bgColorNoAlpha);
        views.setInt(R.id.background_image, "setAlpha",
                Color.alpha(bgColor));

        // grab db and location
        City city = null;
        // The stored city is only loaded when a location id was saved, and it can be replaced just
        // below.
        if (locationId != Main.NO_LOCATION_CODE) {
            DbHelper db = new DbHelper(context);
            city = db.getCityById(locationId);
            db.close();
        }

        // check if its a current location widget
        if (isCurrentLocationWidget) {

            LocationManager geoLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // grab the cached location
            Location lastKnownLocation = LocationFetcher2.getLastKnownLocation(geoLocationManager);
            // look up the city for the location
            City geoLocationCity;
            if (lastKnownLocation != null) {
                // A known position is resolved to a city. Without one, the last city remembered
                // for the current location is used. Either lookup may yield null, leaving the
                // stored city in place.
                geoLocationCity = CurrentLocationUtils.getCity(lastKnownLocation, context);
            }
            // fall back on the last current city
            else {
                geoLocationCity = CurrentLocationUtils.getLastCurrentCity(context);
            }

            if (geoLocationCity != null) {
                city = geoLocationCity;
                // remember the current city for this widget
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("com_renlenix_weather_widget_location_id_prefix" + appWidgetId, city.getId());
                editor.commit();
            }
        }

        // Both are hidden first and only a successful lookup shows content again. On failure, only
        // the background and tap spots remain.
        views.setViewVisibility(R.id.content, View.GONE);
        views.setViewVisibility(R.id.message, View.GONE);
        boolean success = false;
        boolean connection = true;

        // proceed if we have a valid city
        if (city != null) {
            try {
                CustomWeatherProvider provider = new CustomWeatherProvider();

                // Network-backed call. Any exception inside the try, not only a network one, ends
                // in the catch below.
                CurrentConditions currentConditions = provider.getCurrentConditions(city.getLocationId(), context);
                if (currentConditions != null) {
                    List<Observation> observations = currentConditions.getObservations();
                    // Only the first observation drives the display. An empty list leaves success
                    // false without any error.
                    if (observations.size() > 0) {
                        Observation observation = observations.get(0);
                        // update the notification with the current conditions
                        NotificationMaker notificationMaker = new NotificationMaker();
                        // Every successful widget build also refreshes the app's notification as a
                        // side effect.
                        notificationMaker.updateNotification(context, currentConditions, city);

                        success = true;
                        views.setViewVisibility(R.id.content, View.VISIBLE);
                        // fill out the text views
                        views.setInt(R.id.temp, "setTextColor", textColor); // set text color


                        // grab temperature and convert if needed
                        int temperature = (int) observation.getTemperature().floatValue();
                        if (!isCelsius) {
                            temperature = (int) UnitConvertor.celsiusToFahrenheit(observation.getTemperature());
                        }

                        if (showCurrentConditions) {
                            // The leading space separates the number from the icon.
                            views.setTextViewText(R.id.temp, " " + temperature + "\u00B0"); // set temp
                            views.setViewVisibility(R.id.temp, View.VISIBLE);
                            views.setViewVisibility(R.id.icon_spacer, View.VISIBLE);
                        } else {
                            views.setViewVisibility(R.id.temp, View.GONE);
                            views.setViewVisibility(R.id.icon_spacer, View.GONE);
                        }


                        // The image comes from the chosen icon set, looked up by the observation's
                        // icon code.
                        views.setUri(R.id.icon, "setImageURI", iconSet.getBitmapUri(observation.getIcon(), context));
                        if (hasIconColor) {
                            views.setInt(R.id.icon, "setColorFilter", iconColorNoAlpha); // set icon color
                            views.setInt(R.id.icon, "setAlpha",
                                    Color.alpha(iconColor));
                        } else {
                            // Without a custom tint, both the filter and the opacity are reset
                            // explicitly. The alpha of WHITE is 255, so the icon shows fully
                            // opaque.
                            views.setInt(R.id.icon, "setColorFilter", Color.TRANSPARENT); // clear icon color
                            views.setInt(R.id.icon, "setAlpha", Color.alpha(Color.WHITE)); // reset to opaque
                        }


                    }

                }
            } catch (Exception e) {
                // Marks the attempt as failed for the log line below, and success stays false.
                LogUtil.e(TAG, "No internet connection", e);
                connection = false;
            }
        }
        // update the main content intent on the entire frame
        // this intent will take us to the main app
        Intent i = new Intent(context, WidgetBridge.class);
        // The bridge activity receives the resolved city id, or NO_LOCATION_CODE when no city was
        // found.
        if (city != null) {
            i.putExtra("extra_location_id", city.getId());
        } else {
            i.putExtra("extra_location_id", Main.NO_LOCATION_CODE);
        }

        i.putExtra(EXTRA_WIDGET_ID, appWidgetId);
        // CLEAR_TOP removes activities above an existing instance of the target when it is already
        // in the task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This shares the edit intent's request code but targets a different activity class, so
        // the two PendingIntents do not replace each other.
        PendingIntent pending = PendingIntent.getActivity(context, appWidgetId,
                i, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.frame, pending);
        // Records the id, city, connection and success flags for each build, which helps tell a
        // location failure from a fetch failure.
        CustomLog.appendLog("WidgetIcon: appWidgetId=" + appWidgetId + ", city=" + city + ", connection=" + connection
                + ", success=" + success
                , context);
        // The caller must push these views through AppWidgetManager for them to appear.
        return views;
    }


}
