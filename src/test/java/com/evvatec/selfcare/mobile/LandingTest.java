/*
 * Robolectric tests for the public landing activity and the screens its home buttons open. Before
 * each test the stub server is started through AppHost. Each test then builds the activity, clicks
 * through buttons and list rows, and follows each newly started activity with AppHost.started. The
 * tests assert on action-bar text, menus, toasts, dialogs, list rows and outgoing intents. The
 * landing field set by launch is the state the helpers share, so launch must run before click,
 * actionBarButton or optionsMenu.
 */
package com.evvatec.selfcare.mobile;

import static com.evvatec.selfcare.mobile.AppHost.dialog;
import static com.evvatec.selfcare.mobile.AppHost.idle;
import static com.evvatec.selfcare.mobile.AppHost.started;
import static com.evvatec.selfcare.mobile.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvatec.selfcare.stub.SelfcareStubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The public landing screen and what its home buttons open.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {

	/**
	 * Assigned only by launch and null until then; click, actionBarButton and optionsMenu all read
	 * it.
	 */
	private NonSecureServicesActivity landing;

	@Before
	public void start() throws Exception {
		// Runs before every test, so each test can reach the stub server.
		AppHost.startServer();
	}

	private void launch() {
		// setup() takes the activity through create, start and resume. The idle call that follows
		// runs work queued during startup before any assertion.
		landing = Robolectric.buildActivity(NonSecureServicesActivity.class).setup().get();
		idle();
	}

	private void click(int id) {
		// Idling after the click lets the handler's queued work, such as a started activity or a
		// toast, happen before the caller checks for it.
		landing.findViewById(id).performClick();
		idle();
	}

	private Button actionBarButton(int id) {
		// The login and exit buttons live in the action bar's custom view, not in the activity's
		// own layout, so they are looked up there.
		return (Button) landing.getSupportActionBar().getCustomView().findViewById(id);
	}

	/**
	 * The options menu as the platform builds it and prepares it before it shows.
	 */
	private Menu optionsMenu() {
		Menu menu = new RoboMenu(landing);
		// Creating and then preparing the panel follows the order the platform uses. Item
		// visibility decided at prepare time, such as the logout entry's, therefore shows in the
		// returned menu; the panel view is passed as null.
		landing.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		landing.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/**
	 * Opens a row of the Contact Us list from the landing screen; returns the row's screen.
	 */
	private LevelTwoActivity contactUs(String row) throws Exception {
		// Every call launches a fresh landing screen, so each call walks the whole path again:
		// landing, then Contact Us list, then the chosen row's screen.
		launch();
		click(R.id.contactUsBtn);
		LevelTwoActivity contact = started(landing);
		AppHost.clickRow((ListView) contact.findViewById(R.id.option_list_viewer), row);
		return started(contact);
	}

	@Test
	public void withoutAccountItOffersLoginAndExits() {
		// Network conditions are set before launch, so the screen starts under them.
		AppHost.wifiOnly();
		launch();
		assertEquals("Login", actionBarButton(R.id.action_bar_login_button).getText().toString());
		WebView banner = (WebView) landing.findViewById(R.id.add_banner);
		// The banner's content is checked through the last HTML data loaded into the WebView, not
		// through a URL.
		assertTrue(shadowOf(banner).getLastLoadData().data.contains("add.gif"));
		assertFalse(optionsMenu().findItem(R.id.menu_logout_id).isVisible());

		actionBarButton(R.id.action_bar_exit_button).performClick();
		// Confirming the exit dialog must finish the landing activity.
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(landing.isFinishing());
	}

	@Test
	public void withAccountItGreetsAndLogsOut() throws Exception {
		AccountManager accounts = AccountManager.get(AppHost.app());
		// signIn's result is used as the account whose first_name is set, which produces the
		// "Welcome, Sunil" greeting.
		accounts.setUserData(AppHost.signIn("sunil", "sunil123"), "first_name", "Sunil");
		launch();
		assertEquals("Welcome, Sunil", actionBarButton(R.id.action_bar_login_button).getText().toString());

		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.menu_logout_id).isVisible());
		// The logout item is selected by calling the activity's handler directly with the prepared
		// menu's item.
		landing.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_logout_id));
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// After confirming, no account of the app's type may remain, and the action-bar button
		// goes back to "Login".
		assertEquals(0, accounts.getAccountsByType("com.evvatec.selfcare.mobile").length);
		assertEquals("Login", actionBarButton(R.id.action_bar_login_button).getText().toString());
	}

	@Test
	public void whatsNewListsTheTopicsAndShowsOne() throws Exception {
		launch();
		SelfcareStubServer.offline = true;
		// The try/finally resets the static offline flag even if the click throws, so the later
		// click and other tests see the server online.
		try {
			click(R.id.whtsNew);
		} finally {
			SelfcareStubServer.offline = false;
		}
		assertEquals("Failed to establish connection with server. Please check whether you are online.",
				ShadowToast.getTextOfLatestToast());
		// While offline, only the toast appears and no activity is started.
		assertNull(shadowOf(landing).getNextStartedActivity());

		click(R.id.whtsNew);
		LevelTwoActivity news = started(landing);
		ListView list = (ListView) news.findViewById(R.id.option_list_viewer);
		// Back online, the stub serves exactly two topics.
		assertEquals(2, list.getAdapter().getCount());

		AppHost.clickRow(list, "New branch in Galle");
		assertTrue(texts(dialog().getWindow().getDecorView())
				.contains("Visit our new branch at 22 Main Street, Galle."));
	}

	@Test
	public void devicesShowCategoriesThenDevicesWithPriceAndImage() throws Exception {
		launch();
		// The click runs inside waitsOnSlowNetwork, and the list it returns must be empty.
		assertEquals("[]", AppHost.waitsOnSlowNetwork(() -> click(R.id.devicesBtn)).toString());
		LevelTwoActivity categories = started(landing);
		ListView list = (ListView) categories.findViewById(R.id.option_list_viewer);
		assertEquals("[Smartphones, Feature Phones, Tablets, Routers, Accessories]", AppHost.rows(list).toString());

		AppHost.clickRow(list, "Smartphones");
		LevelTwoActivity devices = started(categories);
		ListView deviceList = (ListView) devices.findViewById(R.id.option_list_viewer);
		// A null convertView makes the adapter inflate a fresh row for the first device.
		View row = deviceList.getAdapter().getView(0, null, deviceList);
		assertEquals("[Nova X5, 6.5 inch screen, 128 GB, Rs. 89,900.00]", texts(row).toString());
		ImageView image = (ImageView) row.findViewById(R.id.device_image);
		// The device image must be a decoded bitmap 48 pixels wide.
		assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void branchLocatorShowsTheNearestBranchesOnTheMap() throws Exception {
		// With no location provider enabled yet, the Branch Locator screen shows the
		// location-settings dialog instead of starting the map.
		LevelTwoActivity unknown = contactUs("Branch Locator");
		assertEquals("Location settings", shadowOf((AlertDialog) dialog()).getTitle().toString());
		assertNull(shadowOf(unknown).getNextStartedActivity());
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog opens the platform location settings and closes the locator
		// screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(unknown).getNextStartedActivity().getAction());
		assertTrue(unknown.isFinishing());

		Location kandy = new Location(LocationManager.NETWORK_PROVIDER);
		kandy.setLatitude(7.2906);
		kandy.setLongitude(80.6337);
		LocationManager locations = (LocationManager) AppHost.app().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The network provider is enabled and given a fix at Kandy. The second visit therefore
		// starts MapActivity, centred on those coordinates.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).simulateLocation(kandy);
		LevelTwoActivity locator = contactUs("Branch Locator");
		MapActivity map = started(locator);

		View mapView = map.findViewById(R.id.mapView);
		// The map centre, its zoom and the branch markers are listed in the order their texts
		// appear in the view.
		assertEquals("[Centre: 7.2906, 80.6337 (zoom 14.5), Kandy Branch, Katugastota Dealer, Peradeniya Kiosk, Colombo Flagship]",
				texts(mapView).toString());
		// Clicking a marker appends only that branch's details after the marker list. Katugastota
		// shows an address, Peradeniya a phone number, and Kandy both; each click replaces the
		// previous details.
		AppHost.withText(mapView, "Katugastota Dealer").performClick();
		assertTrue(texts(mapView).toString().endsWith("Colombo Flagship, Address:, 3 Main Street, Katugastota]"));
		AppHost.withText(mapView, "Peradeniya Kiosk").performClick();
		assertTrue(texts(mapView).toString().endsWith("Colombo Flagship, Tel:, 0812388388]"));
		AppHost.withText(mapView, "Kandy Branch").performClick();
		assertTrue(texts(mapView).toString().endsWith("Address:, 45 Dalada Veediya, Kandy, Tel:, 0812201201]"));
	}

	@Test
	public void contactScreenCallsMailsAndOpensLinks() throws Exception {
		LevelTwoActivity forward = contactUs("Contact Details");
		GeneralContactUsActivity screen = started(forward);

		screen.findViewById(R.id.callUsBtn).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		// Calling uses ACTION_CALL with a tel: URI, not a dial intent.
		assertEquals(Intent.ACTION_CALL + " tel:5550100", call.getAction() + " " + call.getData());
		screen.findViewById(R.id.emailBtn).performClick();
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
		// address is read from the inner intent.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@examplecom.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		screen.findViewById(R.id.twitterBtn).performClick();
		assertEquals("https://twitter.com/Examplecom", shadowOf(screen).getNextStartedActivity().getDataString());
		// Opening the link also finishes the contact screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void feedbackFormChecksEachFieldThenSendsAndCloses() throws Exception {
		GenFeedbackActivity form = started(contactUs("Feedback"));
		// Each step is a field id name, the text to type, and the toast expected on submit. Fields
		// stay filled from step to step, so each step clears one error and exposes the next check,
		// until the last step sends the feedback.
		String[][] steps = { { "feedbackName", "R2D2", "Only letters are allowed in the name field" },
				{ "feedbackName", "Ann Perera", "Email can not be empty." },
				{ "feedbackEmail", "ann@mail.lk", "Query cannot be empty." },
				{ "feedbackQuery", "My bill is late – since October.", "Please enter a valid contact number." },
				{ "feedbackConNo", "0771234567", "Your feedback was added. Our team will look into the matter shortly. Thank you for contacting Examplecom." } };
		for (String[] step : steps) {
			((EditText) form.findViewById(form.getResources().getIdentifier(step[0], "id", form.getPackageName()))).setText(step[1]);
			assertEquals("[]", AppHost.waitsOnSlowNetwork(() -> form.findViewById(R.id.btnFeedbackSubmit).performClick()).toString());
			idle();
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(form.isFinishing());
		// The stub server's log is read from disk, and lastIndexOf picks the newest feedback entry
		// in case earlier entries exist.
		String log = new String(Files.readAllBytes(Paths.get("target/stub-server.log")), StandardCharsets.UTF_8);
		assertTrue(log.substring(log.lastIndexOf("feedback from "))
				.startsWith("feedback from Ann Perera <ann@mail.lk>: My bill is late – since October."));
	}

	@Test
	public void leftFlingClosesTheFeedbackScreen() {
		GenFeedbackActivity form = Robolectric.buildActivity(GenFeedbackActivity.class).setup().get();
		View root = form.findViewById(R.id.mainView);
		// One touch moves left from x 400 to 50 over 20 ms at a constant y. That is the leftward
		// fling the form's gesture handling must treat as a close.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 250, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 300, 0));
		assertTrue(form.isFinishing());
	}

	@Test
	public void evvatecTvOffersToInstallTheMissingApp() {
		launch();
		// The TV button finds the app missing and offers an install prompt. Confirming it starts a
		// market URI with that package id.
		click(R.id.evvatecTvBtn);
		AlertDialog prompt = (AlertDialog) dialog();
		assertEquals("Evvatec TV not installed!", shadowOf(prompt).getTitle().toString());
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=lk.evvatec.mobiteltv.phone",
				shadowOf(landing).getNextStartedActivity().getDataString());
	}
}
