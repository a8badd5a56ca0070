/*
 * Drives the signed-in main screen under Robolectric. Before each test the server is started, then
 * open signs a user in, builds MainActivity and caches its left drawer. The helpers tapDrawer, tap
 * and number act on that activity, and each click is followed by idle so its toasts, dialogs and
 * GlobalVariableManager values are in place before they are asserted. The fields main and drawer
 * are set only by open, so every helper needs open to have run first.
 */
package com.evvatec.selfcare.mobile;

import static com.evvatec.selfcare.mobile.AppHost.dialog;
import static com.evvatec.selfcare.mobile.AppHost.idle;
import static com.evvatec.selfcare.mobile.AppHost.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.evvatec.selfcare.mobile.util.GlobalVariableManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The signed-in screen: its drawer, the number list, the home buttons and adding numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Null until open builds the activity, and every helper below dereferences it.
	 */
	private MainActivity main;
	private ListView drawer;

	@Before
	public void start() throws Exception {
		// Runs before each test, so each test starts with the server up.
		AppHost.startServer();
	}

	private void open(String user, String password) throws Exception {
		AppHost.signIn(user, password);
		// waitsOnSlowNetwork returns a list, and the assertion requires it to be empty while
		// MainActivity is built. Because the call's return value is that list, the lambda assigns
		// main as a side effect.
		assertEquals("[]", AppHost.waitsOnSlowNetwork(() -> main = Robolectric.buildActivity(MainActivity.class).setup().get())
				.toString());
		// Lets work posted during setup finish before the drawer is looked up and read.
		idle();
		drawer = (ListView) main.findViewById(R.id.left_drawer);
	}

	private void tapDrawer(String item) {
		// The row is found by its text, not its position, so reordering the drawer does not break
		// callers; idle makes the click's effects visible.
		AppHost.clickRow(drawer, item);
		idle();
	}

	@Test
	public void drawerAndNumberListSelectAndLogOut() throws Exception {
		open("nimal", "nimal123");
		// The rows must appear in exactly this order, with Close first.
		assertEquals("[Close, Home, Add Number, Logout]", AppHost.rows(drawer).toString());
		assertEquals(2, main.getSupportActionBar().getNavigationItemCount());
		// Index 1 is nimal's second number, so selecting it must store 0701234567 as
		// selected_account.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		assertEquals("0701234567", GlobalVariableManager.getInstance().get("selected_account"));

		tapDrawer("Logout");
		// Logout asks for confirmation; only the positive button removes every account of the
		// app's type and finishes the activity.
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, AccountManager.get(main).getAccountsByType("com.evvatec.selfcare.mobile").length);
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeButtonsOpenTheLayerListsAndTheirRows() throws Exception {
		open("nimal", "nimal123");
		// The click that opens the settings list also has to finish with no entries in the list
		// that waitsOnSlowNetwork returns.
		assertEquals("[]", AppHost.waitsOnSlowNetwork(() -> main.findViewById(R.id.accountSettingsBtn).performClick()).toString());
		LevelTwoActivity settings = started(main);
		assertEquals("[E-Bill Settings, Billing Address, Change Password, Update Profile, Roaming]",
				AppHost.rows((ListView) settings.findViewById(R.id.option_list_viewer)).toString());

		main.findViewById(R.id.myAccountBtn).performClick();
		LevelTwoActivity account = started(main);
		// Package Info opens a third-level list, taken from the account screen rather than from
		// main, and it must contain the plan name.
		AppHost.clickRow((ListView) account.findViewById(R.id.option_list_viewer), "Package Info");
		LevelTwoActivity packageInfo = started(account);
		assertTrue(AppHost.rows((ListView) packageInfo.findViewById(R.id.option_list_viewer)).contains("Smart 1500"));
	}

	private void tap(int button) {
		main.findViewById(button).performClick();
		idle();
	}

	/**
	 * Only fills the field; a following tap on the add button is what submits it.
	 */
	private void number(String text) {
		((EditText) main.findViewById(R.id.addNumberTxt)).setText(text);
	}

	@Test
	public void addVerifyResendAndDeleteANumber() throws Exception {
		open("sunil", "sunil123");
		tapDrawer("Add Number");
		// The empty check comes before the format check, so an empty field yields the empty-field
		// toast.
		tap(R.id.addNumberBtn);
		assertEquals("Mobile number field should not be empty.", ShadowToast.getTextOfLatestToast());
		// Ten digits but an unaccepted prefix, so it passes the empty check and fails the number
		// check.
		number("0751234567");
		tap(R.id.addNumberBtn);
		assertEquals("Mobile number should be a valid evvatec number and should include only 10 numbers.",
				ShadowToast.getTextOfLatestToast());

		number("0709998887");
		assertEquals("[]", AppHost.waitsOnSlowNetwork(() -> tap(R.id.addNumberBtn)).toString());
		assertEquals("A verification code has been sent to 0709998887.",
				shadowOf((android.app.AlertDialog) dialog()).getMessage().toString());
		// The first code is captured before resend because resending may issue a different code.
		String first = AppHost.smsCode("0709998887");
		tap(R.id.resendBtn);
		assertEquals("A new verification code has been sent to 0709998887.", ShadowToast.getTextOfLatestToast());

		tap(R.id.verifyNumberBtn);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// A positive press on an empty code field is refused with a toast.
		assertEquals("Verification code cannot be empty", ShadowToast.getTextOfLatestToast());
		tap(R.id.verifyNumberBtn);
		((EditText) AppHost.withText(dialog().getWindow().getDecorView(), "")).setText("123456");
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// Six digits are refused because the code must have exactly 5.
		assertEquals("Verification code can contain only 5 numbers.", ShadowToast.getTextOfLatestToast());
		tap(R.id.verifyNumberBtn);
		((EditText) AppHost.withText(dialog().getWindow().getDecorView(), "")).setText(first);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// If resend replaced the code, the first code is refused and the current one is entered.
		// Otherwise the first code is accepted. Both paths must end with the added toast.
		if (!first.equals(AppHost.smsCode("0709998887"))) {
			assertEquals("Invalid verification code.", ShadowToast.getTextOfLatestToast());
			tap(R.id.verifyNumberBtn);
			((EditText) AppHost.withText(dialog().getWindow().getDecorView(), "")).setText(AppHost.smsCode("0709998887"));
			AppHost.press(DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals("The number 0709998887 has been added to your account.", ShadowToast.getTextOfLatestToast());
		// The new number is appended after sunil's existing number.
		assertEquals("[0715556667, 0709998887]",
				Arrays.toString((String[]) GlobalVariableManager.getInstance().get("associated_accounts")));

		tap(R.id.deleteNumBtn);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The number 0709998887 has been deleted from your account.", ShadowToast.getTextOfLatestToast());
		// Deleting the new number leaves only the original one.
		assertEquals("[0715556667]", Arrays.toString((String[]) GlobalVariableManager.getInstance().get("associated_accounts")));
	}
}
