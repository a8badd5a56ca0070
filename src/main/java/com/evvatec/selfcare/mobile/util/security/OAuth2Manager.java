package com.evvatec.selfcare.mobile.util.security;

import android.content.Context;
import android.os.AsyncTask;

import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.util.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets OAuth2 token pairs from the Selfcare API. Every method returns {access token, refresh
 * token}; a refused grant or a failed call is a SelfcareError with a message for the user.
 */
public class OAuth2Manager {

	private static final String TOKEN_URL = "https://selfcare-api.example/rest/oauth2/token";

	private static final int TIME_OUT = 1000 * 60;

	private OAuth2Manager() {

	}

	/**
	 * Password grant: signs the user in.
	 */
	public static String[] getOAuth2Tocken(String userName, String password, Context context) throws SelfcareError {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "password"));
		params.add(new BasicNameValuePair("username", userName));
		params.add(new BasicNameValuePair("password", password));
		return requestTokens(params, context);
	}

	/**
	 * Refresh token grant: a new pair for the session of the given refresh token.
	 */
	public static String[] getOAuth2Tocken(String refreshToken, Context context) throws SelfcareError {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", refreshToken));
		return requestTokens(params, context);
	}

	/**
	 * Runs the refresh token grant off the calling thread and waits for it, for callers on the
	 * main thread.
	 */
	public static String[] asyncOauthExecute(String refreshToken, Context context) throws SelfcareError,
			InterruptedException, ExecutionException {
		RefreshTask task = new RefreshTask(context);
		String[] tokens = task.execute(refreshToken).get();
		if (task.error != null) {
			throw new SelfcareError(task.error);
		}
		return tokens;
	}

	private static String[] requestTokens(List<BasicNameValuePair> params, Context context) throws SelfcareError {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);
		HttpPost post = new HttpPost(TOKEN_URL);
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = WebUtils.getNewHttpClient(context, httpParameters).execute(post);
			JSONObject jobj = new JSONObject(Utility.getStringFromInputStream(response.getEntity().getContent()));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new SelfcareError(jobj.optString("error_description", "Login failed. Please try again."));
			}
			return new String[] { jobj.getString("access_token"), jobj.getString("refresh_token") };
		} catch (IOException e) {
			throw new SelfcareError(
					"Failed to establish connection with server. Please check whether you are online.", e);
		} catch (JSONException e) {
			throw new SelfcareError("Error while reading message from the server.", e);
		}
	}

	/**
	 * The message of a failed refresh is kept for asyncOauthExecute to throw.
	 */
	private static class RefreshTask extends AsyncTask<String, Void, String[]> {

		String error = null;

		private Context context;

		RefreshTask(Context context) {
			this.context = context;
		}

		@Override
		protected String[] doInBackground(String... params) {
			String[] tokens = null;
			try {
				tokens = getOAuth2Tocken(params[0], context);
			} catch (SelfcareError e) {
				error = e.getMessage();
			}
			return tokens;
		}
	}
}
