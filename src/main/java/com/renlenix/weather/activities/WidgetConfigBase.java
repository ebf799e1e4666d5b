/*
 * Runs the configuration screen for a home-screen weather widget: it loads the widget's settings,
 * lets the user change colours, toggles, icon set and location, and redraws a preview over the
 * wallpaper after each change. Settings are read from shared preferences per widget, falling back
 * to the last values chosen for any widget and then to built-in defaults. Subclasses supply the
 * widget type, its size in cells and the preview view, which updateWidget sizes through
 * getLayoutSize and places in the container. Each change writes a global "last" key at once, but
 * the per-widget keys, suffixed with the widget id, are written only when OK is pressed. OK also
 * returns RESULT_OK, asks WidgetUpdaterService to refresh the widget and marks it instantiated;
 * leaving any other way deletes the widget id in onDestroy.
 */
package com.renlenix.weather.activities;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.renlenix.weather.R;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.renlenix.weather.util.CurrentLocationUtils;
import com.renlenix.weather.util.LocationFetcher2;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.UnitConvertor;
import com.renlenix.weather.widget.WidgetUpdaterService;

import java.util.ArrayList;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerPanelView;

/**
 * Abstract base for one configuration activity per widget kind; a subclass only reports its
 * WidgetType and cell counts and builds the preview view from dummy weather data.
 */
public abstract class WidgetConfigBase extends SherlockActivity {

    /**
     * Log tag used by onActivityResult and removeWidget.
     */
    private static final String TAG = WidgetConfigBase.class.getName();

    /**
     * Chooses which options onCreate hides; the preview itself comes from the subclass.
     */
    protected enum WidgetType {
        CITIES, FORECAST, ICON, TEMP
    }

    /**
     * Managed-dialog ids; onCreateDialog maps each one to a ColorPickerDialog bound to the
     * matching colour field.
     */
    private static final int DIALOG_TEXT_COLOR_PICKER = 0;
    private static final int DIALOG_BG_COLOR_PICKER = 1;
    private static final int DIALOG_ICON_COLOR_PICKER = 2;

    /**
     * Bundle keys written by onSaveInstanceState and read back at the start of onCreate's restore
     * branch, so unsaved choices survive the activity being recreated.
     */
    private static final String SIS_PREF_TEXT_COLOR = "SIS_PREF_TEXT_COLOR";
    private static final String SIS_PREF_BG_COLOR = "SIS_PREF_BG_COLOR";
    private static final String SIS_PREF_ICON_COLOR = "SIS_PREF_ICON_COLOR";
    private static final String SIS_PREF_HAS_ICON_COLOR = "SIS_PREF_HAS_ICON_COLOR";
    private static final String SIS_PREF_HAS_ROUNDED_CORNERS = "SIS_PREF_HAS_ROUNDED_CORNERS";
    private static final String SIS_PREF_SHOW_EDIT_SPOTS = "SIS_PREF_SHOW_EDIT_SPOTS";
    private static final String SIS_PREF_SHOW_DEGREES = "SIS_PREF_SHOW_DEGREES";
    private static final String SIS_PREF_SHOW_ARROWS = "SIS_PREF_SHOW_ARROWS";
    private static final String SIS_PREF_SHOW_CURRENT_CONDITIONS = "SIS_PREF_SHOW_CURRENT_CONDITIONS";
    private static final String SIS_PREF_SHOW_REFRESH_SPOT = "SIS_PREF_SHOW_REFRESH_SPOT";
    private static final String SIS_PREF_SELECTED_LOCATION_ID = "SIS_PREF_SELECTED_LOCATION_ID";
    private static final String SIS_PREF_SELECTED_ICON_SET = "SIS_PREF_SELECTED_ICON_SET";

    /**
     * Fetched in onCreate before fetchCurrentLocation, which needs it for the last known position.
     */
    private LocationManager lm;
    private LinearLayout widgetContainer;
    private City currentCity;
    /**
     * Backing list for the locations spinner, rebuilt by updateLocations; index 0 is the
     * current-location entry and the OK handler indexes it by spinner position, so its order must
     * match the adapter's.
     */
    private List<City> cities = new ArrayList<City>();
    private Spinner locationsSpinner;
    private Spinner iconSetsSpinner;
    private LinearLayout wallpaperView;
    protected LayoutInflater inflater;
    private RelativeLayout textColorContainer;
    private RelativeLayout bgColorContainer;
    private RelativeLayout iconColorContainer;
    private CheckBox hasIconColorCheckbox;
    private CheckBox hasRoundedCornersCheckbox;
    private CheckBox showEditSpotCheckbox;
    private CheckBox showDegreesCheckbox;
    private CheckBox showArrowsCheckbox;
    private CheckBox showCurrentConditionsCheckbox;
    private CheckBox showRefreshSpotCheckbox;
    private ColorPickerPanelView textColorView;
    private ColorPickerPanelView bgColorView;
    private ColorPickerPanelView iconColorView;
    private ImageView addLocationView;

    /**
     * ARGB colour ints; these initial values are the final fallback when neither a per-widget nor
     * a "last" key exists.
     */
    protected int prefTextColor = 0xFF444444;
    protected int prefBgColor = 0xDDFFFFFF;
    protected int prefIconColor = 0x9917ACE4;
    /**
     * Working values of the options, changed by the listeners and written under per-widget keys
     * only when OK is pressed.
     */
    protected boolean prefHasIconColor = false;
    protected boolean prefHasRoundedCorners = false;

    protected boolean prefShowEditSpot = true;
    protected boolean prefShowDegrees = true;
    protected boolean prefShowArrows = true;
    protected boolean prefShowCurrentConditions = true;
    protected boolean prefShowRefreshSpot = true;

    /**
     * Id whose spinner entry is preselected; may be Main.CURRENT_LOCATION_CODE to preselect the
     * current-location entry.
     */
    protected int prefSelectedLocationId = Main.NO_LOCATION_CODE;
    protected String prefSelectedIconSet = "Climacons Dark";
    /**
     * Set by updateIconSet and the icon-set spinner; the OK handler stores its name, so
     * updateIconSet must run before OK can be pressed.
     */
    protected IconSet selectedIconSet;
    /**
     * Default shared preferences holding both the per-widget keys and the global "last" keys.
     */
    private SharedPreferences prefs;
    /**
     * Read from a resource before updatePanels and updateWidget, which both branch on it.
     */
    protected boolean isTablet;
    /**
     * True once this widget id has been saved; while false, onDestroy deletes the widget id.
     */
    private boolean instanciated = false;
    /**
     * Location id returned by the Locations screen; when not NO_LOCATION_CODE it overrides every
     * stored choice in updateSelectedLocationId. Reset before each launch of that screen.
     */
    private int extraLocationId = Main.NO_LOCATION_CODE;
    /**
     * Id of the widget being configured, taken from the launching intent; every per-widget key
     * ends with it.
     */
    private int appWidgetId;

    /**
     * Pixel width and height of the preview, returned by getLayoutSize.
     */
    private class Size {
        int width;
        int height;

        public Size(int w, int h) {
            width = w;
            height = h;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.configure_widget);

        getSupportActionBar().setDisplayShowTitleEnabled(true);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // A missing extra yields INVALID_APPWIDGET_ID; with no extras at all the field keeps
            // its default of 0.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Set first so that leaving by back or any path other than OK reports a cancelled
        // configuration; the OK handler replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Check if this widget was precedently configured. If not, we'll have
        // to remove it when the user is returning to the home screen without
        // saving it.
        instanciated = prefs.getBoolean("com_renlenix_weather_widget_instanciated_prefix" + appWidgetId, false);

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // We fetch the current location, it'll be displayed in the config
        // screen so the user can select it
        fetchCurrentLocation();

        // isTablet has to be known before updatePanels, which shows the side panels only on
        // tablets in landscape.
        isTablet = getResources().getBoolean(R.bool.tabletLayout);
        updatePanels();

        // Views are looked up before the switch below hides some of them and before the listeners
        // and restored values are applied to them.
        hasIconColorCheckbox = (CheckBox) findViewById(R.id.icon_color_checkbox);
        showArrowsCheckbox = (CheckBox) findViewById(R.id.arrows_checkbox);
        showDegreesCheckbox = (CheckBox) findViewById(R.id.degrees_checkbox);
        showCurrentConditionsCheckbox = (CheckBox) findViewById(R.id.show_current_checkbox);
        hasRoundedCornersCheckbox = (CheckBox) findViewById(R.id.corners_checkbox);
        showEditSpotCheckbox = (CheckBox) findViewById(R.id.edit_spot_checkbox);
        showRefreshSpotCheckbox = (CheckBox) findViewById(R.id.refresh_spot_checkbox);
        locationsSpinner = (Spinner) findViewById(R.id.locations_spinner);
        addLocationView = (ImageView) findViewById(R.id.add_location);
        textColorContainer = (RelativeLayout) findViewById(R.id.text_color_container);
        textColorView = (ColorPickerPanelView) findViewById(R.id.text_color);
        bgColorContainer = (RelativeLayout) findViewById(R.id.bg_color_container);
        bgColorView = (ColorPickerPanelView) findViewById(R.id.bg_color);
        iconColorContainer = (RelativeLayout) findViewById(R.id.icon_color_container);
        iconColorView = (ColorPickerPanelView) findViewById(R.id.icon_color);

        // CITIES and FORECAST hide current conditions and degrees, and FORECAST also hides arrows;
        // ICON hides degrees and arrows but keeps current conditions; TEMP hides rounded corners,
        // current conditions, arrows and the icon-colour row.
        WidgetType widgetType = getWidgetType();
        switch (widgetType) {
        case CITIES:
            showCurrentConditionsCheckbox.setVisibility(View.GONE);
            showDegreesCheckbox.setVisibility(View.GONE);
            showArrowsCheckbox.setVisibility(View.VISIBLE);
            iconColorContainer.setVisibility(View.VISIBLE);
            break;
        case FORECAST:
            showCurrentConditionsCheckbox.setVisibility(View.GONE);
            showDegreesCheckbox.setVisibility(View.GONE);
            showArrowsCheckbox.setVisibility(View.GONE);
            iconColorContainer.setVisibility(View.VISIBLE);
            break;
        case ICON:
            showDegreesCheckbox.setVisibility(View.GONE);
            showArrowsCheckbox.setVisibility(View.GONE);
            iconColorContainer.setVisibility(View.VISIBLE);
            break;
        case TEMP:
            hasRoundedCornersCheckbox.setVisibility(View.GONE);
            showCurrentConditionsCheckbox.setVisibility(View.GONE);
            showArrowsCheckbox.setVisibility(View.GONE);
            iconColorContainer.setVisibility(View.GONE);
            break;
        }

        locationsSpinner = (Spinner) findViewById(R.id.locations_spinner);

        // Opens the Locations screen for a result; its chosen id comes back through
        // onActivityResult.
        addLocationView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // We use -1 because (most of the time) it is not a valid ID
                extraLocationId = Main.NO_LOCATION_CODE;

                // Start the location activity
                Intent i = new Intent(WidgetConfigBase.this, com.renlenix.weather.activities.Locations.class);

                // currentCity may be null when no location or stored current city was found, so
                // the extra is then left out.
                if (currentCity != null) {
                    i.putExtra("extra_current_city_id", currentCity.getId());
                }

                startActivityForResult(i, 0);
            }
        });

        // Puts the wallpaper behind the preview so the widget is shown as it would look on the
        // home screen.
        Drawable wallpaper = WallpaperManager.getInstance(WidgetConfigBase.this).getFastDrawable();
        widgetContainer = (LinearLayout) findViewById(R.id.container);
        wallpaperView = (LinearLayout) findViewById(R.id.wallpaper);
        wallpaperView.setBackgroundDrawable(wallpaper);

        Size size = getLayoutSize();
        // The wallpaper area is the widget height plus the pixel value UnitConvertor.getPixels
        // gives for 40, plus a further 200 pixels. For a one-row portrait widget at density 2 the
        // height is 100*1*2 = 200, so the area is 200 + getPixels(40) + 200.
        int effectiveHeight = size.height + UnitConvertor.getPixels(40, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, effectiveHeight + 200);
        wallpaperView.setLayoutParams(params);

        // Kept in a protected field so subclasses can inflate their preview in getWidgetView.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView okButton = (TextView) findViewById(R.id.ok);
        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // True when the spinner's first entry, the current-location placeholder, is the
                // selected one.
                boolean useCurrentLocation;

                // Save the preferences for this widget
                SharedPreferences.Editor editor = prefs.edit();

                // Per-widget keys are the prefix plus the id. For widget 12, this writes
                // "com_renlenix_weather_widget_bg_color_prefix12".
                editor.putInt("com_renlenix_weather_widget_bg_color_prefix" + appWidgetId, prefBgColor);
                // The values written here are the working fields; the "last" keys were already
                // written by each listener as it fired.
                editor.putInt("com_renlenix_weather_widget_text_color_prefix" + appWidgetId, prefTextColor);
                editor.putInt("com_renlenix_weather_widget_icon_color_prefix" + appWidgetId, prefIconColor);
                editor.putBoolean("com_renlenix_weather_widget_has_icon_color_prefix" + appWidgetId, prefHasIconColor);
                editor.putBoolean("com_renlenix_weather_widget_has_rounded_corners_prefix" + appWidgetId, prefHasRoundedCorners);
                editor.putBoolean("com_renlenix_weather_widget_show_edit_spot_prefix" + appWidgetId, prefShowEditSpot);
                editor.putBoolean("com_renlenix_weather_widget_show_refresh_spot_prefix" + appWidgetId, prefShowRefreshSpot);
                editor.putBoolean("com_renlenix_weather_widget_show_current_conditions_prefix" + appWidgetId, prefShowCurrentConditions);
                editor.putBoolean("com_renlenix_weather_widget_show_degrees_prefix" + appWidgetId, prefShowDegrees);
                editor.putBoolean("com_renlenix_weather_widget_show_arrows_prefix" + appWidgetId, prefShowArrows);
                // selectedIconSet is set by updateIconSet or the icon-set spinner before the user
                // can press OK.
                editor.putString("com_renlenix_weather_widget_icon_set_prefix" + appWidgetId, selectedIconSet.getName());

                // The spinner position indexes cities directly, since updateLocations built both
                // lists in the same order.
                int selectedLocId = cities.get(locationsSpinner.getSelectedItemPosition()).getId();

                // Check if the -current- location is selected, and in that case change the values
                if (selectedLocId == Main.CURRENT_LOCATION_CODE) {
                    // Only the placeholder entry carries CURRENT_LOCATION_CODE.
                    useCurrentLocation = true;
                } else {
                    useCurrentLocation = false;
                }

                // When the current location is selected, store the id of the currently
                // displayed city (if any) and rely on the boolean pref to use the right one
                if (useCurrentLocation) {
                    if (currentCity != null) {
                        // Example: with the current location selected and currentCity having id 7,
                        // 7 is stored with the use-current flag true; updateSelectedLocationId
                        // later sees the flag and preselects the current-location entry, not city
                        // 7.
                        selectedLocId = currentCity.getId();
                    } else {
                        // With no known current city the code itself is stored, and the flag still
                        // marks the choice.
                        selectedLocId = Main.CURRENT_LOCATION_CODE;
                    }
                }

                editor.putInt("com_renlenix_weather_widget_location_id_prefix" + appWidgetId, selectedLocId);
                // This flag, not the stored id, is what updateSelectedLocationId checks to restore
                // the current-location choice.
                editor.putBoolean("com_renlenix_weather_widget_use_current_location_prefix" + appWidgetId, useCurrentLocation);

                // Settings are committed before the update is requested, so the widget service can
                // read this widget's keys.
                editor.commit();

                // Report the configured widget back to the host
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The host receives RESULT_OK with the same id it passed in.
                setResult(RESULT_OK, resultValue);

                // use the service to update the widgets but requesting the update
                // explicitly
                WidgetUpdaterService.requestUpdate(new int[] { appWidgetId });
                startService(new Intent(WidgetConfigBase.this, WidgetUpdaterService.class));

                // Set instantiated to true
                editor = prefs.edit();
                // Marks the widget as configured so later launches read its own keys and onDestroy
                // keeps it.
                editor.putBoolean("com_renlenix_weather_widget_instanciated_prefix" + appWidgetId, true);
                editor.commit();
                // Must be set before finish, because onDestroy checks this field, not the
                // preference, when deciding whether to delete the widget.
                instanciated = true;

                WidgetConfigBase.this.finish();
            }
        });

        // Each checkbox listener follows the same pattern: copy the checked state into its field,
        // save it under a global "last" key so the next new widget starts with it, and redraw the
        // preview.
        hasIconColorCheckbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prefHasIconColor = hasIconColorCheckbox.isChecked();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("com_renlenix_weather_widget_last_has_icon_color", hasIconColorCheckbox.isChecked());
                editor.commit();

                updateWidget();
            }
        });

        hasRoundedCornersCheckbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prefHasRoundedCorners = hasRoundedCornersCheckbox.isChecked();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("com_renlenix_weather_widget_last_has_rounded_corners", hasRoundedCornersCheckbox.isChecked());
                editor.commit();

                updateWidget();
            }
        });

        showEditSpotCheckbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prefShowEditSpot = showEditSpotCheckbox.isChecked();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("com_renlenix_weather_widget_last_show_edit_spot", showEditSpotCheckbox.isChecked());
                editor.commit();

                updateWidget();
            }
        });

        showDegreesCheckbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prefShowDegrees = showDegreesCheckbox.isChecked();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("com_renlenix_weather_widget_last_show_degrees", showDegreesCheckbox.isChecked());
                editor.commit();

                updateWidget();
            }
        });

        showArrowsCheckbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prefShowArrows = showArrowsCheckbox.isChecked();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("com_renlenix_weather_widget_last_show_arrows", showArrowsCheckbox.isChecked());
                editor.commit();

                updateWidget();
            }
        });

        showCurrentConditionsCheckbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prefShowCurrentConditions = showCurrentConditionsCheckbox.isChecked();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("com_renlenix_weather_widget_last_show_current_conditions", showCurrentConditionsCheckbox.isChecked());
                editor.commit();

                updateWidget();
            }
        });

        showRefreshSpotCheckbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prefShowRefreshSpot = showRefreshSpotCheckbox.isChecked();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("com_renlenix_weather_widget_last_show_refresh_spot", showRefreshSpotCheckbox.isChecked());
                editor.commit();

                updateWidget();
            }
        });

        // removeDialog drops the cached managed dialog so showDialog calls onCreateDialog again,
        // and the picker opens on the current colour instead of the one it was first created with.
        textColorContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removeDialog(DIALOG_TEXT_COLOR_PICKER);
                showDialog(DIALOG_TEXT_COLOR_PICKER);
            }
        });

        bgColorContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removeDialog(DIALOG_BG_COLOR_PICKER);
                showDialog(DIALOG_BG_COLOR_PICKER);
            }
        });

        iconColorContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removeDialog(DIALOG_ICON_COLOR_PICKER);
                showDialog(DIALOG_ICON_COLOR_PICKER);
            }
        });

        // On recreation the bundle values win and preferences are not read;
        // updateSelectedLocationId is skipped too, so the saved location id is used as it stands.
        if (savedInstanceState != null) {
            prefTextColor = savedInstanceState.getInt(SIS_PREF_TEXT_COLOR);
            prefBgColor = savedInstanceState.getInt(SIS_PREF_BG_COLOR);
            prefIconColor = savedInstanceState.getInt(SIS_PREF_ICON_COLOR);
            prefHasIconColor = savedInstanceState.getBoolean(SIS_PREF_HAS_ICON_COLOR);
            prefHasRoundedCorners = savedInstanceState.getBoolean(SIS_PREF_HAS_ROUNDED_CORNERS);
            prefShowEditSpot = savedInstanceState.getBoolean(SIS_PREF_SHOW_EDIT_SPOTS);
            prefShowDegrees = savedInstanceState.getBoolean(SIS_PREF_SHOW_DEGREES);
            prefShowArrows = savedInstanceState.getBoolean(SIS_PREF_SHOW_ARROWS);
            prefShowCurrentConditions = savedInstanceState.getBoolean(SIS_PREF_SHOW_CURRENT_CONDITIONS);
            prefShowRefreshSpot = savedInstanceState.getBoolean(SIS_PREF_SHOW_REFRESH_SPOT);
            prefSelectedLocationId = savedInstanceState.getInt(SIS_PREF_SELECTED_LOCATION_ID);
            prefSelectedIconSet = savedInstanceState.getString(SIS_PREF_SELECTED_ICON_SET);
        } else {
            // Each option is read in two steps: the per-widget key, else the global "last" key,
            // else the built-in default. Example: widget 12 never saved reads last_has_icon_color;
            // if that is absent too, it gets false.
            String lastIconSetName = prefs.getString("com_renlenix_weather_widget_last_icon_set", "Climacons Dark");
            prefSelectedIconSet = prefs.getString("com_renlenix_weather_widget_icon_set_prefix" + appWidgetId, lastIconSetName);

            boolean lastHasIconColor = prefs.getBoolean("com_renlenix_weather_widget_last_has_icon_color", false);
            prefHasIconColor = prefs.getBoolean("com_renlenix_weather_widget_has_icon_color_prefix" + appWidgetId, lastHasIconColor);

            boolean lastHasRoundedCorners = prefs.getBoolean("com_renlenix_weather_widget_last_has_rounded_corners", false);
            prefHasRoundedCorners = prefs.getBoolean("com_renlenix_weather_widget_has_rounded_corners_prefix" + appWidgetId, lastHasRoundedCorners);

            boolean lastShowEditSpot = prefs.getBoolean("com_renlenix_weather_widget_last_show_edit_spot", true);
            prefShowEditSpot = prefs.getBoolean("com_renlenix_weather_widget_show_edit_spot_prefix" + appWidgetId, lastShowEditSpot);

            boolean lastShowRefreshSpot = prefs.getBoolean("com_renlenix_weather_widget_last_show_refresh_spot", true);
            prefShowRefreshSpot = prefs.getBoolean("com_renlenix_weather_widget_show_refresh_spot_prefix" + appWidgetId, lastShowRefreshSpot);

            boolean lastShowDegrees = prefs.getBoolean("com_renlenix_weather_widget_last_show_degrees", true);
            prefShowDegrees = prefs.getBoolean("com_renlenix_weather_widget_show_degrees_prefix" + appWidgetId, lastShowDegrees);

            boolean lastShowArrows = prefs.getBoolean("com_renlenix_weather_widget_last_show_arrows", true);
            prefShowArrows = prefs.getBoolean("com_renlenix_weather_widget_show_arrows_prefix" + appWidgetId, lastShowArrows);

            boolean lastShowCurrentConditions = prefs.getBoolean("com_renlenix_weather_widget_last_show_current_conditions", true);
            prefShowCurrentConditions = prefs.getBoolean("com_renlenix_weather_widget_show_current_conditions_prefix" + appWidgetId, lastShowCurrentConditions);

            // The colour fields still hold their initial values here, so those become the final
            // fallback.
            int lastTextColor = prefs.getInt("com_renlenix_weather_widget_last_text_color", prefTextColor);
            prefTextColor = prefs.getInt("com_renlenix_weather_widget_text_color_prefix" + appWidgetId, lastTextColor);

            int lastBgColor = prefs.getInt("com_renlenix_weather_widget_last_bg_color", prefBgColor);
            prefBgColor = prefs.getInt("com_renlenix_weather_widget_bg_color_prefix" + appWidgetId, lastBgColor);

            int lastIconColor = prefs.getInt("com_renlenix_weather_widget_last_icon_color", prefIconColor);
            prefIconColor = prefs.getInt("com_renlenix_weather_widget_icon_color_prefix" + appWidgetId, lastIconColor);

            // Only computed on a fresh start; it needs appWidgetId and prefs, which are set above.
            updateSelectedLocationId();
        }

        // Runs after prefSelectedLocationId is settled on both branches, since it preselects the
        // spinner entry with that id.
        updateLocations();

        // Views are filled from the fields after they are loaded; setChecked does not call the
        // click listeners, so no "last" keys are written here.
        hasIconColorCheckbox.setChecked(prefHasIconColor);
        hasRoundedCornersCheckbox.setChecked(prefHasRoundedCorners);
        showEditSpotCheckbox.setChecked(prefShowEditSpot);
        showArrowsCheckbox.setChecked(prefShowArrows);
        showRefreshSpotCheckbox.setChecked(prefShowRefreshSpot);
        showDegreesCheckbox.setChecked(prefShowDegrees);
        showCurrentConditionsCheckbox.setChecked(prefShowCurrentConditions);

        textColorView.setColor(prefTextColor);
        bgColorView.setColor(prefBgColor);
        iconColorView.setColor(prefIconColor);

        // updateIconSet must come before updateWidget so selectedIconSet is set before the first
        // preview is drawn.
        updateIconSet();
        updateWidget();
    }

    /**
     * Builds the icon-set spinner from the installed sets and preselects the one whose name
     * matches prefSelectedIconSet.
     */
    private void updateIconSet() {
        // Resolved through IconSetManager first, so comparison below is against the name of the
        // set the manager returns for the stored name.
        IconSet currentIconSet = IconSetManager.getIconSet(prefSelectedIconSet, this);
        List<IconSet> iconSets = IconSetManager.getInstalledIconSets(this);
        List<CharSequence> spinnerIconSets = new ArrayList<CharSequence>();
        // Stays 0 when no installed set matches by name, so the spinner then shows the first
        // entry.
        int selectedIconIndex = 0;

        for (int i = 0; i < iconSets.size(); i++) {
            IconSet iconSet = iconSets.get(i);
            spinnerIconSets.add(iconSet.getName());
            // Sets are matched by name, not by identity.
            if (iconSet.getName().equals(currentIconSet.getName())) {
                selectedIconIndex = i;
                selectedIconSet = iconSet;
            }
        }

        iconSetsSpinner = (Spinner) findViewById(R.id.icon_sets_spinner);

        ArrayAdapter<CharSequence> setsArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, spinnerIconSets);
        setsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iconSetsSpinner.setAdapter(setsArrayAdapter);
        iconSetsSpinner.setSelection(selectedIconIndex);

        iconSetsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes iconSets directly because the adapter was built from it in the same
                // order.
                selectedIconSet = iconSets.get(pos);

                SharedPreferences.Editor editor = prefs.edit();
                // Saved only as the global "last" icon set; the per-widget key is written on OK.
                editor.putString("com_renlenix_weather_widget_last_icon_set", selectedIconSet.getName());
                editor.commit();

                updateWidget();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // NOP
            }
        });
    }

    /**
     * Picks the location to preselect. Precedence, lowest to highest: last location any widget
     * used, this widget's stored id, the use-current flag, then an id just returned by the
     * Locations screen.
     */
    private void updateSelectedLocationId() {
        int lastLookupLocationId = prefs.getInt("com_renlenix_weather_widget_last_location_id", Main.NO_LOCATION_CODE);
        // Example: widget 12 has no stored id and the last used id is 5, so 5 is the lookup id; if
        // its use-current flag is true the result becomes CURRENT_LOCATION_CODE; if Locations just
        // returned 9, the result is 9.
        int prefLookupLocationId = prefs.getInt("com_renlenix_weather_widget_location_id_prefix" + appWidgetId, lastLookupLocationId);

        boolean useCurrentLocation = prefs.getBoolean("com_renlenix_weather_widget_use_current_location_prefix" + appWidgetId, false);

        prefSelectedLocationId = prefLookupLocationId;

        // Is this widget set to use the current location ?
        if (useCurrentLocation) {
            prefSelectedLocationId = Main.CURRENT_LOCATION_CODE;
        }

        // extraLocationId is reset to NO_LOCATION_CODE only when the Locations screen is opened,
        // so a returned id keeps winning on later calls.
        if (extraLocationId != Main.NO_LOCATION_CODE) {
            prefSelectedLocationId = extraLocationId;
        }
    }

    /**
     * Rebuilds the city list and spinner: a current-location placeholder first, then the cities
     * from the database.
     */
    private void updateLocations() {
        cities.clear();

        // Its id is Main.CURRENT_LOCATION_CODE, which the OK handler recognises to store the
        // current-location choice.
        City holder = new City();
        holder.setId(Main.CURRENT_LOCATION_CODE);
        holder.setName("当前位置");
        cities.add(holder);

        cities.addAll(getSavedCities());

        List<CharSequence> spinnerLocations = new ArrayList<CharSequence>();
        // Defaults to 0, the placeholder, when no city has the preselected id. Example:
        // preselected id 9 with saved ids 3 and 9 gives index 2; an id not in the list gives 0.
        int locationIndex = 0;

        for (int i = 0; i < cities.size(); i++) {
            City city = cities.get(i);
            spinnerLocations.add(city.getDisplayName());
            if (city.getId() == prefSelectedLocationId) {
                locationIndex = i;
            }
        }

        ArrayAdapter<CharSequence> locationsArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, spinnerLocations);
        locationsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationsSpinner.setAdapter(locationsArrayAdapter);
        locationsSpinner.setSelection(locationIndex);

        // The listener only records the last chosen id globally; the selection for this widget is
        // read from the spinner when OK is pressed.
        locationsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Keep track of which location was last selected by the user
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("com_renlenix_weather_widget_last_location_id", cities.get(pos).getId());
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // NOP
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Mirrors the restore branch of onCreate key for key; a field added to one must be added
        // to the other.
        bundle.putInt(SIS_PREF_TEXT_COLOR, prefTextColor);
        bundle.putInt(SIS_PREF_BG_COLOR, prefBgColor);
        bundle.putInt(SIS_PREF_ICON_COLOR, prefIconColor);
        bundle.putBoolean(SIS_PREF_HAS_ICON_COLOR, prefHasIconColor);
        bundle.putBoolean(SIS_PREF_HAS_ROUNDED_CORNERS, prefHasRoundedCorners);
        bundle.putBoolean(SIS_PREF_SHOW_EDIT_SPOTS, prefShowEditSpot);
        bundle.putBoolean(SIS_PREF_SHOW_DEGREES, prefShowDegrees);
        bundle.putBoolean(SIS_PREF_SHOW_ARROWS, prefShowArrows);
        bundle.putBoolean(SIS_PREF_SHOW_CURRENT_CONDITIONS, prefShowCurrentConditions);
        bundle.putBoolean(SIS_PREF_SHOW_REFRESH_SPOT, prefShowRefreshSpot);
        bundle.putInt(SIS_PREF_SELECTED_LOCATION_ID, prefSelectedLocationId);
        bundle.putString(SIS_PREF_SELECTED_ICON_SET, prefSelectedIconSet);
    }

    /**
     * Shows the side panels only when on a tablet in landscape, the same case in which
     * updateWidget subtracts extra margins from the preview width.
     */
    private void updatePanels() {
        FrameLayout leftPanel = (FrameLayout) findViewById(R.id.left_panel);
        FrameLayout rightPanel = (FrameLayout) findViewById(R.id.right_panel);

        if (!isPortrait() && isTablet) {
            leftPanel.setVisibility(View.VISIBLE);
            rightPanel.setVisibility(View.VISIBLE);
        } else {
            leftPanel.setVisibility(View.GONE);
            rightPanel.setVisibility(View.GONE);
        }
    }

    private boolean isPortrait() {
        int orientation = getResources().getConfiguration().orientation;
        // Any orientation other than portrait counts as landscape here.
        return (Configuration.ORIENTATION_PORTRAIT == orientation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "onActivityResult()");
        // A cancelled Locations screen leaves the selection unchanged.
        if (resultCode == RESULT_OK) {
            // A missing extra gives NO_LOCATION_CODE, which updateSelectedLocationId ignores.
            extraLocationId = data.getIntExtra("extra_location_id", Main.NO_LOCATION_CODE);

            updateSelectedLocationId();
            // Rebuilding the list picks up a city that may have just been saved in the Locations
            // screen and preselects it.
            updateLocations();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remove the widget in case the user exits without saving
        if (!instanciated && !isChangingConfigurations()) {
            // Leaving without pressing OK deletes the widget id, so the host keeps no widget
            // without a configuration. A screen destroyed only to be made anew keeps it.
            removeWidget(appWidgetId);
        }
    }

    /**
     * Builds an AppWidgetHost with host id 1 solely to call deleteAppWidgetId on the given id.
     */
    public void removeWidget(int appWidgetId) {
        LogUtil.i(TAG, "Deleting phantom widget: " + appWidgetId);

        AppWidgetHost host = new AppWidgetHost(this, 1);
        host.deleteAppWidgetId(appWidgetId);
    }

    /**
     * Sets currentCity for the add-location extra and the OK handler; it stays null when neither a
     * last known position nor a stored current city is found.
     */
    private void fetchCurrentLocation() {
        Location lastLocation = LocationFetcher2.getLastKnownLocation(lm);

        if (lastLocation != null) {
            // CurrentLocationUtils turns the position into a City.
            currentCity = CurrentLocationUtils.getCity(lastLocation, this);
        } else {
            // Let's try to use the last-saved currentcity
            currentCity = CurrentLocationUtils.getLastCurrentCity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Width and height of the widget in home-screen cells; getLayoutSize multiplies them by the
     * per-cell size.
     */
    protected abstract int getCellCountWidth();

    protected abstract int getCellCountHeight();

    /**
     * Estimates the widget size in pixels from cell counts. Cells are 80 by 100 units when the
     * display is taller than wide, or 106 by 74 otherwise, each scaled by display density.
     */
    private Size getLayoutSize() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int xCellSize = 80;
        int yCellSize = 100;
        if (metrics.widthPixels > metrics.heightPixels) {
            xCellSize = 106;
            yCellSize = 74;
        }

        int xWidgetSize = getCellCountWidth();
        int yWidgetSize = getCellCountHeight();
        // Example: a 4 by 1 widget in portrait at density 1.5 gives 80*4*1.5 = 480 by 100*1*1.5 =
        // 150 pixels; in landscape it gives 106*4*1.5 = 636 by 74*1*1.5 = 111. The casts truncate
        // fractions.
        int widthPixels = (int) (xCellSize * xWidgetSize * metrics.density);
        int heightPixels = (int) (yCellSize * yWidgetSize * metrics.density);

        return new Size(widthPixels, heightPixels);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both steps depend on orientation, so they rerun when the configuration changes while the
        // activity stays alive.
        updatePanels();

        // Calculates new dimensions and update the view
        updateWidget();
    }

    /**
     * Redraws the preview: asks the subclass for a view built from dummy data, replaces the
     * container's content and sizes it to the cell-based size, narrowed to fit the screen.
     */
    private void updateWidget() {
        // Dummy conditions and forecast are used, so the preview shows the chosen look without
        // fetching weather.
        View widget = getWidgetView(CurrentConditions.getDummy(), ExtendedForecast.getDummy());
        widgetContainer.removeAllViews();

        Size layoutSize = getLayoutSize();
        int widthPixels = layoutSize.width;
        int heightPixels = layoutSize.height;

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int widthNoMargins = display.getWidth();
        int additionalMargins = 0;
        // On tablets in landscape the side panels are visible, so the pixel value getPixels gives
        // for 400 is taken off the width as well.
        if (isTablet && !isPortrait()) {
            additionalMargins = UnitConvertor.getPixels(400, this);
        }
        widthNoMargins -= additionalMargins;
        // Example: a display 1080 wide in portrait with getPixels(20) equal to 40 leaves 1040; a
        // 5-cell widget at density 3 asks for 80*5*3 = 1200, so the width becomes 1040 while the
        // height is kept.
        widthNoMargins -= UnitConvertor.getPixels(20, this);

        if (widthPixels > widthNoMargins) {
            widthPixels = widthNoMargins;
        }

        // The width may be narrowed but the height is always the cell-based value from
        // getLayoutSize.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPixels, heightPixels);
        widgetContainer.addView(widget, params);
    }

    /**
     * Opens a DbHelper, reads the saved cities and closes it on each call; updateLocations calls
     * it every time it rebuilds the list.
     */
    private List<City> getSavedCities() {
        DbHelper db = new DbHelper(this);
        List<City> cities = db.getSavedCities();
        db.close();

        return cities;
    }

    /**
     * Called by showDialog after removeDialog, so each picker starts from the field's current
     * colour. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ColorPickerDialog d = null;

        switch (id) {
        case DIALOG_TEXT_COLOR_PICKER:
            d = new ColorPickerDialog(this, prefTextColor);
            d.setAlphaSliderVisible(true);
            d.setHexValueEnabled(true);
            d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                @Override
                public void onColorChanged(int color) {
                    // Each colour listener updates its field, its panel and the global "last" key,
                    // then redraws the preview; the per-widget key waits for OK.
                    prefTextColor = color;
                    textColorView.setColor(color);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("com_renlenix_weather_widget_last_text_color", prefTextColor);
                    editor.commit();

                    updateWidget();
                }
            });
            break;
        case DIALOG_BG_COLOR_PICKER:
            d = new ColorPickerDialog(this, prefBgColor);
            d.setAlphaSliderVisible(true);
            d.setHexValueEnabled(true);
            d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                @Override
                public void onColorChanged(int color) {
                    prefBgColor = color;
                    bgColorView.setColor(color);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("com_renlenix_weather_widget_last_bg_color", prefBgColor);
                    editor.commit();

                    updateWidget();
                }
            });
            break;
        case DIALOG_ICON_COLOR_PICKER:
            d = new ColorPickerDialog(this, prefIconColor);
            d.setAlphaSliderVisible(true);
            d.setHexValueEnabled(true);
            d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                @Override
                public void onColorChanged(int color) {
                    prefIconColor = color;
                    iconColorView.setColor(color);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("com_renlenix_weather_widget_last_icon_color", prefIconColor);
                    editor.commit();

                    updateWidget();
                }
            });
            break;
        default:
            break;
        }

        return d;
    }

    /**
     * Builds the preview from the given data; updateWidget passes dummy objects and sets the
     * layout size itself.
     */
    protected abstract View getWidgetView(CurrentConditions currentConditions, ExtendedForecast extendedForecast);

    /**
     * Read once in onCreate to decide which options are hidden.
     */
    protected abstract WidgetType getWidgetType();
}
