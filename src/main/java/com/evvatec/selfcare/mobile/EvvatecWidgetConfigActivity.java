/*
 * Configures a home-screen widget for one phone number. On launch it checks for a connected mobile
 * or Wi-Fi network, which also refreshes the stored OAuth tokens of the first account of the app's
 * type. It then fills a list preference with that account's numbers and preselects the number
 * saved for this widget id, or else the account's primary number. The save preference fetches
 * usage for the chosen number, stores the number and a usage string under keys suffixed with the
 * widget id, and pushes freshly built RemoteViews to the AppWidgetManager. The widget's settings
 * button reopens this activity with an UPDATE extra of 1000, and finish() reads the saved key to
 * pick the result code.
 */
package com.evvatec.selfcare.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.util.security.OAuth2Manager;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

public class EvvatecWidgetConfigActivity extends PreferenceActivity {

	/**
	 * Widget id from the launching intent; when the intent carries no extras it keeps the int
	 * default 0.
	 */
	private int mAppWidgetId;
	private Context context;
	/**
	 * 1000 when opened from the widget's settings button, -1 when that extra is absent, and 0 when
	 * the intent has no extras at all.
	 */
	private int isUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			isUpdate = extras.getInt("UPDATE", -1);

		}
		// The preferences must be inflated before the findPreference calls below, which would
		// otherwise return null.
		addPreferencesFromResource(R.xml.widget_preferences);
		
		// When offline, checkNetwork shows a dialog and none of the listeners or lists below are
		// set up.
		if (checkNetwork()) {

			final ListPreference numberList = (ListPreference) findPreference("pref_mobileNumber");
			numberList
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object value) {

							preference.setSummary((String) value);
							// Returning false rejects the change, so nothing is persisted for the
							// list. The chosen number lives only in the summary, which the save
							// handler reads back.
							return false;
						}
					});

			Preference saveButton = findPreference("save_button");
			saveButton
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {

							if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

								final AppWidgetManager appWidgetManager = AppWidgetManager
										.getInstance(context);

								final RemoteViews views = new RemoteViews(
										context.getPackageName(),
										R.layout.evvatec_home_widget_layout);

								// The summary is the only record of the selection; it comes from
								// the change listener, from the saved key or from the
								// primary-number lookup.
								String mobileNumber = (String) numberList
										.getSummary();
								views.setTextViewText(R.id.widgetMobileNumber,
										mobileNumber);

								Intent configActivity = new Intent(context,
										EvvatecWidgetConfigActivity.class);
								configActivity.putExtra(
										AppWidgetManager.EXTRA_APPWIDGET_ID,
										mAppWidgetId);
								configActivity.putExtra("UPDATE", 1000);
								// The widget id as request code keeps one pending intent per widget;
								// intents that differ only in extras would share one.
								PendingIntent configPendingIntent = PendingIntent
										.getActivity(context, mAppWidgetId,
												configActivity, 0);
								views.setOnClickPendingIntent(
										R.id.widgetSettingButton,
										configPendingIntent);

								// Blocks here until the background fetch ends; a failed fetch
								// yields null.
								Map<String, String[]> usage = getUsageInfo(
										mobileNumber, context);

								String usagePrefStr = Utility
										.createUserDetailString(usage);

								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(context);
								SharedPreferences.Editor prefsEditr = prefs.edit();
								// Keys are per widget, e.g. widget 42 stores "mobile_num_42" and
								// "usage_42". MessageFormat groups digits by locale, so id 1234
								// gives "mobile_num_1,234"; every read builds the key the same
								// way, so they still match.
								prefsEditr
										.putString(
												MessageFormat.format("mobile_num_{0}",
														mAppWidgetId),
												mobileNumber);
								prefsEditr
										.putString(MessageFormat.format("usage_{0}",
												mAppWidgetId), usagePrefStr);

								prefsEditr.apply();
								prefsEditr.commit();

								// With no usage data the text views keep their layout defaults and
								// the date line is left unset.
								if (usage != null && usage.size() > 0) {

									// Each usage entry is a pair of used and allowed amounts.
									// Voice values are shown as given, e.g. ["12","100"] becomes
									// "12 / 100 (Minutes)".
									if (usage.containsKey("Voice Usage (Minutes)")) {
										String[] voiceArr = usage
												.get("Voice Usage (Minutes)");
										String voiceMsg = MessageFormat.format(
												"{0} / {1} (Minutes)",
												voiceArr[0], voiceArr[1]);
										views.setTextViewText(
												R.id.widgetVoiceUsage,
												voiceMsg);
									} else {
										views.setTextViewText(
												R.id.widgetVoiceUsage,
												"");
									}

									if (usage.containsKey("Data Usage (MB)")) {
										String[] dataArr = usage
												.get("Data Usage (MB)");
										// Data amounts are parsed as doubles and cut to int, e.g.
										// ["245.7","1024.0"] becomes "245 / 1,024 (MB)", since
										// MessageFormat groups integers.
										int usageAmnt = (int) Double
												.parseDouble(dataArr[0]);
										int elgiAmnt = (int) Double
												.parseDouble(dataArr[1]);
										String dataMsg = MessageFormat.format(
												"{0} / {1} (MB)", usageAmnt,
												elgiAmnt);
										views.setTextViewText(
												R.id.widgetDataUsage, dataMsg);
									} else
										views.setTextViewText(
												R.id.widgetDataUsage,
												"");

									if (usage.containsKey("Late night Usage (MB)")) {
										String[] dataArr = usage
												.get("Late night Usage (MB)");
										int usageAmnt = (int) Double
												.parseDouble(dataArr[0]);
										int elgiAmnt = (int) Double
												.parseDouble(dataArr[1]);
										String dataMsg = MessageFormat.format(
												"{0} / {1} (MB)", usageAmnt,
												elgiAmnt);
										views.setTextViewText(
												R.id.widgetLateNighData,
												dataMsg);
									} else
										views.setTextViewText(
												R.id.widgetLateNighData,
												"");

									views.setTextViewText(
												R.id.widgetDate,
												MessageFormat.format(
														"usage as of {0}",
														DateFormat
																.format("dd'th' MMM yyyy 'at' hh:mm aa",
																		new Date())));
									
								}

								// These views replace the whole widget layout, so the
								// settings-button intent must be set on them each time.
								appWidgetManager.updateAppWidget(mAppWidgetId,
										views);

								// Only a run started from the widget's settings button carries
								// 1000.
								if (isUpdate == 1000) {
									Log.i(getClass().toString(), "1000 called");
									appWidgetManager
											.notifyAppWidgetViewDataChanged(
													mAppWidgetId,
													R.id.widgetMobileNumber);
									appWidgetManager
											.notifyAppWidgetViewDataChanged(
													mAppWidgetId,
													R.id.widgetVoiceUsage);
									appWidgetManager
											.notifyAppWidgetViewDataChanged(
													mAppWidgetId,
													R.id.widgetDataUsage);
									appWidgetManager
											.notifyAppWidgetViewDataChanged(
													mAppWidgetId,
													R.id.widgetDate);
								}
								finish();
							}
							// Also reached for an invalid widget id, which closes the activity
							// without saving anything.
							finish();
							return false;
						}
					});

			AccountManager mAccountManager = AccountManager.get(context);

			// Only the first account of this type is used, here and in retrieveAccessToken.
			Account[] selfcareAcc = mAccountManager
					.getAccountsByType("com.evvatec.selfcare.mobile");

			// if this account exists
			if (selfcareAcc.length > 0) {

				String userName = selfcareAcc[0].name;
				// Runs asynchronously; the list entries arrive after onCreate returns.
				loadMyNumbers(userName, numberList);

				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(context);

				String mobileNumber = sharedPref.getString(
						MessageFormat.format("mobile_num_{0}", mAppWidgetId),
						null);

				if (mobileNumber != null) {
					numberList.setSummary(mobileNumber);
					numberList.setDefaultValue(mobileNumber);
				} else {
					// Only a widget with no saved number falls back to the account's primary
					// number.
					getPrimaryNumber(userName, numberList);
				}

			} else {
				// Its Ok button goes through finish(), so the result is RESULT_CANCELED unless a
				// number was already saved for this widget.
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle("Error Loading Accounts");
				dialog.setMessage("No Evvatec Selfcare accounts found. "
						+ "Please login to Evvatec Selfcare before"
						+ " using this widget.");
				dialog.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						});
				dialog.create().show();
			}
		}
	}

	/**
	 * Fetches the account's numbers off the UI thread behind a progress dialog and sets them as
	 * both entries and values, so a selection hands the number string itself to the change
	 * listener.
	 */
	private void loadMyNumbers(final String userName, final ListPreference numberList) {

		final ProgressDialog loader = new ProgressDialog(context);

		try {
			// The list gets the numbers when they arrive. On a SelfcareError it gets none and the
			// message is shown as a toast.
			new AsyncTask<String, Void, String[]>() {

				// Set on the background thread; AsyncTask runs onPostExecute on the UI thread only
				// after doInBackground returns.
				String error = null;

				@Override
				protected void onPreExecute() {
					loader.setMessage("Please wait, loading number list...");
					loader.show();
				}

				@Override
				protected String[] doInBackground(String... params) {

					// The empty default makes a failed fetch clear the list instead of passing
					// null to it.
					String[] list = new String[0];

					try {
						list = Utility.loadMyNumbers(params[0], context);
					} catch (SelfcareError e) {
						error = e.getMessage();
					}
					return list;
				}

				@Override
				protected void onPostExecute(String[] result) {

					loader.dismiss();

					if (error != null) {
						Toast.makeText(context, error, Toast.LENGTH_LONG)
								.show();
					}
					numberList.setEntries(result);
					numberList.setEntryValues(result);
				}
			}.execute(userName);

		} catch (Exception e) {
			// This catch only sees failures from starting the task. Failures during the fetch
			// arrive through error.
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Same flow as loadMyNumbers, but for one number. A SelfcareError leaves the result null, so
	 * the summary and the default value are set to null.
	 */
	private void getPrimaryNumber(final String userName, final ListPreference numberList) {

		final ProgressDialog loader = new ProgressDialog(context);

		try {
			new AsyncTask<String, Void, String>() {

				String error = null;

				@Override
				protected void onPreExecute() {
					loader.setMessage("Please wait, loading primary number...");
					loader.show();
				}

				@Override
				protected String doInBackground(String... params) {

					String primaryNumber = null;

					try {
						primaryNumber = Utility.getPrimaryNumber(params[0],
								context);
					} catch (SelfcareError e) {
						error = e.getMessage();
					}
					return primaryNumber;
				}

				@Override
				protected void onPostExecute(String result) {

					loader.dismiss();

					if (error != null) {
						Toast.makeText(context, error, Toast.LENGTH_LONG)
								.show();
					}
					numberList.setSummary(result);
					numberList.setDefaultValue(result);
				}
			}.execute(userName);

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private Map<String, String[]> getUsageInfo(final String mobileNumber,
			final Context context) {

		Map<String, String[]> usage = null;
		// get() waits on the calling thread for the task's result. A SelfcareError inside the
		// task, or any exception thrown by get, leaves usage null.
		final ProgressDialog loader = new ProgressDialog(context);

		try {
			usage = new AsyncTask<String, Void, Map<String, String[]>>() {

				@Override
				protected void onPreExecute() {
					loader.setMessage("Please wait, creating widget...");
					loader.show();
				}

				@Override
				protected Map<String, String[]> doInBackground(
						String... params) {

					Map<String, String[]> usage = null;

					try {
						usage = Utility.getUsageInfo(context, params[0]);
					} catch (SelfcareError e) {
						e.printStackTrace();
					}

					return usage;

				}

				@Override
				protected void onPostExecute(Map<String, String[]> result) {
					loader.dismiss();
				}
			}.execute(mobileNumber).get();
		} catch (Exception e) {
		}
		return usage;
	}

	/**
	 * Every exit reports the widget id: RESULT_OK once a number is saved for the widget, else
	 * RESULT_CANCELED, so that the host drops a widget left unconfigured.
	 */
	public void finish() {

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// Checks the same per-widget key the save handler writes.
		boolean saved = PreferenceManager.getDefaultSharedPreferences(context)
				.contains(MessageFormat.format("mobile_num_{0}", mAppWidgetId));
		setResult(saved ? RESULT_OK : RESULT_CANCELED, resultValue);
		super.finish();
	}

	private boolean checkNetwork() {
		boolean networkAvail = false;

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only mobile or Wi-Fi in the connected state counts as a network. A device without a
		// mobile radio or without Wi-Fi has no info for that type.
		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
				|| (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {

			networkAvail = true;
			// Runs only when a network is connected, before the numbers are loaded with the
			// account's token.
			retrieveAccessToken();

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Network Connection Fail");
			builder.setMessage("This application need a working Internet connection. "
					+ "Make sure your network connection is active and try again.");
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			builder.create().show();
		}

		return networkAvail;
	}

	/**
	 * Trades the first account's stored refresh token for new tokens, with tokens[0] stored as the
	 * access token and tokens[1] as the new refresh token. It also publishes the user name and
	 * access token in GlobalVariableManager.
	 */
	private void retrieveAccessToken() {

		AccountManager mAccountManager = AccountManager.get(this);
		Account availableAccounts[] = mAccountManager
				.getAccountsByType("com.evvatec.selfcare.mobile");

		// without an account there is no token to refresh
		if (availableAccounts.length == 0) {
			return;
		}

		GlobalVariableManager gman = GlobalVariableManager.getInstance();

		String refreshToken = mAccountManager.getUserData(
				availableAccounts[0], "refresh_token");

		String oldAuthToken = mAccountManager.peekAuthToken(
				availableAccounts[0], "Full access");

		String[] tokens = null;

		try {
			// An exception here is only logged; tokens stays null and the user sees the toast
			// below.
			tokens = OAuth2Manager.asyncOauthExecute(refreshToken, context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (tokens != null) {

			if (oldAuthToken != null) {
				// The old cached token is invalidated before the new one is set, so AccountManager
				// holds only the fresh token.
				mAccountManager.invalidateAuthToken("com.evvatec.selfcare.mobile",
						oldAuthToken.trim());
			}

			mAccountManager.setAuthToken(availableAccounts[0],
					"Full access", tokens[0]);

			mAccountManager.setUserData(availableAccounts[0],
					"refresh_token", tokens[1]);

			String userName = availableAccounts[0].name;
			gman.put("userName", userName);
			gman.put("my_access_token", tokens[0]);

		} else {
			Toast.makeText(context, "Can not create a Selfcare session.",
					Toast.LENGTH_LONG).show();
		}
	}
}
