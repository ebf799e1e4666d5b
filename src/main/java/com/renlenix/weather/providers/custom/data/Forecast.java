/*
 * A serializable value object for one day of the extended forecast, with getters and setters only
 * and no logic of its own. Measured values are boxed as Float or Integer, so null can mark a value
 * the report left out; a caller unboxing one into a float must check for null first. UV, wind
 * direction, sunrise and sunset are kept as texts rather than parsed.
 */
package com.renlenix.weather.providers.custom.data;

import com.renlenix.weather.data.Icon;
import java.io.Serializable;
import java.util.Date;

/**
 * One day of the extended forecast. Temperatures in °C, wind in km/h, rain and snow in cm.
 */
public class Forecast implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The day this entry covers.
     */
    private Date date;
    /**
     * In °C, as is lowTemp; e.g. 20 °C gives 68 °F through UnitConvertor.celsiusToFahrenheit.
     */
    private Float highTemp;
    private Float lowTemp;
    private Float adjustedTemp;
    private Float dewPoint;
    private Integer humidity;
    private String uv;
    /**
     * In km/h; e.g. 36 km/h gives 10 m/s through UnitConvertor.kmphToMps.
     */
    private Float windSpeed;
    private String windDirection;
    private String description;
    /**
     * An Icon from the app's data package, the same type Observation and TwoDayForecast use.
     */
    private Icon icon;
    private Integer rainfallProbability;
    /**
     * In cm, as is snowfall; UnitConvertor.cmToMm or cmToInches gives the user's unit, e.g. 1.5 cm
     * is 15 mm or about 0.59 in.
     */
    private Float rainfall;
    private Float snowfall;
    private Float pressure;
    /**
     * Kept as text, the same form SunriseSunset holds, not as a Date.
     */
    private String sunrise;
    private String sunset;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Float getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(Float highTemp) {
        this.highTemp = highTemp;
    }

    public Float getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(Float lowTemp) {
        this.lowTemp = lowTemp;
    }

    public Float getAdjustedTemp() {
        return adjustedTemp;
    }

    public void setAdjustedTemp(Float adjustedTemp) {
        this.adjustedTemp = adjustedTemp;
    }

    public Float getDewPoint() {
        return dewPoint;
    }

    public void setDewPoint(Float dewPoint) {
        this.dewPoint = dewPoint;
    }

    public Integer getHumidity() {
        return humidity;
    }

    public void setHumidity(Integer humidity) {
        this.humidity = humidity;
    }

    public String getUv() {
        return uv;
    }

    public void setUv(String uv) {
        this.uv = uv;
    }

    public Float getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(Float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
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

    public Float getPressure() {
        return pressure;
    }

    public void setPressure(Float pressure) {
        this.pressure = pressure;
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
