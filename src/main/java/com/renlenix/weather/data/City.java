package com.renlenix.weather.data;

import java.io.Serializable;

/**
 * A row of the city table. Two cities are equal when they have the same row id, whatever their
 * saved flag.
 */
public class City implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String locationId;
	private String name;
	private String state;
	private String country;
	private float latitude;
	private float longitude;
	private boolean saved;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	/**
	 * "name, country", the form DbHelper.getCityNames gives; the name alone for an entry without a
	 * country, such as the current location's.
	 */
	public String getDisplayName() {
		return country == null ? name : name + ", " + country;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof City && ((City) obj).id == id;
	}

	@Override
	public String toString() {
		return "City [id=" + id + ", locationId=" + locationId + ", name=" + getDisplayName() + "]";
	}
}
