package com.evvatec.selfcare.mobile.listner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.evvatec.selfcare.mobile.exception.SelfcareError;

/**
 * The device's last known position from the network or GPS provider, read when the tracker is
 * made.
 */
public class LocationTracker {

	private Context context;
	private Location location;

	public LocationTracker(Context context) throws SelfcareError {
		this.context = context;
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// GPS is asked when the network provider is off or has no fix.
			if (location == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		} catch (SecurityException e) {
			throw new SelfcareError("Location permission is not granted.", e);
		}
	}

	/**
	 * True when an enabled provider knows the position.
	 */
	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0.0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0.0;
	}

	/**
	 * Offers the location settings screen. The activity that asks closes with the alert, as it
	 * has nothing to show without the position.
	 */
	public void showSettingsAlert() {
		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle("Location settings")
				.setMessage("Your location is not available. Do you want to open the location settings?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		alert.show();
	}
}
