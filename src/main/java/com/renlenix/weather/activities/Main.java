/*
 * Main weather screen: it works out a city from the device location, builds the action-bar city
 * list and fetches weather for the chosen city off the UI thread. In onResume the last known
 * location goes through currentLocationFound, then populateLocationList, updateWeatherIfNecessary,
 * updateWeather and fetchWeather; a background thread posts to weatherFetchedHandler, which runs
 * populateWeather on the UI thread. The fields selectedCity, index, displayLocationStrings, first
 * and clearWeatherFlag carry state between these steps, and the four weather fields are written by
 * the fetch thread and read by the UI. Tablets show navigator, content and detail fragments in
 * three containers, while phones show a ViewPager with a title indicator. It also handles the
 * upgrade banner or ads, the once-per-version release notes and new-version dialogs, and the
 * options menu.
 */
package com.renlenix.weather.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.weather.R;
import com.renlenix.weather.data.City;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.fragments.AboutDialogFragment;
import com.renlenix.weather.fragments.CityProvider;
import com.renlenix.weather.fragments.ConditionsFragment;
import com.renlenix.weather.fragments.DetailedForecastFragment;
import com.renlenix.weather.fragments.ExtendedForecastFragment;
import com.renlenix.weather.fragments.NavigatorFragment;
import com.renlenix.weather.fragments.OverviewFragment;
import com.renlenix.weather.fragments.adapters.MainFragmentAdapter;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.Astronomy;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.DetailedForecast;
import com.renlenix.weather.providers.custom.data.ExtendedForecast;
import com.renlenix.weather.providers.custom.data.Forecast;
import com.renlenix.weather.providers.custom.data.TwoDayForecast;
import com.renlenix.weather.util.AssetReader;
import com.renlenix.weather.util.CurrentLocationUtils;
import com.renlenix.weather.util.FileCopier;
import com.renlenix.weather.util.LocationFetcher2;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.VersionUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fragments reach this activity through the listener interfaces it implements. The CityProvider
 * getCity method gives them selectedCity.
 */
public class Main extends SherlockFragmentActivity implements CityProvider, DetailedForecastFragment.OnDetailSelectedListener, ExtendedForecastFragment.OnExtendedSelectedListener, NavigatorFragment.OnNavigationSelectedListener, OverviewFragment.OnCurrentConditionsClickedListener {

	private static final String TAG = Main.class.getName();
	/**
	 * Item ids given to menu.add in onCreateOptionsMenu and matched in onOptionsItemSelected;
	 * android.R.id.home is matched there as well.
	 */
	private static final int MENU_LOCATIONS = 0;
	private static final int MENU_ABOUT = 1;
	private static final int MENU_ICON_SETS = 2;
	private static final int MENU_PRO_KEY = 3;
	private static final int MENU_REFRESH = 4;
	private static final int MENU_SETTINGS = 5;
	private static final int MENU_FEEDBACK = 6;
	/**
	 * Ids passed to showDialog, for which onCreateDialog builds the matching dialog.
	 */
	private static final int DIALOG_NEW_VERSION = 0;
	private static final int DIALOG_RELEASE_NOTES = 1;

	public static final String EXTRA_NOTIFICATION = "extra_notification";
	public static final String EXTRA_WIDGET_ID = "extra_widget_id";
	public static final String EXTRA_LOCATION_ID = "extra_location_id";
	/**
	 * Means "no location" both as the default for the intent extra and as the default for the
	 * stored lookup location id.
	 */
	public static final int NO_LOCATION_CODE = -1;
	public static final int CURRENT_LOCATION_CODE = -2;
	public static final String CURRENT_LOCATION_STRING = "Current Location";
	
	private SharedPreferences prefs;
	private Astronomy astronomy;
	private CurrentConditions currentConditions;
	private DetailedForecast detailedForecast;
	private AdView adView;
	private ExtendedForecast extendedForecast;
	// Counts the fetches started, so a fetch can tell whether a newer one has begun.
	private volatile int fetchCount;
	private LinearLayout tabbedLayout;
	private LinearLayout threePaneLayout;
	private TextView noLocationText;
	private LinearLayout upgradeView;
	private ProgressBar progressBar;
	/**
	 * City worked out from the device location. It is null when no location or city could be
	 * found, and it is listed first in populateLocationList.
	 */
	private City currentCity;
	/**
	 * City whose weather is fetched and shown. onResume resets it to null, and it is set again by
	 * populateLocationList or by the navigation listener.
	 */
	private City selectedCity = null;
	private ArrayAdapter<CharSequence> listAdapter;
	private List<City> cities = new ArrayList<City>();
	private List<CharSequence> displayLocationStrings = new ArrayList<CharSequence>();

	/**
	 * Position in displayLocationStrings of the last selection, or -1 for none. hasLocationChanged
	 * compares the new position against it.
	 */
	private int index = -1;
	
	private boolean isTablet;

	/**
	 * While true, the navigation listener ignores its next callback and only resets the flag.
	 * populateLocationList sets it just before it selects an item itself.
	 */
	private boolean first = true;

	/**
	 * Set by clearWeather and reset by isWeatherUpdateRequired, so the first check after the
	 * weather is cleared forces a fetch no matter how recent the last one was.
	 */
	private boolean clearWeatherFlag = false;

	/**
	 * Set when the 15-second location timeout ends the updates. onResume asks for no new updates
	 * within an hour of it; the starting value of 0 makes the first resume ask.
	 */
	private long lastLocationUpdateRequestTime = 0;
	
	private FrameLayout fragmentContainer1;
	private FrameLayout fragmentContainer2;
	private FrameLayout fragmentContainer3;
	
	/**
	 * Runs after VersionUtils.checkVersion and prompts for an update at most once for each newer
	 * version code. For example, installed 10, latest 12, prompt last shown for 11: it stores 12
	 * and shows the dialog. Later checks find 12 not below 12 and stay quiet until a version 13 is
	 * stored.
	 */
	private Handler versionCheckedHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
	            int latestVersion = prefs.getInt("com_renlenix_weather_latest_version", -1);
	            int upgradeShownVersion = prefs.getInt("com_renlenix_weather_upgrade_shown_for_version_x", -1);
	            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	            int currentVersion = packageInfo.versionCode;
	            if (latestVersion > currentVersion) {
	                if (upgradeShownVersion < latestVersion) {
	                    //upgrade prompt not yet shown, so show it, and store flag to indicate upgrade shown for current version
	                    SharedPreferences.Editor editor = prefs.edit();
	                    editor.putInt("com_renlenix_weather_upgrade_shown_for_version_x", latestVersion);
	                    editor.commit();
	                    showDialog(DIALOG_NEW_VERSION);
	                }
	            }
	        } catch (PackageManager.NameNotFoundException e) {
	            LogUtil.e(TAG, "Unable to get current version", e);
	        }
		};
	};
	
	/**
	 * Posted 15 seconds after the location updates are requested. It stops both providers' updates
	 * and records the time that onResume uses for the one-hour check.
	 */
	private Handler locationTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if(lm!=null){
				lastLocationUpdateRequestTime = System.currentTimeMillis();
				lm.removeUpdates(locationListener);
			}
		};
	};
	
	private LocationManager lm;
	/**
	 * onLocationChanged only replaces currentCity, and only when the fix resolves to a city. The
	 * list is not rebuilt here, so the new city appears at the next populateLocationList run, such
	 * as the next resume. The listener then removes itself, so each request yields at most one
	 * fix.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			LogUtil.i(TAG,"Network disabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			LogUtil.i(TAG,"Network enabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			LogUtil.i(TAG,"Network disabled");
		}

		@Override
		public void onLocationChanged(Location location) {
			City newCity = CurrentLocationUtils.getCity(location, Main.this);
			if(newCity!=null){
				currentCity = newCity;
			}
			lm.removeUpdates(this);
		}
	};
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private MainFragmentAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// Taken from a boolean resource, so resource qualifiers choose between the three-pane and
		// the tabbed layout.
		isTablet = getResources().getBoolean(R.bool.tabletLayout);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An id in the launching intent is written to preferences before populateLocationList
		// reads them.
		updateExtraLocation(getIntent());

		tabbedLayout = (LinearLayout) findViewById(R.id.main_panel_with_tabs);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		noLocationText = (TextView) findViewById(R.id.no_location_text);
		threePaneLayout = (LinearLayout) findViewById(R.id.three_panels);
		fragmentContainer1 = (FrameLayout) findViewById(R.id.fragment_container_1);
		fragmentContainer2 = (FrameLayout) findViewById(R.id.fragment_container_2);
		fragmentContainer3 = (FrameLayout) findViewById(R.id.fragment_container_3);
		upgradeView = (LinearLayout) findViewById(R.id.upgrade);
		adView = (AdView) findViewById(R.id.ad);

		// Either the upgrade banner or an ad is shown. The banner appears only when it was never
		// closed and no pro version is installed. Closing it stores the flag and switches to the
		// ad, and installs with the pro version get neither.
		boolean upgradePromptShown = prefs.getBoolean("com_renlenix_weather_upgrade_prompt_shown", false);
		boolean proVersionPresent = VersionUtils.isProVersionPresent(this);

		upgradeView.setVisibility(View.GONE);
		adView.setVisibility(View.GONE);

        if (!upgradePromptShown && !proVersionPresent) {
            upgradeView.setVisibility(View.VISIBLE);
            upgradeView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	Uri uri = Uri.parse("market://details?id=com.renlenix.weatherpro");
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						LogUtil.e(TAG, "No app store to open " + uri, e);
					}
                }
            });
            ImageView closeButton = (ImageView) findViewById(R.id.upgrade_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                  SharedPreferences.Editor editor = prefs.edit();
                  editor.putBoolean("com_renlenix_weather_upgrade_prompt_shown", true);
                  editor.commit();
                  fetchAd();
                }
            });
        } else {
            if (!proVersionPresent) {
            	fetchAd();
            }
        }
		// Started on every create, but the method returns at once after one successful copy.
		copyExampleIcons();
		
		// Used by onResume to request updates, by onPause and the timeout handler to stop them,
		// and by the last-known-location lookup.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Hides the banner, shows the ad view and loads a request; the devices listed in the builder
	 * receive test ads.
	 */
	private void fetchAd() {
		upgradeView.setVisibility(View.GONE);
		adView.setVisibility(View.VISIBLE);
		AdRequest adRequest = new AdRequest.Builder()
		    .addTestDevice("629D2F76C72BD8FFD4168A6BA53915C6")
		    .addTestDevice("E413933E5EA56E578F4B951B69694B04")
		    .addTestDevice("D9746F12E6DCC8059CD33EA37CEA1827")
		    .build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		updateExtraLocation(intent);
	}

	/**
	 * A location id in the intent becomes the stored lookup id, and its is-current flag is cleared
	 * so that id is selected instead of the current city. A missing extra reads as
	 * NO_LOCATION_CODE and changes nothing.
	 */
	private void updateExtraLocation(Intent intent) {
		if (intent != null) {
			int extraLocationId = intent.getIntExtra(EXTRA_LOCATION_ID, NO_LOCATION_CODE);
			if(extraLocationId!=NO_LOCATION_CODE){
				SharedPreferences.Editor editor = prefs.edit();
	            editor.putInt("com_renlenix_weather_lookup_location_id", extraLocationId);
	            editor.putBoolean("com_renlenix_weather_lookup_location_id_is_current",false);
	            editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_LOCATIONS, 0, "\u4f4d\u7f6e").setIcon(R.drawable.ic_actionbar_locations)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_ABOUT, 0, "\u5173\u4e8e");
		menu.add(0, MENU_ICON_SETS, 0, "\u56fe\u6807\u96c6");
		if (!VersionUtils.isProVersionPresent(this)) {
			menu.add(0, MENU_PRO_KEY, 0, "\u4e13\u4e1a\u7248\u5bc6\u94a5");
		}
		menu.add(0, MENU_REFRESH, 0, "\u5237\u65b0");
		menu.add(0, MENU_FEEDBACK, 0, "\u53d1\u9001\u53cd\u9988");
		menu.add(0, MENU_SETTINGS, 0, "\u8bbe\u7f6e");
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_LOCATIONS:
			Intent locationsIntent = new Intent(this, Locations.class);
			// The current city's id is passed only when a city has been resolved.
			if(currentCity!=null){
				locationsIntent.putExtra("extra_current_city_id", currentCity.getId());
			}
			startActivity(locationsIntent);
			break;
		case MENU_ABOUT:
			// Tablets show About as a dialog fragment, and phones open a separate activity.
			if(isTablet){
				(new AboutDialogFragment()).show(getSupportFragmentManager(), "about");
			} else {
				Intent aboutIntent = new Intent(this, About.class);
				startActivity(aboutIntent);
			}
			break;
		case MENU_ICON_SETS:
			Intent iconSetsIntent = new Intent(this, IconSets.class);
            startActivity(iconSetsIntent);
			break;
		case MENU_PRO_KEY:
        	Uri uri = Uri.parse("market://details?id=com.renlenix.weatherpro");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				LogUtil.e(TAG, "No app store to open " + uri, e);
			}
			break;
		case MENU_REFRESH:
			refresh();
			break;
		case MENU_FEEDBACK:
			Uri forumUri = Uri.parse("http://feedback-forum.example/");
			Intent forumIntent = new Intent(Intent.ACTION_VIEW, forumUri);
			startActivity(forumIntent);
			break;
		case MENU_SETTINGS:
			Intent settingsIntent = new Intent(this, Preferences.class);
            startActivity(settingsIntent);
			break;
		// The up button is enabled only in showThirdPanel, so here it closes the third panel.
		case android.R.id.home:
			handleBack();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	private void refresh() {
		// With no city listed, or the current city still being looked up, there is nothing to fetch.
		if(selectedCity != null){
			updateWeather();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		adView.pause();
		lm.removeUpdates(locationListener);
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
		selectedCity = null;
		noLocationText.setVisibility(View.GONE);
		
		setSupportProgressBarIndeterminateVisibility(true);
		
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		VersionUtils.checkVersion(this, versionCheckedHandler);

		displayReleaseNotes();
		
		// Used right away to build the list. Any update requested below changes only currentCity
		// for later use.
		Location lastLocation = LocationFetcher2.getLastKnownLocation(lm);
		
		// check whether last location update requested too far in the past
        boolean locationUpdateRequired = true;
        long now = System.currentTimeMillis();
        // Example: 20 minutes after the last timeout, the delta is below one hour and no updates
        // are requested. With the time still 0, the delta is huge and updates are requested.
        final long ONE_HOUR = 1000 * 60 * 60;
        long deltaTimeLastLocationUpdateRequest = now - lastLocationUpdateRequestTime;
        if (deltaTimeLastLocationUpdateRequest < ONE_HOUR) {
            locationUpdateRequired = false;
        }
		
		if(locationUpdateRequired){
			try{
				// Queued before the requests so it still fires if either request throws, and
				// removeUpdates then stops whatever did register.
				locationTimeoutHandler.sendMessageDelayed(locationTimeoutHandler.obtainMessage(), 15 * 1000);
				// A minimum time and distance of 0 ask for every fix, and the listener removes
				// itself after the first one.
				lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0,locationListener);
				lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0,locationListener);
			} catch(Exception e){
				LogUtil.e(TAG, "Unable to request location updates", e);
			}
		}
		
		currentLocationFound(lastLocation);
	}

	/**
	 * Shows the release notes once for each version code. The stored code is written before the
	 * dialog is shown. A fresh install reads -1, which is below any version code, so the notes
	 * appear on first run; for example, stored 9 and current 10 shows them and stores 10.
	 */
	private void displayReleaseNotes() {
		try {
            int releaseNotesShownVersion = prefs.getInt("com_renlenix_weather_notes_shown_for_version_x", -1);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = packageInfo.versionCode;
            if(releaseNotesShownVersion<currentVersion){
            	// release notes not yet shown, so show them
                //and store flag to indicate notes shown for current version
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("com_renlenix_weather_notes_shown_for_version_x", currentVersion);
                editor.commit();
				showDialog(DIALOG_RELEASE_NOTES);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "Unable to show release notes", e);
        }
	}

	/**
	 * With no location it falls back to the last stored current city. With a location it tries
	 * getCity with true first. If that gives null, the weather is cleared and getCity with false
	 * runs on a new thread, and currentLocationFoundHandler then rebuilds the list on the UI
	 * thread.
	 */
	private void currentLocationFound(Location location) {
		// Reset first, so a city from an earlier resume is not kept when no city can be resolved
		// now.
		currentCity = null;
		if (location == null) {
			currentCity = CurrentLocationUtils.getLastCurrentCity(this);
			populateLocationList();
		} else {
			currentCity = CurrentLocationUtils.getCity(location, this, true);
			if (currentCity != null) {
				populateLocationList();
			} else {
				// Clearing also sets clearWeatherFlag, so the list built after the lookup forces a
				// fetch.
				clearWeather();
				// city not resolved yet, so look it up async
				new Thread(new Runnable() {

					@Override
					public void run() {
						currentCity = CurrentLocationUtils.getCity(location, Main.this, false);
						currentLocationFoundHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		}
	}

	/**
	 * Created in a field initializer, so it is bound to the UI thread's looper and handleMessage
	 * runs there.
	 */
	private Handler currentLocationFoundHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			populateLocationList();
		};
	};

	/**
	 * Also bound to the UI thread, so populateWeather may touch views and fragments.
	 */
	private Handler weatherFetchedHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			populateWeather();
		};
	};

	/**
	 * Draws the four weather fields set by the newest fetch. Any of them may be null when its
	 * request failed. It also hides the loading bar that updateWeather showed.
	 */
	private void populateWeather() {
		progressBar.setVisibility(View.GONE);
		if(isTablet){
			fragmentContainer3.setVisibility(View.GONE);
			fragmentContainer1.setVisibility(View.VISIBLE);
			NavigatorFragment navigatorFragment = NavigatorFragment.newInstance();
			// Uses replace, because a refresh runs without clearWeather and container 1 may still
			// hold the last navigator. commitAllowingStateLoss is used because this runs from a
			// handler that can fire after the state has been saved.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_1, navigatorFragment, "navigation").commitAllowingStateLoss();
			
			// The overview gets the current conditions and extended forecast as serializable
			// arguments. These can be null after a failed request.
			Bundle args = new Bundle();
    		args.putSerializable("extra_current_conditions", currentConditions);
    		args.putSerializable("extra_extended_forecast", extendedForecast);
    		OverviewFragment overviewFragment = OverviewFragment.newInstance(args);
    		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_2, overviewFragment, "overview").commitAllowingStateLoss();
    		
    		// No detail panel is open after a refresh, so up navigation is turned off.
    		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			
			threePaneLayout.setVisibility(View.VISIBLE);
		} else {
			tabbedLayout.setVisibility(View.VISIBLE);
			// A new adapter is built for each result, since it holds the three data objects it was
			// given.
			mAdapter = new MainFragmentAdapter(getSupportFragmentManager(), currentConditions, extendedForecast, detailedForecast);

	        mPager = (ViewPager)findViewById(R.id.pager);
	        
	        mPager.setPageMargin(1);
	        mPager.setPageMarginDrawable(R.drawable.page_margin);
	        // Keeps up to two pages on each side of the current one alive.
	        mPager.setOffscreenPageLimit(2);
	        mPager.setAdapter(mAdapter);
	        
	        mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
	        mIndicator.setViewPager(mPager);
	        
	        // Opens on the page at position 1 rather than the first page.
	        mIndicator.setCurrentItem(1);
	        mAdapter.notifyDataSetChanged();
		}
	}

	private void populateLocationList() {
		// Rebuilt in this order: the current city, the saved cities, then the stored lookup city
		// if it is in neither.
		cities = new ArrayList<City>();
		// add current location first
		if (currentCity != null) {
			cities.add(currentCity);
		}
		
		// get saved cities
		List<City> savedCities = getSavedCities();
		
		// need this loop to cater for the case where current city is a saved city
		for (City savedCity : savedCities) {
			// Skips a saved city equal to the current one so it is not listed twice. For example,
			// current A and saved [A, B] give [A, B].
			if(!savedCity.equals(currentCity)){
				cities.add(savedCity);
			}
		}
		
		//ensure city specified by userprefs is in list
		int lookupLocationId = prefs.getInt("com_renlenix_weather_lookup_location_id", NO_LOCATION_CODE);
		// With nothing stored, the flag defaults to true and the current city is selected.
		boolean lookupLocationIsCurrent = prefs.getBoolean("com_renlenix_weather_lookup_location_id_is_current", true);
		if(lookupLocationId!=NO_LOCATION_CODE){
			boolean cityExists = false;
			//check presence
			
			for(City city : cities){
				if (city.getId() == lookupLocationId) {
					cityExists = true;
				}
			}
			
			//check local db
			if (!cityExists) {
				// A lookup id found neither as the current city nor among the saved ones is loaded
				// from the local database and appended. If the database has no such city, it is
				// left out and no index matches it.
				DbHelper db = new DbHelper(this);
				City c = db.getCityById(lookupLocationId);
				db.close();
				if(c!=null){
					cities.add(c);
				}
			} 
		}
		
		// Selects index 0 when the current city is wanted and known. Otherwise it selects the
		// first city whose id equals the lookup id. For example, flag false, id 42 and cities
		// [current 7, saved 42] give 1. With no match it stays -1.
		int newIndex = -1;
		if(lookupLocationIsCurrent){
			// select current city
			if(currentCity!=null){
				newIndex = 0;
			}
		} else if(lookupLocationId != NO_LOCATION_CODE){
			for(int i=0; i<cities.size(); i++){
				if(cities.get(i).getId()==lookupLocationId){
					newIndex = i;
					break;
				}
			}
		}
		
		// build array and display name list
		List<CharSequence> newDisplayLocationStrings = new ArrayList<CharSequence>();
		for (City c : cities) {
			String locationString = c.getName();
			// Cities that have a country use their display name, and the others use the plain
			// name.
			if (c.getCountry() != null) {
				locationString = c.getDisplayName();
			}
			newDisplayLocationStrings.add(locationString);
		}
		
		// Must run before index and displayLocationStrings are overwritten below, because it
		// compares the new values against them.
		boolean hasLocationChanged = hasLocationChanged(newIndex, newDisplayLocationStrings);
		
		if (hasLocationChanged) {
			clearWeather();
		}

		// save new values as state
		displayLocationStrings = newDisplayLocationStrings;
		index = newIndex;
		
		// create a new adapter and set it in the actionbar
		listAdapter = new ArrayAdapter<CharSequence>(this, R.layout.sherlock_spinner_item, displayLocationStrings);
		listAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		
		// Handles a user's choice. It stores the chosen id and whether it is the current city,
		// makes the choice the selected city, clears the weather and fetches. Because clearWeather
		// sets clearWeatherFlag, the fetch always happens. The city is looked up in the cities
		// field as it stands at callback time.
		ActionBar.OnNavigationListener listener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                if(!first){

                    //persist selection
                    int newLocationId = cities.get(itemPosition).getId();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("com_renlenix_weather_lookup_location_id", newLocationId);
                    //determine if current
                    if(currentCity!=null && newLocationId == currentCity.getId()){
                    	editor.putBoolean("com_renlenix_weather_lookup_location_id_is_current",true);
                    } else {
                    	editor.putBoolean("com_renlenix_weather_lookup_location_id_is_current",false);
                    }
                    editor.commit();
                    
                    City c = cities.get(itemPosition);
                    selectedCity = c;
                    Main.this.index = itemPosition;
                    
                  //clear weather no matter what
                    clearWeather();
                    
                    updateWeatherIfNecessary();
                    
                    
                } else {
                    first = false;
                }
                return true;
            }
        };
        getSupportActionBar().setListNavigationCallbacks(listAdapter, listener);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        
		// First check if we have any locations, then display accordingly
		if (displayLocationStrings.size() > 0) {
			// With no selection (-1) the first listed city is shown. For example, if the lookup
			// city is absent, position 0 is used.
			int finalIndex = index < 0 ? 0 : index;
			// Set so the callback caused by the selection below is ignored, because this block
			// picks the city and fetches for it directly.
			first = true;
			getSupportActionBar().setSelectedNavigationItem(finalIndex);
			City c = cities.get(finalIndex);
			selectedCity = c;
			// Fetches only when the weather was cleared or the last successful fetch is over 30
			// minutes old.
			updateWeatherIfNecessary();
		} else {
			// If we have no locations, display the message to prompt user
			noLocationText.setVisibility(View.VISIBLE);
			if(isTablet){
				threePaneLayout.setVisibility(View.GONE);
			} else {
				tabbedLayout.setVisibility(View.GONE);
			}
			
		}
		// Ends the action-bar progress shown in onResume. On the asynchronous lookup path it stays
		// on until the handler rebuilds the list.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * The check also resets clearWeatherFlag, so calling it twice in a row can give different
	 * answers.
	 */
	private void updateWeatherIfNecessary() {
		boolean isWeatherUpdateRequired = isWeatherUpdateRequired();
		if (isWeatherUpdateRequired) {
			updateWeather();
		}
	}

	private void clearWeather() {
		// The flag makes the next isWeatherUpdateRequired call return true once, so cleared
		// weather is always fetched again.
		clearWeatherFlag  = true;
		// On tablets, fragments in all three containers are removed, so populateWeather starts
		// from empty containers. This also runs from handlers that can fire after the state has
		// been saved, hence commitAllowingStateLoss.
		if(isTablet){
			threePaneLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			
			Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.fragment_container_1);
			if(f1!=null){
				getSupportFragmentManager().beginTransaction().remove(f1).commitAllowingStateLoss();
			}
			Fragment f2 = getSupportFragmentManager().findFragmentById(R.id.fragment_container_2);
			if(f2!=null){
				getSupportFragmentManager().beginTransaction().remove(f2).commitAllowingStateLoss();
			}
			Fragment f3 = getSupportFragmentManager().findFragmentById(R.id.fragment_container_3);
			if(f3!=null){
				getSupportFragmentManager().beginTransaction().remove(f3).commitAllowingStateLoss();
			}
		} else {
			tabbedLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * A pending clear forces a fetch and resets the flag. Otherwise it fetches when the last
	 * successful fetch is over 30 minutes old. For example, 20 minutes ago gives false, 31 minutes
	 * ago gives true, and never gives 0 and true. The stored time does not depend on the city, so
	 * a city change relies on clearWeather to force the fetch.
	 */
	private boolean isWeatherUpdateRequired() {
		boolean isWeatherUpdateRequired = false;
		if (clearWeatherFlag) {
			isWeatherUpdateRequired = true;
			clearWeatherFlag = false;
		} else {
			long now = System.currentTimeMillis();
			long lastFetch = prefs.getLong("com_renlenix_weather_last_successful_weather_fetch", 0);
			
			long deltaT = now-lastFetch;
			long thirtyMinutes = 30 * 60 * 1000;
			if (deltaT > thirtyMinutes) {
				isWeatherUpdateRequired = true;
			}
		}
		return isWeatherUpdateRequired;
	}

	/**
	 * If both old and new selections exist and their labels match, it reports no change even if
	 * the rest of the list differs. Otherwise a different index counts as a change, and an equal
	 * index counts as one when the list length or any label differs. For example, old 0 "A" and
	 * new 0 "B" with equal lists reports a change at the label comparison, and -1 to 0 reports one
	 * at the index comparison.
	 */
	private boolean hasLocationChanged(int newIndex, List<CharSequence> newDisplayLocationStrings) {
		String oldLocation = null;
		String newLocation = null;
		if(index >= 0 && newIndex >= 0){
			oldLocation = displayLocationStrings.get(index).toString();
			newLocation = newDisplayLocationStrings.get(newIndex).toString();
			if(oldLocation.equals(newLocation)){
				return false;
			}
		}
		boolean ret = false;
		if(newIndex != index){
			ret = true;
		} else {
			if(newDisplayLocationStrings.size()==displayLocationStrings.size()){
				for(int i=0; i<displayLocationStrings.size(); i++){
					String newDisplayLocationString = newDisplayLocationStrings.get(i).toString();
					String displayLocationString = displayLocationStrings.get(i).toString();
					if(!newDisplayLocationString.equals(displayLocationString)){
						ret = true;
						break;
					}
				}
			} else {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Opens the database only for this read and closes it before returning.
	 */
	private List<City> getSavedCities() {
		DbHelper db = new DbHelper(this);
		List<City> cities = db.getSavedCities();
		db.close();
		return cities;
	}
	
	/**
	 * Runs four provider requests for the city in parallel and gathers their results on its own
	 * thread. The pool has three threads, so the fourth request waits for a free one. The get
	 * calls block in a fixed order until each task is done. The city must be non-null, because its
	 * display name is read at once.
	 */
	private void fetchWeather(final City city) {
		LogUtil.i(TAG, "Fetching Weather for " + city.getDisplayName());
		// Increments and captures this fetch's number on the UI thread. For example, fetch 1 for
		// city A and fetch 2 for city B: if A finishes last, 1 no longer equals 2 and its results
		// are dropped.
		final int fetch = ++fetchCount;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The results start empty, so a failed fetch leaves nulls rather than data from the
				// previous city. They are this thread's own until it hands them on below.
				CurrentConditions currentConditions = null;
				DetailedForecast detailedForecast = null;
				ExtendedForecast extendedForecast = null;
				Astronomy astronomy = null;
				
				ExecutorService executor = Executors.newFixedThreadPool(3);
				
				Future<CurrentConditions> currentConditionsFuture = executor.submit(new Callable<CurrentConditions>() {
					@Override
					public CurrentConditions call() throws Exception {
						CurrentConditions currentConditions;
						try {
							// Each task builds its own provider instance.
							CustomWeatherProvider provider = new CustomWeatherProvider();
							currentConditions = provider.getCurrentConditions(city.getLocationId(), Main.this);
						} catch(Exception e){
							LogUtil.e(Main.TAG, "Unable to get current conditions", e);
							currentConditions = null;
						}
						return currentConditions;
					}
		        });
				
				Future<ExtendedForecast> extendedForecastFuture = executor.submit(new Callable<ExtendedForecast>() {
					@Override
					public ExtendedForecast call() throws Exception {
						ExtendedForecast extendedForecast;
						try{
							CustomWeatherProvider provider = new CustomWeatherProvider();
							extendedForecast = provider.getExtendedForecast(Main.this, city.getLocationId());
						} catch(Exception e){
							LogUtil.e(Main.TAG, "Unable to get extended forecast", e);
							extendedForecast = null;
						}
						return extendedForecast;
					}
		        });
				
				Future<DetailedForecast> detailedForecastFuture = executor.submit(new Callable<DetailedForecast>() {
					@Override
					public DetailedForecast call() throws Exception {
						DetailedForecast detailedForecast;
						try{
							CustomWeatherProvider provider = new CustomWeatherProvider();
							detailedForecast = provider.getDetailedForecast(Main.this, city.getLocationId());
						} catch(Exception e){
							LogUtil.e(Main.TAG, "Unable to get detailed forecast", e);
							detailedForecast = null;
						}
						return detailedForecast;
					}
		        });
				
				Future<Astronomy> astronomyFuture = executor.submit(new Callable<Astronomy>() {
					@Override
					public Astronomy call() throws Exception {
						Astronomy astronomy;
						try {
							CustomWeatherProvider provider = new CustomWeatherProvider();
							astronomy = provider.getAstronomy(Main.this, city.getLocationId());
						} catch (Exception e) {
							LogUtil.e(Main.TAG, "Unable to get astronomy", e);
							astronomy = null;
						}
						return astronomy;
					}
		        });
				// The submitted tasks still run; the pool's threads end once they are done, on
				// every path below.
				executor.shutdown();
				
				// wait for completion
				try {
					// Each task catches its own exception and returns null, so get() normally
					// yields null rather than throwing. The timestamp below is stored when at
					// least one result arrived, even if others are null.
					currentConditions = currentConditionsFuture.get();
					extendedForecast = extendedForecastFuture.get();
					detailedForecast = detailedForecastFuture.get();
					astronomy = astronomyFuture.get();
					
					// The time is stored when any of the three forecast results arrived; astronomy
					// alone does not count.
					if(currentConditions != null || extendedForecast != null || detailedForecast != null){
						long fetchTime = System.currentTimeMillis();
						SharedPreferences.Editor editor = prefs.edit();
		                editor.putLong("com_renlenix_weather_last_successful_weather_fetch", fetchTime);
		                editor.commit();
					}
					
					// Astronomy data is merged into the current conditions and the extended
					// forecast before they are handed on; the detailed forecast does not get it.
					if(astronomy!=null){
						if(currentConditions!=null){
							currentConditions.populateAstronomy(astronomy);
						}
						if(extendedForecast!=null){
							extendedForecast.populateAstronomy(astronomy);
						}
					}
				} catch (InterruptedException e) {
					// Results fetched before the interruption are kept, and the rest stay null.
					LogUtil.e(TAG, "problem fetching weather", e);
				} catch (ExecutionException e) {
					LogUtil.e(TAG, "problem fetching weather", e);
				}
				// Only the newest fetch hands on its results, so an older one that ends later does
				// not replace another city's weather. It is posted on every path, including the
				// catch blocks, so the UI always leaves the loading state. The handler hands the
				// work back to the UI thread.
				synchronized (Main.this) {
					if(fetch == fetchCount){
						Main.this.currentConditions = currentConditions;
						Main.this.detailedForecast = detailedForecast;
						Main.this.extendedForecast = extendedForecast;
						Main.this.astronomy = astronomy;
						weatherFetchedHandler.sendEmptyMessage(0);
					}
				}
			}
		}).start();
	}

	/**
	 * selectedCity must already be set; refresh and populateLocationList check or set it before
	 * calling. The panels stay hidden behind the progress bar until populateWeather shows them
	 * again.
	 */
	private void updateWeather() {
		progressBar.setVisibility(View.VISIBLE);
		if(isTablet){
			threePaneLayout.setVisibility(View.GONE);
		} else {
			tabbedLayout.setVisibility(View.GONE);
		}
		
		fetchWeather(selectedCity);
	}

	/**
	 * Null from onResume until populateLocationList or the navigation listener sets the city.
	 */
	public City getSelectedCity() {
		return selectedCity;
	}

	/**
	 * Copies the bundled example icon set to external storage on a background thread. The flag is
	 * stored only after a copy succeeds, so unmounted storage or an IOException leads to another
	 * attempt at the next create.
	 */
	private void copyExampleIcons() {
		boolean alreadySetup = prefs.getBoolean("com_renlenix_weather_example_icon_set_copied", false);
		
		if(!alreadySetup){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						try {
							(new FileCopier(Main.this)).copyFileOrDir("Custom Icon Sets");

							SharedPreferences.Editor editor = prefs.edit();
			                editor.putBoolean("com_renlenix_weather_example_icon_set_copied", true);
			                editor.commit();
						} catch (IOException e) {
							LogUtil.e(TAG, "unable to copy example icon set", e);
						}
					}
				}
			}).start();
		}
		
	}

	@Override
	public void onPanelSelected(int position) {
		switch(position){
			case 0:
				OverviewFragment overviewFragment = (OverviewFragment) getSupportFragmentManager().findFragmentByTag("overview");
				if(overviewFragment==null){
					Bundle args = new Bundle();
		    		args.putSerializable("extra_current_conditions", currentConditions);
		    		args.putSerializable("extra_extended_forecast", extendedForecast);
		    		overviewFragment = OverviewFragment.newInstance(args);
					getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_2, overviewFragment, "overview").commit();
				}
				break;
			case 1:
				DetailedForecastFragment detailedFragment = (DetailedForecastFragment) getSupportFragmentManager().findFragmentByTag("detailed");
				if(detailedFragment==null){
					Bundle args = new Bundle();
		    		args.putSerializable("extra_detailed_forecast", detailedForecast);
		    		detailedFragment = DetailedForecastFragment.newInstance(args);
		    		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_2, detailedFragment, "detailed").commit();
				}
				break;
			case 2:
				ExtendedForecastFragment extendedFragment = (ExtendedForecastFragment)getSupportFragmentManager().findFragmentByTag("extended");
				if(extendedFragment==null){
					Bundle args = new Bundle();
		    		args.putSerializable("extra_extended_forecast", extendedForecast);
		    		extendedFragment = ExtendedForecastFragment.newInstance(args);
		    		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_2, extendedFragment, "extended").commit();
				}
				break;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		hidePanel3();
	}

	/**
	 * Hides container 3 and removes its fragment, if any.
	 */
	private void hidePanel3(){
		fragmentContainer3.setVisibility(View.GONE);
		Fragment f3 = getSupportFragmentManager().findFragmentById(R.id.fragment_container_3);
		if(f3!=null){
			getSupportFragmentManager().beginTransaction().remove(f3).commit();
		}
	}

	@Override
	public City getCity() {
		return selectedCity;
	}

	@Override
	public void onDetailSelected(int position) {
		if(isTablet){
			TwoDayForecast tdf = detailedForecast.getForecasts().get(position);
			Bundle args = new Bundle();
    		args.putSerializable("extra_detailed_conditions_entry", tdf);
    		args.putSerializable("extra_timezone", detailedForecast.getTimezone());
            args.putLong("extra_last_updated", detailedForecast.getUpdateTimestamp());
            ConditionsFragment conditionsFragment = ConditionsFragment.newInstance(args);
			showThirdPanel(conditionsFragment, "conditions");
		} else {
			Intent conditionsIntent = new Intent(this, Conditions.class);
	        conditionsIntent.putExtra("extra_detailed_conditions", detailedForecast);
	        conditionsIntent.putExtra("extra_index", position);
	        startActivity(conditionsIntent);
		}
	}

	/**
	 * Opens a fragment in the third panel and enables up, which handleBack undoes. In portrait the
	 * navigator is hidden to make room, and the list fragments switch to their narrow layout.
	 */
	private void showThirdPanel(Fragment f, String tag) {
		fragmentContainer3.setVisibility(View.VISIBLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if(isPortrait()){
			fragmentContainer1.setVisibility(View.GONE);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container_3, f, tag);
		transaction.commit();
		DetailedForecastFragment dff = getDetailedFragment();
		if(dff!=null){
			dff.setNarrowLayout(true);
		}
		ExtendedForecastFragment eff = getExtendedFragment();
		if(eff!=null){
			eff.setNarrowLayout(true);
		}
	}

	/**
	 * Reverses showThirdPanel: it closes panel 3, shows the navigator again in portrait, and
	 * clears the checked row and the narrow layout of the list fragment in container 2.
	 */
	private void handleBack() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		hidePanel3();
		if(isPortrait()){
			fragmentContainer1.setVisibility(View.VISIBLE);
		}
		Fragment f2 = getSupportFragmentManager().findFragmentById(R.id.fragment_container_2);
		if(f2!=null){
			if(f2 instanceof DetailedForecastFragment){
				DetailedForecastFragment dff = (DetailedForecastFragment)f2;
				dff.clearCheckedItem();
				dff.setNarrowLayout(false);
			} else if(f2 instanceof ExtendedForecastFragment){
				ExtendedForecastFragment eff = (ExtendedForecastFragment)f2;
				eff.clearCheckedItem();
				eff.setNarrowLayout(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(isTablet){
			if(fragmentContainer3.getVisibility()==View.VISIBLE){
				handleBack();
			} else {
				finish();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns null when no fragment has the tag; the cast is applied only to a found fragment.
	 */
	private DetailedForecastFragment getDetailedFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("detailed");
		f = f!=null ? (DetailedForecastFragment)f : f;
		return (DetailedForecastFragment) f;
	}
	
	private ExtendedForecastFragment getExtendedFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("extended");
		f = f!=null ? (ExtendedForecastFragment)f : f;
		return (ExtendedForecastFragment) f;
	}
	
	private ConditionsFragment getConditionsFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("conditions");
		f = f!=null ? (ConditionsFragment)f : f;
		return (ConditionsFragment) f;
	}
	private OverviewFragment getOverviewFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("overview");
		f = f!=null ? (OverviewFragment)f : f;
		return (OverviewFragment) f;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(isTablet){
			Fragment f3 = getSupportFragmentManager().findFragmentById(R.id.fragment_container_3);
			DetailedForecastFragment dff = getDetailedFragment();
			ExtendedForecastFragment eff = getExtendedFragment();
			OverviewFragment of = getOverviewFragment();
			ConditionsFragment cf = getConditionsFragment();
			if(of!=null){
				Bundle args = new Bundle();
	    		args.putSerializable("extra_current_conditions", currentConditions);
	    		args.putSerializable("extra_extended_forecast", extendedForecast);
	    		OverviewFragment overviewFragment = OverviewFragment.newInstance(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_2, overviewFragment, "overview").commitAllowingStateLoss();
			}
			if(cf!=null){
				// The new conditions fragment reuses the old one's arguments, so it shows the same
				// entry.
				ConditionsFragment conditionsFragment = ConditionsFragment.newInstance(cf.getArguments());
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_3, conditionsFragment, "conditions").commitAllowingStateLoss();
			}
			
			if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
				if(f3!=null){
					fragmentContainer1.setVisibility(View.GONE);
					if(dff!=null){
						dff.setNarrowLayout(true);
					}
					if(eff!=null){
						eff.setNarrowLayout(true);
					}
				} else {
					if(dff!=null){
						dff.setNarrowLayout(false);
					}
					if(eff!=null){
						eff.setNarrowLayout(false);
					}
				}
			} else {
				fragmentContainer1.setVisibility(View.VISIBLE);
				if(f3!=null){
					if(dff!=null){
						dff.setNarrowLayout(true);
					}
					if(eff!=null){
						eff.setNarrowLayout(true);
					}
				} else {
					if(dff!=null){
						dff.setNarrowLayout(false);
					}
					if(eff!=null){
						eff.setNarrowLayout(false);
					}
				}
			}
		}
	}
	
	private boolean isPortrait(){
	    int orientation = getResources().getConfiguration().orientation;
	    
	    return Configuration.ORIENTATION_PORTRAIT == orientation;
	}

	@Override
	public void onExtendedSelected(int position) {
		if(isTablet){
			Forecast f = extendedForecast.getForecasts().get(position);
			Bundle args = new Bundle();
    		args.putSerializable("extra_extended_conditions_entry", f);
    		args.putSerializable("extra_timezone", extendedForecast.getTimezone());
            args.putLong("extra_last_updated", extendedForecast.getUpdateTimestamp());
            ConditionsFragment conditionsFragment = ConditionsFragment.newInstance(args);
			showThirdPanel(conditionsFragment, "conditions");
		} else {
			Intent extendedIntent = new Intent(this, Conditions.class);
	        extendedIntent.putExtra("extra_extended_conditions", extendedForecast);
	        extendedIntent.putExtra("extra_index", position);
	        startActivity(extendedIntent);
		}
	}

	@Override
	public void onCurrentConditionsClicked(CurrentConditions currentConditions) {
		if(!isTablet){
			Intent currentConditionsIntent = new Intent(this, Conditions.class);
	        currentConditionsIntent.putExtra("extra_current_conditions", currentConditions);
	        currentConditionsIntent.putExtra("extra_index", 0);
	        startActivity(currentConditionsIntent);
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_NEW_VERSION: {
            AlertDialog.Builder builderNewVersion = new AlertDialog.Builder(this);
            builderNewVersion.setTitle("\u6709\u53ef\u7528\u7684\u66f4\u65b0");
            builderNewVersion.setMessage("\u8981\u66f4\u65b0\u5230\u65b0\u7248\u672c\u5417\uff1f");
            builderNewVersion.setPositiveButton("\u66f4\u65b0",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens an app-store search for this app's package. Without an app
                            // store the click is only logged.
                            Uri uri = Uri.parse("market://search?q=pname:com.renlenix.weather");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                LogUtil.e(TAG, "No app store to open " + uri, e);
                            }
                        }
                    });
            builderNewVersion.setNegativeButton("\u53d6\u6d88",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builderNewVersion.create();
        }
            break;
        case DIALOG_RELEASE_NOTES:
            try {
                String message = AssetReader.readTextFile(this, "release_notes.txt").replaceAll("\n", "<br/>");
                if (message != null) {
                    AlertDialog.Builder builderReleaseNotes = new AlertDialog.Builder(this);
                    builderReleaseNotes.setTitle("\u66f4\u65b0\u65e5\u5fd7");
                    builderReleaseNotes.setMessage(Html.fromHtml(message));
                    builderReleaseNotes.setNegativeButton("\u5173\u95ed",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    dialog = builderReleaseNotes.create();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "Unable to read release notes", e);
            }
            break;
        }
        return dialog;
    }
}
