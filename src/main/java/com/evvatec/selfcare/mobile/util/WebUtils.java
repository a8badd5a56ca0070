/*
 * Sends the app's HTTP calls and parses the replies. Each send method builds a client through
 * getNewHttpClient, takes the target address out of the caller's map under "request.url", posts
 * the remaining entries as a form or as a JSON object, and returns the raw HttpResponse. The
 * authorized variants read a bearer token from the Android AccountManager; on a 403 reply they
 * call handle403, which stores a fresh token pair and then fails the call so the user retries.
 * getJSONobject and getJSONArray turn a response stream into parsed JSON, and caught exceptions
 * are rethrown as SelfcareError.
 */
package com.evvatec.selfcare.mobile.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.security.EvvatecHttpClient;

import com.evvatec.selfcare.mobile.util.security.OAuth2Manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUtils {
	/**
	 * 120000 ms, two minutes, of waiting for data once connected. Only sendRequest applies this
	 * read timeout.
	 */
	private static final int SOCKET_TIME_OUT = 1000 * 120;
	/**
	 * Also 120000 ms. sendRequest, sendJsonRequest and sendJsonRequestWithoutToken use it as the
	 * connect timeout.
	 */
	private static final int CONNECTION_TIME_OUT = 1000 * 120;

	/**
	 * API 13 and above get EvvatecHttpClient with the caller's params. Older versions build a
	 * plain client whose own HttpParams replace the ones passed in, so caller timeouts do not
	 * reach it.
	 */
	public static DefaultHttpClient getNewHttpClient(Context context, HttpParams params) throws SelfcareError {
		DefaultHttpClient client = null;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1){
			client = new EvvatecHttpClient(context,params);
		} else {
			try {
				// On this older path, HTTPS uses the default SSL socket factory with
				// browser-compatible hostname checking.
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
				HttpParams hparams = new BasicHttpParams();
		
				// Requests go out as HTTP/1.1 with UTF-8 as the default content charset.
				HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(hparams, "UTF-8");
		
				// Maps the two URL schemes to their default ports: 80 for plain sockets and 443
				// for the TLS factory above.
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));
		
				// A thread-safe pooled connection manager lets one client instance serve requests
				// from several threads at once.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(hparams, registry);
		
				client = new DefaultHttpClient(ccm, hparams);
			} catch (Exception e){
				// Wraps any setup failure using its message and that exception's cause, not the
				// exception itself.
				throw new SelfcareError(e.getMessage(),e.getCause());
			}
		}

		return client;
	}

	/**
	 * Reads the whole stream as UTF-8 and parses the text as a single JSON object. Read errors,
	 * malformed JSON and a top-level array all end as SelfcareError.
	 */
	public static JSONObject getJSONobject(InputStream is) throws SelfcareError {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine strips line terminators, so a newline is added back after each line. JSON
			// parsing ignores this whitespace, and the 8-char buffer only sets the refill size.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			JSONObject jobj = new JSONObject(sb.toString());
			return jobj;
		} catch (Exception e) {
			throw new SelfcareError(e.getMessage(),e.getCause());
		}
	}
	
	/**
	 * Reads the stream the same way as getJSONobject but expects a top-level JSON array, so an
	 * object reply raises SelfcareError.
	 */
	public static JSONArray getJSONArray(InputStream is) throws SelfcareError {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			JSONArray jobj = new JSONArray(sb.toString());
			return jobj;
		} catch (Exception e) {
			throw new SelfcareError(e.getMessage(),e.getCause());
		}
	}
	
	/**
	 * Returns the cached "Full access" token of the first account of this app's type without
	 * contacting the server. peekAuthToken gives null when none is cached, and an empty account
	 * list makes the [0] index throw ArrayIndexOutOfBoundsException.
	 */
	private static String getAuthTokenFromAccManager(Context context) {
		final AccountManager accountMan =AccountManager.get(context);
		final Account selfcareAccount = accountMan.getAccountsByType("com.evvatec.selfcare.mobile")[0];
		final String authToken = accountMan.peekAuthToken(selfcareAccount,"Full access");
		return authToken;
	}
	
	/**
	 * Exchanges the stored refresh token through OAuth2Manager. tokens[0] becomes the account's
	 * new access token and tokens[1] its new refresh token. The method always ends by throwing, so
	 * the request that got the 403 is never resent here.
	 */
	private static void handle403(Context context, String token) throws SelfcareError {
		final AccountManager accountMan =AccountManager.get(context);
		final Account selfcareAccount = accountMan.getAccountsByType("com.evvatec.selfcare.mobile")[0];
		final String refreshToken = accountMan.getUserData(selfcareAccount,"refresh_token");
		//get new token from SelfcareApi
		final String[] tokens = OAuth2Manager.getOAuth2Tocken(refreshToken,context);

		//update token in android account manager
		accountMan.invalidateAuthToken("Full access",token.trim());
		// The refresh token is replaced as well, so the next 403 exchanges the newest one.
		accountMan.setAuthToken(selfcareAccount,"Full access",tokens[0]);
		accountMan.setUserData(selfcareAccount,"refresh_token",tokens[1]);

		//notify user in session is expired and new session has been created
		throw new SelfcareError("Session expired. New session has automatically created. Please retry now.");
	}
	
	/**
	 * Sends an authorized form-encoded POST with 120 s connect and read timeouts. The caller's map
	 * is changed: "request.url" is removed first, so the address is not also sent as a form field
	 * and the map no longer holds it afterwards.
	 */
	public static HttpResponse sendRequest(Context context,
			Map<String, String> params) throws SelfcareError{
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,WebUtils.CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameters, WebUtils.SOCKET_TIME_OUT);
		DefaultHttpClient client = WebUtils.getNewHttpClient(context,httpParameters);
		//set url
		String url = params.remove("request.url");
		HttpPost post = new HttpPost(url);
		// set header; the body is form-encoded
		post.addHeader("Content-Type","application/x-www-form-urlencoded");
		post.addHeader("charset", "UTF-8");
		
		//get Authorization from AccountManager
		final String authorizationTocken = MessageFormat.format("Bearer {0}",getAuthTokenFromAccManager(context));
		post.addHeader("Authorization",authorizationTocken);
		
		// set input param for request
			List<BasicNameValuePair> nameValues = new ArrayList<BasicNameValuePair>();
			// Fields follow the map's iteration order. For example, {a=1, b=x y} becomes a body
			// like a=1&b=x+y, since form encoding turns a space into a plus sign.
			Set<String> keySet = params.keySet();
			for(String name : keySet) {
				nameValues.add(new BasicNameValuePair(name, params.get(name)));
			}
			// UnsupportedEncodingException and ClientProtocolException both extend IOException, so
			// they must be caught before it. All three give the same offline message.
			try{
				UrlEncodedFormEntity ufe = new UrlEncodedFormEntity(
						nameValues, "UTF-8");
		
				post.setEntity(ufe);
		
				HttpResponse response = client.execute(post);
				// Only a 403 triggers a token refresh. Every other status, including 401 and 5xx,
				// is returned to the caller with its body unread.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
					handle403(context,authorizationTocken);
				}
		
				return response;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new SelfcareError(
						"Failed to establish connection with server. Please check whether you are online.",e.getCause());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				throw new SelfcareError(
						"Failed to establish connection with server. Please check whether you are online.",e.getCause());
			} catch (IOException e) {
				e.printStackTrace();
				throw new SelfcareError(
						"Failed to establish connection with server. Please check whether you are online.",e.getCause());
			}
	}
	
	
	
	/**
	 * Same flow as sendRequest, but the entries go out as one flat JSON object. The params set
	 * only the 120 s connect timeout.
	 */
	public static HttpResponse sendJsonRequest(Context context,
			Map<String, String> params) throws SelfcareError {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,WebUtils.CONNECTION_TIME_OUT);
		DefaultHttpClient client = WebUtils.getNewHttpClient(context,httpParameters);
		//set url
		String url = params.remove("request.url");
		HttpPost post = new HttpPost(url);
		// set header
		post.addHeader("Content-Type","application/json");
		post.addHeader("charset", "UTF-8");
		// set input param for request
		final String authorizationTocken = MessageFormat.format("Bearer {0}", getAuthTokenFromAccManager(context));
		post.addHeader("Authorization", authorizationTocken);
		JSONObject jobj = new JSONObject();
		
		// Each value goes in as a JSON string, so {a=1} is sent as {"a":"1"} and never as a
		// number. In org.json, putting a null value removes that key.
		Set<String> keySet = params.keySet();
		try{
			for(String name : keySet) {
				jobj.put(name, params.get(name));
			}
			// The body is encoded in UTF-8, the charset that the headers give.
			StringEntity se = new StringEntity(jobj.toString(), "UTF-8");
			post.setEntity(se);
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				handle403(context,authorizationTocken);
			}
			return response;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		} catch (IOException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		}
	}
	
	/**
	 * Works like sendJsonRequest but sends no Authorization header and never touches
	 * AccountManager, so it needs no account. The response, including a 403, is returned without
	 * any token handling.
	 */
	public static HttpResponse sendJsonRequestWithoutToken(Context context,
			Map<String, String> params) throws SelfcareError {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,WebUtils.CONNECTION_TIME_OUT);
		DefaultHttpClient client = WebUtils.getNewHttpClient(context,httpParameters);
		//set url
		String url = params.remove("request.url");
		HttpPost post = new HttpPost(url);
		// set header
		post.addHeader("Content-Type","application/json");
		post.addHeader("charset", "UTF-8");
		
		// set input param for request
		JSONObject jobj = new JSONObject();
		Set<String> keySet = params.keySet();
		try{
			for(String name : keySet) {
				jobj.put(name, params.get(name));
			}
			StringEntity se = new StringEntity(jobj.toString(), "UTF-8");
			post.setEntity(se);
			HttpResponse response = client.execute(post);
			
			return response;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		} catch (IOException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		}
	}

	/**
	 * Same as sendRequest except for shorter limits: 36000 ms, or 36 seconds, for both the connect
	 * and read timeouts.
	 */
	public static HttpResponse sendFormEncodedRequest(Context context,
			Map<String, String> params) throws  SelfcareError {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,36000);
		HttpConnectionParams.setSoTimeout(httpParameters, 36000);
		DefaultHttpClient client = WebUtils.getNewHttpClient(context,httpParameters);
		//set url
		String url = params.remove("request.url");
		HttpPost post = new HttpPost(url);
		// set header
		post.addHeader("Content-Type","application/x-www-form-urlencoded");
		post.addHeader("charset", "UTF-8");
		
		// set input param for request
		final String authorizationTocken = MessageFormat.format("Bearer {0}", getAuthTokenFromAccManager(context));
		post.addHeader("Authorization", authorizationTocken);
		
		List<BasicNameValuePair> nameValues = new ArrayList<BasicNameValuePair>();
		Set<String> keySet = params.keySet();
		for(String name : keySet) {
			nameValues.add(new BasicNameValuePair(name, params.get(name)));
		}
		try{
			UrlEncodedFormEntity ufe = new UrlEncodedFormEntity(
					nameValues, "UTF-8");
	
			post.setEntity(ufe);
	
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				handle403(context,authorizationTocken);
			}
	
			return response;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		} catch (IOException e) {
			e.printStackTrace();
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.",e.getCause());
		}
	}

	/**
	 * Fetches an image with a plain GET and no Authorization header, and the params carry no
	 * timeouts. The status is not checked, and BitmapFactory.decodeStream returns null when the
	 * bytes are not a decodable image, so an error page yields null.
	 */
	public static Bitmap getImage(Context context, String imageURL) throws SelfcareError {
		HttpParams httpParameters = new BasicHttpParams();
		DefaultHttpClient client = WebUtils.getNewHttpClient(context,httpParameters);
		HttpGet get = new HttpGet(imageURL);
		try {
			HttpResponse response = client.execute(get);
			return BitmapFactory.decodeStream(response.getEntity().getContent());
		} catch (Exception e) {
			e.printStackTrace();
			throw new SelfcareError(e.getMessage(),e.getCause());
		}
	}

	/**
	 * Will handle a general HTTP GET
	 */
	public static HttpResponse sendHttpGetForUrl(Context context, String getURL) throws SelfcareError {
		// Returns the raw response of an unauthenticated GET, with no timeouts in the params and
		// no status check. Any exception becomes SelfcareError.
		HttpParams httpParameters = new BasicHttpParams();
		DefaultHttpClient client = WebUtils.getNewHttpClient(context,httpParameters);
		HttpGet get = new HttpGet(getURL);
		try {
			HttpResponse httpResponse = client.execute(get);
			return httpResponse;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SelfcareError(e.getMessage(),e.getCause());
		}
	}

	public static boolean isAuthtokenExpired(String authToken) {
		return true;
	}
}
