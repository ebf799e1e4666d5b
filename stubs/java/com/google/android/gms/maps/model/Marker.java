/*
 * Stand-in for Google Maps' Marker: a dot on the map stand-in, with its title shown when its info
 * window is open.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

	private final GoogleMap map;
	private final MarkerOptions options;
	private boolean infoWindowShown;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public float getHue() {
		return options.icon.hue;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		map.redraw();
	}

	public void remove() {
		map.removeMarker(this);
	}
}
