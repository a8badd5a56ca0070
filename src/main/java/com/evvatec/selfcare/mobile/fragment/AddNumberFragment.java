/*
 * Lets the user add, verify and delete a phone number linked to the stored "userName", and ask for
 * the verification code to be resent. Each action reads the number field, checks it against the
 * "valid_number_Regex" pattern held in GlobalVariableManager, then runs the matching Utility call
 * in an AsyncTask and reports the result as a toast or dialog. Verify and delete first ask through
 * a dialog; a successful verify or delete reloads MainActivity's number list and sets the
 * "new_number_added" flag.
 */
package com.evvatec.selfcare.mobile.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.evvatec.selfcare.mobile.MainActivity;
import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddNumberFragment extends SherlockFragment {

	private EditText mobileNumber;
	private Button addNumberBtn;
	private Button verifyButton;
	private Button deleteButton;
	private Button resendButton;
	private View addNumberView;
	/**
	 * Set from the inflated view in onCreateView; every listener and task uses it for toasts and
	 * dialogs, so none may run before the view is created.
	 */
	Context context;
	/**
	 * Shared singleton that must already hold "valid_number_Regex" and "userName", since each
	 * action calls toString on what get returns for them.
	 */
	GlobalVariableManager gman;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container there is nothing to attach to, so no view is built and the
		// fields stay unset.
		if (container == null) {
			return null;
		}

		addNumberView = inflater.inflate(R.layout.fragment_add_number, container, false);
		context = addNumberView.getContext();

		// get input and button views
		mobileNumber = (EditText) addNumberView.findViewById(R.id.addNumberTxt);
		addNumberBtn = (Button) addNumberView.findViewById(R.id.addNumberBtn);
		verifyButton = (Button) addNumberView.findViewById(R.id.verifyNumberBtn);
		deleteButton = (Button) addNumberView.findViewById(R.id.deleteNumBtn);
		resendButton = (Button) addNumberView.findViewById(R.id.resendBtn);
		// Fetched once per view creation; the actions read the regex from it on every tap, so a
		// changed pattern applies from the next tap.
		gman = GlobalVariableManager.getInstance();

		addNumberBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addNumber();
			}
		});

		verifyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String mobileNumberTxt = mobileNumber.getText().toString().trim();
				if (mobileNumberTxt.isEmpty()) {
					Toast.makeText(context, "Mobile number field should not be empty.", Toast.LENGTH_LONG).show();
				} else {
					// The pattern is printed to standard output on each Verify tap; this does not
					// affect validation.
					System.out.println(gman.get("valid_number_Regex").toString());
					Pattern pt = Pattern.compile(gman.get("valid_number_Regex").toString());
					Matcher m = pt.matcher(mobileNumberTxt);
					// find accepts a match anywhere in the text, so the stored pattern must carry
					// its own ^ and $ anchors to check the whole number.
					if (!m.find()) {
						Toast.makeText(context, "Mobile number should be a valid evvatec number and should include only 10 numbers.", Toast.LENGTH_LONG)
								.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("Verification code");

						final EditText pinText = new EditText(context);
						// The password variation masks the code as it is typed.
						pinText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						builder.setView(pinText);

						builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// verifyNumber reads the number field again and repeats the
								// checks, so an edit made while the dialog was open is what gets
								// sent.
								verifyNumber(pinText.getText().toString().trim());
								dialog.cancel();
							}

						});

						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pinText.setText("");
								dialog.cancel();
							}
						});

						builder.create().show();

					}
				}
			}
		});

		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String mobileNumberTxt = mobileNumber.getText().toString().trim();
				if (mobileNumberTxt.isEmpty()) {
					Toast.makeText(context, "Mobile number field should not be empty.", Toast.LENGTH_LONG).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Delete number.");

					// The prompt shows the untrimmed text, while deleteNumber trims it before
					// checking and sending.
					builder.setMessage("Do you want to delete '" + mobileNumber.getText().toString() + "' from your number list?");

					builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteNumber();
							dialog.cancel();
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					builder.create().show();
				}
			}
		});

		resendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resendVerification();
			}
		});

		return addNumberView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Validates the field, then calls Utility.addNumber off the UI thread for the stored
	 * "userName". The returned message decides the dialog when it arrives.
	 */
	public void addNumber() {
		String mobileNumberTxt = mobileNumber.getText().toString().trim();
		if (mobileNumberTxt.isEmpty()) {
			Toast.makeText(context, "Mobile number field should not be empty.", Toast.LENGTH_LONG).show();
		} else {
			Pattern pt = Pattern.compile(gman.get("valid_number_Regex").toString());
			Matcher m = pt.matcher(mobileNumberTxt);
			if (!m.find()) {
				Toast.makeText(context, "Mobile number should be a valid evvatec number and should include only 10 numbers.", Toast.LENGTH_LONG).show();
			} else {
				try {
					new AsyncTask<String, Void, String>() {
						// Set on the background thread and read in onPostExecute; AsyncTask makes
						// doInBackground's writes visible to onPostExecute.
						String error = null;

						@Override
						protected String doInBackground(String... params) {
							// Starts empty so a call that throws SelfcareError hands an empty
							// string rather than null to onPostExecute.
							String messae = "";
							try {
								messae = Utility.addNumber(context, GlobalVariableManager.getInstance().get("userName").toString(), params[0]);
							} catch (SelfcareError e) {
								error = e.getMessage();
							}
							return messae;
						}

						@Override
						protected void onPostExecute(String message) {
							if (error != null) {
								Toast.makeText(context, error, Toast.LENGTH_LONG).show();
							} 
							// On a SelfcareError the message is empty, so only the toast appears;
							// otherwise the returned text goes into an alert dialog.
							if(!message.isEmpty()){
								Utility.showAlertDialog(message, context);
							}
						}
					}.execute(mobileNumberTxt);
				} catch (Exception e) {
					Utility.showErrorDialog(e.getMessage(), context);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs after the verification dialog's Verify button. Checks run in order: empty number,
	 * pattern, empty code, code digits; the first failure shows a toast and stops.
	 */
	public void verifyNumber(String code) {
		String mobileNumberTxt = mobileNumber.getText().toString().trim();
		if (mobileNumberTxt.isEmpty()) {
			Toast.makeText(context, "Mobile number field should not be empty.", Toast.LENGTH_LONG).show();
		} else {
			Pattern pt = Pattern.compile(gman.get("valid_number_Regex").toString());
			Matcher m = pt.matcher(mobileNumberTxt);
			if (!m.find()) {
				Toast.makeText(context, "Mobile number should be a valid evvatec number and should include only 10 numbers.", Toast.LENGTH_LONG).show();
			} else if (code.isEmpty()) {
				Toast.makeText(context, "Verification code cannot be empty", Toast.LENGTH_LONG).show();
			} else {
				// Allows zero to five digits; with empty already rejected this means 1 to 5, so
				// "1234" passes and "123456" or "12a" fails.
				pt = Pattern.compile("^[0-9]{0,5}$");
				m = pt.matcher(code);
				if (!m.find()) {
					Toast.makeText(context, "Verification code can contain only 5 numbers.", Toast.LENGTH_LONG).show();
				} else {
					try {
						new AsyncTask<String, Void, String>() {
							String error = null;

							@Override
							protected String doInBackground(String... params) {
								String messae = "";
								try {
									// execute passes (number, code), so params[0] is the number
									// and params[1] the code; Utility.verifyNumber takes the code
									// before the user name and the number last.
									messae = Utility.verifyNumber(context, params[1], GlobalVariableManager.getInstance().get("userName").toString(),params[0]);
								} catch (SelfcareError e) {
									error = e.getMessage();
								}
								return messae;
							}

							@Override
							protected void onPostExecute(String message) {
								if (error != null) {
									Toast.makeText(context, error, Toast.LENGTH_LONG).show();
								} else {
									// Runs only when no SelfcareError was caught, even if the
									// returned message is empty.
									MainActivity.loadNumberList();
									GlobalVariableManager.getInstance().put("new_number_added",true);
								}
								if(!message.isEmpty()){
									Toast.makeText(context, message, Toast.LENGTH_LONG).show();
								}
							}
						}.execute(mobileNumberTxt, code);
					} catch (Exception e) {
						Utility.showErrorDialog(e.getMessage(), context);
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Has no empty-field check of its own; the Delete button checks that before the confirm
	 * dialog, so a direct call with an empty field depends on the pattern rejecting it.
	 */
	public void deleteNumber() {
		String mobileNumberTxt = this.mobileNumber.getText().toString().trim();
		Pattern pt = Pattern.compile(gman.get("valid_number_Regex").toString());
		Matcher m = pt.matcher(mobileNumberTxt);
		if (!m.find()) {
			Toast.makeText(context, "Mobile number should be a valid evvatec number and should include only 10 numbers.", Toast.LENGTH_LONG).show();
		} else {
			try {
				new AsyncTask<String, Void, String>() {
					String error = null;

					@Override
					protected String doInBackground(String... params) {
						String messae = "";
						try {
							messae = Utility.deleteNumber(context, GlobalVariableManager.getInstance().get("userName").toString(), params[0]);
						} catch (SelfcareError e) {
							error = e.getMessage();
						}
						return messae;
					}

					@Override
					protected void onPostExecute(String message) {
						if (error != null) {
							Toast.makeText(context, error, Toast.LENGTH_LONG).show();
						} else {
							MainActivity.loadNumberList();
							// Deleting sets the same "new_number_added" flag as verifying.
							GlobalVariableManager.getInstance().put("new_number_added",true);
						}
						if(!message.isEmpty()){
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}
					}
				}.execute(mobileNumberTxt);
				
			} catch (Exception e) {
				Utility.showErrorDialog(e.getMessage(), context);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for the verification code to be sent again; it reloads nothing, and the result shows
	 * only as toasts.
	 */
	public void resendVerification() {
		String mobileNumberTxt = mobileNumber.getText().toString().trim();
		if (mobileNumberTxt.isEmpty()) {
			Toast.makeText(context, "Mobile number field should not be empty.", Toast.LENGTH_LONG).show();
		} else {
			Pattern pt = Pattern.compile(gman.get("valid_number_Regex").toString());
			Matcher m = pt.matcher(mobileNumberTxt);
			if (!m.find()) {
				Toast.makeText(context, "Mobile number should be a valid evvatec number and should include only 10 numbers.", Toast.LENGTH_LONG).show();
			} else {
				try {
					new AsyncTask<String, Void, String>() {
						String error = null;

						@Override
						protected String doInBackground(String... params) {
							String messae = "";
							try {
								messae = Utility.resendVerificationCode(context, GlobalVariableManager.getInstance().get("userName").toString(),
										params[0]);
							} catch (SelfcareError e) {
								error = e.getMessage();
							}
							return messae;
						}

						@Override
						protected void onPostExecute(String message) {
							if (error != null) {
								Toast.makeText(context, error, Toast.LENGTH_LONG).show();
							} 
							if(!message.isEmpty()){
								Toast.makeText(context, message, Toast.LENGTH_LONG).show();
							}
						}
					}.execute(mobileNumberTxt);
					
				} catch (Exception e) {
					Utility.showErrorDialog(e.getMessage(), context);
					e.printStackTrace();
				}
			}
		}
	}

}
