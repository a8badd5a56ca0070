/*
 * Collects a new user's sign-up details, checks them in a fixed order and sends them to the server
 * in the background. Each Register tap runs doRegister, which stops at the first failing field and
 * shows one toast for it. The mobile-number pattern comes from the server through
 * getValidationRegex and is kept in the GlobalVariableManager singleton. Until the pattern is
 * cached, doRegister returns and the fetch's callback runs it again. The birth date is filled by
 * DatePickerFragment through populateDate, and the static context field lets the static fetch code
 * reach this activity.
 */
package com.evvatec.selfcare.mobile;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RegisterActivity extends FragmentActivity {

	private Button regButton;

	private EditText userName;
	private EditText password;
	private EditText retPassword;
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private Spinner gender;
	private EditText mobile;
	private EditText landphone;
	private TextView bday;
	/**
	 * Set in onCreate and read by the static getValidationRegex and its callback, which casts it
	 * back to RegisterActivity. It therefore refers to the most recently created instance.
	 */
	static Context context;

	/**
	 * Created anew for each submission in onPreExecute and dismissed once registration returns or
	 * fails.
	 */
	ProgressDialog loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setTitle("Register new account.");
		context = this;

		userName = (EditText) findViewById(R.id.regUserId);
		password = (EditText) findViewById(R.id.regPassword);
		retPassword = (EditText) findViewById(R.id.regRetPassword);
		firstName = (EditText) findViewById(R.id.regFstName);
		lastName = (EditText) findViewById(R.id.regLstName);
		email = (EditText) findViewById(R.id.regEmail);
		gender = (Spinner) findViewById(R.id.regGender);
		mobile = (EditText) findViewById(R.id.regPrimaryMobileNum);
		landphone = (EditText) findViewById(R.id.regLandNumber);
		bday = (TextView) findViewById(R.id.regBirthDate);

		// The spinner has exactly two entries, and doRegister sends the selected entry's text as
		// the gender.
		ArrayAdapter<String> genderTypeAdapter = new ArrayAdapter<String>(
				context, R.layout.evvatec_spinner_item, new String[] { "Male",
						"Female" });
		genderTypeAdapter
				.setDropDownViewResource(R.layout.evvatec_spinner_item);
		genderTypeAdapter.setNotifyOnChange(true);
		gender.setAdapter(genderTypeAdapter);

		regButton = (Button) findViewById(R.id.btnRegister);
		regButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doRegister();
			}
		});

		// Tapping the date field opens the picker fragment under the tag "DatePicker".
		bday.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "DatePicker");
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	/**
	 * Static, so the system can re-create it, for example after a rotation. It reaches the
	 * activity through getActivity in order to call populateDate.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * DatePicker months start at 0, so March arrives as 2 and is passed on as 3.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Do something with the date chosen by the user
			((RegisterActivity) getActivity()).populateDate(year, month + 1, day);
		}
	}

	/**
	 * Validates the fields one after another in an else-if chain, so only the first problem found
	 * is reported per tap. When every check passes, it packs the values into a map and registers
	 * them on a background task. If the number pattern is not yet cached, it returns early and
	 * relies on getValidationRegex to call it again.
	 */
	public void doRegister() {

		// Lower-cased before any check and before sending, so "UserA1" is registered as "usera1".
		String userNameTxt = userName.getText().toString().toLowerCase();
		String passwordTxt = password.getText().toString();
		String retPasswordTxt = retPassword.getText().toString();
		String firstNameTxt = firstName.getText().toString();
		String lastNameTxt = lastName.getText().toString();
		String emailTxt = email.getText().toString();
		String genderTxt = gender.getSelectedItem().toString();
		String mobileTxt = mobile.getText().toString();
		String landPhoneTxt = landphone.getText().toString();
		String bdayTxt = bday.getText().toString();

		if (userNameTxt.isEmpty()) {
			Toast.makeText(context,
					"'User Name' field should not be empty.",
					Toast.LENGTH_LONG).show();
		} else if (userNameTxt.length() > 20) {
			Toast.makeText(context,
					"'User Name' field should not exceed 20 characters.",
					Toast.LENGTH_LONG).show();
		} else if (!Pattern.compile("^[A-Za-z0-9]{5,20}$")
				.matcher(userNameTxt).find()) {

			// Reached when the name is 1 to 20 characters long but breaks the pattern of 5 to 20
			// ASCII letters or digits. For example, "abcd" (4 characters) or "ab cd1" ends up
			// here.
			Toast.makeText(
					context,
					"'User Name' can contain only alphanumerical characters, no space allowed, length should be greater than 5 characters and less than 20 characters.",
					Toast.LENGTH_LONG).show();
		} else if (passwordTxt.isEmpty()) {
			Toast.makeText(context,
					"'Password' field should not be empty.",
					Toast.LENGTH_LONG).show();
		} else if (!Pattern.compile("^[\\S]{5,18}$").matcher(passwordTxt)
				.find()) {
			// The pattern accepts 5 to 18 characters of any kind except whitespace, so "pass word"
			// or a 19-character password is rejected.
			Toast.makeText(
					context,
					"'Password' length should be greater than 4 but not exceed 18 characters.",
					Toast.LENGTH_LONG).show();

		} else if (retPasswordTxt.isEmpty()) {
			Toast.makeText(context,
					"'Retype Password' field should not be empty.",
					Toast.LENGTH_LONG).show();

		} else if (retPasswordTxt.compareTo(passwordTxt) != 0) {
			// Compared exactly, so a difference only in letter case still fails.
			Toast.makeText(context, "'Retype Password' should match password.",
					Toast.LENGTH_LONG).show();

		} else if (firstNameTxt.isEmpty()) {
			Toast.makeText(context, "'First Name' field should not be empty.",
					Toast.LENGTH_LONG).show();
		} else if (!Pattern.compile("^[A-Za-z]{1,25}$").matcher(firstNameTxt)
				.find()) {
			// The pattern allows 1 to 25 ASCII letters, so "Anne-Marie" or "Zoë" is rejected; the
			// last-name check below uses the same rule.
			Toast.makeText(
					context,
					"'First Name' should include alphabetical characters only, no white spaces allowed and can contain upto 25 characters.",
					Toast.LENGTH_LONG).show();
		} else if (lastNameTxt.isEmpty()) {
			Toast.makeText(context, "'Last Name' field should not be empty.",
					Toast.LENGTH_LONG).show();
		} else if (!Pattern.compile("^[A-Za-z]{1,25}$").matcher(lastNameTxt)
				.find()) {
			Toast.makeText(
					context,
					"'Last Name' should include alphabetical characters only, no white spaces allowed and can contain upto 25 characters.",
					Toast.LENGTH_LONG).show();

		} else if (emailTxt.isEmpty()) {
			Toast.makeText(context, "'Email Field' should not be empty.",
					Toast.LENGTH_LONG).show();
		} else {
			// checkFields returns an empty string when the email is acceptable; otherwise the
			// returned text is shown as it is.
			String message = Utility.checkFields(emailTxt, Utility.EMAIL_TYPE);
			if (message.compareTo("") != 0) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			} else if (mobileTxt.isEmpty()) {
				Toast.makeText(context,
						"'Primary Evvatec Number' field should not be empty.",
						Toast.LENGTH_LONG).show();
			} else {
				String validationRegex = null;
				try {
					// A null result means the pattern was not cached and a fetch has just been
					// started.
					validationRegex = getValidationRegex();
					if (validationRegex == null) {
						// doRegister runs again when the pattern arrives.
						return;
					}
				} catch (Exception e1) {
					Toast.makeText(
							context,
							"Number validation failed. Please try again later.",
							Toast.LENGTH_LONG).show();
					return;

				}
				// The server-supplied pattern is matched with find, so whether it is anchored
				// depends on the fetched text.
				if (!Pattern.compile(validationRegex).matcher(mobileTxt).find()) {

					Toast.makeText(
							context,
							"'Primary Evvatec Number' can include only 10 numbers and start with '071' or '070'.",
							Toast.LENGTH_LONG).show();
				} else if (landPhoneTxt.isEmpty()) {
					Toast.makeText(context,
							"'Contact Number' field should not be empty.",
							Toast.LENGTH_LONG).show();
				} else if (!Pattern.compile("^[0-9]{10}$")
						.matcher(landPhoneTxt).find()) {

					// Anchored to exactly 10 digits, so "011234567" (9 digits) or a number with
					// spaces fails.
					Toast.makeText(
							context,
							"'Contact Number' can include only 10 numbers.",
							Toast.LENGTH_LONG).show();
				} else if (bdayTxt.isEmpty()) {
					Toast.makeText(context,
							"'Date of Birth' field should not be empty.",
							Toast.LENGTH_LONG).show();
				} else {

					// populateDate writes unpadded values such as "1990-3-7". This pattern still
					// parses them because a '-' separates every field.
					SimpleDateFormat smplDtFmt = new SimpleDateFormat(
							"yyyy-MM-dd");
					Date bdDate = null;
					try {
						bdDate = smplDtFmt.parse(bdayTxt);

						Date today = Calendar.getInstance().getTime();

						// bdDate is midnight of the chosen day, compared with the current instant,
						// so only later days are caught here.
						if (bdDate.after(today)) {
							Toast.makeText(
									context,
									"'Date of Birth' should not be greater than current date.",
									Toast.LENGTH_LONG).show();

							return;
						}

						// Today's date at midnight is not after now, so it passes the check above.
						// Comparing the formatted day strings, with the time of day ignored,
						// rejects it here.
						if (smplDtFmt.format(today).compareTo(
								smplDtFmt.format(bdDate)) == 0) {
							Toast.makeText(
									context,
									"'Date of Birth' should not be equal to current date.",
									Toast.LENGTH_LONG).show();
							return;
						}

					} catch (ParseException e) {
						Utility.showErrorDialog(
								"Invalid date format in field 'Birth Day'.",
								context);

					}

					// The three address lines are always sent as empty strings alongside the form
					// values.
					final Map<String, String> params = new HashMap<String, String>();
					params.put("mobile", mobileTxt);
					params.put("userName", userNameTxt);
					params.put("email", emailTxt);
					params.put("birthday", bdayTxt);
					params.put("firstName", firstNameTxt);
					params.put("gender", genderTxt);
					params.put("landNumber", landPhoneTxt);
					params.put("lastName", lastNameTxt);
					params.put("password", passwordTxt);
					params.put("addressLine1", "");
					params.put("addressLine2", "");
					params.put("addressLine3", "");

					try {

						new AsyncTask<Map<String, String>, Void, String[]>() {

							@Override
							protected void onPreExecute() {
								// Runs on the UI thread before the request, and the dialog cannot
								// be cancelled, so the form cannot be submitted again while a
								// request is running.
								loader = new ProgressDialog(context);
								loader.setMessage("Please wait...");
								loader.setCancelable(false);
								loader.show();
							}

							protected String[] doInBackground(
									Map<String, String>... param) {
								String[] message = null;
								try {
									// Returns a pair of text to show and "true" or "false" for
									// success. A SelfcareError is turned into the same shape, with
									// its message and "false".
									message = Utility.registerUser(context,
											param[0]);
									loader.dismiss();
								} catch (SelfcareError e) {
									loader.dismiss();
									message = new String[] { e.getMessage(),
											"false" };
								}
								return message;
							}

							@Override
							protected void onPostExecute(String[] message) {
								Utility.showErrorDialog(message[0], context);
								// parseBoolean gives true only for "true", ignoring case. On
								// success the activity closes; otherwise it stays open so the user
								// can correct the fields and tap again.
								if (Boolean.parseBoolean(message[1])) {
									Toast.makeText(
											context,
											"You will receive a verification code via SMS. Please enter the received code in-order to verify your account when you login for the first time.",
											Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}.execute(params);
					} catch (Exception e1) {

						Utility.showErrorDialog(
								"Error communicating to the server.", context);
					}
				}
			}
		}
	}

	public void populateDate(int year, int month, int day) {
		// No zero padding is added: (2001, 3, 7) becomes "2001-3-7".
		bday.setText(year + "-" + month + "-" + day);
	}

	/**
	 * Cached under "valid_number_Regex". On a cache miss it returns null and fetches the pattern;
	 * a fetched pattern is cached and the registration checked again, a failed fetch is not
	 * cached.
	 */
	private static String getValidationRegex() throws Exception {
		final GlobalVariableManager gman = GlobalVariableManager.getInstance();
		Object gmanString = gman.get("valid_number_Regex");
		String s;
		if (gmanString == null) {
			s = null;
			new AsyncTask<String, Void, String>() {
				
				String error = null;
				
				@Override
				protected String doInBackground(String... params) {
					// Starts as "", so on a SelfcareError the task still returns a string, but
					// error is set and onPostExecute checks error first.
					String regex = "";
					try {
						regex = Utility.getValidNumberRegex(context, params[0]);
					} catch (SelfcareError e) {
						error = e.getMessage();
					}
					return regex;
				}
				
				@Override
				protected void onPostExecute(String result) {
					if (error != null) {
						Toast.makeText(
								context,
								"Number validation failed due to network error. Please try again.",
								Toast.LENGTH_LONG).show();
					} else {
						// After caching, doRegister runs again on the activity held in context,
						// finds the pattern and continues past the number check.
						gman.put("valid_number_Regex", result);
						((RegisterActivity) context).doRegister();
					}
				}

			}.execute("test");
		} else
			s = gmanString.toString();
		// null when a fetch was just started; otherwise the cached pattern's text.
		return s;
	}

}
