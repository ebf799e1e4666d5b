/*
 * Stand-in for Google Maps' CameraUpdate.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

	CameraUpdate(CameraPosition position) {
	}
}
