/*
 * Holds a detailed forecast report: when it was updated, its city and time zone, and its day
 * segments in list order.
 */
package com.renlenix.weather.providers.custom.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The 48-hour forecast, one TwoDayForecast a day segment.
 */
public class DetailedForecast implements Serializable {
    private static final long serialVersionUID = 1L;
    private long updateTimestamp;
    private TimeZone timezone;
    private String cityName;
    /**
     * Starts as an empty list, so segments can be added through getForecasts without first calling
     * setForecasts.
     */
    private List<TwoDayForecast> forecasts = new ArrayList<TwoDayForecast>();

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

    public List<TwoDayForecast> getForecasts() {
        return forecasts;
    }

    public void setForecasts(List<TwoDayForecast> forecasts) {
        this.forecasts = forecasts;
    }
}
