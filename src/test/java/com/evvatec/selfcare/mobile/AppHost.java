package com.evvatec.selfcare.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests and the start command share: the stand-in server, the main looper and the texts
 * a screen shows.
 */
final class AppHost {

	private AppHost() {
	}

	/**
	 * One worker runs the app's background tasks in turn, as AsyncTask.execute does, so that idle
	 * can wait for them.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	private static final AtomicInteger pending = new AtomicInteger();
	private static final List<String> waits = new CopyOnWriteArrayList<String>();
	private static volatile boolean slowNetwork;

	interface Step {
		void run() throws Exception;
	}

	static void startServer() throws Exception {
		SelfcareStubServer.startOnce();
		ShadowPausedAsyncTask.overrideExecutor(AppHost::background);
	}

	private static void background(Runnable task) {
		Thread main = Looper.getMainLooper().getThread();
		boolean slow = slowNetwork;
		pending.incrementAndGet();
		WORKER.execute(() -> {
			try {
				long end = System.currentTimeMillis() + 500;
				while (slow && LockSupport.getBlocker(main) != task && System.currentTimeMillis() < end) {
					Thread.sleep(10);
				}
				if (slow && LockSupport.getBlocker(main) == task) {
					waits.add(waiter(main.getStackTrace()));
				}
				task.run();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				pending.decrementAndGet();
			}
		});
	}

	/**
	 * The app's method that waits in AsyncTask.get, as "LoginActivity$1.run".
	 */
	private static String waiter(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			if (frame.getClassName().startsWith("com.evvatec.")) {
				String type = frame.getClassName();
				return type.substring(type.lastIndexOf('.') + 1) + "." + frame.getMethodName();
			}
		}
		return "?";
	}

	/**
	 * Takes the step on a slow network, where each background task that it starts takes half a
	 * second. Returns the methods that held the main thread waiting for such a task meanwhile,
	 * which freezes the screen.
	 */
	static List<String> waitsOnSlowNetwork(Step step) throws Exception {
		waits.clear();
		slowNetwork = true;
		try {
			step.run();
		} finally {
			slowNetwork = false;
		}
		return new ArrayList<String>(waits);
	}

	/**
	 * Runs the main looper until the background tasks are done and it has nothing left to do.
	 */
	static void idle() {
		do {
			while (pending.get() > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (pending.get() > 0);
	}

	/**
	 * A device with Wi-Fi and no mobile radio, such as a tablet.
	 */
	static void wifiOnly() {
		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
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
		idle();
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
	 * Taps the settings button of the placed widget; returns the intent that it starts.
	 */
	static Intent widgetSettings(int widgetId) {
		View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
		widget.findViewById(R.id.widgetSettingButton).performClick();
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
