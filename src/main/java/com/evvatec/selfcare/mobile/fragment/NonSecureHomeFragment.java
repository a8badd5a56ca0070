/*
 * Builds the home screen shown before login. onCreateView inflates the layout and stores its
 * context in a field that every click handler later reads. It wires buttons that open the login
 * screen, fetch a list from the server on a background task, or launch another app. Fetched lists
 * go through the private three-argument startActivity, which packs the list string, a theme number
 * and a title into an intent for LevelTwoActivity. The banner WebView is sized from the static
 * display metrics of NonSecureServicesActivity and then loaded with generated HTML.
 */
package com.evvatec.selfcare.mobile.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.evvatec.selfcare.mobile.LevelTwoActivity;
import com.evvatec.selfcare.mobile.LoginActivity;
import com.evvatec.selfcare.mobile.NonSecureServicesActivity;
import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.util.LayerRequestTask;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.util.WebUtils;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class NonSecureHomeFragment extends SherlockFragment {

	private Button myEvvatec;
	private Button whtsNew;
	private Button devices;
	private Button evvatecTv;
	private Button contactUs;
	private WebView banner;
	private View homeView;
	/**
	 * Set only in onCreateView from the inflated view, and read by every click handler and by the
	 * intent helper, so it is null until a view has been created.
	 */
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// Currently in a layout without a container, so no reason to
			// create our view.
			return null;
		}

		homeView = inflater.inflate(R.layout.fragment_non_secure, container,
				false);

		context = homeView.getContext();

		banner = (WebView) homeView.findViewById(R.id.add_banner);

		myEvvatec = (Button) homeView.findViewById(R.id.myEvvatecBtn);
		myEvvatec.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					Intent i = new Intent(context, LoginActivity.class);
					startActivity(i);
				} catch (Exception e) {
					Utility.showErrorDialog(
							"Unable to launch 'My Evvatec'.", context);
					e.printStackTrace();
				}
			}
		});

		whtsNew = (Button) homeView.findViewById(R.id.whtsNew);
		whtsNew.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					// Runs the request on a background thread. The error field is written there
					// and read in onPostExecute on the UI thread, which decides between a toast
					// and opening the list.
					new AsyncTask<String, Void, String>() {

						String error = null;

						@Override
						protected String doInBackground(String... params) {
							Map<String, String> param = new HashMap<String, String>();
							String uri = MessageFormat
									.format("https://sc.carrier.example/rest/SelfcareMobile/NonSecure/{0}",
											MessageFormat.format(
													"otherServices/{0}",
													"getNewsItems"));
							// WebUtils reads the target address from the request.url entry of this
							// map.
							param.put("request.url", uri);
							param.put("commonResponse", "test");
							String respString = null;
							HttpResponse resp;
							try {
								resp = WebUtils.sendJsonRequestWithoutToken(
										context, param);
								InputStream is = resp.getEntity().getContent();
								respString = Utility.getStringFromInputStream(is);
							} catch (Exception e) {
								// On any failure, respString stays null and the message is kept,
								// so onPostExecute shows it instead of opening a screen.
								error = e.getMessage();
								e.printStackTrace();
							}
							return respString;
						}

						@Override
						protected void onPostExecute(String children) {
							if (error != null) {
								Toast.makeText(context, error,
										Toast.LENGTH_SHORT).show();

							} else {
								// The raw response text becomes the layer list, and What's New
								// uses theme 13 while Devices and Contact Us use theme 1.
								startActivity(children, 13, "What's New");
							}
						}
					}.execute("");
				} catch (Exception e) {
					Utility.showErrorDialog(e.getMessage(), context);
					e.printStackTrace();
				}
			}
		});

		devices = (Button) homeView.findViewById(R.id.devicesBtn);
		devices.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					// The string passed to LayerRequestTask selects which layer list is fetched.
					// The result becomes the layer_list extra when it arrives.
					new LayerRequestTask(context) {
						@Override
						protected void onPostExecute(String children) {
							// The base task's completion handling runs before the next screen is
							// opened.
							super.onPostExecute(children);
							startActivity(children, 1, "Devices");
						}
					}.execute("l13");
				} catch (Exception e) {
					Utility.showErrorDialog(e.getMessage(), context);
					e.printStackTrace();
				}
			}
		});

		contactUs = (Button) homeView.findViewById(R.id.contactUsBtn);
		contactUs.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					// Same flow as Devices, but it requests l14 and titles the screen Contact Us.
					new LayerRequestTask(context) {
						@Override
						protected void onPostExecute(String children) {
							super.onPostExecute(children);
							startActivity(children, 1, "Contact Us");
						}
					}.execute("l14");
				} catch (Exception e) {
					Utility.showErrorDialog(e.getMessage(), context);
					e.printStackTrace();
				}
			}
		});

		evvatecTv = (Button) homeView.findViewById(R.id.evvatecTvBtn);
		evvatecTv.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					// getLaunchIntentForPackage returns null when the package is not installed.
					// startActivity then throws on the null intent, and the inner catch turns that
					// into the install prompt.
					Intent i = context.getPackageManager()
							.getLaunchIntentForPackage(
									"lk.evvatec.mobiteltv.phone");
					try {
						startActivity(i);
					} catch (Exception e) {
						new AlertDialog.Builder(context)
								.setTitle("Evvatec TV not installed!")
								.setMessage(
										"Do you want to install the Evvatec TV application from Google Play store?")
								.setPositiveButton("YES",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													// The market: link is tried first. If no app handles
													// it, ActivityNotFoundException falls back to the
													// web page for the same package.
													startActivity(new Intent(
															Intent.ACTION_VIEW,
															Uri.parse("market://details?id=lk.evvatec.mobiteltv.phone")));
												} catch (ActivityNotFoundException anfe) {
													startActivity(new Intent(
															Intent.ACTION_VIEW,
															Uri.parse("http://play.google.com/store/apps/details?id=lk.evvatec.mobiteltv.phone")));
												}
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										}).create().show();
					}
				} catch (Exception e) {
					Utility.showErrorDialog(e.getMessage(), context);
					e.printStackTrace();
				}
			}
		});

		// The banner is sized before its content is loaded, so the HTML is laid out at its final
		// height.
		changeWebViewHeight(
				banner,
				NonSecureServicesActivity.metrics);

		String formatedHtml = Utility.getHtmlBanner("https://apps.carrier.example/MyAccountBack/images/madds/add.gif");
		banner.loadData(formatedHtml, "text/html", null);
		banner.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		banner.getSettings().setUseWideViewPort(true);
		banner.getSettings().setLoadWithOverviewMode(true);

		return homeView;
	}

	/**
	 * The three arguments keep this helper apart from Fragment.startActivity(Intent), which it
	 * calls on its last line to do the actual launch.
	 */
	private void startActivity(String layerList, int theme,
			String parent) {
		Intent intent = new Intent(context, LevelTwoActivity.class);
		intent.putExtra("layer_list", layerList);
		intent.putExtra("children_aragement_layout_theme", theme);
		intent.putExtra("parent_activity", parent);
		startActivity(intent);
	}
	
	/**
	 * Picks a fixed pixel height from the screen's density bucket and always fills the parent's
	 * width. For example, DENSITY_HIGH gives 120 px, while densities not listed, such as those
	 * above XXHIGH, fall to the default of 240.
	 */
	private static void changeWebViewHeight(WebView banner, DisplayMetrics metrics) {
		LayoutParams params = banner.getLayoutParams();
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			params.width = LayoutParams.FILL_PARENT;
			params.height = 60;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			params.width = LayoutParams.FILL_PARENT;
			params.height = 90;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			params.width = LayoutParams.FILL_PARENT;
			params.height = 120;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			params.width = LayoutParams.FILL_PARENT;
			params.height = 210;
			break;
		case DisplayMetrics.DENSITY_400:
			params.width = LayoutParams.FILL_PARENT;
			params.height = 225;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			params.width = LayoutParams.FILL_PARENT;
			params.height = 240;
			break;
		default:
			params.width = LayoutParams.FILL_PARENT;
			params.height = 240;
			break;
		}
		// Setting the params again makes the view apply the changed width and height.
		banner.setLayoutParams(params);
	}
}
