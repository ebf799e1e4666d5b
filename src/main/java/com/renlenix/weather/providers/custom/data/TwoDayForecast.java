/*
 * A serializable value object for one segment of the detailed forecast, held in DetailedForecast's
 * list, with getters and setters only. It carries fewer fields than the daily Forecast. It has one
 * temperature and an adjusted temperature in place of high and low, and no dew point, UV,
 * pressure, sunrise or sunset. Measured values are boxed, so null can mark a value the report left
 * out.
 */
package com.renlenix.weather.providers.custom.data;

import com.renlenix.weather.data.Icon;
import java.io.Serializable;
import java.util.Date;

/**
 * One day segment of the detailed 48-hour forecast.
 */
public class TwoDayForecast implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The segment and daySegment texts are kept as given; nothing here parses or checks them.
     */
    private String segment;
    private String daySegment;
    private Date date;
    /**
     * Converted for display with UnitConvertor.celsiusToFahrenheit, where 25 gives 77.
     */
    private Float temp;
    private Float tempAdjusted;
    private String description;
    private Icon icon;
    private Integer humidity;
    private String windDirection;
    private Float windSpeed;
    /**
     * A whole-number probability, as in Forecast; boxed so a segment without one can hold null.
     */
    private Integer rainfallProbability;
    private Float rainfall;
    /**
     * Like rainfall, it converts through cmToMm or cmToInches; e.g. 2.54 gives 25.4 mm or 1 in.
     */
    private Float snowfall;

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public String getDaySegment() {
        return daySegment;
    }

    public void setDaySegment(String daySegment) {
        this.daySegment = daySegment;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Float getTemp() {
        return temp;
    }

    public void setTemp(Float temp) {
        this.temp = temp;
    }

    public Float getTempAdjusted() {
        return tempAdjusted;
    }

    public void setTempAdjusted(Float tempAdjusted) {
        this.tempAdjusted = tempAdjusted;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Integer getHumidity() {
        return humidity;
    }

    public void setHumidity(Integer humidity) {
        this.humidity = humidity;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public Float getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(Float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public Integer getRainfallProbability() {
        return rainfallProbability;
    }

    public void setRainfallProbability(Integer rainfallProbability) {
        this.rainfallProbability = rainfallProbability;
    }

    public Float getRainfall() {
        return rainfall;
    }

    public void setRainfall(Float rainfall) {
        this.rainfall = rainfall;
    }

    public Float getSnowfall() {
        return snowfall;
    }

    public void setSnowfall(Float snowfall) {
        this.snowfall = snowfall;
    }
}
