/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which draws nothing without Google Play
 * services. Written for this app from its callers (MapActivity, EvvatecMapInfoViewAdapter): only
 * the members they call, doing the plain work of a map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}
}
