/*
 * Hands the system an authenticator binder: each bind builds a new EvvatecAuthenticator around
 * this service and returns its IBinder.
 */
package com.evvatec.selfcare.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evvatec.selfcare.mobile.util.security.EvvatecAuthenticator;

public class EvvatecAuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		EvvatecAuthenticator authenticator = new EvvatecAuthenticator(this);
		return authenticator.getIBinder();
	}
}
