/*
 * Bundles a city, an icon set, a Celsius flag and a wind speed unit, each with a plain getter and
 * setter. equals and hashCode both cover all four fields and allow null in each object field, so
 * two instances holding the same values compare equal and hash alike.
 */
package com.renlenix.weather.data;

import com.renlenix.weather.providers.icons.IconSet;

public class ParameterSet {

	private City city;
	private IconSet iconSet;
	private boolean useCelcius;
	private WindSpeedUnits windSpeedUnits;

	public City getCity() {
		return city;
	}

	public void setCity(City city) {
		this.city = city;
	}

	public IconSet getIconSet() {
		return iconSet;
	}

	public void setIconSet(IconSet iconSet) {
		this.iconSet = iconSet;
	}

	public boolean isUseCelcius() {
		return useCelcius;
	}

	public void setUseCelcius(boolean useCelcius) {
		this.useCelcius = useCelcius;
	}

	public WindSpeedUnits getWindSpeedUnits() {
		return windSpeedUnits;
	}

	public void setWindSpeedUnits(WindSpeedUnits windSpeedUnits) {
		this.windSpeedUnits = windSpeedUnits;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result + ((iconSet == null) ? 0 : iconSet.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (useCelcius ? 1231 : 1237);
		result = prime * result + ((windSpeedUnits == null) ? 0 : windSpeedUnits.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requiring the exact class means an instance of a subclass never equals a ParameterSet.
		if (getClass() != obj.getClass())
			return false;
		ParameterSet other = (ParameterSet) obj;
		if (city == null) {
			if (other.city != null)
				return false;
		} else if (!city.equals(other.city))
			return false;
		if (iconSet == null) {
			if (other.iconSet != null)
				return false;
		} else if (!iconSet.equals(other.iconSet))
			return false;
		if (useCelcius != other.useCelcius)
			return false;
		// Enum constants are single instances, so == compares them and also treats two nulls as
		// equal.
		if (windSpeedUnits != other.windSpeedUnits)
			return false;
		return true;
	}

}
