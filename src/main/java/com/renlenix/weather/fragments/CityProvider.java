/*
 * Declares one accessor through which an implementing object hands over a City.
 */
package com.renlenix.weather.fragments;

import com.renlenix.weather.data.City;

public interface CityProvider {
	public City getCity();
}
