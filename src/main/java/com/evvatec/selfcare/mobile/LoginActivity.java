package com.evvatec.selfcare.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.LoadConfigTask;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.widget.EvvatecAppWidgetProvider;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

/**
 * LoginActivity is the main class which has entry points to the Application
 * 
 * this Controls the Application UI based on the Status of Network connectivity
 * and Finding for the selfcare Account in device accounts.
 */
public class LoginActivity extends Activity {
	/**
	 * Holds the most recently created instance. The account callbacks and the widget update use it
	 * as their Context, and getAuthToken gets it as the activity that shows any login screen.
	 */
	public static LoginActivity loginActivityInstance;
	TextView networkTap;
	private AccountManager mAccountManager;
	Account[] availableAccounts;
	private GlobalVariableManager gman;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the Title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the Full screen using the FLAG_FULLSCREEN equal to 1024
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_login_welcome);
		loginActivityInstance = this;
		networkTap = (TextView) findViewById(R.id.tapToRetryTxt);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on first start and on every return to the front, so the connectivity check
		// and the token refresh repeat each time.
		checkNetwork();//check network connectivity when Application resumes
	}
	/*
	 * Check for Network connectivity and show message to screen
	 * if Network not connected
	 */
	private void checkNetwork() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Network types 0 and 1 are TYPE_MOBILE and TYPE_WIFI. The device counts as online if
		// either one is connected, and any other network type counts as offline. A device without
		// a mobile radio or without Wi-Fi has no info for that type.
		NetworkInfo mobile = conMan.getNetworkInfo(0), wifi = conMan.getNetworkInfo(1);
		if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
			networkTap.setVisibility(View.INVISIBLE);
			// connected to the Internet, continue application
			handleAccessToken();// get selfcare account for the Application
		}else{
			// display error notification regarding no connectivity
			Toast.makeText(this, "Your device is not connected to Internet. " +
					"Please note that this application needs Internet connectivity", Toast.LENGTH_LONG).show();
			networkTap.setVisibility(View.VISIBLE);
			// The listener is set again on every failed check. Each tap reruns the whole check,
			// and a successful check hides the text again.
			networkTap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// retry the connectivity check
					checkNetwork();
				}
			});
		}
	}
	/**
	 * Find the selfcare account in device and Login to Application
	 * otherwise if not found selfcare account redirect user to
	 * Add Account view of Android
	 */
	private void handleAccessToken() {
		mAccountManager = AccountManager.get(getApplicationContext());
		gman = GlobalVariableManager.getInstance();
		
		// Only the first account of this type is ever used. With no account, the add-account flow
		// starts instead.
		availableAccounts = mAccountManager.getAccountsByType("com.evvatec.selfcare.mobile");
		if (availableAccounts.length == 0) {
			addAccount();//selfcare account not in device
		} else {
			// The cached token is invalidated first. Otherwise getAuthToken would return the
			// cached value instead of asking the authenticator for a new one.
			String oldAuthToken = mAccountManager.peekAuthToken(availableAccounts[0], "Full access");
			if(oldAuthToken!=null){
				mAccountManager.invalidateAuthToken("com.evvatec.selfcare.mobile", oldAuthToken.trim());
			}
			
			// request a fresh token; the result arrives in the callback
			mAccountManager.getAuthToken(availableAccounts[0], "Full access",
					null, loginActivityInstance, new AccountManagerCallback<Bundle>() {
						@Override
						public void run(AccountManagerFuture<Bundle> future) {
							try {
								// With a null handler this callback runs on the main thread.
								// getResult throws if the request failed or was cancelled.
								Bundle bnd = future.getResult();
								String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
								String refreshToken = bnd.getString("refresh_token");
								// With no token in the result nothing happens, and the user stays
								// on this screen.
								if (authToken != null) {
									mAccountManager.setAuthToken(availableAccounts[0], "Full access", authToken);
									// save refresh token in account manager
									mAccountManager.setUserData(availableAccounts[0],"refresh_token", refreshToken);
									//Login to Application with Existing selfcare account
									String userName = availableAccounts[0].name;
									gman.put("userName", userName);
									gman.put("my_access_token", authToken);
									//Read Subscriber information from Selfcare Service and Store information to local Application settings 
									// The widget update and MainActivity run once LoadConfigTask has
									// loaded the subscriber settings.
									new LoadConfigTask(loginActivityInstance) {
										@Override
										protected void onPostExecute(Void result) {
											super.onPostExecute(result);
											callWidgetUpdate(); //Update the home widget if it is active
											Intent mainActivity = new Intent(getApplicationContext(),MainActivity.class);
											startActivity(mainActivity);
											loginActivityInstance.finish();
										}
									}.execute(new String[]{userName});
								} 
							} catch (Exception e) {
								// The failure is printed and told, and the activity stays open.
								e.printStackTrace();
								Toast.makeText(loginActivityInstance, "Can not create a Selfcare session.", Toast.LENGTH_LONG).show();
							}
						}
					}, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes this activity whatever the request code or result.
		finish();
	}

	/**
	 * Redirect user to Add Account view of Android
	 */
	private void addAccount() {
		// This callback ignores the future's bundle. It reads the tokens and first_name from
		// GlobalVariableManager, so the add-account flow must store them there before the callback
		// runs.
		mAccountManager.addAccount("com.evvatec.selfcare.mobile", "Full access", null, null, this, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {

					GlobalVariableManager gman = GlobalVariableManager.getInstance();
					String authToken = (String) gman.get("my_access_token");

					if (authToken != null) {
						// Read again because the account list fetched earlier was empty.
						availableAccounts = mAccountManager.getAccountsByType("com.evvatec.selfcare.mobile");
						
						mAccountManager.setAuthToken(availableAccounts[0],"Full access", authToken);
						// save refresh token in account manager
						String refreshToken = gman.get("my_refresh_token").toString();
						mAccountManager.setUserData(availableAccounts[0],"refresh_token", refreshToken);

						//Read Subscriber information from Selfcare Service and Store information to local Application settings
						new LoadConfigTask(loginActivityInstance) {
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								// first_name is read only after the config load has finished.
								mAccountManager.setUserData(availableAccounts[0],"first_name", (String) gman.get("first_name"));
								callWidgetUpdate();//Update the home widget if it is active
								
								Intent mainActivity = new Intent(getApplicationContext(),MainActivity.class);
								startActivity(mainActivity);
								loginActivityInstance.finish();
							}
						}.execute(new String[]{availableAccounts[0].name});
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Refreshes every placed EvvatecAppWidgetProvider widget. If no widget is placed, nothing is
	 * done.
	 */
	private void callWidgetUpdate() {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(loginActivityInstance);
		int[] appWidgets = appWidgetManager.getAppWidgetIds(new ComponentName(loginActivityInstance,EvvatecAppWidgetProvider.class));

		//our widget is found 
		if (appWidgets.length > 0) {
			// execute returns at once, so this catch only sees errors from starting the task, not
			// from the background work.
			try{
				AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
					@Override
					protected Void doInBackground(Integer... appWidgets) {
						for (Integer widgetId : appWidgets) {
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(loginActivityInstance);
							// Widgets with no stored number are skipped. MessageFormat applies
							// locale grouping to the id, so id 1234 gives "mobile_num_1,234" where
							// commas are used.
							String mobileNumber = sharedPref.getString(MessageFormat.format("mobile_num_{0}", widgetId),null);
							if (mobileNumber != null) {
								try {
									Map<String, String[]> usage = Utility.getUsageInfo(loginActivityInstance, mobileNumber);
									
									String usagePrefStr = Utility.createUserDetailString(usage);
									SharedPreferences.Editor prefsEditr = sharedPref.edit();
									prefsEditr.putString(MessageFormat.format("usage_{0}", widgetId), usagePrefStr);
									prefsEditr.apply();
									prefsEditr.commit();
									
									RemoteViews views = new RemoteViews(loginActivityInstance.getPackageName(), R.layout.evvatec_home_widget_layout);
									views.setTextViewText(R.id.widgetMobileNumber, mobileNumber);

									Intent configActivity = new Intent(loginActivityInstance, EvvatecWidgetConfigActivity.class);
									configActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
									configActivity.putExtra("UPDATE", 1000);
									// One pending intent per widget: intents that differ only in extras would share one.
									PendingIntent configPendingIntent = PendingIntent.getActivity(loginActivityInstance, widgetId, configActivity, 0);
									views.setOnClickPendingIntent(R.id.widgetSettingButton, configPendingIntent);

									// The widget view is pushed only when usage has entries. The
									// cached string above is written either way.
									if (usage != null && usage.size() > 0) {
										
										if (usage.containsKey("Voice Usage (Minutes)")) {
											String[] voiceArr = usage.get("Voice Usage (Minutes)");
											// voiceMsg(used:limit)
											String voiceMsg = MessageFormat.format("{0} / {1} (Minutes)", voiceArr[0], voiceArr[1]);
											views.setTextViewText(R.id.widgetVoiceUsage, voiceMsg);
										} else {
											views.setTextViewText(R.id.widgetVoiceUsage, "");
										}
										if (usage.containsKey("Data Usage (MB)")) {
											String[] dataArr = usage.get("Data Usage (MB)");
											// parse double to integer
											int usageAmnt = (int) Double.parseDouble(dataArr[0]);
											int elgiAmnt = (int) Double.parseDouble(dataArr[1]);
											// dataMsg(used:limit)
											String dataMsg = MessageFormat.format("{0} / {1} (MB)", usageAmnt, elgiAmnt);
											views.setTextViewText(R.id.widgetDataUsage, dataMsg);
										} else {
											views.setTextViewText(R.id.widgetDataUsage, "");
										}
										if (usage.containsKey("Late night Usage (MB)")) {
											String[] dataArr = usage.get("Late night Usage (MB)");
											// parse double to integer
											int usageAmnt = (int) Double.parseDouble(dataArr[0]);
											int elgiAmnt = (int) Double.parseDouble(dataArr[1]);
											// dataMsg(used:limit)
											String dataMsg = MessageFormat.format("{0} / {1} (MB)", usageAmnt, elgiAmnt);
											views.setTextViewText(R.id.widgetLateNighData, dataMsg);
										} else {
											views.setTextViewText(R.id.widgetLateNighData, "");
										}

										// 'th' is literal text for every day of the month, and hh
										// with aa gives a 12-hour clock.
										views.setTextViewText(R.id.widgetDate, MessageFormat.format("usage as of {0}", DateFormat.format("dd'th' MMM yyyy 'at' hh:mm aa", new Date())));
										// Tell the AppWidgetManager to perform an update on the current app widget
										appWidgetManager.updateAppWidget(widgetId, views);
									}
								} catch (SelfcareError e) {
									// A failure for one widget is only logged, and the loop goes
									// on to the next widget.
									Log.d("UpdateWidget", e.getMessage());
								} 
							}
						}
						return null;
					}
				};
				task.execute(Utility.toPrimitive(appWidgets));
				}catch(Exception e){
					Toast.makeText(loginActivityInstance, "Error updating widget", Toast.LENGTH_LONG).show();
				}
		}
	}
}
