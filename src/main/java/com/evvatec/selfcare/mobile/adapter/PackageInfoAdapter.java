/*
 * Shows a string-to-string map as list rows, each a key and its value in the detail list item
 * layout. The constructor copies the keys into an array once, so a row position maps to a key in
 * the map's iteration order, and getItem and getView look the value up through that array.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.R;

import java.util.Map;

public class PackageInfoAdapter extends BaseAdapter {
	private Context context;
	private String[] keyArray;

	private Map<String, String> packageDetails;

	public PackageInfoAdapter(Context context, Map<String, String> packageDetails) {
		this.context = context;

		this.packageDetails = packageDetails;
		// The map must not gain or lose entries after this: getCount reads the live size while
		// keyArray keeps the size seen here.
		keyArray = new String[packageDetails.size()];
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
		if (convertView == null) {
			LayoutInflater aInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = aInflater.inflate(R.layout.layout_detail_list_item, null);
		}

		TextView key = (TextView) convertView.findViewById(R.id.package_detail_key);
		TextView value = (TextView) convertView.findViewById(R.id.package_detail_value);

		key.setText(keyArray[position]);
		value.setText(packageDetails.get(keyArray[position]));

		return convertView;
	}
}
