package com.evvatec.selfcare.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.util.security.OAuth2Manager;
import com.evvatec.selfcare.stub.SelfcareStubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests and the start command share: the stand-in server, the main looper and the texts
 * a screen shows.
 */
final class AppHost {

	private AppHost() {
	}

	static void startServer() throws Exception {
		SelfcareStubServer.startOnce();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds; background tasks post to it meanwhile.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Signs the user in as LoginActivity and LoadConfigTask leave a session: the account with its
	 * tokens on the device, and the session values the screens read.
	 */
	static Account signIn(String userName, String password) throws Exception {
		String[] tokens = OAuth2Manager.getOAuth2Tocken(userName, password, app());
		AccountManager accounts = AccountManager.get(app());
		Account account = new Account(userName, "com.evvatec.selfcare.mobile");
		accounts.addAccountExplicitly(account, password, null);
		accounts.setAuthToken(account, "Full access", tokens[0]);
		accounts.setUserData(account, "refresh_token", tokens[1]);
		GlobalVariableManager gman = GlobalVariableManager.getInstance();
		gman.put("userName", userName);
		gman.put("my_access_token", tokens[0]);
		gman.put("selected_account", Utility.getPrimaryNumber(userName, app()));
		gman.put("valid_number_Regex", Utility.getValidNumberRegex(app(), userName));
		return account;
	}

	/**
	 * Builds and shows the activity that the given one started last.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T started(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Taps the list row that shows the text, as the user would.
	 */
	static void clickRow(ListView list, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (texts(row).contains(text)) {
				AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
				listener.onItemClick(list, row, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/**
	 * The latest dialog that is showing, progress dialogs left out.
	 */
	static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && !(shown.get(i) instanceof android.app.ProgressDialog)) {
				return shown.get(i);
			}
		}
		throw new AssertionError("no dialog is showing");
	}

	/**
	 * The first shown view under root whose text is the given one.
	 */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Presses a button of the latest dialog, such as DialogInterface.BUTTON_POSITIVE.
	 */
	static void press(int which) {
		((android.app.AlertDialog) dialog()).getButton(which).performClick();
		idle();
	}

	/**
	 * The last verification code that the server sent by "SMS" to the number.
	 */
	static String smsCode(String mobile) throws Exception {
		String log = new String(Files.readAllBytes(Paths.get("target/stub-server.log")), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("SMS to " + mobile + ": verification code (\\d+)").matcher(log);
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/**
	 * The shown texts under the view, each marked with its kind: "[Button] Login".
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add((view instanceof Button ? "[Button] " : "") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
