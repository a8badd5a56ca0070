/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which draws nothing without Google Play
 * services. Written for this app from its callers (MapActivity, EvvatecMapInfoViewAdapter): only
 * the members they call, doing the plain work of a map.
 */
package com.google.android.gms.maps.model;

/**
 * A marker placed on the map from its options.
 */
public final class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}
}
