/*
 * Feeds an array of account numbers to an Android list, one row per number. A null array gives a
 * count of zero, so the list shows no rows. getView inflates a row only when the list has none to
 * reuse, then writes the number at that position into it.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.R;

public class AccountListAdapter extends BaseAdapter{

	/**
	 * Used only to reach the layout inflater service when a new row must be inflated.
	 */
	private Context content;
	private String[] accountNumbers;

	public AccountListAdapter(Context context,String[] accountNumbers){
		this.content=context;
		this.accountNumbers=accountNumbers;
	}

	public int getCount() {
		return accountNumbers!=null?accountNumbers.length:0;
	}

	public Object getItem(int index) {
		return accountNumbers[index];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		if (convertView == null) {
			inflater = (LayoutInflater) content
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.account_list_navigation, null);
		}

		TextView accountNumber=(TextView) convertView.findViewById(R.id.account_number_field);
		

		accountNumber.setText(accountNumbers[position]);
		

		return convertView;
	}

}
