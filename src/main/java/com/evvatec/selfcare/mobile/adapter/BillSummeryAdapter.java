/*
 * Shows each entry of a string map as a row holding the key and the value prefixed with "Rs.". The
 * constructor copies the key set into an array once, so each row position maps to a key. getItem
 * and getView both look the value up through that array, while getCount reads the map's size. The
 * map must therefore keep the same keys after construction, or positions and count would disagree.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.R;

import java.text.MessageFormat;
import java.util.Map;

public class BillSummeryAdapter extends BaseAdapter{
	private Map<String,String> packageDetails;
	private String[] keyArray;
	private Context context;

	public BillSummeryAdapter(Context context,Map<String,String> packageDetails){
		this.context=context;
		this.packageDetails=packageDetails;
		// Fixes the row order to the order the map's key set iterates in at construction time.
		keyArray=new String[packageDetails.size()];
		packageDetails.keySet().toArray(keyArray);
	}

	@Override
	public int getCount() {
		return packageDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return packageDetails.get(keyArray[position]);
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
					R.layout.layout_detail_list_item, null);
		}
		TextView key = (TextView) convertView
				.findViewById(R.id.package_detail_key);
		TextView value = (TextView) convertView
				.findViewById(R.id.package_detail_value);

		String keyVal=keyArray[position].trim();
		String valueVal=packageDetails.get(keyArray[position]).trim();
		key.setText(keyVal);
		// Key and value are trimmed first, so a stored " 250.00 " is shown as "Rs. 250.00".
		value.setText(MessageFormat.format("Rs. {0}", valueVal));
		return convertView;
	}

}
