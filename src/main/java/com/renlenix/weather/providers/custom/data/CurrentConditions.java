/*
 * Holds one current-conditions report: its update time, city, time zone, local time and a list of
 * observations. populateAstronomy copies sunrise and sunset from an Astronomy report onto every
 * observation. It picks the entry whose date falls on the same calendar day as localTime, with
 * both read in the report's zone. getDummy builds a fixed London sample with one observation,
 * appending to the list that each instance starts with.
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

/**
 * Serializable so it can travel in fragment argument Bundles.
 */
public class CurrentConditions implements Serializable {
    private static final long serialVersionUID = 1L;
    private long updateTimestamp;
    private String cityName;
    private TimeZone timezone;
    private Date localTime;
    private List<Observation> observations = new ArrayList<Observation>();

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
    }

    public Date getLocalTime() {
        return localTime;
    }

    public void setLocalTime(Date localTime) {
        this.localTime = localTime;
    }

    public List<Observation> getObservations() {
        return observations;
    }

    public void setObservations(List<Observation> observations) {
        this.observations = observations;
    }

    /**
     * Fixed sample for London with one observation, for the widget previews.
     */
    public static CurrentConditions getDummy() {
        CurrentConditions dummy = new CurrentConditions();
        dummy.setCityName("London");
        dummy.setTimezone(TimeZone.getTimeZone("Europe/London"));
        // The sample's local time is the moment of the call, not a fixed instant.
        dummy.setLocalTime(new Date());

        Observation o = new Observation();
        o.setDesciption("Partly cloudy");
        o.setTemperature(18f);
        o.setTemperatureAdjusted(17f);
        o.setHumidity(60);
        o.setWindSpeed(12f);
        o.setWindDirection("SW");
        o.setIcon(Icon.PARTLY_CLOUDY_D);
        dummy.getObservations().add(o);
        return dummy;
    }

    /**
     * Each observation takes sunrise and sunset from the entry for the local day, both read in the
     * report's time zone. Without a match the observations keep their values.
     */
    public void populateAstronomy(Astronomy astronomy) {
        // Without a local time there is no day to match, so the observations stay as they are.
        if (localTime == null) {
            return;
        }
        // A missing zone falls back to the device default, so both calendars still read days in
        // one zone.
        TimeZone tz = timezone != null ? timezone : TimeZone.getDefault();
        Calendar local = new GregorianCalendar(tz);
        local.setTime(localTime);
        Calendar day = new GregorianCalendar(tz);
        for (SunriseSunset ss : astronomy.getSunriseSunsets()) {
            day.setTime(ss.getDate());
            // Year and day of year together pick the calendar day: day 45 of one year and day 45
            // of the next share DAY_OF_YEAR but differ in YEAR, so they don't match.
            if (day.get(Calendar.YEAR) == local.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == local.get(Calendar.DAY_OF_YEAR)) {
                for (Observation o : observations) {
                    o.setSunrise(ss.getSunrise());
                    o.setSunset(ss.getSunset());
                }
                // Only the first matching entry is used; later entries for the same day are passed
                // over.
                break;
            }
        }
    }
}
