/*
 * Lists a map of payments as rows in the same detail item layout, the key on the left and its
 * amount on the right with a rupee prefix. Keys are fixed into an array at construction, which
 * sets row order to the map's iteration order.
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
import java.text.SimpleDateFormat;
import java.util.Map;

public class PaymentHisAdapter extends BaseAdapter {
	private Map<String, String> map;
	private Context context;
	private static final SimpleDateFormat DATE_FORMATE = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);

	private String[] keyArray;
	/**
	 * MessageFormat inserts the string value as written, so "1250.00" shows as "Rs 1250.00"; no
	 * number formatting is applied.
	 */
	private static final String CURRENCY_FORMATE = "Rs {0}";

	public PaymentHisAdapter(Context context, Map<String, String> map) {
		this.context = context;
		this.map = map;

		keyArray = new String[map.size()];
		// toArray fills and returns the given array when it is big enough, so this reassignment
		// keeps the same array.
		keyArray = map.keySet().toArray(keyArray);
	}

	@Override
	public int getCount() {
		return map.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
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
		TextView date = (TextView) convertView.findViewById(R.id.package_detail_key);
		TextView amount = (TextView) convertView.findViewById(R.id.package_detail_value);
		date.setText((keyArray[position]));
		amount.setText(MessageFormat.format(CURRENCY_FORMATE, map.get(keyArray[position])));

		return convertView;
	}

}
