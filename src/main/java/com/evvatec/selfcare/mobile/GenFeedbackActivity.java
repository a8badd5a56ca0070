/*
 * Shows a feedback form whose submit button checks the name, email, message and contact number in
 * that order. It stops at the first failure, showing a toast and moving the cursor to that field.
 * Once all four pass, a background task sends them through Utility.addFeedback and, on success,
 * thanks the user and closes the screen. A left swipe on the root view also closes it, and
 * setupActionBar styles the action bar.
 */
package com.evvatec.selfcare.mobile;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.OnSwipeTouchListner;
import com.evvatec.selfcare.mobile.util.Utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenFeedbackActivity extends SherlockFragmentActivity {

	Context context;

	private EditText name;
	private EditText email;
	private EditText query;
	private EditText cNo;

	private Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gen_feedback);

		View root = findViewById(R.id.mainView);

		if (root != null) {
			// onTouch forwards each event to the detector from OnSwipeTouchListner, which calls
			// onSwipeLeft on a left swipe.
			root.setOnTouchListener(new OnSwipeTouchListner(context) {

				@Override
				public void onSwipeLeft() {
					finish();
				}

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDitector.onTouchEvent(event);
				}
			});
		}

		setupActionBar();
		context = this;

		name = (EditText) findViewById(R.id.feedbackName);
		email = (EditText) findViewById(R.id.feedbackEmail);
		query = (EditText) findViewById(R.id.feedbackQuery);
		cNo = (EditText) findViewById(R.id.feedbackConNo);
		submitButton = (Button) findViewById(R.id.btnFeedbackSubmit);

		submitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				handleFeedBack();
			}
		});
	}

	/**
	 * Validates the fields one at a time through nested branches, so only the first invalid field
	 * is reported per tap.
	 */
	private void handleFeedBack() {

		String nameTxt = name.getText().toString().trim();
		String emailTxt = email.getText().toString().trim();
		String messageTxt = query.getText().toString().trim();
		String contactNo = cNo.getText().toString().trim();

		// An empty result counts as valid, and any other text is shown as the error.
		String errorName = Utility.checkFields(nameTxt, Utility.FEEDBACK_USER_NAME_TYPE);
		if (!errorName.isEmpty()) {
			// Focus and the cursor move to the start of the invalid field.
			name.setFocusableInTouchMode(true);
			name.setSelection(0);

			Toast.makeText(context, errorName, Toast.LENGTH_SHORT).show();
		} else {
			String errorEmail = Utility.checkFields(emailTxt, Utility.EMAIL_TYPE);
			if (!errorEmail.isEmpty()) {
				email.setFocusableInTouchMode(true);
				email.setSelection(0);

				Toast.makeText(context, errorEmail, Toast.LENGTH_SHORT).show();

			} else {
				String errorMessage = Utility.checkFields(messageTxt, Utility.FEEDBACK_MESSAGE_TYPE);
				if (!errorMessage.isEmpty()) {
					query.setFocusableInTouchMode(true);
					query.setSelection(0);

					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
				} else {
					// The contact number must be exactly ten digits after trimming: 1234567890
					// passes, while 123456789 or +1234567890 fail.
					Pattern pattern = Pattern.compile("^[0-9]{10}$");
					Matcher numberMatch = pattern.matcher(contactNo);
					if (!numberMatch.find()) {
						cNo.setFocusableInTouchMode(true);
						cNo.setSelection(0);

						Toast.makeText(context,
								"Please enter a valid contact number.",
								Toast.LENGTH_LONG).show();
					} else {

						try {
							// This order makes params[0] to params[3] the number, name, email and
							// message for addFeedback.
							String[] userData = { contactNo, nameTxt, emailTxt, messageTxt };

							new AsyncTask<String, Void, Boolean>() {

								// Carries a SelfcareError message from the background thread to
								// onPostExecute.
								String error = null;

								protected Boolean doInBackground(String... params) {
									// Stays false when the call throws, so only the error toast
									// appears and the form stays open for another try.
									Boolean isSend = false;
									try {
										isSend = Utility.addFeedback(context,
												params[0], params[1],
												params[2], params[3]);
									} catch (SelfcareError e) {
										error = e.getMessage();
										e.printStackTrace();
									}

									return isSend;
								}

								protected void onPostExecute(Boolean isSuccess) {
									if (error != null) {
										Toast.makeText(context, error,
												Toast.LENGTH_SHORT).show();
									}

									if (isSuccess) {

										Toast.makeText(
												context,
												"Your feedback was added. Our team will look into the matter shortly." +
														" Thank you for contacting Examplecom.",
												Toast.LENGTH_LONG).show();
										
										finish();
									}
								}
							}.execute(userData);
						} catch (Exception e) {
							Utility.showErrorDialog(
									"Error communicating to server", context);
							e.printStackTrace();
						}
					}

				}
			}
		}
	}

	/**
	 * Up navigation is enabled only from Honeycomb on; the background colour and the grey HTML
	 * title are set on every version.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		ActionBar bar = getSupportActionBar();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bar.setDisplayHomeAsUpEnabled(true);
		}

		bar.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.info_form_bg)));
		bar.setTitle(Html
				.fromHtml("<font color='#666666'>Feedback Form</font>"));
	}

}
