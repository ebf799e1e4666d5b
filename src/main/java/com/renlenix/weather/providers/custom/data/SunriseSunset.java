/*
 * Serializable holder for one day's sunrise and sunset texts together with that day's date, one
 * entry of Astronomy's list.
 */
package com.renlenix.weather.providers.custom.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Sunrise and sunset of one day, as the "H:mm" texts the astronomy report gives.
 */
public class SunriseSunset implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * populateAstronomy compares only its year and day of year in the report's zone, so the time
     * of day stored here does not matter.
     */
    private Date date;
    private String sunrise;
    private String sunset;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSunrise() {
        return sunrise;
    }

    public void setSunrise(String sunrise) {
        this.sunrise = sunrise;
    }

    public String getSunset() {
        return sunset;
    }

    public void setSunset(String sunset) {
        this.sunset = sunset;
    }
}
