/*
 * Loads the selected account's settings off the UI thread while a progress dialog is shown.
 * onPreExecute opens the dialog. doInBackground fills the GlobalVariableManager singleton from
 * Utility lookups. onPostExecute then toasts any captured failure and closes the dialog.
 */
package com.evvatec.selfcare.mobile.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evvatec.selfcare.mobile.exception.SelfcareError;

public class LoadConfigTask extends AsyncTask<String, Void, Void> {

	ProgressDialog loader;
	/**
	 * Set only when a SelfcareError is caught in doInBackground; onPostExecute reads it on the UI
	 * thread to decide whether to show a toast.
	 */
	String error = null;
	
	private Context context;
	public LoadConfigTask(Context context){
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		loader = new ProgressDialog(context);
		loader.setTitle("Please wait");
		loader.setMessage("Loading Selfcare account...");
		loader.show();
		
	}
	
	@Override
	protected Void doInBackground(String... params) {

		try {
			GlobalVariableManager gman = GlobalVariableManager.getInstance();
			
			// Only params[0] is read. The three lookups run in order, so if a later one fails, the
			// values stored before it stay in place.
			String primaryNumber = Utility.getPrimaryNumber(params[0],context);
			gman.put("selected_account", primaryNumber);
			
			String validRegex = Utility.getValidNumberRegex(context,params[0]);
			gman.put("valid_number_Regex", validRegex);
			
			String firstName = Utility.getUserFirstName(context,params[0]);
			gman.put("first_name", firstName);
			
		} catch (SelfcareError e) {
			error = e.getMessage();	
		}  
        
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(error!=null){
			Toast.makeText(context,error,Toast.LENGTH_SHORT).show();
		}
		
		loader.dismiss();		
	}
	
}
