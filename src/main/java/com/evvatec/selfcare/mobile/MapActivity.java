/*
 * Shows a Google map with one marker per store, taken from a JSON array in the intent extra
 * "layer_list" whose items hold latitude, longitude and location_name. The camera is centred on
 * the device position from LocationTracker, or on the default coordinates when no location is
 * available. Each stage reports its failure through Utility.showErrorDialog.
 */
package com.evvatec.selfcare.mobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evvatec.selfcare.mobile.adapter.EvvatecMapInfoViewAdapter;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.listner.LocationTracker;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.util.WebUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends FragmentActivity {

	private GoogleMap googleMap;
	private SupportMapFragment mapFragment;
	/**
	 * Default camera target; it is kept when the tracker cannot get a location.
	 */
	private double longitude = 80.6350;
	private double latitude = 7.2964;
	Context context;
	JSONArray jarr;
	String locations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		setTitle("Evvatec Stores");
		context = this;

		// try loading the map
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapView);
		mapFragment.onCreate(savedInstanceState);

		// convert the locations string returned by the back-end to a json
		// object.
		locations = getIntent().getStringExtra("layer_list");
		try {
			// On a SelfcareError jarr stays null, and the NullPointerException from jarr.length()
			// reaches the catch below as "Error while obtaining locations."
			jarr = WebUtils.getJSONArray(Utility.getInputStream(locations));
		} catch (SelfcareError e) {
			Utility.showErrorDialog(e.getMessage(), this);
			e.printStackTrace();
		}

		try {
			initializeMap();
		} catch (Exception e) {
			Utility.showErrorDialog("Error while obtaining locations.", this);
		}
	}

	private void initializeMap() {
		// Setup runs only while no map is cached in googleMap.
		if (googleMap == null) {
			googleMap = mapFragment.getMap();

			if (googleMap == null) {
				Utility.showErrorDialog("Error while creating the map", this);
			} else {

				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				googleMap.getUiSettings().setCompassEnabled(true);
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				googleMap.setMyLocationEnabled(true);

				googleMap.setInfoWindowAdapter(new EvvatecMapInfoViewAdapter(
						context));

				try {
					MapsInitializer.initialize(this);
				} catch (Exception e) {
					Utility.showErrorDialog("Google Play Service "
							+ "is not available at the moment", this);
				}

				try {

					int size = jarr.length();
					for (int index = 0; index < size; index++) {

						JSONObject location = jarr.getJSONObject(index);

						MarkerOptions marker = new MarkerOptions();

						marker.position(new LatLng(location
								.getDouble("latitude"), location
								.getDouble("longitude")));
						marker.title(location.getString("location_name"));
						// The snippet holds the whole location JSON as text, so the info window
						// adapter gets every field of the store.
						marker.snippet(location.toString());
						googleMap.addMarker(marker);
					}
				} catch (JSONException e) {
					Utility.showErrorDialog("Message comming over "
							+ "the network can not be read", this);
				}

				try {

					LocationTracker mLocationTracker = new LocationTracker(
							context);

					if (!mLocationTracker.canGetLocation()) {

						mLocationTracker.showSettingsAlert();

					} else {

						latitude = mLocationTracker.getLatitude();
						longitude = mLocationTracker.getLongitude();
						System.out.println("long :" + longitude + " lat :"
								+ latitude);
					}
					
					// Zoom 14.5 centres on the tracked position, or on the default coordinates
					// when none was found.
					CameraPosition cameraPosition = new CameraPosition.Builder()
					         .target(new LatLng(latitude, longitude)).zoom(14.5f).build();

					googleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));

				} catch (SelfcareError e) {
					Utility.showErrorDialog(e.getMessage(), this);
				}

				// Forwards the resume to the fragment, matching the manual onCreate call made on
				// it earlier.
				mapFragment.onResume();
			}
		}
	}

}
