/*
 * Tests the home-screen widget through Robolectric's app-widget shadow. configure opens the config
 * screen for one widget id, save invokes the screen's save preference, and shown reads a text
 * field from the views currently rendered for a widget. The stored state is in the default shared
 * preferences under "mobile_num_" and "usage_" plus the widget id, and the provider redraws
 * widgets from it on an update broadcast.
 */
package com.evvatec.selfcare.mobile;

import static com.evvatec.selfcare.mobile.AppHost.dialog;
import static com.evvatec.selfcare.mobile.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.widget.EvvatecAppWidgetProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget: its config screen and the provider that redraws it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Both fields are set before each test and point at the same widget manager.
	 */
	private AppWidgetManager widgets;
	private ShadowAppWidgetManager shadowWidgets;

	@Before
	public void start() throws Exception {
		AppHost.startServer();
		widgets = AppWidgetManager.getInstance(AppHost.app());
		shadowWidgets = shadowOf(widgets);
	}

	private String shown(int widgetId, int viewId) {
		// Reads what the widget displays now, so it must be called after the update has run.
		return ((TextView) shadowWidgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private EvvatecWidgetConfigActivity configure(int widgetId) {
		// The id extra tells the config activity which widget it is configuring.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		EvvatecWidgetConfigActivity config = Robolectric.buildActivity(EvvatecWidgetConfigActivity.class, intent)
				.setup().get();
		idle();
		return config;
	}

	@Test
	public void configScreenSavesThePrimaryOrTheChosenNumberWithItsUsage() throws Exception {
		AppHost.signIn("nimal", "nimal123");
		AppHost.wifiOnly();
		int widgetId = shadowWidgets.createWidget(EvvatecAppWidgetProvider.class, R.layout.evvatec_home_widget_layout);
		// A one-element array lets the lambda pass the activity out, since it cannot assign a
		// local variable.
		EvvatecWidgetConfigActivity[] opened = new EvvatecWidgetConfigActivity[1];
		List<String> waits = AppHost.waitsOnSlowNetwork(() -> opened[0] = configure(widgetId));
		// The assertion fails if any entry in the list names the config activity, and it prints
		// the list when it does.
		assertFalse(waits.toString(), waits.toString().contains("EvvatecWidgetConfigActivity"));
		EvvatecWidgetConfigActivity config = save(opened[0]);
		assertTrue(config.isFinishing());
		// Saving without a choice uses nimal's first number and the usage that was fetched for it.
		assertEquals("0711234567", shown(widgetId, R.id.widgetMobileNumber));
		assertEquals("120 / 500 (Minutes)", shown(widgetId, R.id.widgetVoiceUsage));
		// Large totals are shown with grouping, such as 2048 as "2,048".
		assertEquals("512 / 2,048 (MB)", shown(widgetId, R.id.widgetDataUsage));
		assertEquals("250 / 1,024 (MB)", shown(widgetId, R.id.widgetLateNighData));

		int otherId = shadowWidgets.createWidget(EvvatecAppWidgetProvider.class, R.layout.evvatec_home_widget_layout);
		config = configure(otherId);
		ListPreference number = (ListPreference) config.findPreference("pref_mobileNumber");
		assertEquals("[0711234567, 0701234567]", Arrays.toString(number.getEntries()));
		// The listener is called directly, as if the user had chosen the second number.
		number.getOnPreferenceChangeListener().onPreferenceChange(number, "0701234567");
		save(config);
		assertEquals("0701234567", shown(otherId, R.id.widgetMobileNumber));
		assertEquals("0701234567", PreferenceManager.getDefaultSharedPreferences(config)
				.getString("mobile_num_" + otherId, null));
		// The settings intent for each widget must keep its own id.
		assertEquals(otherId, AppHost.widgetSettings(otherId).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(widgetId, AppHost.widgetSettings(widgetId).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void configScreenOpensItsNumberListWhenTheNumbersFailToLoad() throws Exception {
		AppHost.signIn("nimal", "nimal123");
		Account ghost = new Account("ghost", "com.evvatec.selfcare.mobile");
		AccountManager accounts = AccountManager.get(AppHost.app());
		// The ghost account takes nimal's token, then nimal's account is removed, leaving only
		// ghost for the config screen's number lookup.
		accounts.addAccountExplicitly(ghost, null, null);
		accounts.setAuthToken(ghost, "Full access", accounts.peekAuthToken(accounts.getAccountsByType(ghost.type)[0], "Full access"));
		accounts.removeAccountExplicitly(accounts.getAccountsByType(ghost.type)[0]);
		EvvatecWidgetConfigActivity config = configure(shadowWidgets.createWidget(EvvatecAppWidgetProvider.class,
				R.layout.evvatec_home_widget_layout));
		// Clicking the first preference has to open the number chooser dialog.
		config.getPreferenceScreen().onItemClick(config.getListView(), null, 0, 0);
		idle();
		assertEquals("Choose a number", shadowOf((AlertDialog) dialog()).getTitle().toString());
	}

	private EvvatecWidgetConfigActivity save(EvvatecWidgetConfigActivity config) {
		Preference save = config.findPreference("save_button");
		// The listener is called directly rather than by clicking the preference row.
		save.getOnPreferenceClickListener().onPreferenceClick(save);
		idle();
		return config;
	}

	@Test
	public void providerRedrawsPlacedWidgetsFromTheStoredUsage() throws Exception {
		AppHost.signIn("sunil", "sunil123");
		int widgetId = shadowWidgets.createWidget(EvvatecAppWidgetProvider.class, R.layout.evvatec_home_widget_layout);
		// The stored usage is built from a live getUsageInfo call, so the provider only reads what
		// is stored.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
				.putString("mobile_num_" + widgetId, "0715556667")
				.putString("usage_" + widgetId, Utility.createUserDetailString(Utility.getUsageInfo(AppHost.app(), "0715556667")))
				.commit();

		Intent update = new Intent(AppHost.app(), EvvatecAppWidgetProvider.class)
				.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
		// The update broadcast lists only this widget's id.
		AppHost.app().sendBroadcast(update);
		idle();
		assertEquals("0715556667", shown(widgetId, R.id.widgetMobileNumber));
		assertEquals("80 / 1000 (Minutes)", shown(widgetId, R.id.widgetVoiceUsage));
		assertEquals("6,000 / 5,120 (MB)", shown(widgetId, R.id.widgetDataUsage));
		// The late-night field is empty for this number.
		assertEquals("", shown(widgetId, R.id.widgetLateNighData));
	}

	@Test
	public void configScreenWithoutAccountSaysSo() {
		// No account is signed in, so the config screen shows an error dialog, and its positive
		// button finishes the activity.
		EvvatecWidgetConfigActivity config = configure(7);
		assertEquals("Error Loading Accounts", shadowOf((AlertDialog) dialog()).getTitle().toString());
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(config.isFinishing());
	}
}
