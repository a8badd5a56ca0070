package com.evvatec.selfcare.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evvatec.selfcare.mobile.adapter.AccountListAdapter;
import com.evvatec.selfcare.mobile.adapter.NavigationMenuAdapter;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.fragment.AddNumberFragment;
import com.evvatec.selfcare.mobile.fragment.HomeFragment;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;

/**
 * MainActivity is used as one past point to switching Fragement for Navigation
 */
public class MainActivity extends SherlockFragmentActivity {

	private DrawerLayout drawlayout;
	private ListView listview;
	private ActionBarDrawerToggle actbardrawertoggle;
	private String[] menuItems;

	private AlertDialog exitDialog;
	private ActionBar actionBar;
	private GlobalVariableManager gman;
	private AccountManager mAccountManager;

	/**
	 * Filled in onCreate. It is null before the first onCreate.
	 */
	public static DisplayMetrics metrics;

	private static final int MY_EVVATEC_HOME_POSITION = 1;
	/**
	 * Latest instance, used by the static methods and by AccountRetrievalTask. These are valid
	 * only after onCreate has run.
	 */
	private static MainActivity context;

	ProgressDialog loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;

		loader = new ProgressDialog(context);
		loader.setMessage("Loading Account Data...");
		loader.setCancelable(false);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Get Constant Global Instance and initialize the boolean variable
		// representing new added number
		gman = GlobalVariableManager.getInstance();
		// Reset here; AccountRetrievalTask sets the flag back to true when numbers load.
		gman.put("new_number_added", false);
		mAccountManager = AccountManager.get(getApplicationContext());
		// create drawerlayout and listview instance (not create actionBar
		// Instance yet)
		drawlayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		listview = (ListView) findViewById(R.id.left_drawer);

		// create the actionBar instance
		actionBar = getSupportActionBar();
		// create actionBar
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.info_form_bg)));

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setTitle(Html.fromHtml("<font color='#666666'>Selfcare</font>"));

		// items
		menuItems = getResources().getStringArray(R.array.drawerList);
		// Set layout properties
		drawlayout.setBackgroundColor(Color.rgb(1, 38, 66));
		// Getting adapter
		NavigationMenuAdapter navAdap = new NavigationMenuAdapter(this,menuItems);

		// set the adapter
		listview.setAdapter(navAdap);

		actbardrawertoggle = new ActionBarDrawerToggle(this, drawlayout,
				R.drawable.top_menu_icon,
				R.string.drawerOpenContentDes,
				R.string.drawerCloseContentDes) {

			/** this is used to show the navigation closing title */
			public void onDrawerClosed(View view) {
				actionBar.setTitle(Html.fromHtml("<font color='#666666'>Selfcare</font>"));
				super.onDrawerClosed(view);
			}

			/** this is used to show the navigation opening title */
			public void onDrawerOpened(View drawerView) {
				actionBar.setTitle(Html.fromHtml("<font color='#666666'>Menu</font>"));
				super.onDrawerOpened(drawerView);
			}
		};

		// listen to the drawer open and close events
		drawlayout.setDrawerListener(actbardrawertoggle);
		// Set Navigation model
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// get the number list
		getMyNumberList();
		// set the adapter of the action spinner
		displayMyNumberList();

		// If click the listview, call "selectItem(position)" method
		listview.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem(position);
			}
		});

		// set the home item as default fragment
		selectItem(MY_EVVATEC_HOME_POSITION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Boolean isNewNumberAdded = (Boolean) gman
				.get("new_number_added");
		if (isNewNumberAdded) {
			// load and display list again
			displayMyNumberList();
		}
	}

	/**
	 * load all the associate numbers again and update the spinner
	 */
	public static void loadNumberList() {
		// Static entry point that reloads the numbers and rebuilds the spinner on the current
		// instance.
		getMyNumberList();
		context.displayMyNumberList();
	}

	/**
	 * get the selfcare account list by the logged in user name; AccountRetrievalTask stores it
	 * and updates the spinner when it arrives
	 */
	private static void getMyNumberList() {
		Account[] availableAccounts = AccountManager.get(context)
				.getAccountsByType("com.evvatec.selfcare.mobile");
		// Uses the first selfcare account and expects at least one to exist.
		String userName = availableAccounts[0].name;
		AccountRetrievalTask task = new AccountRetrievalTask();
		task.execute(new String[] { userName });
	}

	/**
	 * set the associate number to the selection of actionviews
	 */
	private void displayMyNumberList() {
		String[] accounts = (String[]) gman
				.get("associated_accounts");
		AccountListAdapter accAdap = new AccountListAdapter(context, accounts);

		context.actionBar.setListNavigationCallbacks(accAdap,
				new ActionBar.OnNavigationListener() {
					@Override
					public boolean onNavigationItemSelected(int itemPosition,
							long itemId) {
						// Reads the list again at selection time, so itemPosition indexes the
						// array stored now.
						String[] accountNumbers = (String[]) gman
								.get("associated_accounts");
						gman.put("selected_account",
								accountNumbers[itemPosition]);
						return true;
					}
				});
		// reset the new number added boolean flag
		gman.put("new_number_added", false);
	}

	/**
	 * select the item from drawerlayout by getting the position from the
	 * nagigation view items list
	 * 
	 * @param position
	 *            of the item that selected
	 */
	private void selectItem(int position) {

		Fragment homefrag, addnewnumfrag;
		FragmentManager fmanager = getSupportFragmentManager();
		FragmentTransaction ft = fmanager.beginTransaction();
		Bundle args;
		// remember the current view for the back key handling
		GlobalVariableManager.getInstance().put("mainActivityView", Integer.toString(position));
		// switch according to the selected position and create new
		// fragment transactions for each one and replace the fragment
		switch (position) {
		// finish only schedules closing, so the commit and title update below still run.
		case 0: // close the activity
			finish();
			break;
		case 1: // goto home fragement
			args = new Bundle();
			homefrag = new HomeFragment();
			ft.replace(R.id.content_frame, homefrag);
			homefrag.setArguments(args);
			break;
		case 2: // goto add new number fragment
			args = new Bundle();
			addnewnumfrag = new AddNumberFragment();
			ft.replace(R.id.content_frame, addnewnumfrag);
			addnewnumfrag.setArguments(args);
			break;
		case 3: // logout of the application
			// The transaction committed below is empty, so the current fragment stays behind the
			// dialog.
			exitDialog = new AlertDialog.Builder(this)
					.setMessage("Do you want to Logout ?")
					.setPositiveButton("Logout",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// remove clears the stored token and returns it, and that
									// value is then invalidated.
									String authToken = GlobalVariableManager
											.getInstance()
											.remove("my_access_token")
											.toString();
									// logout from account manager
									mAccountManager.invalidateAuthToken(
											"com.evvatec.selfcare.mobile", authToken);
									// remove account from manager
									Account[] availableAccounts = mAccountManager
											.getAccountsByType("com.evvatec.selfcare.mobile");
									// Removal runs asynchronously with no callback, and finish
									// does not wait for it.
									mAccountManager.removeAccount(
											availableAccounts[0], null, null);
									// finish the application
									finish();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									exitDialog.dismiss();
								}
							}).create();
			exitDialog.show();
			break;
		default:
		}

		ft.commit();
		// update selected item and title, then close the drawer
		listview.setItemChecked(position, true);
		// set the title name according to the menu item
		setTitle(Html.fromHtml("<font color='#666666'>"
				+ menuItems[position] + "</font>"));
		// close the drawer after navigating the fragment
		drawlayout.closeDrawer(listview);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after state restore so the drawer indicator matches the drawer's real state.
		actbardrawertoggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the and draw toggle
		actbardrawertoggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This opens the navigation drawer (side menu)
		if (item.getItemId() == android.R.id.home) {
			if (drawlayout.isDrawerOpen(listview)) {
				drawlayout.closeDrawer(listview);
			} else {
				drawlayout.openDrawer(listview);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back from home exits; from any other view it returns to home. super is never called,
			// so the default back handling does not run.
			int position = Integer.parseInt((String) GlobalVariableManager
					.getInstance().get("mainActivityView"));
			if (position == MY_EVVATEC_HOME_POSITION) {
				finish();
			} else {
				selectItem(MY_EVVATEC_HOME_POSITION);
			}
		}
		return false;
	}

	/**
	 * Static nested task, so it reaches the activity only through the static context.
	 */
	public static class AccountRetrievalTask extends
			AsyncTask<String, Void, String[]> {
		String error = null;

		@Override
		protected void onPreExecute() {
			context.loader.show();
		}
		@Override
		protected String[] doInBackground(String... params) {
			String userName = params[0];
			String[] otherNumbers = null;
			try {
				otherNumbers = Utility.loadMyNumbers(userName, context);
			} catch (SelfcareError e) {
				// The message is kept for onPostExecute, which shows it on the main thread. A null
				// result means failure.
				error = e.getMessage();
				e.printStackTrace();
			}
			return otherNumbers;
		}

		@Override
		protected void onPostExecute(String[] accounts) {
			context.loader.dismiss();
			if (error != null) {
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
			// On a null or empty result, the earlier list and selection stay and the flag is not
			// set.
			if ((accounts != null) && (accounts.length != 0)) {
				GlobalVariableManager gman = GlobalVariableManager.getInstance();
				gman.put("associated_accounts", accounts);
				// Each reload resets the selection to the first number.
				gman.put("selected_account", accounts[0]);
				gman.put("new_number_added", true);
				context.displayMyNumberList();
			}
		}
	}
}
