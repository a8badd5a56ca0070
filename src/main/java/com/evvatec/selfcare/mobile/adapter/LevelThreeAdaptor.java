/*
 * Shows value-added service options as checkboxes and turns each one on or off on the server for
 * the account stored under "selected_account". The constructor reads the options through
 * Utility.getLayerProperties, then loads an on/off status map, and throws when that map cannot be
 * had. getView sets each checkbox from the map by option id and attaches one shared click
 * listener. Checking a box asks for confirmation before activateVas runs, and unchecking calls
 * deactivateVas at once. Both wait for their background call, then restore the previous state in
 * the map when the reply is null.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.model.LayerProperties;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class LevelThreeAdaptor extends BaseAdapter{

	/**
	 * Maps each option id to whether its service is active. getView unboxes the value for every
	 * option's id, so each id from getLayerProperties needs an entry here.
	 */
	private Map<String,Boolean> optionSettings;
	private ArrayList<LayerProperties> options;
	private Context context;
	/**
	 * Keys of optionSettings in the map's iteration order, filled in the constructor.
	 */
	private String keyArr[];
	
	/**
	 * One listener serves every row; it finds which option was clicked through the LayerProperties
	 * that getView stored in the checkbox tag.
	 */
	private View.OnClickListener clickListner=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final CheckBox checkBox=(CheckBox) v;
			LayerProperties prop=(LayerProperties) checkBox.getTag(R.string.OBJECT_TAG_KEY);


			final String key=prop.getId();
			// The new state is stored before any confirmation or server call; Cancel and a failed
			// call put the old one back.
			optionSettings.put(key, checkBox.isChecked());

			// Only a check needs confirmation; unchecking goes straight to deactivateVas below.
			if(checkBox.isChecked()){
				final AlertDialog.Builder newsConfirm=new AlertDialog.Builder(context);
				newsConfirm.setTitle("Please Confirm Your Selection");
				newsConfirm.setMessage(MessageFormat.format("Do you want to activate {0}?", checkBox.getText().toString()));
				newsConfirm.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Unchecks the box and rewrites the map, so both match the state before
						// the click.
						checkBox.setChecked(false);
						optionSettings.put(key, false);
					}
				});
				newsConfirm.setPositiveButton("Activate", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activateVas(key);
					}
				});
				newsConfirm.create().show();
			}else{
				deactivateVas(key);
			}
		}
	};

	/**
	 * Order matters: context must be set before loadVasStatus, which hands it to the background
	 * call and to any error dialog.
	 */
	public LevelThreeAdaptor(String option,Context context) throws SelfcareError{
		options=Utility.getLayerProperties(option);
		this.context=context;
		loadVasStatus();
		// optionSettings stays null when the status could not be loaded.
		if(optionSettings==null){
			throw new SelfcareError("No service available at the moment");
		}
		// The key array has the same size and order as that map.
		keyArr=new String[optionSettings.size()];
		optionSettings.keySet().toArray(keyArr);
	}

	/**
	 * execute(...).get() blocks the caller until doInBackground returns. resp is therefore the
	 * server reply, or null when Utility.activateVas threw a SelfcareError, whose message is
	 * toasted in onPostExecute.
	 */
	private void activateVas(String id){
		String mobile=(String) GlobalVariableManager.getInstance().get("selected_account");
		try {
			String resp=new AsyncTask<String, Void, String>() {
				String error=null;	
				@Override
				protected String doInBackground(String... params) {
					String resp=null;
					try {
						resp=Utility.activateVas(context, params[0], params[1]);
					} catch (SelfcareError e) {
						error=e.getMessage();
					}
					return resp;
				}
				@Override
				protected void onPostExecute(String result) {
					if(error!=null){
						Toast.makeText(context, error, Toast.LENGTH_LONG).show();	
					}
				}
			}.execute(mobile,id).get();		
			Toast.makeText(context, resp, Toast.LENGTH_LONG).show();	
			// A null reply means the activation did not take effect, so the map goes back to off
			// and notifyDataSetChanged redraws the checkbox from it.
			if(resp==null){
				optionSettings.put(id, false);
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			Utility.showErrorDialog("Error Connecting to Server", context);
			e.printStackTrace();
		}
	}

	/**
	 * Works like activateVas, except that a null reply puts the option back to on.
	 */
	private void deactivateVas(String id){
		String mobile=(String) GlobalVariableManager.getInstance().get("selected_account");
		try {
			String resp=new AsyncTask<String, Void, String>() {
				String error=null;	
				@Override
				protected String doInBackground(String... params) {
					String resp=null;
					try {
						resp=Utility.deactivateVas(context, params[0], params[1]);
					} catch (SelfcareError e) {
						error=e.getMessage();
					}
					return resp;
				}
				@Override
				protected void onPostExecute(String result) {
					if(error!=null){
						Toast.makeText(context, error, Toast.LENGTH_LONG).show();	
					}
				}
			}.execute(mobile,id).get();		
			Toast.makeText(context, resp, Toast.LENGTH_LONG).show();	
			if(resp==null){
				optionSettings.put(id, true);
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			Utility.showErrorDialog("Error Connecting to Server", context);
			e.printStackTrace();
		}
	}

	/**
	 * Fills optionSettings from Utility.getVasStatusLIst for the selected account, waiting on
	 * get(). On a SelfcareError the task returns null, and on a failed wait no assignment happens.
	 * Either way the field stays null, which the constructor turns into a SelfcareError.
	 */
	private void loadVasStatus(){
		String mobile=(String) GlobalVariableManager.getInstance().get("selected_account");
		try {
			optionSettings=new AsyncTask<String, Void, Map<String,Boolean>>() {
				String error=null;	
				@Override
				protected Map<String, Boolean> doInBackground(String... params) {
					Map<String,Boolean> resp=null;
					try {
						resp=Utility.getVasStatusLIst(context,params[0]);
					} catch (SelfcareError e) {
						error=e.getMessage();
					}
					return resp;
				}
				@Override
				protected void onPostExecute(Map<String,Boolean> result) {
					if(error!=null){
						Toast.makeText(context, error, Toast.LENGTH_LONG).show();	
					}
				}
			}.execute(mobile).get();		
		} catch (Exception e) {
			Utility.showErrorDialog("Error Connecting to Server", context);
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the option's name, not its LayerProperties object.
		return options.get(position).getName();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		if (convertView == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.level_three_layout, null);
		}

		LayerProperties prop=options.get(position);
		
		CheckBox checkbox=(CheckBox) convertView.findViewById(R.id.level_three_checkbox);
		checkbox.setText(prop.getName());
		// The tag ties the possibly recycled checkbox to the option now shown in this row, for the
		// click listener to read back.
		checkbox.setTag(R.string.OBJECT_TAG_KEY,prop);
		// setChecked does not fire an OnClickListener, so redrawing a row sends nothing to the
		// server.
		checkbox.setChecked(optionSettings.get(prop.getId()));
		checkbox.setOnClickListener(clickListner);
		checkbox.setButtonDrawable(R.drawable.check_box_layout);
		return convertView;
	}

}
