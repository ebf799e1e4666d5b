/*
 * Holds a weather report for one place: its current conditions and a list of daily forecasts, read
 * and replaced through plain getters and setters. A static factory fills one with fixed sample
 * values.
 */
package com.renlenix.weather.providers.google.data;

import java.util.ArrayList;
import java.util.List;

public class Weather {


    private String place;
    private List<Forecast> forecasts;
    private CurrentConditions currentConditions;


    public Weather() {
        // Starts with an empty list so getForecasts returns a non-null list until setForecasts is
        // given null.
        forecasts = new ArrayList<>();
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public CurrentConditions getCurrentConditions() {
        return currentConditions;
    }

    public void setCurrentConditions(CurrentConditions currentConditions) {
        this.currentConditions = currentConditions;
    }

    public List<Forecast> getForecasts() {
        // Returns the stored list itself, so changes made by a caller show up in this object.
        return forecasts;
    }

    public void setForecasts(List<Forecast> forecasts) {
        // Keeps the given reference as it is, null included.
        this.forecasts = forecasts;
    }


    /**
     * Builds a fixed sample; place is never set, so getPlace returns null.
     */
    public static Weather getDummyWeather(){
        Weather w = new Weather();


        final CurrentConditions cc = new CurrentConditions();
        cc.setDescription("Clear");
        cc.setTemp(31);
        cc.setHumidity(58);
        cc.setWindDirection("N");
        cc.setWindSpeed(12);
        cc.setIcon(Icon.CLEAR_N);
        w.setCurrentConditions(cc);


        // Four entries, MON to THU, kept in the order they are added.
        final List<Forecast> forecasts = new ArrayList<>();

        Forecast f1 = new Forecast();
        f1.setDay("MON");
        f1.setDescription("Sunny");
        f1.setHigh(24);
        f1.setLow(14);
        f1.setIcon(Icon.SUNNY_D);
        forecasts.add(f1);

        Forecast f2 = new Forecast();
        f2.setDay("TUE");
        f2.setDescription("Light Rain");
        f2.setHigh(19);
        f2.setLow(11);
        f2.setIcon(Icon.SHOWERS_D);
        forecasts.add(f2);

        Forecast f3= new Forecast();
        f3.setDay("WED");
        f3.setDescription("Snow");
        f3.setHigh(-1);
        f3.setLow(-11);
        f3.setIcon(Icon.SNOW_D);
        forecasts.add(f3);

        Forecast f4= new Forecast();
        f4.setDay("THU");
        f4.setDescription("Thunderstorms");
        f4.setHigh(15);
        f4.setLow(10);
        f4.setIcon(Icon.THUNDERSTORM_D);
        forecasts.add(f4);

        w.setForecasts(forecasts);

        return w;

    }


}
