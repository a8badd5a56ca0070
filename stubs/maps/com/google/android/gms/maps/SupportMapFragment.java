/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which draws nothing without Google Play
 * services. Written for this app from its callers (MapActivity, EvvatecMapInfoViewAdapter): only
 * the members they call, doing the plain work of a map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.text.MessageFormat;

/**
 * Shows its map plainly: the camera's centre, one row per marker titled as the marker, and below
 * them the info window of the marker last tapped.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private TextView camera;
	private LinearLayout markerList;
	private FrameLayout infoWindow;

	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(this);
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		camera = new TextView(inflater.getContext());
		markerList = new LinearLayout(inflater.getContext());
		markerList.setOrientation(LinearLayout.VERTICAL);
		infoWindow = new FrameLayout(inflater.getContext());
		root.addView(camera);
		root.addView(markerList);
		root.addView(infoWindow);
		showMap();
		return root;
	}

	/**
	 * Draws the camera and the markers again; called whenever the map changes.
	 */
	void showMap() {
		if (markerList == null || map == null) {
			return;
		}
		CameraPosition position = map.cameraPosition;
		camera.setText(position == null ? "" : MessageFormat.format("Centre: {0}, {1} (zoom {2})",
				Double.toString(position.target.latitude), Double.toString(position.target.longitude),
				Float.toString(position.zoom)));
		markerList.removeAllViews();
		for (final Marker marker : map.markers) {
			TextView row = new TextView(markerList.getContext());
			row.setText(marker.getTitle());
			row.setPadding(8, 16, 8, 16);
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showInfoWindow(marker);
				}
			});
			markerList.addView(row);
		}
	}

	private void showInfoWindow(Marker marker) {
		GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
		View window = adapter == null ? null : adapter.getInfoWindow(marker);
		if (window == null && adapter != null) {
			window = adapter.getInfoContents(marker);
		}
		if (window == null) {
			TextView title = new TextView(infoWindow.getContext());
			title.setText(marker.getTitle());
			window = title;
		}
		infoWindow.removeAllViews();
		infoWindow.addView(window);
	}
}
