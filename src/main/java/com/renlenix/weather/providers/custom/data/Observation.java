/*
 * A serializable value object for one observation in a CurrentConditions report, with getters and
 * setters only. Measured values are boxed, so null can stand for a missing reading.
 * CurrentConditions.populateAstronomy sets sunrise and sunset from the SunriseSunset entry for the
 * local day.
 */
package com.renlenix.weather.providers.custom.data;

import com.renlenix.weather.data.Icon;
import java.io.Serializable;

/**
 * One observation of the current conditions. Temperatures in °C, wind in km/h; sunrise and sunset come from the astronomy report.
 */
public class Observation implements Serializable {
    private static final long serialVersionUID = 1L;
    private String description;
    /**
     * In °C; getDummy sets 18 here and 17 as the adjusted temperature.
     */
    private Float temperature;
    private Float dewPoint;
    private Float temperatureAdjusted;
    private Float pressure;
    private Integer humidity;
    private String windDirection;
    /**
     * In km/h; e.g. 12 km/h is about 7.46 mph through UnitConvertor.kmphToMph.
     */
    private Float windSpeed;
    private Icon icon;
    /**
     * Same text form as SunriseSunset.getSunrise, copied across without parsing.
     */
    private String sunrise;
    private String sunset;

    /**
     * The description's accessors are named getDesciption and setDesciption, as getDummy calls
     * them.
     */
    public String getDesciption() {
        return description;
    }

    public void setDesciption(String description) {
        this.description = description;
    }

    public Float getTemperature() {
        return temperature;
    }

    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    public Float getDewPoint() {
        return dewPoint;
    }

    public void setDewPoint(Float dewPoint) {
        this.dewPoint = dewPoint;
    }

    public Float getTemperatureAdjusted() {
        return temperatureAdjusted;
    }

    public void setTemperatureAdjusted(Float temperatureAdjusted) {
        this.temperatureAdjusted = temperatureAdjusted;
    }

    public Float getPressure() {
        return pressure;
    }

    public void setPressure(Float pressure) {
        this.pressure = pressure;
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

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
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
