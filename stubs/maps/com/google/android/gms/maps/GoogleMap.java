/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which draws nothing without Google Play
 * services. Written for this app from its callers (MapActivity, EvvatecMapInfoViewAdapter): only
 * the members they call, doing the plain work of a map.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one SupportMapFragment: its markers, camera and info window adapter. The fragment
 * shows every change.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	/**
	 * Makes the view shown for a tapped marker: getInfoWindow's whole window, else
	 * getInfoContents inside the default frame.
	 */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	InfoWindowAdapter infoWindowAdapter;
	CameraPosition cameraPosition;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		fragment.showMap();
		return marker;
	}

	/**
	 * Moves the camera at once to the update's position, which it keeps until the next move.
	 */
	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.position;
		fragment.showMap();
	}
}
