/*
 * Drives the sign-in flows end to end under Robolectric. The landing screen's Login opens the
 * AuthenticatorActivity form, and a successful login stores an account of TYPE in AccountManager,
 * with a "Full access" auth token and first_name and refresh_token user data. Other tests cover
 * LoginActivity's refresh path, a stale token replaced on a service call, SMS verification, and
 * registration with its field checks. The helpers loginForm and login are shared, and login clears
 * toasts so its wait ends only on this attempt's outcome.
 */
package com.evvatec.selfcare.mobile;

import static com.evvatec.selfcare.mobile.AppHost.dialog;
import static com.evvatec.selfcare.mobile.AppHost.idle;
import static com.evvatec.selfcare.mobile.AppHost.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.widget.EvvatecAppWidgetProvider;
import com.evvatec.selfcare.stub.SelfcareStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in through the account authenticator, verification, the session refresh and registration.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Account type used for every AccountManager lookup and for the account added by hand below.
	 */
	private static final String TYPE = "com.evvatec.selfcare.mobile";

	private AccountManager accounts;

	@Before
	public void start() throws Exception {
		AppHost.startServer();
		// Set again before each test from the application context.
		accounts = AccountManager.get(AppHost.app());
	}

	/**
	 * The login form that the authenticator opens when the landing screen's Login is tapped.
	 */
	private AuthenticatorActivity loginForm(NonSecureServicesActivity landing) throws Exception {
		// The Login button sits in the action bar's custom view, not in the activity layout.
		landing.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_login_button).performClick();
		idle();
		return started(landing);
	}

	private void login(AuthenticatorActivity form, String user, String password) throws Exception {
		((EditText) form.findViewById(R.id.mobileNum)).setText(user);
		((EditText) form.findViewById(R.id.password)).setText(password);
		// Without the reset, a toast from an earlier step would satisfy the wait at once.
		ShadowToast.reset();
		form.findViewById(R.id.btnLogin).performClick();
		// Returns when the form finishes after a success, or when any toast appears after a
		// refusal or a prompt.
		AppHost.waitFor(() -> form.isFinishing() || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void landingLoginAddsTheAccountAndGreetsTheUser() throws Exception {
		ActivityController<NonSecureServicesActivity> controller = Robolectric.buildActivity(NonSecureServicesActivity.class).setup();
		NonSecureServicesActivity landing = controller.get();
		AuthenticatorActivity form = loginForm(landing);
		// The name is typed as "Nimal", but the stored account name below must be "nimal".
		assertEquals("[]", AppHost.waitsOnSlowNetwork(() -> login(form, "Nimal", "nimal123")).toString());
		assertTrue(form.isFinishing());
		idle();

		Account account = accounts.getAccountsByType(TYPE)[0];
		assertEquals("nimal", account.name);
		// The stored auth token must equal the access token kept in GlobalVariableManager.
		assertEquals(GlobalVariableManager.getInstance().get("my_access_token"), accounts.peekAuthToken(account, "Full access"));
		assertEquals("Nimal", accounts.getUserData(account, "first_name"));
		assertTrue(accounts.getUserData(account, "refresh_token").length() > 0);

		// The pause and resume make the landing screen redraw its button with the stored first
		// name.
		controller.pause().resume();
		idle();
		assertEquals("Welcome, Nimal", ((Button) landing.getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_login_button)).getText().toString());
	}

	@Test
	public void offlineLoginScreenOffersToRetry() {
		ConnectivityManager network = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, and both mobile and Wi-Fi are reported as disconnected, so
		// LoginActivity must treat the device as offline.
		shadowOf(network).setActiveNetworkInfo(null);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(network).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.tapToRetryTxt).getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your device is not connected to Internet."));
		// Offline, the screen starts no activity and only shows its retry text.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		AuthenticatorActivity form = loginForm(Robolectric.buildActivity(NonSecureServicesActivity.class).setup().get());
		login(form, "nimal", "guess");
		// The refusal toast carries the server's message, and no account is added.
		assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, accounts.getAccountsByType(TYPE).length);
	}

	@Test
	public void unverifiedUserVerifiesWithTheCodeSentBySms() throws Exception {
		AuthenticatorActivity form = loginForm(Robolectric.buildActivity(NonSecureServicesActivity.class).setup().get());
		login(form, "kamala", "kamala123");
		assertEquals("Please use the PIN received via SMS to verify your account.", ShadowToast.getTextOfLatestToast());
		// The neutral button asks for a new code to be sent to the primary number.
		assertEquals("[]", AppHost.waitsOnSlowNetwork(() -> AppHost.press(DialogInterface.BUTTON_NEUTRAL)).toString());
		idle();
		assertEquals("A new verification code has been sent to your primary number.",
				shadowOf((android.app.AlertDialog) dialog()).getMessage().toString());
		// Reads the code that was sent to kamala's primary number.
		String code = AppHost.smsCode("0712223334");

		// Logging in again reopens the verification dialog, whose empty field takes the code.
		login(form, "kamala", "kamala123");
		((EditText) AppHost.withText(dialog().getWindow().getDecorView(), "")).setText(code);
		assertEquals("[]", AppHost.waitsOnSlowNetwork(() -> AppHost.press(DialogInterface.BUTTON_POSITIVE)).toString());
		idle();
		assertEquals("Your account has been verified.", ShadowToast.getTextOfLatestToast());
		// Verification finishes the form and adds the account.
		assertTrue(form.isFinishing());
		assertEquals("kamala", accounts.getAccountsByType(TYPE)[0].name);
	}

	@Test
	public void loginScreenRefreshesTheTokenAndOpensTheAccount() throws Exception {
		Account account = AppHost.signIn("nimal", "nimal123");
		String oldToken = accounts.peekAuthToken(account, "Full access");
		// Cleared so that the later assertion shows LoginActivity set the value again.
		GlobalVariableManager.getInstance().remove("selected_account");
		AppHost.wifiOnly();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
		// Two widgets are placed, and each is given a stored number under "mobile_num_" plus its
		// id.
		int[] placed = widgets.createWidgets(EvvatecAppWidgetProvider.class, R.layout.evvatec_home_widget_layout, 2);
		for (int widgetId : placed) {
			PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
					.putString("mobile_num_" + widgetId, "0711234567").commit();
		}

		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
		// Setting up LoginActivity has to finish with no entries in the list that
		// waitsOnSlowNetwork returns.
		assertEquals("[]", AppHost.waitsOnSlowNetwork(controller::setup).toString());
		LoginActivity login = controller.get();
		AppHost.waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The stored auth token must have been replaced during startup.
		assertNotEquals(oldToken, accounts.peekAuthToken(account, "Full access"));
		assertEquals("0711234567", GlobalVariableManager.getInstance().get("selected_account"));
		// The settings intent kept for each widget must carry that widget's own id.
		for (int widgetId : placed) {
			assertEquals(widgetId, AppHost.widgetSettings(widgetId).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
	}

	@Test
	public void expiredSessionAsksForThePasswordOnceAndKeepsTheNewPair() throws Exception {
		Account account = new Account("sunil", TYPE);
		// The account has no password and its refresh token is one the server does not accept,
		// which forces the password form.
		accounts.addAccountExplicitly(account, null, null);
		accounts.setUserData(account, "refresh_token", "forgotten");
		accounts.setUserData(account, "first_name", "Sunil");

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idle();
		AuthenticatorActivity form = started(login);
		// The form is prefilled with the stored account name.
		assertEquals("sunil", ((EditText) form.findViewById(R.id.mobileNum)).getText().toString());
		login(form, "sunil", "sunil123");
		AppHost.waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// A new landing screen must greet the user by the stored first name after the new token
		// pair is saved.
		NonSecureServicesActivity next = Robolectric.buildActivity(NonSecureServicesActivity.class).setup().get();
		idle();
		assertEquals("Welcome, Sunil", ((Button) next.getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_login_button)).getText().toString());
	}

	@Test
	public void unknownTokenGetsANewPairAndAskForARetry() throws Exception {
		Account account = AppHost.signIn("sunil", "sunil123");
		String refresh = accounts.getUserData(account, "refresh_token");
		// Replacing the auth token makes the next service call find an unknown token.
		accounts.setAuthToken(account, "Full access", "stale");
		try {
			Utility.getPackageInfo(AppHost.app(), "0715556667");
			fail();
		} catch (SelfcareError e) {
			// The first call fails with this message, but it must still have stored a new token
			// pair.
			assertEquals("Session expired. New session has automatically created. Please retry now.", e.getMessage());
		}
		assertNotEquals("stale", accounts.peekAuthToken(account, "Full access"));
		assertNotEquals(refresh, accounts.getUserData(account, "refresh_token"));
		// With the new pair, the retried call succeeds.
		assertEquals("Smart 2500", Utility.getPackageInfo(AppHost.app(), "0715556667").get("Package Name"));
	}

	@Test
	public void registrationFromTheLoginFormStoresTheUserWhoVerifiesAndSignsIn() throws Exception {
		NonSecureServicesActivity landing = Robolectric.buildActivity(NonSecureServicesActivity.class).setup().get();
		landing.findViewById(R.id.myEvvatecBtn).performClick();
		LoginActivity welcome = started(landing);
		AuthenticatorActivity loginForm = started(welcome);
		loginForm.findViewById(R.id.link_to_register).performClick();
		RegisterActivity form = started(loginForm);
		// Each row gives a field's id name, the text to put in it, and the toast expected after
		// Register. Fields accumulate, so each toast is the first check still failing, and the
		// rows must follow the order in which the form checks its fields. For example, "Ruwan77"
		// fixes the user name, so the next failure is the empty password.
		String[][] steps = { { "regUserId", "", "'User Name' field should not be empty." },
				{ "regUserId", "abcdefghijklmnopqrstu", "'User Name' field should not exceed 20 characters." },
				{ "regUserId", "ab cd", "'User Name' can contain only alphanumerical characters, no space allowed, length should be greater than 5 characters and less than 20 characters." },
				{ "regUserId", "Ruwan77", "'Password' field should not be empty." },
				{ "regPassword", "abc", "'Password' length should be greater than 4 but not exceed 18 characters." },
				{ "regPassword", "ruwan123", "'Retype Password' field should not be empty." },
				{ "regRetPassword", "ruwan124", "'Retype Password' should match password." },
				{ "regRetPassword", "ruwan123", "'First Name' field should not be empty." },
				{ "regFstName", "Ru wan", "'First Name' should include alphabetical characters only, no white spaces allowed and can contain upto 25 characters." },
				{ "regFstName", "Ruwan", "'Last Name' field should not be empty." },
				{ "regLstName", "Dias2", "'Last Name' should include alphabetical characters only, no white spaces allowed and can contain upto 25 characters." },
				{ "regLstName", "Dias", "'Email Field' should not be empty." },
				{ "regEmail", "ruwan@mail", "Invalid email address." },
				{ "regEmail", "ruwan@mail.lk", "'Primary Evvatec Number' field should not be empty." },
				{ "regPrimaryMobileNum", "0751234567", "'Primary Evvatec Number' can include only 10 numbers and start with '071' or '070'." },
				{ "regPrimaryMobileNum", "0714567890", "'Contact Number' field should not be empty." },
				{ "regLandNumber", "011234567", "'Contact Number' can include only 10 numbers." },
				{ "regLandNumber", "0112345679", "'Date of Birth' field should not be empty." },
				{ "regBirthDate", "2999-1-1", "'Date of Birth' should not be greater than current date." } };
		for (String[] step : steps) {
			((android.widget.TextView) form.findViewById(form.getResources().getIdentifier(step[0], "id", form.getPackageName()))).setText(step[1]);
			// The number pattern is removed and the server is set offline, so the first number
			// check fails with a network toast. The finally block restores the server for later
			// steps and tests. The repeated click then fetches the pattern and must produce this
			// row's expected message.
			if ("0751234567".equals(step[1])) {
				// The number pattern is fetched on the first number check; a network error keeps none.
				GlobalVariableManager.getInstance().remove("valid_number_Regex");
				SelfcareStubServer.offline = true;
				try {
					form.findViewById(R.id.btnRegister).performClick();
					idle();
				} finally {
					SelfcareStubServer.offline = false;
				}
				assertEquals("Number validation failed due to network error. Please try again.", ShadowToast.getTextOfLatestToast());
				assertEquals("[]", AppHost.waitsOnSlowNetwork(() -> form.findViewById(R.id.btnRegister).performClick()).toString());
			} else {
				form.findViewById(R.id.btnRegister).performClick();
			}
			idle();
			// The text that was entered is the assertion message, which identifies the failing
			// row.
			assertEquals(step[1], step[2], ShadowToast.getTextOfLatestToast());
		}

		form.findViewById(R.id.regBirthDate).performClick();
		idle();
		((android.app.DatePickerDialog) dialog()).updateDate(1995, 2, 7);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1995-3-7", ((android.widget.TextView) form.findViewById(R.id.regBirthDate)).getText().toString());

		form.findViewById(R.id.btnRegister).performClick();
		AppHost.waitFor(() -> form.isFinishing());
		// A complete form finishes the register screen and shows the success dialog.
		assertTrue(shadowOf((android.app.AlertDialog) dialog()).getMessage().toString().startsWith("Registration successful."));

		// The login form is still open behind the register screen, so the new user signs in there
		// with the lower-cased name.
		login(loginForm, "ruwan77", "ruwan123");
		assertEquals("Please use the PIN received via SMS to verify your account.", ShadowToast.getTextOfLatestToast());
		((EditText) AppHost.withText(dialog().getWindow().getDecorView(), "")).setText(AppHost.smsCode("0714567890"));
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// After verification, the welcome screen finishes and opens MainActivity with the primary
		// number selected.
		AppHost.waitFor(() -> welcome.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertEquals("ruwan77", accounts.getAccountsByType(TYPE)[0].name);
		assertEquals("Ruwan", accounts.getUserData(accounts.getAccountsByType(TYPE)[0], "first_name"));
		assertEquals("0714567890", GlobalVariableManager.getInstance().get("selected_account"));
	}

	@Test
	public void birthDatePickerOutlivesARotation() throws Exception {
		ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
		controller.get().findViewById(R.id.regBirthDate).performClick();
		idle();
		// The date picker must still be showing after the activity is recreated.
		controller.recreate();
		idle();
		((android.app.DatePickerDialog) dialog()).updateDate(1990, 11, 24);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// The date chosen after recreation reaches the new activity's field, with month 11 shown
		// as 12.
		assertEquals("1990-12-24", ((android.widget.TextView) controller.get().findViewById(R.id.regBirthDate)).getText().toString());
	}
}
