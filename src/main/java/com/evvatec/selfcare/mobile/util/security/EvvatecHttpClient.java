package com.evvatec.selfcare.mobile.util.security;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * The client WebUtils uses on API 13 and above. It keeps the caller's params, so their timeouts
 * apply, and talks http on 80 and https on 443 with the platform's trusted certificates.
 */
public class EvvatecHttpClient extends DefaultHttpClient {

	public EvvatecHttpClient(Context context, HttpParams params) {
		super(params);
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe manager lets one client serve requests from several threads.
		return new ThreadSafeClientConnManager(getParams(), registry);
	}
}
