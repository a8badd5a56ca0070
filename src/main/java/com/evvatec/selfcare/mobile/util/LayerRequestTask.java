package com.evvatec.selfcare.mobile.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evvatec.selfcare.mobile.exception.SelfcareError;

/**
 * Fetches the child layers of params[0] and returns their JSON text, or null when the request
 * failed; the failure is toasted.
 */
public class LayerRequestTask extends AsyncTask<String, Void, String> {

	/**
	 * Set on the worker thread and read in onPostExecute.
	 */
	String error = null;

	private Context context;

	public LayerRequestTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		String children = null;
		try {
			children = Utility.getChildLayers(context, params[0]);
		} catch (SelfcareError e) {
			error = e.getMessage();
			e.printStackTrace();
		}
		return children;
	}

	@Override
	protected void onPostExecute(String result) {
		if (error != null) {
			Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
		}
	}
}
