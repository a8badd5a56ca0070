/*
 * Robolectric tests for the screens that LevelTwoActivity shows under each home button, for a
 * signed-in user and a selected number. Each test signs in through AppHost and stores the number
 * under "selected_account" in the GlobalVariableManager singleton. It then builds the theme-1 list
 * for a layer id with extras like those HomeFragment sets, and follows a path of row names through
 * started activities. Assertions cover widgets, toasts and dialogs. Results are then read back
 * from the stub server through Utility calls, so the stub's state carries between steps in a test.
 */
package com.evvatec.selfcare.mobile;

import static com.evvatec.selfcare.mobile.AppHost.dialog;
import static com.evvatec.selfcare.mobile.AppHost.idle;
import static com.evvatec.selfcare.mobile.AppHost.rows;
import static com.evvatec.selfcare.mobile.AppHost.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.util.security.OAuth2Manager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens of LevelTwoActivity, each opened from its row in the menu tree for the selected
 * number.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelTwoTest {

	@Before
	public void start() throws Exception {
		// The stub server must be running before any screen loads its data.
		AppHost.startServer();
	}

	/**
	 * The theme-1 list of a home button, as HomeFragment opens it.
	 */
	private LevelTwoActivity layer(String id, String name) throws Exception {
		Intent intent = new Intent(AppHost.app(), LevelTwoActivity.class);
		// The children of the given layer id, such as "s11" for My Account, become the list rows.
		// The theme value 1 selects the list layout, and parent_activity carries the home button's
		// name.
		intent.putExtra("layer_list", Utility.getChildLayers(AppHost.app(), id));
		intent.putExtra("children_aragement_layout_theme", 1);
		intent.putExtra("parent_activity", name);
		LevelTwoActivity activity = Robolectric.buildActivity(LevelTwoActivity.class, intent).setup().get();
		// Idling after setup lets the first load finish before the caller inspects the list.
		idle();
		return activity;
	}

	/**
	 * Signs in, selects the number, and opens the screen of the row under the home button.
	 */
	private LevelTwoActivity screen(String user, String mobile, String layerId, String layerName, String... path)
			throws Exception {
		// Passwords follow the user + "123" pattern, so "nimal" signs in with "nimal123". A test
		// that changes a password must restore it for later sign-ins.
		AppHost.signIn(user, user + "123");
		// Stored before the first screen is built, so every screen along the path opens for this
		// number.
		GlobalVariableManager.getInstance().put("selected_account", mobile);
		LevelTwoActivity screen = layer(layerId, layerName);
		// Each row name is clicked on the current screen, and the activity it starts becomes the
		// next screen. With no path, the layer's own list is returned.
		for (String row : path) {
			AppHost.clickRow(list(screen), row);
			screen = started(screen);
		}
		return screen;
	}

	private static ListView list(LevelTwoActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.option_list_viewer);
		// Some layouts use list_three_option_viewer instead of option_list_viewer. The second id
		// is tried only when the first lookup returns null.
		return list != null ? list : (ListView) screen.findViewById(R.id.list_three_option_viewer);
	}

	private static String warning(LevelTwoActivity screen) {
		return ((TextView) screen.findViewById(R.id.warnningMessage)).getText().toString();
	}

	private static void type(LevelTwoActivity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void tap(LevelTwoActivity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private static String dialogMessage() {
		// Reads the message of the latest dialog, which must be an AlertDialog.
		return shadowOf((AlertDialog) dialog()).getMessage().toString();
	}

	@Test
	public void vasBoxesActivateAfterConfirmingAndDeactivate() throws Exception {
		LevelTwoActivity vas = screen("nimal", "0711234567", "s15", "Feature Activation", "Value Added Services");
		ListView list = list(vas);
		// Rows are CheckBoxes built fresh from the adapter. The first is Ring Back Tones, already
		// active; the second is Missed Call Alerts, inactive.
		CheckBox ringBack = (CheckBox) list.getAdapter().getView(0, null, list);
		CheckBox missedCall = (CheckBox) list.getAdapter().getView(1, null, list);
		assertEquals("Ring Back Tones true, Missed Call Alerts false",
				ringBack.getText() + " " + ringBack.isChecked() + ", " + missedCall.getText() + " " + missedCall.isChecked());

		missedCall.performClick();
		// Cancelling the confirmation must leave the alert inactive, and a freshly built row shows
		// it unchecked.
		AppHost.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(((CheckBox) list.getAdapter().getView(1, null, list)).isChecked());
		missedCall.performClick();
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Missed Call Alerts activated.", ShadowToast.getTextOfLatestToast());
		// Deactivating Ring Back Tones shows its toast without a confirmation dialog.
		ringBack.performClick();
		assertEquals("Ring Back Tones deactivated.", ShadowToast.getTextOfLatestToast());
		// The server's status map then holds v1 false and v2 true, the reverse of the starting
		// state.
		Map<String, Boolean> status = Utility.getVasStatusLIst(AppHost.app(), "0711234567");
		assertEquals("false true", status.get("v1") + " " + status.get("v2"));

		// A number with no value-added services gets a dialog instead of a list.
		screen("nimal", "0700000000", "s15", "Feature Activation", "Value Added Services");
		assertEquals("No service available at the moment", dialogMessage());
	}

	@Test
	public void newsAlertsSubscribeMonthlyAndUnsubscribe() throws Exception {
		LevelTwoActivity news = screen("nimal", "0711234567", "s15", "Feature Activation", "News Alerts");
		ListView list = list(news);
		CheckBox sports = (CheckBox) list.getAdapter().getView(1, null, list);
		sports.performClick();
		// Checking Sports opens a popup of subscription types. The item with id 2 is chosen
		// through the popup's listener, then confirmed.
		PopupMenu types = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(types).getOnMenuItemClickListener().onMenuItemClick(types.getMenu().findItem(2));
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sports Alerts has been successfully activated for your mobile number.", dialogMessage());
		assertTrue(((CheckBox) list.getAdapter().getView(1, null, list)).isChecked());

		CheckBox daily = (CheckBox) list.getAdapter().getView(0, null, list);
		// Unchecking Daily Mirror deactivates it straight away and reports it in a dialog.
		daily.performClick();
		assertEquals("Daily Mirror Alerts has been successfully deactivated for your mobile number.", dialogMessage());
		assertEquals("false true", Utility.getNewsAlerts(AppHost.app(), "0711234567")[0].isActive() + " "
				+ Utility.getNewsAlerts(AppHost.app(), "0711234567")[1].isActive());
	}

	@Test
	public void usageShowsABarPerKindOrAWarning() throws Exception {
		LevelTwoActivity usage = screen("nimal", "0711234567", "s11", "My Account", "Usage");
		ListView list = list(usage);
		// This number has four usage rows; only the data row's figures are checked.
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (AppHost.texts(row).get(0).startsWith("Data Usage (MB) as at")) {
				// The figures are a limit of 2,048 with 512 used, which gives a balance of 2,048 −
				// 512 = 1,536. The bar then reads 512 × 100 / 2,048 = 25.
				assertEquals("[0, Current Usage: 512, Limit: 2,048, Balance: 1,536]",
						AppHost.texts(row).subList(1, 5).toString());
				assertEquals(25, ((ProgressBar) row.findViewById(R.id.progress_bar)).getProgress());
			}
		}

		LevelTwoActivity none = screen("nimal", "0701234567", "s11", "My Account", "Usage");
		// A number without a usage plan shows the warning text in place of rows.
		assertEquals("No usage plan enabled with your mobile number.", warning(none));

		// A recycled row shows only the figures of the entry drawn into it.
		ListView exceeded = list(screen("sunil", "0715556667", "s11", "My Account", "Usage"));
		// Holds the row positions of the plain data entry and the limit-exceeded entry; -1 until a
		// topic matches. Only the plain data topic starts with "Data Usage (MB)", so the two
		// cannot match the same row.
		int data = -1, exceed = -1;
		for (int i = 0; i < exceeded.getAdapter().getCount(); i++) {
			String topic = AppHost.texts(exceeded.getAdapter().getView(i, null, exceeded)).get(0);
			data = topic.startsWith("Data Usage (MB)") ? i : data;
			exceed = topic.startsWith("Limit Exceeded Data Usage (MB)") ? i : exceed;
		}
		// The exceeded entry is drawn into a view first built for the data entry, so any text left
		// over from the data row would fail the assertion.
		android.view.View row = exceeded.getAdapter().getView(exceed, exceeded.getAdapter().getView(data, null, exceeded), exceeded);
		assertEquals("[Limit exceeded data usage: 880]", AppHost.texts(row).subList(1, AppHost.texts(row).size()).toString());
		// Drawing the data entry back into the same view must make the progress bar visible again.
		row = exceeded.getAdapter().getView(data, row, exceeded);
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void billSummaryAndPaymentHistoryOrItsWarning() throws Exception {
		LevelTwoActivity bill = screen("sunil", "0715556667", "s11", "My Account", "Bill Summary");
		// Sunil's bill summary is the single total of Rs. 3,100.00, which the card screen below
		// offers as its default amount.
		assertEquals("[Total Payable, Rs. 3,100.00]", rows(list(bill)).toString());
		LevelTwoActivity history = screen("sunil", "0715556667", "s11", "My Account", "Payment History");
		// Only the first history row, a date and an amount, is checked.
		assertEquals("[2026-11-02, Rs 2500.00]", rows(list(history)).subList(0, 2).toString());
		LevelTwoActivity none = screen("nimal", "0701234567", "s11", "My Account", "Payment History");
		// A number with no payments in six months gets the warning instead of a list.
		assertEquals("You have not done any payments for last 6 months.", warning(none));
	}

	@Test
	public void ebillIsSavedAndOpenedUnderOneName() throws Exception {
		LevelTwoActivity account = screen("nimal", "0711234567", "s11", "My Account");
		AppHost.clickRow(list(account), "Download E-Bill");
		// The intent that the E-Bill row started is used to build the download screen, which runs
		// the download itself.
		LevelTwoActivity ebill = Robolectric.buildActivity(LevelTwoActivity.class,
				shadowOf(account).getNextStartedActivity()).setup().get();
		idle();
		// The saved name is the current year and month followed by "_evvatec_ebill.pdf", and both
		// the toast and the file name must use it.
		String name = new SimpleDateFormat("yyyy-MM").format(new Date()) + "_evvatec_ebill.pdf";
		assertEquals("Downloaded E-Bill is saved with the file name '" + name + "'.", ShadowToast.getTextOfLatestToast());
		Intent viewer = shadowOf(ebill).getNextStartedActivity();
		assertEquals("application/pdf", viewer.getType());
		File saved = new File(viewer.getData().getPath());
		assertEquals(name, saved.getName());
		// ISO-8859-1 maps each byte to one character, so the binary PDF header can be compared as
		// text.
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").startsWith("%PDF-1.4"));
		assertTrue(ebill.isFinishing());
	}

	@Test
	public void ebillSettingsAreReadCheckedAndSaved() throws Exception {
		LevelTwoActivity settings = screen("nimal", "0711234567", "s16", "Account Settings", "E-Bill Settings");
		// The form opens with the stored status, email and type, with type shown at spinner
		// position 1.
		assertTrue(((CheckBox) settings.findViewById(R.id.ebillStateCheckBox)).isChecked());
		assertEquals("Active", ((TextView) settings.findViewById(R.id.ebillStatusText)).getText().toString());
		assertEquals("nimal@mail.example", ((EditText) settings.findViewById(R.id.emailForEbill)).getText().toString());
		assertEquals(1, ((Spinner) settings.findViewById(R.id.ebillType)).getSelectedItemPosition());

		// Saving the unchanged form is refused because the stored email fails the app's email
		// check.
		tap(settings, R.id.saveEbillSettings);
		assertEquals("Invalid email address.", ShadowToast.getTextOfLatestToast());
		type(settings, R.id.emailForEbill, "nimal@mail.lk");
		((Spinner) settings.findViewById(R.id.ebillType)).setSelection(0);
		tap(settings, R.id.saveEbillSettings);
		assertEquals("E-bill settings saved.", ShadowToast.getTextOfLatestToast());
		Map<String, Object> saved = Utility.getEbillInfo(AppHost.app(), "0711234567");
		// Spinner position 0 is saved as ebillType "1", together with the new email.
		assertEquals("1 nimal@mail.lk", saved.get("ebillType") + " " + saved.get("ebillEmail"));
	}

	@Test
	public void cardPaymentOpensTheGatewayWhichPaysTheBill() throws Exception {
		LevelTwoActivity card = screen("sunil", "0715556667", "s11", "My Account", "Pay Bill", "Pay by Card");
		// The payment form is prefilled with the number, the package and the full payable amount
		// of 3100.00.
		assertEquals("0715556667 Smart 2500 3100.00", ((TextView) card.findViewById(R.id.payMobileNum)).getText() + " "
				+ ((TextView) card.findViewById(R.id.payPkg)).getText() + " "
				+ ((EditText) card.findViewById(R.id.payByCardAmount)).getText());
		// A fractional amount gets an error dialog, while zero gets a toast; the two checks report
		// in different ways.
		type(card, R.id.payByCardAmount, "12.5");
		tap(card, R.id.payBtnId);
		assertEquals("Invalid payment amount.", dialogMessage());
		type(card, R.id.payByCardAmount, "0");
		tap(card, R.id.payBtnId);
		assertEquals("Please enter amount greater than Rs 0.00", ShadowToast.getTextOfLatestToast());

		type(card, R.id.payByCardAmount, "600");
		tap(card, R.id.payBtnId);
		// A valid amount starts a browser intent to the payment gateway URL, with the company code
		// as a query parameter.
		Uri gateway = shadowOf(card).getNextStartedActivity().getData();
		assertEquals("selfcare.operator.example/MPGateway/pay/index.jsp", gateway.getHost() + gateway.getPath());
		assertEquals("EVVATEC", gateway.getQueryParameter("companyCode"));
		// Fetching the gateway URL from the stub completes the payment, as a browser would.
		try (InputStream page = new URL(gateway.toString()).openStream()) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("completed"));
		}
		assertTrue(Utility.getPaymentHistory(AppHost.app(), "0715556667").containsValue("600.00"));
		// The payment shows in the history, and the payable value drops from 3100.00 by 600 to
		// 2500.00.
		assertEquals("2500.00", Utility.getOnlinePaymentDetails(AppHost.app(), "0715556667").get("Payable Value"));
	}

	@Test
	public void mCashChecksAmountAndPinThenShowsTheServersReply() throws Exception {
		LevelTwoActivity mcash = screen("nimal", "0711234567", "s11", "My Account", "Pay Bill", "Pay by mCash");
		// The checks run in order: empty amount, amount below Rs. 20, a PIN with a non-digit, then
		// a wrong PIN. Amount errors come as toasts and PIN errors as dialogs.
		type(mcash, R.id.payBymCashAmount, "");
		tap(mcash, R.id.payMcashBtnId);
		assertEquals("Amount can not be empty.", ShadowToast.getTextOfLatestToast());
		type(mcash, R.id.payBymCashAmount, "10");
		tap(mcash, R.id.payMcashBtnId);
		assertEquals("The minimum mCash transaction amount is Rs. 20.00", ShadowToast.getTextOfLatestToast());
		type(mcash, R.id.payBymCashAmount, "150");
		type(mcash, R.id.payByMcashPinNo, "12a4");
		tap(mcash, R.id.payMcashBtnId);
		assertEquals("Invalid PIN.", dialogMessage());
		type(mcash, R.id.payByMcashPinNo, "9999");
		tap(mcash, R.id.payMcashBtnId);
		assertEquals("Invalid mCash PIN.", dialogMessage());

		type(mcash, R.id.payByMcashPinNo, "1234");
		tap(mcash, R.id.payMcashBtnId);
		// Only the correct PIN reaches the server, whose reply is shown in a dialog. Confirming
		// that dialog finishes the screen.
		assertEquals("Payment of Rs. 150.00 to 0711234567 was successful.", dialogMessage());
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(mcash.isFinishing());
		assertTrue(Utility.getPaymentHistory(AppHost.app(), "0711234567").containsValue("150.00"));
	}

	@Test
	public void billingAddressHintsChecksAndSave() throws Exception {
		LevelTwoActivity empty = screen("priya", "0718889990", "s16", "Account Settings", "Billing Address");
		tap(empty, R.id.saveBillAddressBtn);
		assertEquals("Address Line 1 should not be empty", ShadowToast.getTextOfLatestToast());

		LevelTwoActivity address = screen("nimal", "0711234567", "s16", "Account Settings", "Billing Address");
		assertEquals("12 Temple Road", ((EditText) address.findViewById(R.id.editBillAddressl1)).getHint().toString());
		assertEquals(null, ((EditText) address.findViewById(R.id.editBillAddressl3)).getHint());
		assertEquals("Kandy", ((Spinner) address.findViewById(R.id.editBillDistrict)).getSelectedItem().toString());
		type(address, R.id.editBillAddressl1, "1234567890123456789012345678901234567890123");
		tap(address, R.id.saveBillAddressBtn);
		assertEquals("Address Line 1 exceeds the allowed maximum length", ShadowToast.getTextOfLatestToast());
		type(address, R.id.editBillAddressl1, "");
		type(address, R.id.editBillCity, "Town#7");
		tap(address, R.id.saveBillAddressBtn);
		assertEquals("City field contains illegal characters", ShadowToast.getTextOfLatestToast());

		type(address, R.id.editBillCity, "");
		type(address, R.id.editBillAddressl3, "Near the lake – east");
		((Spinner) address.findViewById(R.id.editBillDistrict)).setSelection(4);
		tap(address, R.id.saveBillAddressBtn);
		assertEquals("Billing address updated.", ShadowToast.getTextOfLatestToast());
		assertEquals("Near the lake – east", ((EditText) address.findViewById(R.id.editBillAddressl3)).getHint().toString());
		Map<String, String> saved = Utility.getCurrentEbillInfo(AppHost.app(), "0711234567");
		assertEquals("12 Temple Road Near the lake – east Kandy GAL", saved.get("addressLine1") + " " + saved.get("addressLine3")
				+ " " + saved.get("city") + " " + saved.get("districtCodee"));
	}

	@Test
	public void changePasswordChecksThenTheNewOneSignsIn() throws Exception {
		LevelTwoActivity form = screen("priya", "0718889990", "s16", "Account Settings", "Change Password");
		// Fields stay filled from step to step, so each step fixes one error and exposes the next
		// check. The old password is only compared with the server's once every local check
		// passes.
		String[][] steps = { { "changePwdOld", "", "'Old password' field should not be empty." },
				{ "changePwdOld", "wrong1", "'New Password' field should not be empty." },
				{ "changePwdNew", "abc", "'New Password' length should be greater than 4 but not exceed 18 characters." },
				{ "changePwdNew", "priya456", "'Retype Password' field should not be empty." },
				{ "changePwdRetype", "priya457", "'Retype Password' should match 'New Password'." },
				{ "changePwdRetype", "priya456", "The old password is incorrect." },
				{ "changePwdOld", "priya123", "Your password has been changed." } };
		for (String[] step : steps) {
			type(form, form.getResources().getIdentifier(step[0], "id", form.getPackageName()), step[1]);
			tap(form, R.id.changePwdBtn);
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
		}
		// A token request with the new password returns two values, which shows the change was
		// accepted.
		assertEquals(2, OAuth2Manager.getOAuth2Tocken("priya", "priya456", AppHost.app()).length);
		// Changes the password back to priya123, the value screen() uses to sign in.
		type(form, R.id.changePwdOld, "priya456");
		type(form, R.id.changePwdNew, "priya123");
		type(form, R.id.changePwdRetype, "priya123");
		tap(form, R.id.changePwdBtn);
	}

	@Test
	public void profileUpdateChecksThenSaves() throws Exception {
		LevelTwoActivity form = screen("priya", "0718889990", "s16", "Account Settings", "Update Profile");
		// The stored last name appears as the field's hint.
		assertEquals("Jayasuriya", ((EditText) form.findViewById(R.id.userUpdateLName)).getHint().toString());
		String[][] steps = { { "userUpdateFName", "Pr1ya", "'First Name' should not include any special or numeric characters." },
				{ "userUpdateFName", "", "Invalid email address." },
				{ "userUpdateEmail", "priya@mail.lk", "Contact No should contain 10 digits." },
				{ "userUpdateLand", "0911111111", "Your profile has been updated." } };
		// An invalid email and a three-digit land number are typed first, so later steps reach
		// those checks.
		type(form, R.id.userUpdateEmail, "priya@mail");
		type(form, R.id.userUpdateLand, "091");
		for (String[] step : steps) {
			type(form, form.getResources().getIdentifier(step[0], "id", form.getPackageName()), step[1]);
			tap(form, R.id.updateUserButton);
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
		}
		Map<String, String> saved = Utility.getUserInfo(AppHost.app(), "priya");
		assertEquals("Priya priya@mail.lk 0911111111", saved.get("firstName") + " " + saved.get("email") + " "
				+ saved.get("landNumber"));
	}

	@Test
	public void prepaidBalanceAndPackageActivationAfterConfirming() throws Exception {
		LevelTwoActivity balance = screen("nimal", "0701234567", "s11", "My Account", "Prepaid Balance");
		// The prepaid balance rows include the Rs. 350.00 main balance.
		assertTrue(rows(list(balance)).contains("Rs. 350.00"));

		LevelTwoActivity packages = screen("nimal", "0701234567", "s15", "Feature Activation", "Prepaid Packages");
		Spinner spinner = (Spinner) packages.findViewById(R.id.prepaidActSpinner);
		// The package is chosen by its label, not by a fixed spinner position.
		for (int i = 0; i < spinner.getCount(); i++) {
			if ("3 day internet".equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
		tap(packages, R.id.prepaidActBtnId);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Package D24 has been activated.", ShadowToast.getTextOfLatestToast());
		// Activating package D24 after confirming takes Rs. 24 from the balance, leaving 350 − 24
		// = 326.
		assertEquals("Rs. 326.00", Utility.getPrepaidBalance(AppHost.app(), "0701234567").get("Main Balance"));
	}

	@Test
	public void otherThemesSayUnderDevelopmentAndClose() throws Exception {
		LevelTwoActivity settings = screen("nimal", "0711234567", "s16", "Account Settings");
		// The Roaming row opens a screen whose theme is not built yet. That screen toasts the
		// under-development message and finishes, while the settings list stays open.
		AppHost.clickRow(list(settings), "Roaming");
		LevelTwoActivity roaming = started(settings);
		assertEquals("Dear customer, the feature you request is still under development and will be available soon.",
				ShadowToast.getTextOfLatestToast());
		assertTrue(roaming.isFinishing());
		assertFalse(settings.isFinishing());
	}
}
