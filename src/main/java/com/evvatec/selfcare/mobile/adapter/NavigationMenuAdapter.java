/*
 * Backs the drawer list with a plain string array: count, item and id all come from the array
 * index, and each row is the layout_navigation_item view with its text set from the array.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.R;

/**
 * Drawer menu rows, one per item text, in the order of the array.
 */
public class NavigationMenuAdapter extends BaseAdapter {

	private Context context;
	private String[] menuItems;

	public NavigationMenuAdapter(Context context, String[] menuItems) {
		this.context = context;
		// The array is kept as given, and getCount and getView read it on every call.
		this.menuItems = menuItems;
	}

	public int getCount() {
		return menuItems.length;
	}

	public Object getItem(int position) {
		return menuItems[position];
	}

	public long getItemId(int position) {
		// The id is the position, so ids follow the array order and shift if the array changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the layout, so only a fresh one is inflated; either way the
		// text is set again below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_navigation_item, null);
		}

		TextView itemName = (TextView) convertView.findViewById(R.id.navigation_item_name);
		itemName.setText(menuItems[position]);

		return convertView;
	}

}
