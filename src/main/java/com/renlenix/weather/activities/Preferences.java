/*
 * Runs the app's settings screen: it loads the preference XML, keeps the list summaries in step
 * with the stored values, and reacts to saved changes by restarting the widget alarms, asking the
 * widget updater service to refresh, or starting and stopping the notification alarm. A separate
 * dialog, rebuilt from the stored values each time it opens, edits the notification settings and
 * writes them back when OK is pressed, then redraws the notification. The change listener is
 * registered in onResume and removed in onPause, so reactions happen only while the screen is in
 * the foreground. The class also publishes the key names and value strings under which these
 * settings live in the default SharedPreferences.
 */
package com.renlenix.weather.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.renlenix.weather.data.City;
import com.renlenix.weather.data.RainfallUnits;
import com.renlenix.weather.data.WindSpeedUnits;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.notifications.NotificationMaker;
import com.renlenix.weather.providers.icons.IconSet;
import com.renlenix.weather.providers.icons.IconSetManager;
import com.renlenix.weather.widget.WidgetCities;
import com.renlenix.weather.widget.WidgetForecast;
import com.renlenix.weather.widget.WidgetIcon;
import com.renlenix.weather.widget.WidgetTemp;
import com.renlenix.weather.widget.WidgetUpdaterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as its own SharedPreferences listener, so the onResume and onPause pairing below decides
 * when onSharedPreferenceChanged can fire.
 */
public class Preferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys into the default SharedPreferences, public so code outside this screen can use the same
	 * names; the preference XML must declare the keys looked up in onCreate, or findPreference
	 * returns null.
	 */
	public static final String PREFERENCE_WIDGET_UPDATE_INTERVAL = "com_renlenix_weather_widget_update_interval";
	public static final String PREFERENCE_SHOW_NOTIFICATION = "com_renlenix_weather_show_notification";
	public static final String PREFERENCE_CONFIGURE_NOTIFICATION = "com_renlenix_weather_configure_notification";
	public static final String PREFERENCE_TEMPERATURE_UNITS = "com_renlenix_weather_temperature_units";
	public static final String PREFERENCE_WINDSPEED_UNITS = "com_renlenix_weather_windspeed_units";
	public static final String PREFERENCE_RAINFALL_UNITS = "com_renlenix_weather_rainfall_units";
	public static final String PREFERENCE_UPGRADE_LAST_CHECK_TIME = "com_renlenix_weather_upgrade_last_check_time";
	public static final String PREFERENCE_LATEST_VERSION = "com_renlenix_weather_latest_version";
	public static final String PREFERENCE_BAD_VERSIONS = "com_renlenix_weather_bad_versions";
	public static final String PREFERENCE_EXAMPLE_ICON_SET_COPIED = "com_renlenix_weather_example_icon_set_copied";
	public static final String PREFERENCE_UPGRADE_SHOWN_FOR_VERSION_X = "com_renlenix_weather_upgrade_shown_for_version_x";
	public static final String PREFERENCE_NOTES_SHOWN_FOR_VERSION_X = "com_renlenix_weather_notes_shown_for_version_x";
	public static final String PREFERENCE_ICON_SET_NAME = "com_renlenix_weather_icon_set_name";
	/**
	 * Named as prefixes; this class never reads or writes them itself.
	 */
	public static final String PREFERENCE_WIDGET_INSTANCIATED_PREFIX = "com_renlenix_weather_widget_instanciated_prefix";
	public static final String PREFERENCE_WIDGET_CONFIGURED_PREFIX = "com_renlenix_weather_widget_configured_prefix";
	public static final String PREFERENCE_WIDGET_ICON_SET_PREFIX = "com_renlenix_weather_widget_icon_set_prefix";
	public static final String PREFERENCE_WIDGET_LOCATION_ID_PREFIX = "com_renlenix_weather_widget_location_id_prefix";
	public static final String PREFERENCE_WIDGET_USE_CURRENT_LOCATION_PREFIX = "com_renlenix_weather_widget_use_current_location_prefix";
	public static final String PREFERENCE_WIDGET_TEXT_COLOR_PREFIX = "com_renlenix_weather_widget_text_color_prefix";
	public static final String PREFERENCE_WIDGET_BG_COLOR_PREFIX = "com_renlenix_weather_widget_bg_color_prefix";
	public static final String PREFERENCE_WIDGET_HAS_ICON_COLOR_PREFIX = "com_renlenix_weather_widget_has_icon_color_prefix";
	public static final String PREFERENCE_WIDGET_ICON_COLOR_PREFIX = "com_renlenix_weather_widget_icon_color_prefix";
	public static final String PREFERENCE_WIDGET_HAS_ROUNDED_CORNERS_PREFIX = "com_renlenix_weather_widget_has_rounded_corners_prefix";
	public static final String PREFERENCE_WIDGET_SUCCESS_PREFIX = "com_renlenix_weather_widget_success_prefix";
	public static final String PREFERENCE_WIDGET_SHOW_ARROWS_PREFIX = "com_renlenix_weather_widget_show_arrows_prefix";
	public static final String PREFERENCE_WIDGET_SHOW_EDIT_SPOT_PREFIX = "com_renlenix_weather_widget_show_edit_spot_prefix";
	public static final String PREFERENCE_WIDGET_SHOW_REFRESH_SPOT_PREFIX = "com_renlenix_weather_widget_show_refresh_spot_prefix";	
	public static final String PREFERENCE_WIDGET_SHOW_DEGREES_PREFIX = "com_renlenix_weather_widget_show_degrees_prefix";
	public static final String PREFERENCE_WIDGET_SHOW_CURRENT_CONDITIONS_PREFIX = "com_renlenix_weather_widget_show_current_conditions_prefix";	
	
	/**
	 * Keys for the last-used widget settings; none of them is touched in this class.
	 */
	public static final String PREFERENCE_WIDGET_LAST_LOCATION_ID = "com_renlenix_weather_widget_last_location_id";
	public static final String PREFERENCE_WIDGET_LAST_ICON_SET = "com_renlenix_weather_widget_last_icon_set";
	public static final String PREFERENCE_WIDGET_LAST_TEXT_COLOR = "com_renlenix_weather_widget_last_text_color";
	public static final String PREFERENCE_WIDGET_LAST_BG_COLOR = "com_renlenix_weather_widget_last_bg_color";
	public static final String PREFERENCE_WIDGET_LAST_HAS_ICON_COLOR = "com_renlenix_weather_widget_last_has_icon_color";
	public static final String PREFERENCE_WIDGET_LAST_ICON_COLOR = "com_renlenix_weather_widget_last_icon_color";
	public static final String PREFERENCE_WIDGET_LAST_HAS_ROUNDED_CORNERS = "com_renlenix_weather_widget_last_has_rounded_corners";
	public static final String PREFERENCE_WIDGET_LAST_SHOW_ARROWS = "com_renlenix_weather_widget_last_show_arrows";
	public static final String PREFERENCE_WIDGET_LAST_SHOW_EDIT_SPOT = "com_renlenix_weather_widget_last_show_edit_spot";
	public static final String PREFERENCE_WIDGET_LAST_SHOW_REFRESH_SPOT = "com_renlenix_weather_widget_last_show_refresh_spot";	
	public static final String PREFERENCE_WIDGET_LAST_SHOW_DEGREES = "com_renlenix_weather_widget_last_show_degrees";
	public static final String PREFERENCE_WIDGET_LAST_SHOW_CURRENT_CONDITIONS = "com_renlenix_weather_widget_last_show_current_conditions";	
	
	public static final String PREFERENCE_UPGRADE_PROMPT_SHOWN = "com_renlenix_weather_upgrade_prompt_shown";	
	public static final String PREFERENCE_LAST_CURRENT_LOCATION_ID = "com_renlenix_weather_last_current_location_id";	
	public static final String PREFERENCE_ENGLISH_ONLY = "com_renlenix_weather_english_only";
	
	/**
	 * Also not read here; kept beside the other shared key names.
	 */
	public static final String PREFERENCE_LOOKUP_LOCATION_ID = "com_renlenix_weather_lookup_location_id";
	public static final String PREFERENCE_LOOKUP_LOCATION_ID_IS_CURRENT = "com_renlenix_weather_lookup_location_id_is_current";
	
	/**
	 * Read when the notification dialog is built and written by its OK handler; PRIORITY holds the
	 * int Notification priority, not one of the priority strings below.
	 */
	public static final String PREFERENCE_NOTIFICATION_COLOR = "com_renlenix_weather_notification_color";
	public static final String PREFERENCE_NOTIFICATION_ICON = "com_renlenix_weather_notification_icon";
	public static final String PREFERENCE_NOTIFICATION_LOCATION_ID = "com_renlenix_weather_notification_location_id";
	public static final String PREFERENCE_NOTIFICATION_USE_CURRENT_LOCATION = "com_renlenix_weather_notification_use_current_location";
	public static final String PREFERENCE_NOTIFICATION_ICON_SET = "com_renlenix_weather_notification_icon_set";
	public static final String PREFERENCE_NOTIFICATION_PRIORITY = "com_renlenix_weather_notification_priority"; 
	public static final String PREFERENCE_NOTIFICATION_EXPANDABLE = "com_renlenix_weather_notification_expandable"; 
	public static final String PREFERENCE_NOTIFICATION_ONGOING = "com_renlenix_weather_notification_ongoing"; 
	
	public static final String PREFERENCE_LAST_SUCCESSFUL_WEATHER_FETCH = "com_renlenix_weather_last_successful_weather_fetch";
	
	/**
	 * Values actually stored for the notification icon and color; the dialog shows its own labels
	 * and maps positions to these strings through parallel lists.
	 */
	public static final String NOTIFICATION_ICON_TEMP = "Temp";
	public static final String NOTIFICATION_ICON_ICON = "Icon";
	public static final String NOTIFICATION_ICON_LOGO = "Logo";
	public static final String NOTIFICATION_COLOR_BLUE = "Blue";
	public static final String NOTIFICATION_COLOR_BLACK = "Black";
	public static final String NOTIFICATION_COLOR_WHITE = "White";
	
	/**
	 * Internal tokens only: they are neither stored nor shown, and serve to link a spinner
	 * position to an int priority through getPriority and getPriorityString.
	 */
	public static final String NOTIFICATION_PRIORITY_MAX = "Maximum Priority";
	public static final String NOTIFICATION_PRIORITY_HIGH = "High Priority";
	public static final String NOTIFICATION_PRIORITY_DEFAULT = "Default Priority";
	public static final String NOTIFICATION_PRIORITY_LOW = "Low Priority";
	public static final String NOTIFICATION_PRIORITY_MIN = "Minimum Priority";
	
	/**
	 * Used when nothing is stored yet; because the default icon equals NOTIFICATION_ICON_TEMP, a
	 * fresh install opens the dialog with the icon spinner at position 1 and the color spinner
	 * enabled.
	 */
	public static final String DEFAULT_NOTIFICATION_ICON = "Temp";
	public static final String DEFAULT_NOTIFICATION_COLOR = "Blue";
	public static final String DEFAULT_ICON_SET = "Climacons Light";
	
	/**
	 * Kept so onResume and onSharedPreferenceChanged can rewrite the summaries without looking the
	 * preferences up again.
	 */
	private ListPreference widgetUpdateIntervalPref;
	private ListPreference temperatureUnitsPref;
	private ListPreference windspeedUnitsPref;
	private ListPreference rainfallUnitsPref;
	/**
	 * Replaced every time the dialog is built: index 0 is the current-location entry and the saved
	 * cities follow, so spinner positions and list indexes match one to one for the OK handler.
	 */
	private List<City> cities;
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_CONFIGURE_NOTIFICATION = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Enable transparent layering.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
        // The window format and dither flag are applied before super.onCreate, before any content
        // is attached to the window.
        super.onCreate(savedInstanceState);

        // Must come before the findPreference calls; the casts below need the XML to declare those
        // keys as ListPreference and CheckBoxPreference.
        addPreferencesFromResource(R.xml.preferences);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        widgetUpdateIntervalPref = (ListPreference)findPreference(PREFERENCE_WIDGET_UPDATE_INTERVAL);
        temperatureUnitsPref = (ListPreference)findPreference(PREFERENCE_TEMPERATURE_UNITS);
        windspeedUnitsPref = (ListPreference)findPreference(PREFERENCE_WINDSPEED_UNITS);
        rainfallUnitsPref = (ListPreference)findPreference(PREFERENCE_RAINFALL_UNITS);

        final CheckBoxPreference showNotificationPreference = (CheckBoxPreference)findPreference(PREFERENCE_SHOW_NOTIFICATION);
        final Preference configureNotificationPreference = findPreference(PREFERENCE_CONFIGURE_NOTIFICATION);
        // On open the configure entry takes the checkbox's stored state; the listener below keeps
        // the two in step after that.
        boolean showNotification = showNotificationPreference.isChecked();
        configureNotificationPreference.setEnabled(showNotification);
        
        showNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// newValue carries the checkbox's new state; returning true lets the change be
				// saved, and a saved change also reaches onSharedPreferenceChanged, which starts
				// or stops the notification alarm.
				boolean show = (Boolean)newValue;
				configureNotificationPreference.setEnabled(show);
				return true;
			}
		});
        
        configureNotificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			public boolean onPreferenceClick(Preference preference) 
			{
				// showDialog reuses a dialog already built for the same id, so removing it first
				// makes onCreateDialog run again and pick up the currently stored settings.
				removeDialog(DIALOG_CONFIGURE_NOTIFICATION);
				showDialog(DIALOG_CONFIGURE_NOTIFICATION);
				return true;
			}
		});
    }
	/**
	 * Builds the notification dialog by reading every notification setting, filling five spinners
	 * and two checkboxes from them, and attaching an OK handler that writes them all back; any
	 * other id yields null.
	 */
	protected Dialog onCreateDialog(int id) 
	{
        Dialog dialog = null;
        
		switch(id)
		{
            case DIALOG_CONFIGURE_NOTIFICATION :
            {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// With no stored values the dialog assumes the current location, an expandable and
				// ongoing notification, and default priority.
				boolean useCurrentLocation = prefs.getBoolean(PREFERENCE_NOTIFICATION_USE_CURRENT_LOCATION, true);
				String notificationIconSet = prefs.getString(PREFERENCE_NOTIFICATION_ICON_SET, DEFAULT_ICON_SET);
				int notificationLocationId = prefs.getInt(PREFERENCE_NOTIFICATION_LOCATION_ID, Main.NO_LOCATION_CODE);
				String notificationColor = prefs.getString(PREFERENCE_NOTIFICATION_COLOR, DEFAULT_NOTIFICATION_COLOR);
				String notificationIcon = prefs.getString(PREFERENCE_NOTIFICATION_ICON, DEFAULT_NOTIFICATION_ICON);
				boolean notificationExpandable = prefs.getBoolean(PREFERENCE_NOTIFICATION_EXPANDABLE, true);
				boolean notificationOngoing = prefs.getBoolean(PREFERENCE_NOTIFICATION_ONGOING, true);
				// Expandable notifications need API level 16 or later, so the checkbox is offered
				// only there.
				int sdkVersion = android.os.Build.VERSION.SDK_INT;
				boolean showExpandable = false;
				if(sdkVersion >= 16)
				{
					showExpandable = true;
				}
				int notificationPriority = prefs.getInt(PREFERENCE_NOTIFICATION_PRIORITY, Notification.PRIORITY_DEFAULT);
				
            	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because the view is handed to the AlertDialog builder
                // below.
                View layout = inflater.inflate(R.layout.configure_notification, null);
                
                // The icon set spinner.
                final Spinner iconSetSpinner = (Spinner)layout.findViewById(R.id.icon_set_spinner);
	            ArrayAdapter<CharSequence> iconSetAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
	            iconSetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            // Spinner entries are installed icon set names, so getPosition finds the stored
	            // name by exact string match.
	            List<IconSet> installedIconSets = IconSetManager.getInstalledIconSets(this);
	            for(IconSet iconSet : installedIconSets)
	            {
	            	iconSetAdapter.add(iconSet.getName());
	            }
	            iconSetSpinner.setAdapter(iconSetAdapter);
	            
	            int iconSetSpinnerPosition = iconSetAdapter.getPosition(notificationIconSet);
	            iconSetSpinner.setSelection(iconSetSpinnerPosition);
                
                // The location spinner.
                final Spinner locationSpinner = (Spinner)layout.findViewById(R.id.location_spinner);
                ArrayAdapter<CharSequence> locationAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
	            locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            // Pseudo city that stands for the device's location; the OK handler recognises it
	            // by object identity rather than by its id.
	            City currentCity = new City();
	            // Id marking the current location entry.
	            currentCity.setId(Main.CURRENT_LOCATION_CODE);
	            currentCity.setName("当前位置");
	            cities = new ArrayList<City>();
	            cities.add(currentCity);
	            DbHelper dbHelper = new DbHelper(this);
	            List<City> savedCities = dbHelper.getSavedCities();
	            // The helper is closed right after the read; the city list is a snapshot taken
	            // when the dialog is built.
	            dbHelper.close();
	            cities.addAll(savedCities);

	            // Stays 0 when no saved city has the stored id; when several match, the last one
	            // wins. For stored id 7 with saved cities of ids 3 and 7, positions are current
	            // location 0, id 3 at 1, id 7 at 2, so the result is 2.
	            int locationSpinnerPosition = 0;
	            for(int i = 0; i < cities.size(); i++)
	            {
	            	City city = cities.get(i);
	            	locationAdapter.add(city.getDisplayName());
	            	if(city.getId() == notificationLocationId)
	            	{
	            		locationSpinnerPosition = i;
	            	}
	            }
	            locationSpinner.setAdapter(locationAdapter);
	            
	            // When the current location is in use the spinner is left at its first entry,
	            // which is the current-location pseudo city.
	            if(!useCurrentLocation)
	            {
	            	locationSpinner.setSelection(locationSpinnerPosition);
	            }
                
	            // The priority spinner.
                final Spinner prioritySpinner = (Spinner)layout.findViewById(R.id.priority_spinner);
                ArrayAdapter<CharSequence> priorityAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                priorityAdapter.add("最高优先级");
                priorityAdapter.add("高优先级");
                priorityAdapter.add("默认优先级");
                priorityAdapter.add("低优先级");
                priorityAdapter.add("最低优先级");
                prioritySpinner.setAdapter(priorityAdapter);
                
                // The labels are shown; the values stored and compared are these constants, in the
                // same order.
                final List<String> priorityValues = Arrays.asList(NOTIFICATION_PRIORITY_MAX, NOTIFICATION_PRIORITY_HIGH,
                		NOTIFICATION_PRIORITY_DEFAULT, NOTIFICATION_PRIORITY_LOW, NOTIFICATION_PRIORITY_MIN);
                // Int priority goes to a token and then to a position: PRIORITY_LOW maps to
                // NOTIFICATION_PRIORITY_LOW, which is index 3 in priorityValues, and so the fourth
                // label is selected.
                String priorityString= getPriorityString(notificationPriority);                
                int prioritySpinnerPosition = priorityValues.indexOf(priorityString);
                prioritySpinner.setSelection(prioritySpinnerPosition);
                
                TextView expandableLabel = (TextView)layout.findViewById(R.id.expandable_label);
                final CheckBox expandableCheckbox = (CheckBox)layout.findViewById(R.id.expandable);
                // On older devices both views are hidden and the checkbox is never set, so the OK
                // handler saves whatever state the layout gives it.
                if(showExpandable)
                {
                	expandableCheckbox.setChecked(notificationExpandable);
                }
                else
                {
                	expandableLabel.setVisibility(View.GONE);
                	expandableCheckbox.setVisibility(View.GONE);
                }
                
                final CheckBox ongoingCheckbox = (CheckBox)layout.findViewById(R.id.ongoing);
                ongoingCheckbox.setChecked(notificationOngoing);
                
                // The color spinner.
                final Spinner colorSpinner = (Spinner)layout.findViewById(R.id.color_spinner);
                ArrayAdapter<CharSequence> colorAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                colorAdapter.add("黑色");
                colorAdapter.add("蓝色");
                colorAdapter.add("白色");
                colorSpinner.setAdapter(colorAdapter);
                
                // Same order as the three color labels added above, so a stored Blue selects
                // position 1.
                final List<String> colorValues = Arrays.asList(NOTIFICATION_COLOR_BLACK, NOTIFICATION_COLOR_BLUE, NOTIFICATION_COLOR_WHITE);
                int colorSpinnerPosition = colorValues.indexOf(notificationColor);
                colorSpinner.setSelection(colorSpinnerPosition);
                
                // The icon spinner.
                final Spinner iconSpinner = (Spinner)layout.findViewById(R.id.icon_spinner);
                ArrayAdapter<CharSequence> iconAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                iconAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                iconAdapter.add("图标");
                iconAdapter.add("温度");
                iconAdapter.add("标志");
                iconSpinner.setAdapter(iconAdapter);
                
                final List<String> iconValues = Arrays.asList(NOTIFICATION_ICON_ICON, NOTIFICATION_ICON_TEMP, NOTIFICATION_ICON_LOGO);
                int iconSpinnerPosition = iconValues.indexOf(notificationIcon);
                // Registered before the selection is restored, so the stored icon choice also sets
                // the color spinner's enabled state once the spinner reports its selection.
                iconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {

					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
					{
						// Position 1 is NOTIFICATION_ICON_TEMP in iconValues; only that icon style
						// lets the user choose a color.
						if(pos == 1)
						{
							colorSpinner.setEnabled(true);
						}
						else
						{
							colorSpinner.setEnabled(false);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {}
                });
                iconSpinner.setSelection(iconSpinnerPosition);                
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
 
	            builder.setTitle("通知配置");
	            
	            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
	            {
	            	
	            	public void onClick(DialogInterface dialog, int whichButton) 
	            	{
						/* User clicked OK so save the settings */
						String iconSetName = (String) iconSetSpinner.getSelectedItem();
						// All values go into one editor and are committed together, so readers
						// never see half the dialog's settings.
						SharedPreferences.Editor editor = prefs.edit();
			            editor.putString(Preferences.PREFERENCE_NOTIFICATION_ICON_SET, iconSetName);
			            
						// The list index equals the spinner position because both were filled from
						// cities in the same order.
						City clickedCity = cities.get(locationSpinner.getSelectedItemPosition());
						// Identity check against the pseudo city created for this dialog; choosing
						// it leaves the previously stored location id untouched.
						if(clickedCity == currentCity)
						{
							editor.putBoolean(Preferences.PREFERENCE_NOTIFICATION_USE_CURRENT_LOCATION, true);
						}
						else
						{
							editor.putBoolean(Preferences.PREFERENCE_NOTIFICATION_USE_CURRENT_LOCATION, false);
							editor.putInt(Preferences.PREFERENCE_NOTIFICATION_LOCATION_ID, clickedCity.getId());
						}
						
						// Position back to token, then token to int: position 0 gives
						// NOTIFICATION_PRIORITY_MAX and therefore Notification.PRIORITY_MAX.
						String priorityString = priorityValues.get(prioritySpinner.getSelectedItemPosition());
						int priority = getPriority(priorityString);
						editor.putInt(PREFERENCE_NOTIFICATION_PRIORITY, priority);
						
						boolean expandable = expandableCheckbox.isChecked();
						editor.putBoolean(PREFERENCE_NOTIFICATION_EXPANDABLE, expandable);
						
						boolean ongoing = ongoingCheckbox.isChecked();
						editor.putBoolean(PREFERENCE_NOTIFICATION_ONGOING, ongoing);

						
						// Saved even when the color spinner is disabled, so the last chosen color
						// is kept for a later switch back to the temperature icon.
						String color = colorValues.get(colorSpinner.getSelectedItemPosition());
			            editor.putString(Preferences.PREFERENCE_NOTIFICATION_COLOR, color);
			            
			            String icon = iconValues.get(iconSpinner.getSelectedItemPosition());
			            editor.putString(Preferences.PREFERENCE_NOTIFICATION_ICON, icon);
			      
			            
			            // commit writes synchronously, so the settings are in storage before the
			            // notification is rebuilt just below.
			            editor.commit();
			            
			    			// The old notification is cancelled and a new one fetched so the saved
			    			// settings show at once rather than at the next alarm.
			    			NotificationMaker nm = new NotificationMaker();
			    			nm.cancelNotification(Preferences.this);
			    			nm.fetchWeatherAndShowNotification(Preferences.this, 0);
					}
				});

	            // Cancel only closes the dialog; nothing has been written until OK.
	            builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
	            {
					public void onClick(DialogInterface dialog, int which) 
					{
						// Do nothing.
					}
				});

	            // Returned to the Activity dialog machinery, which shows it and keeps it until
	            // removeDialog is called on the next click.
	            dialog = builder.create();
                
	            break;
            }
		}
		
		return dialog;
	}
 
	/**
	 * Maps a Notification priority constant to its token; any other code, including
	 * PRIORITY_DEFAULT, falls through to the default token.
	 */
	private String getPriorityString(int code)
	{
		String priority = Preferences.NOTIFICATION_PRIORITY_DEFAULT;
		
		switch(code)
		{
			case Notification.PRIORITY_HIGH:
			{
				priority = Preferences.NOTIFICATION_PRIORITY_HIGH;
				break;
			}
			case Notification.PRIORITY_MAX:
			{
				priority = Preferences.NOTIFICATION_PRIORITY_MAX;
				break;
			}
			case Notification.PRIORITY_LOW:
			{
				priority = Preferences.NOTIFICATION_PRIORITY_LOW;
				break;
			}
			case Notification.PRIORITY_MIN:
			{
				priority = Preferences.NOTIFICATION_PRIORITY_MIN;
				break;
			}
		}
	
		return priority;
	}
	
	/**
	 * Inverse of getPriorityString; any string that is none of the four tokens, including the
	 * default token, yields PRIORITY_DEFAULT.
	 */
	private int getPriority(String priorityString)
	{
		int priority = Notification.PRIORITY_DEFAULT;
		
		if(priorityString.equals(NOTIFICATION_PRIORITY_MAX))
		{
			priority = Notification.PRIORITY_MAX;
		}
		else if(priorityString.equals(NOTIFICATION_PRIORITY_MIN))
		{
			priority = Notification.PRIORITY_MIN;
		}
		else if(priorityString.equals(NOTIFICATION_PRIORITY_HIGH))
		{
			priority = Notification.PRIORITY_HIGH;
		}
		else if(priorityString.equals(NOTIFICATION_PRIORITY_LOW))
		{
			priority = Notification.PRIORITY_LOW;
		}
		
		return priority;
	}
	
	/**
	 * The home item is the Up button enabled in onCreate; it simply finishes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
            	finish();
                return true;
            }
        }
        
        return super.onOptionsItemSelected(item);
	}
    
	/**
	 * Runs only between onResume and onPause, for each saved change; the branch is chosen by key
	 * and any key not listed is ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if(key.equals(PREFERENCE_WIDGET_UPDATE_INTERVAL))
		{
			// The summary is rebuilt from the new value, then every widget provider restarts its
			// alarm, presumably to pick up the new interval.
			String widgetUpdateInterval = sharedPreferences.getString(key, "4");
			widgetUpdateIntervalPref.setSummary(getWidgetIntervalSummary(widgetUpdateInterval));
			
			// Restart all the widget alarms.
			new WidgetForecast().restartAlarm(this.getApplicationContext());
			new WidgetTemp().restartAlarm(this.getApplicationContext());
			new WidgetIcon().restartAlarm(this.getApplicationContext());
			new WidgetCities().restartAlarm(this.getApplicationContext());
		}
		else if(key.equals(PREFERENCE_TEMPERATURE_UNITS))
		{
			String temperatureUnits = sharedPreferences.getString(key, "摄氏度");
			temperatureUnitsPref.setSummary(temperatureUnits);
			
			// Units affect the text drawn on widgets, so the updater service is asked to redraw
			// them all; the summary shows the stored string as it is.
			Intent i = new Intent(this, WidgetUpdaterService.class);
			i.setAction("com.renlenix.weather.UPDATE_ALL");
			startService(i);
		}
		else if(key.equals(PREFERENCE_WINDSPEED_UNITS))
		{
			String windSpeedUnitsString = sharedPreferences.getString(key, WindSpeedUnits.KMPH.toString());
			// The stored string must be an enum constant name; valueOf throws
			// IllegalArgumentException for anything else.
			WindSpeedUnits windSpeedUnits = WindSpeedUnits.valueOf(windSpeedUnitsString);
			windspeedUnitsPref.setSummary(WindSpeedUnits.getValue(windSpeedUnits));
		}
		else if(key.equals(PREFERENCE_RAINFALL_UNITS))
		{
			String rainfallUnitsString = sharedPreferences.getString(key, RainfallUnits.MM.toString());
			RainfallUnits rainfallUnits = RainfallUnits.valueOf(rainfallUnitsString);
			// Unlike temperature, wind and rainfall unit changes only update the summary here and
			// start no widget refresh.
			rainfallUnitsPref.setSummary(RainfallUnits.getValue(rainfallUnits));
		}
		else if(key.equals(PREFERENCE_SHOW_NOTIFICATION))
		{
			// Turning the setting on only schedules the alarm; turning it off also removes any
			// notification already on screen.
			boolean showNotification = sharedPreferences.getBoolean(PREFERENCE_SHOW_NOTIFICATION, false);
			
			NotificationMaker nm = new NotificationMaker();
			if(showNotification)
			{
				// Start the notification alarm.
				nm.startAlarm(this);
			}
			else
			{
				// Stop the notification alarm.
				nm.stopAlarm(this);
				
				// Cancel any current notification.
				nm.cancelNotification(this);
			}
		}
	}
	
	/**
	 * Interval values are strings counted in hours; three exact values get fixed labels and any
	 * other value gets the hour suffix appended, so "4" becomes "4 小时".
	 */
	private String getWidgetIntervalSummary(String widgetUpdateInterval)
	{
		String widgetIntervalSummary = widgetUpdateInterval;
		if(widgetUpdateInterval.equals("100000"))
		{
			widgetIntervalSummary = "一律不";	
		}
		else if(widgetUpdateInterval.equals("0.5"))
		{
			widgetIntervalSummary = "30 分钟";
		}
		else if(widgetUpdateInterval.equals("1"))
		{
			widgetIntervalSummary = "1 小时";
		}
		else
		{
			widgetIntervalSummary += " 小时";
		}
		return widgetIntervalSummary;
	}

    /**
     * Summaries are refreshed on every resume because changes saved while paused never reached the
     * listener, which is registered only at the end of this method.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() 
    {
        super.onResume();
        
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
       
        // A missing interval is shown here as one hour.
        String widgetIntervalSummary = getWidgetIntervalSummary(sharedPreferences.getString(PREFERENCE_WIDGET_UPDATE_INTERVAL, "1"));
        widgetUpdateIntervalPref.setSummary(widgetIntervalSummary);
        
        String temperatureUnits = sharedPreferences.getString(PREFERENCE_TEMPERATURE_UNITS, "摄氏度");
        temperatureUnitsPref.setSummary(temperatureUnits);

        String windSpeedUnitsString = sharedPreferences.getString(PREFERENCE_WINDSPEED_UNITS, WindSpeedUnits.KMPH.toString());
        WindSpeedUnits windSpeedUnits = WindSpeedUnits.valueOf(windSpeedUnitsString);
        windspeedUnitsPref.setSummary(WindSpeedUnits.getValue(windSpeedUnits));

        String rainfallUnitsString = sharedPreferences.getString(PREFERENCE_RAINFALL_UNITS, RainfallUnits.MM.toString());
        RainfallUnits rainfallUnits = RainfallUnits.valueOf(rainfallUnitsString);
        rainfallUnitsPref.setSummary(RainfallUnits.getValue(rainfallUnits));

        // Start preference listening.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }    

    /**
     * Unregistering here balances the registration in onResume, so the listener never fires for a
     * screen that is not in the foreground.
     */
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	
    	// Stop preference listening.
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }    

}
