/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which draws nothing without Google Play
 * services. Written for this app from its callers (MapActivity, EvvatecMapInfoViewAdapter): only
 * the members they call, doing the plain work of a map.
 */
package com.google.android.gms.maps;

/**
 * The map's controls. The plain map has none to draw, so the settings are only kept.
 */
public class UiSettings {

	private boolean myLocationButtonEnabled;
	private boolean compassEnabled;
	private boolean zoomControlsEnabled;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
