/*
 * Holds a multi-day forecast for one city: a list of per-day Forecast entries plus the city name,
 * time zone and update timestamp. Being Serializable lets the whole object travel in a Bundle to
 * the pager fragments. populateAstronomy copies sunrise and sunset times onto each day from a
 * separate Astronomy object, and getDummy builds fixed sample data.
 */
package com.renlenix.weather.providers.custom.data;

import com.renlenix.weather.data.Icon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class ExtendedForecast implements Serializable {
    private static final long serialVersionUID = 1L;
    private long updateTimestamp;
    private TimeZone timezone;
    private String cityName;
    /**
     * Starts empty, so populateAstronomy on a fresh object does nothing.
     */
    private List<Forecast> forecasts = new ArrayList<Forecast>();
    
    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }
    
    public TimeZone getTimezone() {
        return timezone;
    }
    
    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }

    public void setForecasts(List<Forecast> forecasts) {
        this.forecasts = forecasts;
    }
    
    /**
     * Sample data with five consecutive days of temperatures and icons; the time zone and update
     * timestamp stay at their defaults of null and 0.
     */
    public static ExtendedForecast getDummy() {
        ExtendedForecast dummy = new ExtendedForecast();
        dummy.setCityName("London");
        
        List<Forecast> forecasts = new ArrayList<Forecast>();
        Forecast f1 = new Forecast();
        f1.setDate(new GregorianCalendar(2012, Calendar.JANUARY, 1).getTime());
        f1.setHighTemp(15f);
        f1.setLowTemp(10f);
        f1.setIcon(Icon.CLOUDY_D);
        
        Forecast f2 = new Forecast();
        f2.setDate(new GregorianCalendar(2012, Calendar.JANUARY, 2).getTime());
        f2.setHighTemp(22f);
        f2.setLowTemp(18f);
        f2.setIcon(Icon.RAIN_D);
        
        Forecast f3 = new Forecast();
        f3.setDate(new GregorianCalendar(2012, Calendar.JANUARY, 3).getTime());
        f3.setHighTemp(26f);
        f3.setLowTemp(17f);
        f3.setIcon(Icon.THUNDERSTORM_D);
        
        Forecast f4 = new Forecast();
        f4.setDate(new GregorianCalendar(2012, Calendar.JANUARY, 4).getTime());
        f4.setHighTemp(17f);
        f4.setLowTemp(12f);
        f4.setIcon(Icon.SHOWERS_D);
        
        Forecast f5 = new Forecast();
        f5.setDate(new GregorianCalendar(2012, Calendar.JANUARY, 5).getTime());
        f5.setHighTemp(14f);
        f5.setLowTemp(11f);
        f5.setIcon(Icon.SUNNY_D);
        
        forecasts.add(f1);
        forecasts.add(f2);
        forecasts.add(f3);
        forecasts.add(f4);
        forecasts.add(f5);
        
        dummy.setForecasts(forecasts);
        return dummy;
    }

    /**
     * For each forecast day, the sunrise-sunset entries are scanned in order, and the first one
     * whose date matches supplies both times before the scan stops. Days with no match keep
     * whatever sunrise and sunset they already had.
     */
    public void populateAstronomy(Astronomy astronomy) {
        for (Forecast f : forecasts) {
            for (SunriseSunset ss : astronomy.getSunriseSunsets()) {
                Date d1 = f.getDate();
                Date d2 = ss.getDate();

                // Dates match when the year and the day-of-month read through Date's getters
                // agree. Both are computed in the device's default time zone, not the stored
                // timezone field.
                boolean matchDates = d1.getYear() == d2.getYear() && d1.getDate() == d2.getDate();
                if (matchDates) {
                    f.setSunrise(ss.getSunrise());
                    f.setSunset(ss.getSunset());
                    break;
                }
            }
        }
    }
}
