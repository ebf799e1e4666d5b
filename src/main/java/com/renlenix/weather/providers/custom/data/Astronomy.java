/*
 * Holds an astronomy report's time zone and its per-day sunrise and sunset entries, which
 * CurrentConditions.populateAstronomy searches for the local day.
 */
package com.renlenix.weather.providers.custom.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class Astronomy implements Serializable {
    private static final long serialVersionUID = 1L;
    private TimeZone timezone;
    /**
     * Starts as an empty list, so a new instance can be iterated or appended to before any set
     * call.
     */
    private List<SunriseSunset> sunriseSunsets = new ArrayList<SunriseSunset>();

    public TimeZone getTimezone() {
        return timezone;
    }

    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
    }

    public List<SunriseSunset> getSunriseSunsets() {
        return sunriseSunsets;
    }

    public void setSunriseSunsets(List<SunriseSunset> sunriseSunsets) {
        this.sunriseSunsets = sunriseSunsets;
    }
}
