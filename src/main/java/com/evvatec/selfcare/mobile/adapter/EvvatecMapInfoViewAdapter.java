/*
 * Builds a custom map info window for a marker whose snippet carries branch details as JSON text.
 * getInfoWindow inflates a fresh layout on each call, parses the snippet and fills in the address
 * and contact number. A value holding the text "null" is hidden together with its label. Since
 * getInfoWindow always returns a view, the whole window comes from here and getInfoContents
 * returning null has no effect on what is drawn. If parsing or a key lookup fails, a toast is
 * shown and the window is returned without branch values.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.util.WebUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EvvatecMapInfoViewAdapter implements GoogleMap.InfoWindowAdapter{

	private Context context;
	/**
	 * These view fields are reassigned on every getInfoWindow call and refer to the views of the
	 * most recently built window.
	 */
	private TextView address;
	private TextView tel;
	private TextView telLabelView;
	private TextView addressLabelView;

	public EvvatecMapInfoViewAdapter(Context context){
		this.context=context;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View v;
		v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.map_info_window_layout, null);
		LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.layoutContent);
		String content = marker.getSnippet();
		// The snippet is turned into a stream and parsed into a JSONObject; a missing key makes
		// getString throw JSONException, which lands in the catch below.
		try {
			JSONObject jobj = WebUtils.getJSONobject(Utility
					.getInputStream(content));
			address = (TextView) v
					.findViewById(R.id.branchAddress);
			addressLabelView=(TextView) v.findViewById(R.id.addressLbl);
			String addressVal=jobj.getString("ref_address");
			// The text "null" marks a missing address; INVISIBLE keeps the row's space in the
			// layout instead of collapsing it.
			if(addressVal.compareTo("null")==0){
				address.setVisibility(View.INVISIBLE);
				addressLabelView.setVisibility(View.INVISIBLE);
			}else{
				address.setVisibility(View.VISIBLE);
				addressLabelView.setVisibility(View.VISIBLE);
				address.setText(addressVal);
			}
			address.setText(addressVal);
			tel = (TextView) v
					.findViewById(R.id.branchTel);
			String phone=jobj.getString("ref_contact_no");
			telLabelView=(TextView) v.findViewById(R.id.telLbl);
			if(phone.compareTo("null")==0){
				tel.setVisibility(View.INVISIBLE);
				telLabelView.setVisibility(View.INVISIBLE);
			}else{
				tel.setVisibility(View.VISIBLE);
				telLabelView.setVisibility(View.VISIBLE);
				tel.setText(addressVal);
			}
			tel.setText(phone);
		} catch (SelfcareError | JSONException e) {
			Toast.makeText(context,"Error obtaining branch info.", Toast.LENGTH_LONG).show();
		}
		return v;
	}

	/**
	 * Maps a numeric branch type to a display name; any number outside 1 to 4 gives an empty
	 * string.
	 */
	private String getBranchType(int type){
		String typeName="";
		switch(type){
		case 1:
			typeName="Head Office";
			break;
		case 2:
			typeName="Flagship Store";
			break;
		case 3:
			typeName="Dealer Point";
			break;
		case 4:
			typeName="Sub-dealer Point";
			break;
		}
		return typeName;
	}

}
