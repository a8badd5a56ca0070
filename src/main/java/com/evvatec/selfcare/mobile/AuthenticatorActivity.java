/*
 * Presents a sign-in screen for the device account system: it reads an optional account name and
 * token type from the launching intent, collects a mobile number and password, and on login runs a
 * background task that fetches OAuth2 tokens and checks whether the account is verified. That task
 * packs its outcome into a result Intent, and the extras on it pick the next step: an error toast,
 * a PIN verification dialog, or finishLogin. The PIN dialog drives verifyCode and resendCode, both
 * keyed on the userName field set in login. A verified PIN reuses the same result Intent for
 * finishLogin, which stores the account and hands the extras back to the caller.
 */
package com.evvatec.selfcare.mobile;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.util.security.OAuth2Manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {

	/**
	 * Keys of extras read from the launching intent in onCreate, login and finishLogin.
	 */
	public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
	public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

	/**
	 * Extra set by the login task when token retrieval fails; its presence makes onPostExecute
	 * show a toast and stop there.
	 */
	public static final String KEY_ERROR_MESSAGE = "ERR_MSG";

	/**
	 * Extra that carries the typed password to finishLogin, which stores it as the account
	 * password.
	 */
	public static final String PARAM_USER_PASS = "USER_PASS";
	
	/**
	 * Extra whose presence sends the login result to the PIN verification dialog instead of
	 * finishLogin.
	 */
	public static final String KEY_NOT_VERIFIED = "NOT_VERIFIED";

	/**
	 * Request code for the registration screen started from the registration link.
	 */
	private final int REQ_SIGNUP = 1;

	/**
	 * Name supplied by the launcher; when set, login only proceeds if the typed name equals it.
	 */
	private String accountName;
	private AccountManager mAccountManager;

	private EditText mobileNumber;
	private EditText password;
	private CheckBox showPwdChkBx;
	private Button loginButton;
	private TextView registrationLink;
	private TextView forgotPwdLink;

	/**
	 * Set by login and read later by the background tasks, verifyCode and resendCode, so those
	 * only work after a login attempt.
	 */
	private String userName;
	private String passwordVal;
	/**
	 * Token type that finishLogin stores the auth token under.
	 */
	private String mAuthTokenType;

	Context context;
	/**
	 * Progress dialog shared by the login task and finishLogin; it stays null until the first
	 * login attempt starts.
	 */
	ProgressDialog loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_login);

		context = this;

		mobileNumber = (EditText) findViewById(R.id.mobileNum);
		password = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.btnLogin);
		registrationLink = (TextView) findViewById(R.id.link_to_register);
		forgotPwdLink = (TextView) findViewById(R.id.link_to_fp);

		showPwdChkBx = (CheckBox) findViewById(R.id.showPasswordChkBx);

		// Switches the password field between masked and visible text; only the variation bit
		// changes, the class stays TYPE_CLASS_TEXT.
		showPwdChkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					password.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					password.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});

		mAccountManager = AccountManager.get(this);

		// Either extra may be absent, so both fields can be null here.
		accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
		mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);

		loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				login();
			}
		});

		registrationLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(context, RegisterActivity.class), REQ_SIGNUP);
			}
		});
		
		forgotPwdLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent fpIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://sc.examplecom.example/MyAccount/myaccount_reset_password.jsp"));
				startActivity(fpIntent);
			}
		});

		// Prefills the number so that re-authenticating an existing account starts with the
		// expected name.
		if (accountName != null) {
			mobileNumber.setText(accountName);
		}

		if (mAuthTokenType == null)
			mAuthTokenType = "Full access";
	}

	/*
	 * login - to try to login the user
	 */
	private void login() {

		// The name is lowercased before it is compared and stored, so typed ABC becomes abc.
		userName = mobileNumber.getText().toString().toLowerCase();
		passwordVal = password.getText().toString();

		// When the launcher named an account, any other typed name is refused with a toast and no
		// request is sent; compareTo returns 0 only for equal strings.
		if (accountName != null && accountName.compareTo(userName) != 0) {
			Toast.makeText(
					context,
					"You have not logout successfully in the previous session. Please enter the username"
							+ " associated with the previous login, to continue.",
					Toast.LENGTH_LONG).show();
		} else {
			final String accountType = getIntent().getStringExtra(
					ARG_ACCOUNT_TYPE);

			// Runs the network calls off the UI thread. The returned Intent carries an error extra
			// alone, or the account data with or without the not-verified extra.
			AsyncTask<String, Void, Intent> login = new AsyncTask<String, Void, Intent>() {

				@Override
				protected void onPreExecute() {
					loader = new ProgressDialog(context);
					loader.setMessage("Please wait...");
					loader.setCancelable(false);
					loader.show();
				}

				@Override
				protected Intent doInBackground(String... params) {

					Bundle data = new Bundle();
					try {
						// Element 0 is used as the access token and element 1 as the refresh token
						// below.
						String[] tokens = OAuth2Manager.getOAuth2Tocken(userName,
								passwordVal, context);
						
						String authtoken = tokens[0];
						
						boolean isVerified = Utility.isAccVerified(context, userName);
						
						// An unverified account still gets the full account data below, so the
						// verification dialog can later pass this same Intent to finishLogin.
						if(!isVerified)
						{
							loader.dismiss();
							
							data.putString(KEY_NOT_VERIFIED, "Please use the PIN received via SMS to verify your account.");
						}

						data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
						data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
						data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
						data.putString("refresh_token", tokens[1]);
						data.putString(PARAM_USER_PASS, passwordVal);
						
						// The tokens and name are also published to the shared
						// GlobalVariableManager singleton, whether or not the account is verified.
						GlobalVariableManager gman = GlobalVariableManager.getInstance();
						gman.put("my_access_token", authtoken);
						gman.put("userName", userName);
						gman.put("my_refresh_token", tokens[1]);
						

					} catch (SelfcareError e) {
						// A SelfcareError supplies its own message for the toast; any other
						// exception gets a generic one.
						loader.dismiss();
						data.putString(KEY_ERROR_MESSAGE, e.getMessage());
						e.printStackTrace();
					} catch (Exception e1) {
						loader.dismiss();
						data.putString(KEY_ERROR_MESSAGE, "Application failed to execute the opperation. Please try again.");
						e1.printStackTrace();
					}
					
					// Every path returns an Intent, so onPostExecute is never handed null.
					final Intent res = new Intent();
					res.putExtras(data);
					return res;
				}

				@Override
				protected void onPostExecute(Intent intent) {
					// The error extra is checked first, so an error takes precedence over the
					// not-verified case.
					if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
						Toast.makeText(getBaseContext(),
								intent.getStringExtra(KEY_ERROR_MESSAGE),
								Toast.LENGTH_LONG).show();
					} else if(intent.hasExtra(KEY_NOT_VERIFIED)) {
						Toast.makeText(getBaseContext(),
								intent.getStringExtra(KEY_NOT_VERIFIED),
								Toast.LENGTH_LONG).show();
						
						// The dialog keeps this Intent so that a verified PIN can complete the
						// login without signing in again.
						showVerificationDialog(intent);
					} else {
						finishLogin(intent);
					}
				}
			};
			
			login.execute();
		}
		

	}
	
	/*
	 * Show account verification dialog
	 */
	private void showVerificationDialog(final Intent intent)
	{
		// Builds a dialog with a masked PIN field and Verify, Resend and Cancel buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("Account Verification");
	    
	    final EditText pinText = new EditText(context);
	    pinText.setInputType(InputType.TYPE_CLASS_TEXT
	    		| InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    builder.setView(pinText);
	    
	    final AlertDialog alertDialog = builder.create();
	    
	    // Verify passes the trimmed PIN to verifyCode, which runs asynchronously, and closes the
	    // dialog without waiting for the result.
	    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Verify", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String code = pinText.getText().toString().trim();
				
				verifyCode(code, intent);
				
				pinText.setText("");
				
				dialog.cancel();
			}
		});
	    
	    // Resend asks for a new PIN for userName and clears the field.
	    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Resend", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resendCode();
				pinText.setText("");
			}
		});
	    
	    // Cancel never reaches finishLogin, so no account is added on the device.
	    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(context, "You will not be able to login until verification process finish.", Toast.LENGTH_LONG).show();
				pinText.setText("");
				dialog.cancel();
			}
		});
	    
	    alertDialog.show();
	}
	
	/*
	 * Verify verification code
	 */
	private void verifyCode(String code, final Intent resultIntent)
	{
		// Empty input is rejected first, because the pattern below would match an empty string.
		if(code.isEmpty()) {
			Toast.makeText(context, "Verification code cannot be empty", Toast.LENGTH_LONG).show();
		} else {
			// After the empty check this accepts one to five digits: 12345 passes, while 123456
			// and 12a fail.
			Pattern pin = Pattern.compile("^[0-9]{0,5}$");
			Matcher m = pin.matcher(code);
			
			if(!m.find())
			{
				Toast.makeText(context, "Verification code can contain only up to 5 numbers.", Toast.LENGTH_LONG).show();
			} else {
				try {
					
					// Index 0 holds the user name and index 1 the code; verifyAccount receives
					// them in the order code, name.
					String[] parraCodes = new String[2];
					parraCodes[0] = userName;
					parraCodes[1] = code;
					
					new AsyncTask<String, Void, String[]>() {
						
						 // Written in the background and read in onPostExecute; a non-null value
						 // means the call threw and message is null.
						 String error = null;
						 
						 protected String[] doInBackground(String... params) {
							 
							String[] message = null;
							 try{
								 message = Utility.verifyAccount(context, params[1], params[0]);
							 } catch (SelfcareError e) {
								 error = e.getMessage();
							 }
							
							return message;
						}
						 
						 protected void onPostExecute(String[] message) {
							 if( error != null) {
								 Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
							 } else {
								 Toast.makeText(getBaseContext(), message[0], Toast.LENGTH_LONG).show();
								 
								 // Only a second element equal to the literal 2010 completes the
								 // login; any other value just shows the server message from
								 // element 0.
								 if(message[1].compareTo("2010") == 0) {
									 finishLogin(resultIntent);
								 } 
							 }
						 }
					}.execute(parraCodes);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), "Verification process abroted due to unavoidable reason. Please try again.", Toast.LENGTH_LONG).show();
				}
			} 
		}
	}
	
	/**
	 * Requests a new verification code for userName in the background and shows the returned text
	 * in an alert.
	 */
	private void resendCode()
	{
		try {
			
			new AsyncTask<String, Void, String>() {
				
				 String error = null;
				 
				 protected String doInBackground(String... params) {
					 
					 String message = "";
					 try{
						 message = Utility.resendAccVeriCode(context, params[0]);
					 } catch (SelfcareError e) {
						 error = e.getMessage();
					 }
					
					return message;
				}
				 
				 protected void onPostExecute(String message) {
					 if( error != null) {
						 Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
					 }
					 // The alert appears even after an error; message then keeps its empty
					 // default.
					 Utility.showAlertDialog(message, context);
				 }
			}.execute(userName);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), "Resend verification code process abroted due to unavoidable reason. Please try again.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Completes the authenticator flow using a result Intent built by the login task.
	 */
	private void finishLogin(Intent intent) {

		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String accountPassword = intent.getStringExtra(PARAM_USER_PASS);

		final Account account = new Account(accountName,
				intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

		// A new account is created with its password, the auth token is cached under
		// mAuthTokenType and the refresh token is kept as user data; an existing account only has
		// its password updated.
		if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {

			String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
			String refreshToken = intent.getStringExtra("refresh_token");
			
			String authtokenType = mAuthTokenType;

			// Creating the account on the device and setting the auth token we
			// got
			// (Not setting the auth token will cause another call to the server
			// to authenticate the user)
			mAccountManager.addAccountExplicitly(account, accountPassword, null);
			mAccountManager.setAuthToken(account, authtokenType, authtoken);
			mAccountManager.setUserData(account, "refresh_token", refreshToken);
		} else {
			mAccountManager.setPassword(account, accountPassword);
		}

		// loader is created by the login task, so finishLogin must follow a login attempt.
		loader.dismiss();
		
		// Gives the extras back to the AccountManager request that launched this activity, and
		// also sets RESULT_OK for a plain startActivityForResult caller.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * On Back, this also finishes the LoginActivity instance held in its static field, then this
	 * activity, before passing the event to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(LoginActivity.loginActivityInstance != null)
			{
				LoginActivity.loginActivityInstance.finish();
			}
			this.finish();
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

}
