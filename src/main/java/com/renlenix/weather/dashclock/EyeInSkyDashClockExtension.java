/*
 * Supplies DashClock with a card showing the current temperature and weather condition for the
 * location picked in DashClockSettingsActivity. On each update it reads the chosen city id and
 * resolves a City, either from the device's last known location or from the database. It then asks
 * CustomWeatherProvider for current conditions. It publishes the first observation with an icon, a
 * short condition text and a tap intent into Main. Every path that cannot publish ends in clear(),
 * which hides the card: no city, no conditions, no observations, or an exception.
 */
package com.renlenix.weather.dashclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.renlenix.weather.R;
import com.renlenix.weather.activities.Main;
import com.renlenix.weather.data.City;
import com.renlenix.weather.data.Icon;
import com.renlenix.weather.db.DbHelper;
import com.renlenix.weather.providers.custom.CustomWeatherProvider;
import com.renlenix.weather.providers.custom.data.CurrentConditions;
import com.renlenix.weather.providers.custom.data.Observation;
import com.renlenix.weather.util.CurrentLocationUtils;
import com.renlenix.weather.util.LocationFetcher2;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.UnitConvertor;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

public class EyeInSkyDashClockExtension extends DashClockExtension
{
    /**
     * Tag for the warning and error log lines written when no update can be published.
     */
    private static final String TAG = EyeInSkyDashClockExtension.class.getName();
    public static final String PREF_NAME = "pref_name";
    
    @Override
    protected void onUpdateData(int reason)
    {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// When nothing has been chosen yet, the default "-2" is parsed, the same default the
    	// settings screen uses for its summary.
    	String locationIdString = sp.getString(DashClockSettingsActivity.PREFERENCE_DASHCLOCK_LOCATION, "-2");
    	int cityId = Integer.parseInt(locationIdString);
    	City city = null;
    	// Id -2 stands for the device's current location
    	if(cityId == Main.CURRENT_LOCATION_CODE){
    		city = getCurrentCity();
    	}else{
	    	DbHelper db = new DbHelper(this);
	    	city = db.getCityById(cityId);
	    	db.close();
    	}
    	
    	// A null City, whether from the current-location lookup or from the database, skips the
    	// weather request and leads to clear().
    	if(city != null){
    		CustomWeatherProvider provider = new CustomWeatherProvider();

            try
            {
                // The provider is queried with the city's location id, which differs from the
                // database id used for the click extra below.
                CurrentConditions currentConditions = provider.getCurrentConditions(city.getLocationId(), this);

                if (currentConditions != null)
                {
                    if (currentConditions.getObservations() != null && currentConditions.getObservations().size() > 0)
                    {
                        // Only the first observation is shown; any further observations are
                        // ignored.
                        Observation observation = currentConditions.getObservations().get(0);

                        Intent intent = new Intent(this, Main.class);
                        // Tapping the card opens Main with the resolved City's id under
                        // extra_location_id.
                        intent.putExtra("extra_location_id", city.getId());

                        String conditions = observation.getDesciption();
                        // Keeps only the text before the first period, e.g. "Light rain. Winds 10
                        // km/h" becomes "Light rain". A text without a period is kept whole.
                        if (conditions.indexOf(".") >= 0)
                        {
                            conditions = conditions.substring(0, conditions.indexOf("."));
                        }
                        
                        // With no stored units value the default equals the compared string, so
                        // Celsius is used; any other stored value switches to Fahrenheit.
                        String unitsPref = sp.getString("com_renlenix_weather_temperature_units", "摄氏度");
                        boolean celsius = unitsPref.equals("摄氏度");

                        // The cast truncates toward zero, so 21.7 becomes 21 and -3.6 becomes -3.
                        int temp = (int) (observation.getTemperature().floatValue());
                        if (!celsius)
                        {
                            // Fahrenheit is converted from the unrounded reading and then
                            // truncated the same way, so the Celsius value computed above is
                            // discarded.
                            temp = (int) UnitConvertor.celsiusToFahrenheit(observation.getTemperature());
                        }

                        // The collapsed status shows only the number and a degree sign, the
                        // expanded title adds the condition text, and the body names the city.
                        publishUpdate(new ExtensionData()
                                .visible(true)
                                .icon(getIconId(observation.getIcon()))
                                .status(temp + "°")
                                .expandedTitle(temp + "° — " + conditions)
                                .expandedBody(city.getDisplayName())
                                .clickIntent(intent)
                        );

                        // Returning here skips the clear() at the end, which would otherwise
                        // replace the card just published with a hidden one.
                        return;
                    }
                    else
                    {
                        LogUtil.w(TAG, "Current Conditions data contains no observation elements");
                    }
                }
            }
            catch (Exception e)
            {
                // Catches everything in the block, including a NullPointerException from a null
                // description, temperature or icon, and then falls through to clear().
                LogUtil.e(TAG, "Unable to get current conditions for Dashclock", e);
            }
    	}
        
        // We only reach this code if we were unable to publish an update above
        clear();
    }

    /**
     * Publishing visible(false) makes DashClock hide this extension's card.
     */
    private void clear()
    {
        publishUpdate(new ExtensionData()
                .visible(false)
        );
    }

    /**
     * Maps each Icon constant to a climacons drawable. Day and night variants sometimes share a
     * drawable, as RAIN_D and RAIN_N both do, and sometimes differ, as HAZE_D and HAZE_N do. A
     * null icon throws at the switch, and onUpdateData catches that.
     */
    private int getIconId(Icon eicon)
    {
        // Cloudy conditions keep this initial icon
        int iconId = R.drawable.climacons_light_1;

        switch (eicon)
        {
            case CHANCE_OF_RAIN_D:  iconId = R.drawable.climacons_light_12; break;
            case CHANCE_OF_RAIN_N:  iconId = R.drawable.climacons_light_13; break;
            case CHANCE_OF_SNOW_D:  iconId = R.drawable.climacons_light_23; break;
            case CLOUDY_D:          break;
            case CHANCE_OF_SNOW_N:  iconId = R.drawable.climacons_light_23; break;
            case CLOUDY_N:          break;
            case FLURRIES_D:        iconId = R.drawable.climacons_light_26; break;
            case FLURRIES_N:        iconId = R.drawable.climacons_light_26; break;
            case FOG_D:             iconId = R.drawable.climacons_light_29; break;
            case FOG_N:             iconId = R.drawable.climacons_light_29; break;
            case HAZE_D:            iconId = R.drawable.climacons_light_33; break;
            case HAZE_N:            iconId = R.drawable.climacons_light_34; break;
            case ICY_D:             iconId = R.drawable.climacons_light_18; break;
            case ICY_N:             iconId = R.drawable.climacons_light_19; break;
            case MIST_D:            iconId = R.drawable.climacons_light_15; break;
            case MIST_N:            iconId = R.drawable.climacons_light_16; break;
            case MOSTLY_CLOUDY_D:   iconId = R.drawable.climacons_light_3; break;
            case MOSTLY_CLOUDY_N:   iconId = R.drawable.climacons_light_4; break;
            case MOSTLY_SUNNY_D:    iconId = R.drawable.climacons_light_3; break;
            case MOSTLY_CLEAR_N:    iconId = R.drawable.climacons_light_4; break;
            case PARTLY_CLOUDY_D:   iconId = R.drawable.climacons_light_3; break;
            case PARTLY_CLOUDY_N:   iconId = R.drawable.climacons_light_4; break;
            case CHANCE_OF_STORM_D: iconId = R.drawable.climacons_light_40; break;
            case CHANCE_OF_STORM_N: iconId = R.drawable.climacons_light_41; break;
            case RAIN_D:            iconId = R.drawable.climacons_light_11; break;
            case RAIN_N:            iconId = R.drawable.climacons_light_11; break;
            case RAIN_SNOW_D:       iconId = R.drawable.climacons_light_26; break;
            case RAIN_SNOW_N:       iconId = R.drawable.climacons_light_26; break;
            case SHOWERS_D:         iconId = R.drawable.climacons_light_14; break;
            case SHOWERS_N:         iconId = R.drawable.climacons_light_14; break;
            case SLEET_D:           iconId = R.drawable.climacons_light_5; break;
            case SLEET_N:           iconId = R.drawable.climacons_light_5; break;
            case SMOKE_D:           iconId = R.drawable.climacons_light_32; break;
            case SMOKE_N:           iconId = R.drawable.climacons_light_32; break;
            case SNOW_D:            iconId = R.drawable.climacons_light_26; break;
            case SNOW_N:            iconId = R.drawable.climacons_light_26; break;
            case STORM_D:           iconId = R.drawable.climacons_light_11; break;
            case STORM_N:           iconId = R.drawable.climacons_light_11; break;
            case SUNNY_D:           iconId = R.drawable.climacons_light_42; break;
            case CLEAR_N:           iconId = R.drawable.climacons_light_43; break;
            case THUNDERSTORM_D:    iconId = R.drawable.climacons_light_39; break;
            case THUNDERSTORM_N:    iconId = R.drawable.climacons_light_39; break;
            // UNKNOWN and any constant not listed fall through to the same drawable; this is the
            // last branch, so it needs no break.
            case UNKNOWN: 
            default:
            	iconId = R.drawable.climacons_light_44;
        }

        return iconId;
    }
    
    /**
     * Prefers resolving a city from the last known location fix. With no fix it falls back to the
     * city CurrentLocationUtils kept from an earlier current-location lookup. A null from either
     * branch is handled by the null check in onUpdateData.
     */
    private City getCurrentCity(){
    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // No fresh fix is requested here, so the resulting city reflects wherever the device was
        // last located.
        Location lastLocation = LocationFetcher2.getLastKnownLocation(locationManager);
        City currentCity;

        if (lastLocation == null)
        {
            currentCity = CurrentLocationUtils.getLastCurrentCity(this);
        }
        else
        {
        	currentCity = CurrentLocationUtils.getCity(lastLocation, this, false);
        }
        
        return currentCity;
    }
}
