/*
 * Hosts the public home fragment and keeps the action-bar login button in step with the device's
 * stored account of the app's account type. Each resume re-reads the accounts and runs
 * checkNetwork. With neither mobile nor Wi-Fi connected, it closes the activity through a dialog.
 * Otherwise handleAccessToken trades the stored refresh token for new tokens and shows a greeting.
 * Tapping the button with no account runs addAccount, whose callback stores the tokens and later
 * the first name; the logout menu item undoes this. Tokens pass between these paths through the
 * GlobalVariableManager singleton under "my_access_token", and home-screen widgets are told to
 * redraw after each login or logout.
 */
package com.evvatec.selfcare.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.fragment.NonSecureHomeFragment;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.LoadConfigTask;
import com.evvatec.selfcare.mobile.util.security.OAuth2Manager;
import com.evvatec.selfcare.mobile.widget.EvvatecAppWidgetProvider;

import java.util.concurrent.ExecutionException;

/**
 * Public landing screen usable without logging in. The action-bar login button shows "Login" when
 * no account of type "com.evvatec.selfcare.mobile" exists, and a greeting when one does.
 */
public class NonSecureServicesActivity extends SherlockFragmentActivity {

	private DrawerLayout drawlayout;
	private View actionView;
	/**
	 * This instance and its login button. Dialogs built from context and the login-button updates
	 * use them.
	 */
	private Button loginButton;
	private NonSecureServicesActivity context;
	/**
	 * Filled from the default display in onCreate. Being static, it holds the values measured by
	 * the most recently created instance.
	 */
	public static DisplayMetrics metrics;
	private ActionBar actionBar;

	/* APP INITIALIZTION VARIABLES */
	private Account[] availableAccounts;
	/**
	 * Obtained from the application context in onCreate and used by every account read, write and
	 * removal below.
	 */
	private AccountManager mAccountManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_non_secure_services);
		// Kept in a field because inside the anonymous listeners below `this` is the listener, not
		// the activity.
		context = NonSecureServicesActivity.this;
		mAccountManager = AccountManager.get(getApplicationContext());
		drawlayout = (DrawerLayout) findViewById(R.id.non_secure_activity);
		drawlayout.setBackgroundColor(Color.rgb(1, 38, 66));
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Inflated with no parent; its size comes from the MATCH_PARENT layout params passed to
		// setCustomView below.
		actionView = getLayoutInflater().inflate(R.layout.action_bar_layout,
				null);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		// With the logo and title also turned off, the bar shows only the custom view.
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setCustomView(actionView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));

		// The exit button asks first: "Exit" finishes the activity, and "Cancel" only closes the
		// dialog.
		Button backButton = (Button) actionView
				.findViewById(R.id.action_bar_exit_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder exitDialog = new AlertDialog.Builder(
						context);
				exitDialog.setTitle("Exit.");
				exitDialog.setMessage("Are you sure you want to exit from Evvatec Selfcare?");
				exitDialog.setPositiveButton("Exit",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});

				exitDialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				exitDialog.create().show();

			}
		});

		// Only looked up here. Its text and click listener are set later by handleAccessToken,
		// checkNetwork's error path, addAccount's callback or logout.
		loginButton = (Button) actionView
				.findViewById(R.id.action_bar_login_button);

		FragmentTransaction ft_load_home = getSupportFragmentManager()
				.beginTransaction();
		NonSecureHomeFragment home_fragment = new NonSecureHomeFragment();
		ft_load_home.replace(R.id.content_frame, home_fragment);
		ft_load_home.commit();

	}

	@Override
	protected void onResume() {
		// Refreshed before super.onResume so onPrepareOptionsMenu sees the current account count,
		// including accounts added or removed while the activity was paused.
		availableAccounts = mAccountManager
				.getAccountsByType("com.evvatec.selfcare.mobile");
		super.onResume();
		// Runs on every resume, so the stored tokens are replaced each time the screen comes back
		// to the front.
		checkNetwork();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.non_secure, menu);
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Shows logout only while at least one account exists. It reads availableAccounts, which
	 * onResume sets, so it depends on onResume having run first.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (availableAccounts.length == 0) {
			menu.findItem(R.id.menu_logout_id).setVisible(false);
		} else {
			menu.findItem(R.id.menu_logout_id).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_logout_id:
			// Guards the use of index 0 below; with no account the item does nothing here.
			if (availableAccounts.length > 0) {
				AlertDialog exitDialog = new AlertDialog.Builder(this)
						.setMessage("Do you want to Logout ?")
						.setPositiveButton("Logout",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// remove both clears the token from the shared store and
										// hands it back, so the same value can be invalidated in
										// the account manager's cache. When no token was stored it
										// returns null and the invalidate step is skipped.
										Object removedToken = GlobalVariableManager
												.getInstance()
												.remove("my_access_token");
										String authToken = removedToken != null ? removedToken
												.toString() : null;

										if (authToken != null) {
											mAccountManager
													.invalidateAuthToken(
															"com.evvatec.selfcare.mobile",
															authToken);
										}
										// Only the first account is removed. With a null callback
										// and handler, the removal finishes in the background.
										mAccountManager.removeAccount(
												availableAccounts[0], null,
												null);

										// Set to empty directly instead of re-querying, because
										// the removal above may not have completed yet. This keeps
										// the logout item hidden on the next menu prepare.
										availableAccounts = new Account[0];
										loginButton
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View arg0) {
														addAccount();
													}
												});
										notifyWidget();
										loginButton.setText("Login");
										dialogInterface.dismiss();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				exitDialog.show();

			}
			break;

		}

		// Every item, including logout, is also passed on to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}

	private void checkNetwork() {
		boolean isNetworkAvailable = false;

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// mobile; a device without a mobile radio has no info for it
		NetworkInfo mobile = conMan.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Only the exact CONNECTED state counts, so a network that is still connecting is treated
		// as absent.
		if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
				|| (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
			isNetworkAvailable = true;
		}

		if (isNetworkAvailable) {

			// Any exception from the token refresh lands in the catch below. There the button
			// falls back to "Login" even though the account stays stored.
			try {
				handleAccessToken();

			} catch (Exception e1) {

				Toast.makeText(context, "Error creating user session.",
						Toast.LENGTH_LONG).show();
				loginButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						addAccount();
					}
				});
				loginButton.setText("Login");

			}

		} else {

			// For example, resuming in airplane mode shows this dialog, and its only button
			// dismisses it and ends the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Network Connection Fail");
			builder.setMessage("This application need a working Internet connection. Make sure your network connection is active and try again.");
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							finish();
						}

					});
			builder.create().show();

		}
	}

	/**
	 * Passing this activity lets the account manager start the authenticator's login screen
	 * itself. Because the handler is null, the callback runs on the main thread once that flow
	 * ends.
	 */
	private void addAccount() {

		mAccountManager
				.addAccount("com.evvatec.selfcare.mobile", "Full access", null, null,
						this, new AccountManagerCallback<Bundle>() {
							@Override
							public void run(AccountManagerFuture<Bundle> future) {
								try {
									GlobalVariableManager gman = GlobalVariableManager
											.getInstance();

									// The token is read from the shared store, not from the
									// future's result bundle. When it is null nothing is saved and
									// the button keeps its "Login" state.
									String authToken = (String) gman
											.get("my_access_token");

									if (authToken != null) {

										// Re-queried so the newly added account can be used; as
										// elsewhere, only the first account of the type is used.
										availableAccounts = mAccountManager
												.getAccountsByType("com.evvatec.selfcare.mobile");
										mAccountManager.setAuthToken(
												availableAccounts[0],
												"Full access", authToken);
										// If "my_refresh_token" is absent, toString throws a
										// NullPointerException, which the catch below turns into
										// the error toast.
										mAccountManager
												.setUserData(
														availableAccounts[0],
														"refresh_token",
														gman.get(
																"my_refresh_token")
																.toString());

										// first_name is stored and widgets are notified once
										// LoadConfigTask has finished.
										new LoadConfigTask(context) {
											@Override
											protected void onPostExecute(Void result) {
												super.onPostExecute(result);

												mAccountManager.setUserData(
														availableAccounts[0],
														"first_name", (String) gman
																.get("first_name"));

												notifyWidget();
												// Once the first name is saved, the button gets a
												// listener that does nothing, so tapping the
												// greeting cannot start a second login. The button
												// text is not changed here.
												loginButton
														.setOnClickListener(new View.OnClickListener() {

															@Override
															public void onClick(
																	View arg0) {
															}
														});
											}
										}.execute(availableAccounts[0].name);
									}

								} catch (Exception e) {

									// Failures are printed and told, and the button keeps its
									// previous state.
									e.printStackTrace();
									Toast.makeText(context, "Error creating user session.",
											Toast.LENGTH_LONG).show();

								}
							}
						}, null);
	}

	/**
	 * Run from checkNetwork. With no account it only wires the button to addAccount. With an
	 * account it exchanges the saved refresh token for a new access and refresh token pair. It
	 * stores both on the first account, publishes the access token and account name in the shared
	 * store, and greets the user by the saved first name. Every checked exception propagates to
	 * checkNetwork.
	 */
	private void handleAccessToken() throws SelfcareError,
			InterruptedException, ExecutionException {
		GlobalVariableManager gman = GlobalVariableManager.getInstance();
		availableAccounts = mAccountManager
				.getAccountsByType("com.evvatec.selfcare.mobile");

		if (availableAccounts.length == 0) {
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					addAccount();
				}
			});
			loginButton.setText("Login");
		} else {
			// Read from the user data that addAccount or a previous call of this method wrote.
			String refreshToken = mAccountManager.getUserData(
					availableAccounts[0],
					"refresh_token");

			String oldAuthToken = mAccountManager.peekAuthToken(
					availableAccounts[0], "Full access");

			// As used below, index 0 is the new access token and index 1 the new refresh token. A
			// failure here leaves the account's stored tokens untouched.
			final String[] tokens = OAuth2Manager.asyncOauthExecute(
					refreshToken, context);

			// The previous cached token is dropped before the new one is stored. It is trimmed
			// first, so surrounding whitespace does not stop the match.
			if (oldAuthToken != null) {
				mAccountManager.invalidateAuthToken("com.evvatec.selfcare.mobile",
						oldAuthToken.trim());
			}
			mAccountManager.setAuthToken(availableAccounts[0], "Full access",
					tokens[0]);
			mAccountManager.setUserData(availableAccounts[0],
					"refresh_token", tokens[1]);

			// The account name and new access token go into the singleton, where logout later
			// removes "my_access_token".
			String userName = availableAccounts[0].name;
			gman.put("userName", userName);
			gman.put("my_access_token", tokens[0]);

			String firstName = mAccountManager.getUserData(
					availableAccounts[0], "first_name");

			// first_name comes from the user data written in addAccount's LoadConfigTask callback.
			loginButton.setText("Welcome, " + firstName);

		}

		// Read again so the field matches the account manager after this call;
		// onPrepareOptionsMenu relies on it.
		availableAccounts = mAccountManager
				.getAccountsByType("com.evvatec.selfcare.mobile");

	}

	/**
	 * Asks every placed EvvatecAppWidgetProvider widget to redraw. With no widgets placed, the ID
	 * array is empty.
	 */
	private void notifyWidget() {
		// Collects the IDs of every widget placed for this provider.
		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context,
								EvvatecAppWidgetProvider.class));
		// An explicit intent, so only the widget provider receives this update broadcast.
		Intent intent = new Intent(context, EvvatecAppWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity straight away, without the confirmation dialog that the exit
		// button shows; the key event still reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

}
