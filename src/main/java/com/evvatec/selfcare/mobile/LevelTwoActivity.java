/*
 * Builds one screen of a layered self-care menu and picks its layout and behaviour from an integer
 * theme in the launching Intent. onCreate reads the serialized layer list, the theme and the
 * parent name from the Intent and sets the action bar title; switchLayer then branches on the
 * theme. Some themes list child entries that open another instance of this same activity, and
 * others fetch data for the selected account and bind it to a list or a form. A few forward to
 * another activity and finish. Every AsyncTask here is awaited with get() on the calling thread,
 * so its result is used right after it is started, and a left swipe on a mainView view closes the
 * screen.
 */
package com.evvatec.selfcare.mobile;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evvatec.selfcare.mobile.adapter.ImageListAdapter;
import com.evvatec.selfcare.mobile.adapter.LevelThreeAdaptor;
import com.evvatec.selfcare.mobile.adapter.LevelTwoAdaptor;
import com.evvatec.selfcare.mobile.adapter.NewsAdapter;
import com.evvatec.selfcare.mobile.adapter.NewsAlertAdapter;
import com.evvatec.selfcare.mobile.adapter.PackageInfoAdapter;
import com.evvatec.selfcare.mobile.adapter.PaymentHisAdapter;
import com.evvatec.selfcare.mobile.adapter.UsageAdapter;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.listner.LocationTracker;
import com.evvatec.selfcare.mobile.model.DeviceDetails;
import com.evvatec.selfcare.mobile.model.LayerProperties;
import com.evvatec.selfcare.mobile.model.NewsAlert;
import com.evvatec.selfcare.mobile.model.NewsItem;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.LayerRequestTask;
import com.evvatec.selfcare.mobile.util.OnSwipeTouchListner;
import com.evvatec.selfcare.mobile.util.Utility;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class LevelTwoActivity extends SherlockFragmentActivity {
	/*********************************
	 Variables Region Start 
	**********************************/


	Context context ;
	/**
	 * Progress dialog that is created only by the confirm handler of the prepaid activation theme
	 * (23); that request's onPostExecute dismisses it if it is still showing.
	 */
	ProgressDialog loader;
	
	/**
	 * MessageFormat pattern with two placeholders: formatting it with "Alert" and "activated"
	 * gives "Alert Successfully activated.".
	 */
	protected static final String NEWS_ALERT_ACTIVATION_MESSAGE = "{0} Successfully {1}.";
	private static final String NEWS_ALERT_ID = "l325";
	/**
	 * List row background used by theme 1, either from the parent-name table or from the forwarded
	 * gp_color_code; it is passed on to child screens so that deeper levels keep the same look.
	 */
	private int resId;
	
	/**
	 * List view of whichever layout the current theme loaded; each theme that shows a list looks
	 * it up again because the layouts use different view ids.
	 */
	private ListView optionList;
	/**
	 * Launching Intent, kept so that switchLayer can read theme-specific extras such as
	 * gp_color_code and device.category.key after onCreate has read the common ones.
	 */
	Intent thisIntent;
	
	/**
	 * Name of the menu entry that opened this screen; it sets the title, chooses the header button
	 * to turn into a back arrow, and chooses the row theme in theme 1.
	 */
	private String parentName;
	
	/*********************************
	 Variables Region End 
	**********************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		// These extras are the same ones the item click handler in theme 1 writes for its
		// children, so each level is launched with the data it reads here.
		thisIntent = getIntent();
		
		String layerList = thisIntent.getStringExtra("layer_list");
		// Defaults to -1 when the extra is absent; no case matches -1, so the default branch shows
		// the under-development toast and finishes.
		int layerTheme = thisIntent.getIntExtra("children_aragement_layout_theme", -1);
		parentName = thisIntent.getStringExtra("parent_activity");
		
		// Runs before switchLayer, so the title is already set from parentName when the theme code
		// fills in the content.
		setupActionBar(parentName);
		switchLayer(layerTheme,layerList);
		
	}

	/**
	 * Each case sets its own content view, or starts another activity and finishes, then binds
	 * data and installs listeners. Data for the account themes comes from blocking AsyncTask
	 * calls, and their failures surface as a toast from the task plus, for thrown exceptions, a
	 * generic error dialog. After the switch a swipe-to-close gesture is attached if the loaded
	 * layout has a mainView view. Cases that return early, or that set no layout, skip that
	 * gesture setup.
	 */
	private void switchLayer(int layerTheme,String layerList){
		switch (layerTheme) {
		
		// Generic menu level that lists this layer's children; tapping a child fetches that
		// child's own layer list and opens it as a new instance of this activity.
		case 1:
			setContentView(R.layout.activity_layer_list);
			optionList = (ListView)findViewById(R.id.option_list_viewer);
			
			// getParentResourceId returns 0 for an unmapped name; the null check covers names
			// whose lookup finds no button in this layout.
			ImageButton iconBut = (ImageButton)findViewById(getParentResourceId(parentName));
			
			if(iconBut!=null){
				// Turns the parent's header icon into a back arrow that simply closes this level.
				iconBut.setImageResource(R.drawable.left_arrow_icon);
				iconBut.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
						
					}
				});
				
			}
			
			
			try {
				// 0 here means the parent name is not in the drawable table, which is the case for
				// any level below the top menu.
				resId = getParentResourceDrawableId(parentName);


				if(resId == 0){
					// Falls back to the value forwarded by the parent, or to the account colour if
					// none was sent. A child named "Bills" under "My Account" gets 0 from the
					// table and then reuses the My Account row theme passed as gp_color_code.
					resId = thisIntent.getIntExtra("gp_color_code",R.color.my_account_color);
					
				}
				

				// LevelTwoAdaptor parses layerList and may throw SelfcareError; the catch below
				// then shows its message, and the list stays empty.
				LevelTwoAdaptor adaptor = new LevelTwoAdaptor(layerList, context,resId);
				
				optionList.setAdapter(adaptor);
				
				optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Each row's name view carries its LayerProperties under the
						// OBJECT_TAG_KEY tag, which gives both the child id to fetch and the
						// layout id to launch with.
						TextView option = (TextView) view.findViewById(R.id.level_two_option_name);
						LayerProperties lprop = (LayerProperties) option.getTag(R.string.OBJECT_TAG_KEY);
						
						int layoutId = lprop.getLayoutId();
						
						String children = null;
			        	try {
							// Blocks until the child's layer list arrives; on failure an error
							// dialog is shown and children stays null, but the child screen is
							// still started with a null layer_list.
							children = new LayerRequestTask(context).execute(lprop.getId()).get();
							
						} catch (Exception e) {
			        		Utility.showErrorDialog(e.getMessage(), context);
							e.printStackTrace();
						} 
						
						Intent intent = new Intent(context, LevelTwoActivity.class);
						intent.putExtra("layer_list", children);
						intent.putExtra("children_aragement_layout_theme", layoutId);
						intent.putExtra("parent_activity", option.getText().toString());
						// Forwards this screen's resId so that a child whose name has no table
						// entry still gets this level's row theme.
						intent.putExtra("gp_color_code", resId);
						// The second put of parent_activity replaces the first, so the child's
						// title is the layer's name rather than the displayed row text.
						intent.putExtra("parent_activity",lprop.getName());
						
						//If Device list Start
						if(layoutId == 7){
							
							// Device lists (theme 7) also need a category code: each of the five
							// recognized layer ids maps to its own code, and any other id sends an
							// empty category to the device query.
							String deviceTypeId = lprop.getId();
							String category = "";
							
							if("l337".compareTo(deviceTypeId)==0){
								category = "4";
								
							}else if("l338".compareTo(deviceTypeId)==0){
								category = "1";
								
							}else if("l339".compareTo(deviceTypeId)==0){
								category = "2";
								
							}else if("l340".compareTo(deviceTypeId)==0){
								category = "3";
							
							}else if("l28".compareTo(deviceTypeId)==0){
								category = "5";
								
							}
							
							// Read back by theme 7 in the child instance under the same key.
							intent.putExtra("device.category.key", category);
							
						}
						//if Device list End
						
						startActivity(intent);
					}
				});
				
				
			} catch (SelfcareError e) {
				Utility.showErrorDialog(e.getMessage(), context);
				e.printStackTrace();
			} 
			break;

		// Final menu level: the layer list is shown through LevelThreeAdaptor, with no item click
		// handling.
		case 2:

			setContentView(R.layout.activity_level_three);
			optionList = (ListView)findViewById(R.id.list_three_option_viewer);

			try {
				// A parse failure leaves the list without an adapter and shows the SelfcareError
				// message.
				LevelThreeAdaptor adaptor = new LevelThreeAdaptor(layerList, context);
				optionList.setAdapter(adaptor);

			} catch (SelfcareError e) {
				Utility.showErrorDialog(e.getMessage(), context);
				e.printStackTrace();
			}

			break;

		// Branch locator: it reads the device position, fetches branch locations for it in a
		// blocking call, passes them to MapActivity and finishes.
		case 4:


			try {

				// The tracker is created inside the try, so any failure while locating falls to
				// the generic server error dialog below.
				LocationTracker mLocationTracker = new LocationTracker(context);
				double latitude = 0.0, longitude = 0.0;

				//check if GPS tracker is enabled or not.
				if (!mLocationTracker.canGetLocation()) {              
					// Without a position no branches are looked up; the alert closes this screen.
					mLocationTracker.showSettingsAlert();
					// Leaves the switch with no content view set, so the swipe lookup after the
					// switch finds no mainView.
					break;
				}
				else {
					//get the latitude and longitude if GPS is enabled.
					latitude = mLocationTracker.getLatitude();
					longitude = mLocationTracker.getLongitude();
				}

				String locations = new AsyncTask<Double, Void, String>() {

					// Same pattern as every task here: a SelfcareError in the background is kept
					// in this field and shown as a toast in onPostExecute, while the result stays
					// null. Because get() holds the main thread, onPostExecute runs only after
					// switchLayer returns.
					String error = null;

					protected String doInBackground(Double ...params) {
						String result = null;
						try{
							result = Utility.getBranchLocations(context,params[0],params[1]);
						}catch(SelfcareError e){
							error = e.getMessage();
							e.printStackTrace();
						}
						return result;
					}

					@Override
					protected void onPostExecute(String result) {
						if(error != null){
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						}
					}
				}.execute(longitude,latitude).get();

				// MapActivity receives the raw location string under the same layer_list key that
				// menu levels use.
				Intent mapIntent = new Intent(context, MapActivity.class);
				mapIntent.putExtra("layer_list", locations);

				startActivity(mapIntent);
				// Removes this screen, so going back from the map returns to the menu that opened
				// it.
				finish();

			} catch (Exception e) {
				Utility.showErrorDialog("Error Connecting to Server", context);
				e.printStackTrace();
			} 

			break;

		/*
		        case 4 ends here
		 */

		case 5: 
			// News alert subscriptions for the selected account, listed through NewsAlertAdapter.
			setContentView(R.layout.activity_layer_list);
			optionList = (ListView)findViewById(R.id.option_list_viewer);

			// toString() on the stored selected_account needs that value to be set before this
			// theme opens; the same holds for every theme below that reads it.
			String mobileNumber = GlobalVariableManager.getInstance().get("selected_account").toString();
			
			try{
				NewsAlert[] newsAlert = new AsyncTask<String, Void, NewsAlert[]>() {
					
					String error = null;
					
					protected NewsAlert[] doInBackground(String ...params) {
						NewsAlert[] newsAlert = null;
						try{
							newsAlert = Utility.getNewsAlerts(context,params[0]);
						}catch(SelfcareError e){
							error = e.getMessage();
							e.printStackTrace();
						}
						return newsAlert;
					}

					@Override
					protected void onPostExecute(NewsAlert[] result) {
						if(error != null){
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						}
					}
				}.execute(mobileNumber).get();
				
				// A null result means the fetch failed or returned nothing; the screen then
				// reports no service and closes instead of showing an empty list.
				if(newsAlert != null){
					
					NewsAlertAdapter adaptor = new NewsAlertAdapter(context,newsAlert);
					optionList.setAdapter(adaptor);
					
				}else{
					Utility.showErrorDialog("No service available at the moment", context);
					finish();
				}
				
			}catch(Exception e){
				Utility.showErrorDialog("Error Connecting to Server", context);
				e.printStackTrace();
			}
			break;

			
			 /*
			    	case 5 ends here
			  */
			
		case 7:
			setContentView(R.layout.activity_layer_list);

			// Category code that the parent's click handler in theme 1 put under this key; it is
			// empty for unrecognized device layer ids.
			final String category = thisIntent.getStringExtra("device.category.key");

			try{
				
				// Two blocking fetches run in sequence: the device JSON for the category is parsed
				// into DeviceDetails, and that list then drives the image loader, which returns
				// bitmaps in a map with string keys.
				ArrayList<DeviceDetails> devices = new AsyncTask<String, Void, ArrayList<DeviceDetails>>() {
					
					String error = null;
					
					protected ArrayList<DeviceDetails> doInBackground(String ...params) {
						
						ArrayList<DeviceDetails> devices = null;
						
						try{
							String deviceJsonResults = Utility.getDeviceByCategory(context,params[0]);
							devices = Utility.getDeviceList(deviceJsonResults);
						}catch(SelfcareError e){
							error = e.getMessage();
							e.printStackTrace();
						}
						
						return devices;
					}
					
					@Override
					protected void onPostExecute(ArrayList<DeviceDetails> result) {
						if(error != null){
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						}	
					}

				}.execute(category).get();
				
				// An empty device list replaces the layout with a warning and returns from
				// switchLayer, which also skips the swipe gesture setup.
				if(devices.size() == 0){
					
					setContentView(R.layout.layout_warning);
					TextView warnning = (TextView)findViewById(R.id.warnningMessage);
					warnning.setText("No devices to display under this category.");
					return;
					
				}else{
				
					final Map<String, Bitmap> deviceImages = new AsyncTask<ArrayList<DeviceDetails>, Void, Map<String, Bitmap>>() {

						String error = null;

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected Map<String, Bitmap> doInBackground(ArrayList<DeviceDetails>... params) {

							Map<String, Bitmap> deviceImages = null;

							try{
								// Receives the same DeviceDetails list that the adapter later
								// shows, so each row's image can be looked up in the returned map.
								deviceImages = Utility.loadDeviceImageMap(params[0],context);
							}catch(SelfcareError e){
								error  = e.getMessage();
								e.printStackTrace();
							}
							return deviceImages;
						}

						@Override
						protected void onPostExecute(Map<String, Bitmap> result) {
							if(error != null){
								Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute(devices).get();

					try{

						ImageListAdapter adaptor = new ImageListAdapter(devices, context,deviceImages);
						// optionList is looked up here, after the adapter is built, because this
						// theme did not fetch it when it set the layout.
						optionList = (ListView)findViewById(R.id.option_list_viewer);
						optionList.setAdapter(adaptor);

					}catch(SelfcareError e){
						Utility.showErrorDialog(e.getMessage(), context);
						e.printStackTrace();
					}

				}

			}
			catch(Exception e){

				Utility.showErrorDialog("Error Connecting to Server", context);
				e.printStackTrace();

			}

			break;

			 /*
		    	case 7 ends here
		  	*/

		case 8:
			// Package details for the selected account, shown as label and value rows through
			// PackageInfoAdapter.
			setContentView(R.layout.activity_layer_list);
			optionList = (ListView)findViewById(R.id.option_list_viewer);

			GlobalVariableManager gman = GlobalVariableManager.getInstance();
			String mnumber = gman.get("selected_account").toString();

			try{

				final Map<String, String> json = new AsyncTask<String, Void, Map<String, String>>() {

					String error = null;

					@Override
					protected Map<String, String> doInBackground(String... params) {

						String mobileNum = params[0];

						Map<String, String> map = null;

						try{
							map = Utility.getPackageInfo(context,mobileNum);
						}catch(SelfcareError e){
							error  = e.getMessage();
							e.printStackTrace();
						}

						return map;
					}

					@Override
					protected void onPostExecute(Map<String, String> result) {
						if(error != null){
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						}
					}
				}.execute(mnumber).get();

				PackageInfoAdapter padapt = new PackageInfoAdapter(context, json);
				optionList.setAdapter(padapt);


			}catch(Exception e){
				Utility.showErrorDialog("Error Connecting to Server", context);
				e.printStackTrace();

			}

			break;

		case 9:

			// Usage figures: the layout is chosen only after the fetch, with a list when the map
			// has entries and a warning otherwise.
			String mobileNumber2 = GlobalVariableManager.getInstance().get("selected_account").toString();
			
			try{
				final Map<String, String[]> usage = new AsyncTask<String, Void, Map<String, String[]>>() {
					
					String error = null;
					
					protected Map<String, String[]> doInBackground(String ...params) {
						
						Map<String, String[]> map = null;
						try{
							map =  Utility.getUsageInfo(context,params[0]);
						}catch(SelfcareError e){
							error = e.getMessage();
							e.printStackTrace();
						}
						return map;
					}
					
					@Override
					protected void onPostExecute(Map<String, String[]> result) {
						if(error != null){
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						}
					}
					
				}.execute(mobileNumber2).get();


				// Each usage key maps to an array of strings for UsageAdapter; an empty map shows
				// the no-usage-plan text.
				if(usage.size()>0){
					setContentView(R.layout.activity_layer_list);
					optionList = (ListView)findViewById(R.id.option_list_viewer);
					UsageAdapter uadapt = new UsageAdapter(context, usage);
					optionList.setAdapter(uadapt);
				}
				else{
					setContentView(R.layout.layout_warning);
					TextView warning  =(TextView)findViewById(R.id.warnningMessage);
					warning.setText("No usage plan enabled with your mobile number.");
				}
			}catch(Exception e){
				Utility.showErrorDialog("Error Connecting to Server", context);
				e.printStackTrace();
			}

			break;

		case 10:
			// Bill summary, reusing PackageInfoAdapter for a map of labels to values, in the same
			// way as theme 8.
			setContentView(R.layout.activity_layer_list);
			optionList = (ListView)findViewById(R.id.option_list_viewer);

			String mobileNumber3 = GlobalVariableManager.getInstance().get("selected_account").toString();

			try{

				final Map<String, String> map = new AsyncTask<String, Void, Map<String, String>>() {

					String error  = null;
					
					protected Map<String, String> doInBackground(String ...params) {
						
						Map<String, String> map = null;
						try{
							map = Utility.getBillSummery(context,params[0]);
						}catch(SelfcareError e){
							error  = e.getMessage();
							e.printStackTrace();
						}

						return map;
					}

					@Override
					protected void onPostExecute(Map<String, String> result) {
						if(error != null){
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						}
					}
				}.execute(mobileNumber3).get();

				PackageInfoAdapter billSummery = new PackageInfoAdapter(context, map);
				optionList.setAdapter(billSummery);

			}catch(Exception e){
				Utility.showErrorDialog("Error Connecting to Server", context);
				e.printStackTrace();
			}

			break;

		case 11 :
			// REORDER_TO_FRONT brings an existing contact screen forward instead of stacking a new
			// copy, and this level then finishes so that back skips it.
			Intent contactIntent = new Intent(context, GeneralContactUsActivity.class);
			contactIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(contactIntent);
			finish();
			break;

		case 12:
			// Same forward-and-finish pattern as theme 11, for the feedback screen.
			Intent feedbackIntent = new Intent(context, GenFeedbackActivity.class);
			feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(feedbackIntent);
			finish();
			break;

		case 13:
			try {

				// News posts are parsed from layerList itself with no server call; the layout is
				// chosen only once the adapter's count is known.
				NewsAdapter newsAdaptor = new NewsAdapter(context,layerList);

				if(newsAdaptor.getCount()>0){

					setContentView(R.layout.activity_layer_list);
					optionList = (ListView)findViewById(R.id.option_list_viewer);

					// Same back-arrow setup as theme 1, applied after the list layout is loaded.
					ImageButton iconBut1 = (ImageButton)findViewById(getParentResourceId(parentName));

					if(iconBut1!=null){
						iconBut1.setImageResource(R.drawable.left_arrow_icon);
						iconBut1.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								finish();

							}
						});
					}
					optionList.setAdapter(newsAdaptor);
					optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {

							TextView topic = (TextView)view.findViewById(R.id.news_topic);
							// The topic view of each row holds its NewsItem under NEWS_ITEM_TAG;
							// that item fills the dialog.
							NewsItem news = (NewsItem)topic.getTag(R.string.NEWS_ITEM_TAG);
							// Each tap builds a fresh untitled dialog with the post's topic and
							// details; its OK button dismisses only that dialog.
							Dialog newsDialog = new Dialog(context);
							newsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							newsDialog.setContentView(R.layout.feed_alert_dialog);

							TextView alertTopic = (TextView)newsDialog.findViewById(R.id.alertTopic);
							TextView alertContent = (TextView)newsDialog.findViewById(R.id.alertContent);
							TextView alertButtonOk = (Button)newsDialog.findViewById(R.id.alertOkBtn);

							alertTopic.setText(news.getTopic());
							alertContent.setText(news.getDetails());

							alertButtonOk.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									newsDialog.dismiss();
								}
							});

							newsDialog.show();

						}
					});
				}
				else{

					setContentView(R.layout.layout_warning);
					TextView warnningMsg = (TextView)findViewById(R.id.warnningMessage);
					warnningMsg.setText("No post to show at the moment.");

				}


			} catch (SelfcareError e) {
				// Only a SelfcareError from parsing the posts is caught here, and it is reported
				// as a problem with the data received.
				Utility.showErrorDialog("Error from message recieved from the Server", context);
			}

			break;

		case 14:
			// Payment history: a non-null map is listed through PaymentHisAdapter, and a null map
			// shows the no-payments warning.
			String mobileNumber4 = GlobalVariableManager.getInstance().get("selected_account").toString();

			try {
				final Map<String, String> map = new AsyncTask<String, Void, Map<String, String>>() {
					
					String error  = null;
					
					protected Map<String, String> doInBackground(String ...params) {
						Map<String, String> map = null;
						try{
							map = Utility.getPaymentHistory(context, params[0]);
						}catch(SelfcareError e){
							error = e.getMessage();
							e.printStackTrace();
						}
						return map;
					}

					protected void onPostExecute(Map<String, String> result) {
						if(error != null){
							Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						}
					}
					
				}.execute(mobileNumber4).get();

				if(map != null){

					setContentView(R.layout.activity_layer_list);
					optionList = (ListView)findViewById(R.id.option_list_viewer);
					PaymentHisAdapter his = new PaymentHisAdapter(context, map);
					optionList.setAdapter(his);

				}else{

					setContentView(R.layout.layout_warning);
					TextView warnningMsg = (TextView)findViewById(R.id.warnningMessage);
					warnningMsg.setText("You have not done any payments for last 6 months.");

				}

			} catch (InterruptedException | ExecutionException e1) {
				// Only the two checked exceptions thrown by get() reach this dialog; failures
				// inside the task show up as its toast instead.
				Utility.showErrorDialog("Error Connecting to Server", context);
			}
			break;
			
			case 15:

				
				// E-bill download: a blocking call reports whether a bill was saved, a PDF viewer
				// is then opened for it, and the screen finishes whatever the outcome.
				String mobileNumber5 = (String) GlobalVariableManager.getInstance().get("selected_account");

				try{

					final boolean isAvailable = new AsyncTask<String, Void, Boolean>() {

						String error =null;

						@Override
						protected Boolean doInBackground(String ...params) {
							boolean isAvailable = false;
							try {

								isAvailable = Utility.downloadEbill(context,params[0]);

							} catch (SelfcareError e) {
								error = e.getMessage();
								e.printStackTrace();
							}
							return isAvailable;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if(error != null){
								Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							}else if(!result){
								Toast.makeText(context, "Unable to download E-Bill.", Toast.LENGTH_LONG).show();
							}

						}
					}.execute(mobileNumber5).get();

					if(isAvailable){

						// The name is the current year and month as yyyy-MM followed by a fixed
						// suffix, so it changes every calendar month.
						String billName = new SimpleDateFormat("yyyy-MM").format(Calendar.getInstance().getTime()) + "_evvatec_ebill.pdf" ; 

						Toast.makeText(context, "Downloaded E-Bill is saved with the file name '" + 
								billName + "'.", Toast.LENGTH_LONG).show();
						
						// The file is looked up at the root of external storage under that rebuilt
						// name.
						File bill = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + billName);
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.fromFile(bill));
						intent.setDataAndType(Uri.fromFile(bill), "application/pdf");
						startActivity(intent);

					}
				}catch(Exception e){

					// startActivity throws ActivityNotFoundException when no installed app handles
					// application/pdf; that case gets a message of its own instead of the server
					// error.
					if(e instanceof ActivityNotFoundException){

						Toast.makeText(context, "Your device has no PDF reader installed to open the E-Bill.", Toast.LENGTH_LONG).show();
					}else{
						Utility.showErrorDialog("Error Connecting to Server", context);
					}

				}
				// Placed after the try, so the screen closes after a success, a failure or a
				// missing viewer alike.
				finish();

				break;
				
	
			case 16://eBill Activation
				
				// E-bill settings: it loads the current status, then lets the user switch e-bill
				// on or off, choose a summary or detailed bill and give an email, and saves
				// through changeEbillInfo.
				setContentView(R.layout.layout_ebill_activation);

				final String mobileNumber6 = (String) GlobalVariableManager.getInstance().get("selected_account");

				try {
					
					Map<String, Object> ebillVals = new AsyncTask<String, Void, Map<String, Object>>() {
						
						String error = null;
						
						protected Map<String, Object> doInBackground(String ...params) {
							Map<String, Object> resp = null;
							try {
								resp = Utility.getEbillInfo(context, params[0]);
							} catch (SelfcareError e) {
								error = e.getMessage();
								e.printStackTrace();
							}
							return resp;
						}
						
						@Override
						protected void onPostExecute(Map<String, Object> result) {
							if(error != null){
								Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							}
						}
						
					}.execute(mobileNumber6).get();
					
					final Button saveButton = (Button)findViewById(R.id.saveEbillSettings);
					final LinearLayout line1 = (LinearLayout)findViewById(R.id.emailLine);
					final LinearLayout line2 = (LinearLayout)findViewById(R.id.typeLine);
					final CheckBox ebilState = (CheckBox)findViewById(R.id.ebillStateCheckBox);
					final EditText ebillDefaultMail = (EditText)findViewById(R.id.emailForEbill);
					TextView ebillStatus = (TextView)findViewById(R.id.ebillStatusText);
					// The screen shows Inactive in red by default; only a non-null fetch result
					// with status true switches it to Active.
					ebillStatus.setText("Inactive");
					ebillStatus.setTextColor(Color.RED);
					
					Spinner ebillType = (Spinner)findViewById(R.id.ebillType);
					// Position 0 corresponds to type 1 and position 1 to type 2, matching the save
					// handler and the load switch below.
					String ebillTypes[] = {"Summary Bill","Detailed Bill"};
					ArrayAdapter<String> ebillTypesAdaptor = new ArrayAdapter<String>(context, R.layout.evvatec_spinner_item, ebillTypes);
					ebillTypesAdaptor.setDropDownViewResource(R.layout.evvatec_spinner_item);
					ebillTypesAdaptor.setNotifyOnChange(true);
					ebillType.setAdapter(ebillTypesAdaptor);

					ebilState.setButtonDrawable(R.drawable.check_box_layout);
					
					ebilState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

							// The email and type rows are shown only while e-bill is checked;
							// INVISIBLE hides them but keeps their space in the layout.
							if(isChecked){

								line1.setVisibility(View.VISIBLE);
								line2.setVisibility(View.VISIBLE);

							}else{

								line1.setVisibility(View.INVISIBLE);
								line2.setVisibility(View.INVISIBLE);
							}

						}
					});
					
					saveButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							// request 0 means disable and 1 means enable; type is 1 for the first
							// spinner entry and 2 for any other entry.
							int request = 0;
							int type = 1;	
							
							try{

								if(ebilState.isChecked()) request = 1;
								
								if(ebillType.getSelectedItemPosition()!=0) type=2;	

								String email = ebillDefaultMail.getText().toString();
								final String mobileNumber = (String) GlobalVariableManager.getInstance().get("selected_account");

								if(ebilState.isChecked()){

									// The email is validated only when enabling; checkFields
									// returns an empty string for valid input and an error message
									// otherwise.
									String validateError = Utility.checkFields(email, Utility.EMAIL_TYPE);

									if(!validateError.isEmpty()){
										Toast.makeText(context, validateError, Toast.LENGTH_LONG).show();
										return;
									}
								}

								String message = new AsyncTask<String, Void, String>() {

									String error = null; 
									
									protected String doInBackground(String ...params) {
										String response = null;
										try {
											// The task runs with mobile, email, request and type,
											// and these are passed as params 0, 1, 3 and 2, so
											// type is given before request.
											response = Utility.changeEbillInfo(context,params[0],params[1],params[3],params[2]);
										} catch (SelfcareError e) {
											error = e.getMessage();
											e.printStackTrace();
										}
										return response;
									}
									
									@Override
									protected void onPostExecute(String result) {
										if(error != null){
											Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
										}
									}
									
								}.execute(mobileNumber,email,Integer.toString(request),Integer.toString(type)).get();

								// Only a non-blank server message is toasted; trim() means a blank
								// reply shows nothing.
								if(!(message.trim().isEmpty())){
									Toast.makeText(context, message, Toast.LENGTH_LONG).show();
								}


							}catch(Exception e){
								Utility.showErrorDialog("Error Connecting to Server", context);
								e.printStackTrace();
							}
							
							

						}
					});
					
					// The listener was installed above, so setChecked here fires onCheckedChanged
					// when it changes the box, and the email and type rows then match the loaded
					// status.
					if(ebillVals != null){
						
						Boolean isActive = (Boolean)ebillVals.get("ebillStatus");
						ebilState.setChecked(isActive);
						
						if(isActive){

							ebillStatus.setText("Active");
							ebillStatus.setTextColor(Color.GREEN);

							ebillDefaultMail.setText(ebillVals.get("ebillEmail").toString());

							// ebillType is unboxed from the map: 1 selects position 0, 2 selects
							// position 1, and any other value keeps the default selection.
							switch((int)ebillVals.get("ebillType")){

							case 1:
								ebillType.setSelection(0);
								break;

							case 2:
								ebillType.setSelection(1);
								break;
								
							default:
								break;
							}

						}
						
					}

				} catch (Exception e1) {
					Utility.showErrorDialog("Error Connecting to Server",context);
					e1.printStackTrace();
				}
				
				break;
			
				case 17://Pay bill via Card
					
					// Card payment: it prefills the package and the payable amount, validates the
					// amount entered, then asks for the payment form fields and opens the gateway
					// page in a browser.
					final String mobileNumber7 = (String) GlobalVariableManager.getInstance().get("selected_account");
					setContentView(R.layout.layout_pay_by_card);
					try {
						
						Map<String, String> values = new AsyncTask<String, Void, Map<String,  String>>() {

							String error = null;
							
							@Override
							protected Map<String, String> doInBackground(String ...params) {
								
								Map<String, String> values = null;
								
								try {
									
									values = Utility.getOnlinePaymentDetails(context, params[0]);
									
								} catch (SelfcareError e) {

									error = e.getMessage();
									e.printStackTrace();
								}
								
								return values;
								
							}
							
							@Override
							protected void onPostExecute(Map<String, String> result) {
								
								if(error != null){
									Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
								}
							}
							
						}.execute(mobileNumber7).get();
						
						if(values != null){
							
							final Button payNowBtn = (Button)findViewById(R.id.payBtnId);
							final EditText payingAmnt = (EditText)findViewById(R.id.payByCardAmount);
							TextView payersNumber = (TextView)findViewById(R.id.payMobileNum);
							TextView payersPkg = (TextView)findViewById(R.id.payPkg);
							
							final String pkgName = values.get("Package Name");
							
							
							payersPkg.setText(pkgName);
							payersNumber.setText(mobileNumber7);
							payingAmnt.setText(values.get("Payable Value"));
							
							payNowBtn.setOnClickListener(new View.OnClickListener() {

								
								@Override
								public void onClick(View v) {
							
										
										String amount = payingAmnt.getText().toString();
										
										// With CURRUNCY_TYPE, checkFields returns an error message
										// or an empty string; the number is parsed only after the
										// format has passed.
										String amntMsg = Utility.checkFields(amount, Utility.CURRUNCY_TYPE);
										
										if(!amntMsg.isEmpty()){
											
											Utility.showErrorDialog(amntMsg, context);
											
										}else if(Double.parseDouble(amount) <= 0.0){
											
											// An amount such as 0.00 can pass the format check,
											// and this branch rejects it.
											Toast.makeText(context, "Please enter amount greater than Rs 0.00", Toast.LENGTH_LONG).show();
											
										}else{
											
											String mobileNo = (String) GlobalVariableManager.getInstance().get("selected_account");
											
											try {
												
												Map<String, String> retMap = new AsyncTask<String, Void, Map<String, String>>() {

													String error = null;
													
													@Override
													protected Map<String, String> doInBackground(String ...params) {
														
														Map<String, String> retMap = null;
														
														try {
															// The task runs with mobile, package and amount in
															// that order, and all three are passed straight
															// through as params 0, 1 and 2.
															retMap = Utility.getParaStringForOnlinePayment(context,params[0],params[1],params[2]);
														} catch (SelfcareError e) {
															error = e.getMessage();
															e.printStackTrace();
														}
														return retMap;
													}
													
													@Override
													protected void onPostExecute(Map<String, String> result) {
														if(error!=null){
															Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
														}
													}
													
												}.execute(mobileNo,pkgName,amount).get();
												
												// An empty map starts nothing and shows no message,
												// so the form stays open for another try.
												if(retMap.size()>0){
													
													List<NameValuePair> nameVals = new ArrayList<NameValuePair>();
													
													Set<String> keySet = retMap.keySet();
													
													for(String key : keySet){
														
														nameVals.add(new BasicNameValuePair(key,retMap.get(key)));
														
													}
													
													// Each returned key and value becomes a form pair,
													// encoded in the map's iteration order; for example,
													// pairs a=1 and b="x y" give a=1&b=x+y.
													String params = Utility.getStringFromInputStream(new UrlEncodedFormEntity(nameVals).getContent());
													
													// The encoded pairs go after the '?' of the gateway
													// page address, and the page is opened with
													// ACTION_VIEW.
													String url = MessageFormat.format("https://selfcare.operator.example/MPGateway/pay/index.jsp?{0}", params);
													
													Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
													
													startActivity(browserIntent);
													
													Toast.makeText(context, "You will be redirected to payment gateway website in order to complete the transaction.", Toast.LENGTH_LONG).show();
													// The screen finishes only after the browser is
													// launched; the payment itself completes outside
													// this app.
													finish();
													
												}
												
												
											} catch (Exception e) {
											
												Toast.makeText(context, "Error in provided values for the payment form. Payment has not initiated.", Toast.LENGTH_LONG).show();
												e.printStackTrace();
											}
											
										}
										
									
								}
							});
							
						}
						
					} catch (Exception e1) {
						Utility.showErrorDialog("Error Connecting to Server",context);
						e1.printStackTrace();
					}
					
					break;
					
			case 18://Pay via mCash
				
				
				// PIN payment: it uses the same prefill as theme 17, then checks the amount
				// format, a minimum of 20.00 and the PIN before calling payByMCash.
				final String mobileNumber8 = (String) GlobalVariableManager.getInstance().get("selected_account");
				setContentView(R.layout.layout_pay_by_mcash);
				
				try{
					
					Map<String, String> values = new AsyncTask<String, Void, Map<String,  String>>() {

						String error = null;
						
						@Override
						protected Map<String, String> doInBackground(String ...params) {
							
							Map<String, String> values = null;
							
							try {
								
								values = Utility.getOnlinePaymentDetails(context, params[0]);
								
							} catch (SelfcareError e) {

								error = e.getMessage();
								e.printStackTrace();
							}
							
							return values;
							
						}
						
						@Override
						protected void onPostExecute(Map<String, String> result) {
							
							if(error != null){
								Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							}
						}
						
					}.execute(mobileNumber8).get();
					
					if(values != null){
						
						Button payButton = (Button)findViewById(R.id.payMcashBtnId);
						final EditText amount = (EditText)findViewById(R.id.payBymCashAmount);
						final EditText pin = (EditText)findViewById(R.id.payByMcashPinNo);
						final TextView pkgName = (TextView)findViewById(R.id.paymCashPkg);
						final TextView mobileTxt = (TextView)findViewById(R.id.paymCashMobile);
						
						pkgName.setText(values.get("Package Name"));
						mobileTxt.setText(mobileNumber8);
						
						amount.setText(values.get("Payable Value"));
						
						payButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								String pinTxt = pin.getText().toString();
								String amntTxt = amount.getText().toString();
								
								String ammountValid = Utility.checkFields(amntTxt, Utility.CURRUNCY_TYPE);
								
								if(!ammountValid.isEmpty()){
									
									Toast.makeText(context, ammountValid, Toast.LENGTH_LONG).show();
									
								}else if(Double.parseDouble(amntTxt)<20.00){
									
									Toast.makeText(context, "The minimum mCash transaction amount is Rs. 20.00", Toast.LENGTH_LONG).show();
									
								}else{
									
									// The PIN is checked only once the amount passes; for example,
									// 15.00 with a bad PIN reports the amount minimum first.
									String pinValid = Utility.checkFields(pinTxt, Utility.PIN_TYPE);
									
									if(!pinValid.isEmpty()){
										
										Utility.showErrorDialog(pinValid, context);
										
									}else{
										
										try {
											
											String success = new AsyncTask<String, Void, String>() {

												String error = null;
												
												@Override
												protected String doInBackground(String ...params) {
													
													// Starts empty, so a failure returns an empty
													// string, which the caller treats as no response and
													// shows no dialog.
													String returnVal = "";
													
													try {
														// The task runs with mobile, amount and PIN, and
														// these are passed as params 0, 2 and 1, so the PIN
														// comes before the amount in the call.
														returnVal = Utility.payByMCash(context,params[0],params[2],params[1]);
													} catch (SelfcareError e) {
														error = e.getMessage();
														e.printStackTrace();
													}
													
													return returnVal;
													
												}
												
												@Override
												protected void onPostExecute(String result) {
													if(error != null){

														Toast.makeText(context, error, Toast.LENGTH_LONG).show();
													}
												}
												
											}.execute(mobileTxt.getText().toString(),amntTxt,pinTxt).get();
											
											if(!success.isEmpty()){
												
												AlertDialog.Builder builder = new AlertDialog.Builder(context);
												
												builder.setTitle("mCash Response")
												.setMessage(success)
												.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog,int which) {
														
														dialog.cancel();
														// Acknowledging the response dialog also closes this
														// payment screen.
														finish();
													}
												});
												
												AlertDialog alertDialog = builder.create();
												alertDialog.show();
												
											}
										
										} catch (Exception e) {
											Utility.showErrorDialog("Error Connecting to Server", context);
											e.printStackTrace();
										}
										
									}
									
								}
								
								
								
							}
						});
						
					}
					
					
				} catch (Exception e1) {
					Utility.showErrorDialog("Error Connecting to Server",context);
					e1.printStackTrace();
				}
				
				break;
				
			case 19:
				
				// Billing address edit: the current values are shown as hints, not text, so an
				// empty field on save means the current value is kept.
				setContentView(R.layout.layout_edit_billing_address);

				final EditText addressLine1 = (EditText)findViewById(R.id.editBillAddressl1);
				final EditText addressLine2 = (EditText)findViewById(R.id.editBillAddressl2);
				final EditText addressLine3 = (EditText)findViewById(R.id.editBillAddressl3);
				final EditText cityLine = (EditText)findViewById(R.id.editBillCity);
				final Spinner district = (Spinner)findViewById(R.id.editBillDistrict);
				final Button saveBill = (Button)findViewById(R.id.saveBillAddressBtn);

				ArrayAdapter<String> editBillAddressAdapter = new ArrayAdapter<String>(context, R.layout.evvatec_spinner_item,getResources().getStringArray(R.array.billDistrictNames));

				editBillAddressAdapter.setDropDownViewResource(R.layout.evvatec_spinner_item);
				editBillAddressAdapter.setNotifyOnChange(true);
				district.setAdapter(editBillAddressAdapter);

				try {
					
					Map<String, String> addressVals = new AsyncTask<String,Void,Map<String,String>>() {
						
						String error = null;
						
						protected Map<String, String> doInBackground(String ...params) {
							Map<String, String> addressVals = null;
							try {
								addressVals = Utility.getCurrentEbillInfo(context,params[0]);
							} catch (SelfcareError e) {
								error = e.getMessage();
								e.printStackTrace();
							}
							return addressVals;
						}
						
						@Override
						protected void onPostExecute(Map<String, String> result) {
							if(error != null){
								Toast.makeText(context, error, Toast.LENGTH_LONG).show();
							}
						}
						
					}.execute(GlobalVariableManager.getInstance().get("selected_account").toString()).get();

					String add1 = addressVals.get("addressLine1");

					// A value equal to the text "null" leaves that field without a hint, so the
					// save handler then treats the field as having no current value.
					if(add1.compareTo("null")!=0){
						addressLine1.setHint(add1);
					}

					String add2 = addressVals.get("addressLine2");
					if(add2.compareTo("null")!=0){
						addressLine2.setHint(add2);
					}

					String add3 = addressVals.get("addressLine3");
					if(add3.compareTo("null")!=0){
						addressLine3.setHint(add3);
					}

					String city = addressVals.get("city");
					if(city.compareTo("null")!=0){
						cityLine.setHint(city);
					}

					String dCode = addressVals.get("districtCodee");
					if(dCode.compareTo("null")!=0){
						// getDistrictProperty turns the district code into a spinner position held
						// as a string, which is then parsed.
						district.setSelection(Integer.parseInt(Utility.getDistrictProperty(context,dCode)));
					}

				} catch (Exception e1) {
					Utility.showErrorDialog("Error Connecting to Server",context);
					e1.printStackTrace();
				}

				saveBill.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final String mobileNumber = (String) GlobalVariableManager.getInstance().get("selected_account");

						String address1 = addressLine1.getText().toString();
						String address2 = addressLine2.getText().toString();
						String address3 = addressLine3.getText().toString();
						String city = cityLine.getText().toString();

						if((address1.isEmpty()) && (addressLine1.getHint()!=null)){
							address1 = addressLine1.getHint().toString();
						}else if(address1.isEmpty() && addressLine1.getHint()==null){
							Toast.makeText(context, "Address Line 1 should not be empty", Toast.LENGTH_LONG).show();
							return;
						}else if(address1.length()>42){
							Toast.makeText(context, "Address Line 1 exceeds the allowed maximum length", Toast.LENGTH_LONG).show();
							return;
						}
						
						if((address2.isEmpty()) && (addressLine2.getHint()!=null)){
							address2 = addressLine2.getHint().toString();
						}else if(address2.isEmpty() && addressLine2.getHint()==null){
							Toast.makeText(context, "Address Line 2 should not be empty", Toast.LENGTH_LONG).show();
							return;
						}else if(address2.length()>42){
							Toast.makeText(context, "Address Line 2 exceeds the allowed maximum length", Toast.LENGTH_LONG).show();
							return;
						}
						
						if((address3.isEmpty()) && (addressLine3.getHint()!=null)){
							address3 = addressLine3.getHint().toString();
						}else if(address3.length()>42){
							Toast.makeText(context, "Address Line 3 exceeds the allowed maximum length", Toast.LENGTH_LONG).show();
							return;
						}
						
						if((city.isEmpty()) && (cityLine.getHint()!=null)){
							city = cityLine.getHint().toString();
						}else if(city.isEmpty() && cityLine.getHint()==null){
							Toast.makeText(context, "City field should not be empty", Toast.LENGTH_LONG).show();
							return;
						}else if(city.length()>20){
							Toast.makeText(context, "City field exceeds the allowed maximum length", Toast.LENGTH_LONG).show();
							return;
						}else{
							
							// Typed city text must be made only of letters, digits, hyphens and
							// spaces; a city taken from the hint skips this check.
							Matcher m = Pattern.compile("^[A-Za-z0-9- ]+$").matcher(city);
							
							if(!m.find()){
								
								Toast.makeText(context, "City field contains illegal characters", Toast.LENGTH_LONG).show();
								return;
								
							}
							
						}
						
						try {

							String[] resp = new AsyncTask<String, Void,String[]>() {

								String error = null;
								
								@Override
								protected String[] doInBackground(String ...params) {
									
									String[] resp = null;
									
									try {
										
										// The task runs with mobile, three address lines, city and
										// district, and updateBillAddress receives district before
										// city (params 5 then 4).
										resp = Utility.updateBillAddress(context,params[0],params[1],params[2],params[3],params[5],params[4]);
										
									} catch (SelfcareError e) {
										error = e.getMessage();
										e.printStackTrace();
									}
									return resp;	
								}
								
								@Override
								protected void onPostExecute(String[] result) {
									if(error != null){
										Toast.makeText(context, error, Toast.LENGTH_LONG).show();
									}
								}
								
							}.execute(mobileNumber,address1,address2,address3,city,district.getSelectedItem().toString()).get();
							
							// resp[0] is the message to show and resp[1] a boolean string that
							// marks success.
							Toast.makeText(context,resp[0],Toast.LENGTH_LONG).show();

							// On success, the typed values become the new hints, so a later save
							// with empty fields sends them again; the typed text itself is not
							// cleared.
							if(Boolean.parseBoolean(resp[1])){

								if(!addressLine1.getText().toString().isEmpty()){
									addressLine1.setHint(addressLine1.getText());
								}
								
								if(!addressLine2.getText().toString().isEmpty()){
									addressLine2.setHint(addressLine2.getText());
								}
								
								if(!addressLine3.getText().toString().isEmpty()){
									addressLine3.setHint(addressLine3.getText());
								}
								
								if(!cityLine.getText().toString().isEmpty()){
									cityLine.setHint(cityLine.getText());
								}
								
							}

						}catch(Exception e){
							
							Utility.showErrorDialog("Error Connecting to Server",context);
							e.printStackTrace();
						}

					}
				});

				break;
				
			case 20:
				
				// Password change for the logged-in userName; the fields are checked in order and
				// only the first problem is reported.
				setContentView(R.layout.layout_change_pwd);

				final EditText oldPwd = (EditText)findViewById(R.id.changePwdOld);
				final EditText newPwd = (EditText)findViewById(R.id.changePwdNew);
				final EditText retypePwd = (EditText)findViewById(R.id.changePwdRetype);
				Button changePwdBtn = (Button)findViewById(R.id.changePwdBtn);

				changePwdBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String userName = (String) GlobalVariableManager.getInstance().get("userName");

						String oldPwdTxt = oldPwd.getText().toString();
						String passwordTxt = newPwd.getText().toString();
						String retPasswordTxt = retypePwd.getText().toString();

						if(oldPwdTxt.isEmpty()){

							Toast.makeText(context,"'Old password' field should not be empty.", Toast.LENGTH_LONG).show();

						}else if(passwordTxt.isEmpty()){

							Toast.makeText(context,"'New Password' field should not be empty.", Toast.LENGTH_LONG).show();

						}else if(!(Pattern.compile("^[\\S]{5,18}$").matcher(passwordTxt).find())){

							Toast.makeText(context,"'New Password' length should be greater than 4 but not exceed 18 characters.", Toast.LENGTH_LONG).show();

						}else if(retPasswordTxt.isEmpty()){

							Toast.makeText(context,"'Retype Password' field should not be empty.", Toast.LENGTH_LONG).show();

						}else if(retPasswordTxt.compareTo(passwordTxt)!=0){

							Toast.makeText(context, "'Retype Password' should match 'New Password'.", Toast.LENGTH_LONG).show();

						}else{

							try {

								String resp = new AsyncTask<String,Void,String>() {

									String error = null;
									
									protected String doInBackground(String ...params) {

										String resp = null;
										try {
											// Any Exception is caught in the background, so a
											// failure leaves resp null and the message goes to the
											// toast in onPostExecute.
											resp = Utility.changePassword(context,params[0],params[1],params[2],params[3]);
										} catch (Exception e) {
											error = e.getMessage();
										}
										return resp;
									}

									protected void onPostExecute(String result) {

										if(error != null){
											Toast.makeText(context,error, Toast.LENGTH_LONG).show();
										}
									}
								}.execute(userName,oldPwdTxt,passwordTxt,retPasswordTxt).get();

								if(!resp.isEmpty()){

									Toast.makeText(context, resp, Toast.LENGTH_LONG).show();

								}

							} catch (Exception e) {

								Utility.showErrorDialog("Error Connecting to Server",context);
								e.printStackTrace();

							} 
						}

					}
				});

				break;
				
			case 21:
				
				// Profile edit: the current first name, last name, email and landline become
				// hints; the save handler fills empty fields from those hints and validates typed
				// values.
				setContentView(R.layout.layout_user_update);

				final EditText firstName = (EditText)findViewById(R.id.userUpdateFName);
				EditText lastName = (EditText)findViewById(R.id.userUpdateLName);
				final EditText email = (EditText)findViewById(R.id.userUpdateEmail);
				final EditText landNumber = (EditText)findViewById(R.id.userUpdateLand);

				try {

					Map<String,String> userInfo = new AsyncTask<String, Void, Map<String, String>>() {

						String error = null;
						
						protected Map<String, String> doInBackground(String ...params) {

							Map<String, String> retVal = null;

							try {
								retVal = Utility.getUserInfo(context,params[0]);
							} catch (SelfcareError e) {
								error = e.getMessage();
							}
							
							return retVal;
						}
						
						@Override
						protected void onPostExecute(Map<String, String> result) {
							
							if(error != null){
								Toast.makeText(context, error, Toast.LENGTH_LONG).show();
							}
							
						}
						
					}.execute(GlobalVariableManager.getInstance().get("userName").toString()).get();

					// A failed fetch leaves userInfo null; the get calls here then throw and lead
					// to the generic error dialog, leaving the hints unset.
					firstName.setHint(userInfo.get("firstName"));
					lastName.setHint(userInfo.get("lastName"));
					email.setHint(userInfo.get("email"));
					landNumber.setHint(userInfo.get("landNumber"));

					
				} catch (Exception e1) {
					Utility.showErrorDialog("Error Connecting to Server",context);
				}

				Button updaetButton = (Button)findViewById(R.id.updateUserButton);

				updaetButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String landTxt = landNumber.getText().toString();
						String emailTxt = email.getText().toString();
						String fName = firstName.getText().toString();
						String lName = lastName.getText().toString();

						// For each name, an empty field with a hint reuses the hint and skips the
						// length and character checks, while typed text may have at most 25
						// characters.
						if((fName.isEmpty()) && (firstName.getHint()!=null)) {

							fName = (String) firstName.getHint();

						}else if(fName.isEmpty()){

							Toast.makeText(context, "'First Name' should not be empty.", Toast.LENGTH_LONG).show();	
							return;

						}else if(firstName.length()>25){

							Toast.makeText(context, "'First Name' exceeds the allowed maximum character limit.", Toast.LENGTH_LONG).show();
							return;

						}else{
							
							// Any match of Utility's specialCharPattern rejects the name.
							java.util.regex.Matcher m = Utility.specialCharPattern.matcher(fName);
							
							if(m.find()){
								
								Toast.makeText(context, "'First Name' should not include any special or numeric characters.", Toast.LENGTH_LONG).show();								
								return;
								
							}
							
						}
						
						if((lName.isEmpty()) && (lastName.getHint()!=null)) {

							lName = (String) lastName.getHint();

						}else if(lName.isEmpty()){

							Toast.makeText(context, "'Last Name' should not be empty.", Toast.LENGTH_LONG).show();	
							return;

						}else if(lastName.length()>25){

							Toast.makeText(context, "'Last Name' exceeds the allowed maximum character limit.", Toast.LENGTH_LONG).show();
							return;

						}else{
							
							java.util.regex.Matcher m = Utility.specialCharPattern.matcher(lName);
							
							if(m.find()){

								Toast.makeText(context, "'Last Name' should not include any special or numeric characters.", Toast.LENGTH_LONG).show();								
								return;
								
							}
							
						}
						
						
						// An empty email with a hint reuses the hint; any other value, including
						// an empty one with no hint, goes through checkFields.
						if((emailTxt.isEmpty()) && (email.getHint()!=null)) {

							emailTxt = email.getHint().toString();

						}else{

							String emailError = Utility.checkFields(emailTxt, Utility.EMAIL_TYPE);

							if(!emailError.isEmpty()){

								Toast.makeText(context, emailError, Toast.LENGTH_LONG).show();
								return;


							}
							
						}


						if((landTxt.isEmpty()) && (landNumber.getHint()!=null)){

							landTxt = landNumber.getHint().toString();

						}else{

							// A typed landline must be exactly ten digits: ten digits pass, and
							// nine digits or any letter fail.
							if(!(Pattern.compile("^[0-9]{10}$").matcher(landTxt).find())){
								Toast.makeText(context, "Contact No should contain 10 digits.", Toast.LENGTH_LONG).show();
								return;
							}

						}

						// All four values are sent, whether they were typed or taken from hints.
						Map<String, String> params = new HashMap<String,String>();

						params.put("email",emailTxt);
						params.put("landNumber",landTxt);
						params.put("firstName",fName);
						params.put("lastName",lName);

						try {

							String[] message = new AsyncTask<Map<String,String>,Void,String[]>() {

								String error = null;
								
								protected String[] doInBackground(Map<String,String> ...params) {

									String[] message = null;

									try {
										message = Utility.updateUser(context,params[0]);
									} catch (SelfcareError e) {
										error = e.getMessage();
									}
									
									return message;
								}
								
								@Override
								protected void onPostExecute(String[] result) {
									
									if(error != null){
										Toast.makeText(context, error, Toast.LENGTH_LONG).show();
									}
								}
								
							}.execute(params).get();

							Toast.makeText(context,message[0], Toast.LENGTH_LONG).show();

							// On success only the email and landline hints are refreshed from
							// typed text; the name hints stay as they were loaded.
							if(Boolean.parseBoolean(message[1])){

								if(!email.getText().toString().isEmpty()){
									
									email.setHint(email.getText());
									
								}

								if(!landNumber.getText().toString().isEmpty()){
									
									landNumber.setHint(landNumber.getText());
									
								}

							}

						} catch (Exception e) {
							
							Utility.showErrorDialog("Error Connecting to Server",context);
							e.printStackTrace();
							
						}

					}
				});

				break;

			case 22:
				//Prepaid balance

				setContentView(R.layout.activity_layer_list);
				// Prepaid balance, shown the same way as theme 8 but fetched with
				// getPrepaidBalance.
				optionList = (ListView)findViewById(R.id.option_list_viewer);

				String mobileNumber9 = GlobalVariableManager.getInstance().get("selected_account").toString();

				try{

					Map<String, String> json = new AsyncTask<String, Void, Map<String, String>>() {

						String error = null;

						@Override
						protected Map<String, String> doInBackground(String... params) {

							String mobileNum = params[0];

							Map<String, String> map = null;

							try{
								map = Utility.getPrepaidBalance(context,mobileNum);
							}catch(SelfcareError e){
								error  = e.getMessage();
								e.printStackTrace();
							}

							return map;
						}

						@Override
						protected void onPostExecute(Map<String, String> result) {
							if(error != null){
								Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute(mobileNumber9).get();

					PackageInfoAdapter padapt = new PackageInfoAdapter(context, json);
					optionList.setAdapter(padapt);


				}catch(Exception e){
					Utility.showErrorDialog("Error Connecting to Server", context);
					e.printStackTrace();
				}

				break;

			case 23:
				//Prepaid activation
				
				setContentView(R.layout.layout_prepaid_act);
				
				// Prepaid activation: the spinner lists package labels, and after a confirm dialog
				// the label's code is sent to activatePrepaidPackages.
				Button activateBtn = (Button)findViewById(R.id.prepaidActBtnId);
				final Spinner packageType = (Spinner)findViewById(R.id.prepaidActSpinner);
				
				final Map<String, String> prepaidCodes = new HashMap<>();
				
				prepaidCodes.put("Internet Chooti","D3");
				prepaidCodes.put("3 day internet","D24");
				prepaidCodes.put("7 day internet","D39");
				prepaidCodes.put("21 day internet","D89");
				prepaidCodes.put("D279","D279");
				prepaidCodes.put("D399","D399");
				prepaidCodes.put("D699","D699");
				prepaidCodes.put("D999","D999");
				prepaidCodes.put("D1999","D1999");
				
				// The spinner order follows the HashMap's key order, not the order of the puts
				// above.
				String[] keyArray = new String[prepaidCodes.size()];
				prepaidCodes.keySet().toArray(keyArray);
				
				ArrayAdapter<String> pkgNameAdptr = new ArrayAdapter<>(context, R.layout.evvatec_spinner_item, keyArray);
				
				pkgNameAdptr.setDropDownViewResource(R.layout.evvatec_spinner_item);
				pkgNameAdptr.setNotifyOnChange(true);
				packageType.setAdapter(pkgNameAdptr);
				
				activateBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("Confirm Package Activation");
						builder.setMessage("You are requesting to activate a new package. "
								+ "Do you want to continue?");
						builder.setPositiveButton("Activate", new DialogInterface.OnClickListener() {
							 
							  @Override
							  public void onClick(DialogInterface dialog, int which) {
							    dialog.dismiss();
							    
							    // A new loader is made on each confirm; its dismissal happens in
							    // onPostExecute, which runs after this handler returns.
							    loader = new ProgressDialog(context);
								loader.setMessage("Requesting package activation...");
								// The selected label is looked up in prepaidCodes; for example, "3
								// day internet" sends D24.
								String packageCode = prepaidCodes.get(packageType.getSelectedItem().toString());
								
								String mobileNumber = GlobalVariableManager.getInstance().get("selected_account").toString();
								
								try{
									
									loader.show();
									
									String message = new AsyncTask<String, Void, String>() {
										
										String error = null;
										
										protected String doInBackground(String ...params) {
											String message = null;
											try{
												message = Utility.activatePrepaidPackages(context,params[0],params[1]);
											}catch(SelfcareError e){
												error = e.getMessage();
												e.printStackTrace();
											}
											
											return message;
										}
										
										protected void onPostExecute(String s) {
											
											if(loader.isShowing())
												loader.dismiss();
											
											if(error != null){
												Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
											}
										}
									}.execute(mobileNumber,packageCode).get();

									Toast.makeText(context, message, Toast.LENGTH_LONG ).show();

								}catch(Exception e){
									Utility.showErrorDialog("Error Connecting to Server",context);
									e.printStackTrace();
								}
							  }
							});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							 
							  @Override
							  public void onClick(DialogInterface dialog, int which) {
							    dialog.dismiss();
							  }
							});
						builder.show();
						
					}

				});
				
				break;

			default :

				// Reached by any theme not handled above, including the -1 that onCreate uses when
				// the extra is missing.
				Toast.makeText(context,
						"Dear customer, the feature you request is still under development and will be available soon.",
						Toast.LENGTH_LONG).show();

				finish();

				break;

		}
		
		// Only layouts that contain a mainView view get the swipe-to-close gesture.
		View root = findViewById(R.id.mainView);
		
		if(root != null){

		root.setOnTouchListener(new OnSwipeTouchListner(context) {                
			
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// Hands each touch to the gesture detector held by OnSwipeTouchListner; a left
					// swipe calls onSwipeLeft, which finishes this screen.
					return gestureDitector.onTouchEvent(event);            
				}

				public void onSwipeLeft() {

					finish();

				}                        
			});

		}

	}
	
	/**
	 * Styles the support action bar. On Honeycomb and later it turns off the up affordance and
	 * turns on the title. On every version it sets the background colour and shows parentName as
	 * grey text built with Html.fromHtml.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar(String parentName) {
		// Make sure we're running on Honeycomb or higher to use ActionBar APIs
		
		ActionBar bar = getSupportActionBar();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowTitleEnabled(true);

		}
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.info_form_bg)));
		// Html.fromHtml turns the font tag into a coloured span; for example, "Devices" shows as
		// grey "Devices".
		bar.setTitle(Html.fromHtml("<font color='#666666'>"+parentName+"</font>"));
	}

	/**
	 * Maps a top-level menu name to the id of its header icon button, using an exact,
	 * case-sensitive match; the last two names share the same id, and any other name gives 0.
	 */
	private int getParentResourceId(String id){
		int resId = 0;
		
		if(id.compareTo("My Account") == 0){
			resId = R.id.l11;

		}else if(id.compareTo("What's New") == 0){
			resId = R.id.l12;

		}else if(id.compareTo("Devices") == 0){
			resId = R.id.l13;

		}else if(id.compareTo("Contact Us") == 0){
			resId = R.id.l14;

		}else if(id.compareTo("Feature Activation") == 0){
			resId = R.id.l15;

		}else if(id.compareTo("Evvatec TV") == 0){
			resId = R.id.l16;

		}else if(id.compareTo("Account Settings") == 0){
			resId = R.id.l16;
		}
		
		return  resId;
		
	}
	
	/**
	 * Uses the same name table to return the row background for theme 1; Contact Us gives a colour
	 * resource and the other entries give drawables. It returns 0 for unmatched names, which makes
	 * theme 1 fall back to gp_color_code.
	 */
	private int getParentResourceDrawableId(String id){
		
		int resId = 0;
		
		if(id.compareTo("My Account") == 0){
			resId = R.drawable.my_acount_list_item_theme;

		}else if(id.compareTo("What's New") == 0){
			resId = R.drawable.news_feed_list_item_theme;

		}else if(id.compareTo("Devices") == 0){
			resId = R.drawable.devices_list_item_theme;

		}else if(id.compareTo("Contact Us") == 0){
			resId = R.color.contact_us;

		}else if(id.compareTo("Feature Activation") == 0){
			resId = R.drawable.vas_list_item_theme;

		}else if(id.compareTo("Evvatec TV") == 0){
			resId = R.drawable.contact_us_theme;

		}else if(id.compareTo("Account Settings") == 0){
			resId = R.drawable.account_settings_list_item_theme;
		}
		
		
		
		return  resId;
	}
}
