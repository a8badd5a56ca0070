/*
 * Home screen with three buttons, each fetching a layer list through LayerRequestTask with its own
 * code and then opening LevelTwoActivity for that list. The three handlers differ only in the code
 * sent and the title passed on; startActivity packs the list, theme 1 and the title into the
 * intent.
 */
package com.evvatec.selfcare.mobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.evvatec.selfcare.mobile.LevelTwoActivity;
import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.util.LayerRequestTask;
import com.evvatec.selfcare.mobile.util.Utility;

public class HomeFragment extends SherlockFragment {
	private Button myAccount;
	private Button vas;
	private Button accountSettings;
	private View homeView;
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No container means the fragment has no place in the layout, so it returns no view and
		// leaves the buttons unbound.
		if (container == null) {
			return null;
		}
		homeView = inflater.inflate(R.layout.fragment_home, container, false);
		context = homeView.getContext();

		myAccount = (Button) homeView.findViewById(R.id.myAccountBtn);
		myAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The screen opens when the layer list arrives.
					new LayerRequestTask(context) {
						@Override
						protected void onPostExecute(String children) {
							// super.onPostExecute runs first so LayerRequestTask's own completion
							// step happens before navigation.
							super.onPostExecute(children);
							startActivity(children, 1, "My Account");
						}
					}.execute("s11");
				} catch (Exception e) {
					// Only failures while creating or starting the task reach here; errors inside
					// the task's background work run on another thread.
					Utility.showErrorDialog(e.getMessage(), context);
					e.printStackTrace();
				}
			}
		});

		vas = (Button) homeView.findViewById(R.id.vasBtn);
		vas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					new LayerRequestTask(context) {
						@Override
						protected void onPostExecute(String children) {
							super.onPostExecute(children);
							startActivity(children, 1, "Feature Activation");
						}
					}.execute("s15");
				} catch (Exception e) {
					Utility.showErrorDialog(e.getMessage(), context);
					e.printStackTrace();
				}
			}
		});

		accountSettings = (Button) homeView.findViewById(R.id.accountSettingsBtn);
		accountSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					new LayerRequestTask(context) {
						@Override
						protected void onPostExecute(String children) {
							super.onPostExecute(children);
							startActivity(children, 1, "Account Settings");
						}
					}.execute("s16");
				} catch (Exception e) {
					Utility.showErrorDialog(e.getMessage(), context);
					e.printStackTrace();
				}
			}
		});

		return homeView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Private three-argument helper; the call inside resolves to Fragment.startActivity(Intent),
	 * not back to this method.
	 */
	private void startActivity(String layerList, int theme, String parentName) {
		Intent intent = new Intent(context, LevelTwoActivity.class);
		// Extras are keyed by exact strings, so a reader of this intent must use the same
		// spelling, including "children_aragement_layout_theme".
		intent.putExtra("layer_list", layerList);
		intent.putExtra("children_aragement_layout_theme",theme);
		intent.putExtra("parent_activity", parentName);
		startActivity(intent);
	}
}
