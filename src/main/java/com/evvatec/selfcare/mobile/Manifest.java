package com.evvatec.selfcare.mobile;

/**
 * Wrapper class for the application's custom permissions.
 */

public final class Manifest {
	/**
	 * Holds custom permission names, each prefixed with the app package.
	 */
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.evvatec.selfcare.mobile.permission.MAPS_RECEIVE";
	}
}
