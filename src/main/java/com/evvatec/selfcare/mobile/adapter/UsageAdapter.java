/*
 * Renders usage figures as progress rows, one per map key, each value array holding the current
 * amount at [0] and the limit at [1] as numeric text. getView chooses between two row shapes: a
 * single exceeded-usage figure without a bar, or a bar with limit, current and balance texts.
 * Percentages for the bar come from calculateProgress.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.R;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

public class UsageAdapter extends BaseAdapter {
	/**
	 * MessageFormat formats the int arguments with the default locale's number pattern, so 1500
	 * appears as "1,500" in an English locale.
	 */
	private static final String MAX_FORMATE = "Limit: {0}";
	private static final String CURRENT_FORMATE = "Current Usage: {0}";
	private static final String BALANCE_FORMATE = "Balance: {0}";
	private static final String EXCEED_FORMATE = "Limit exceeded data usage: {0}";
	private String[] keyset;
	private Map<String, String[]> usage;
	private Context context;

	public UsageAdapter(Context context, Map<String, String[]> usage) {
		this.context = context;
		this.usage = usage;

		keyset = new String[usage.size()];
		this.usage.keySet().toArray(keyset);

	}

	@Override
	public int getCount() {
		return usage.size();
	}

	@Override
	public Object getItem(int position) {
		return usage.get(keyset[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater aInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = aInflater.inflate(R.layout.layout_progress_list_item, null);
		}

		TextView topic = (TextView) convertView.findViewById(R.id.progress_topic);
		ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress_bar);
		TextView maxLimit = (TextView) convertView.findViewById(R.id.prorgress_max);
		TextView minLimit = (TextView) convertView.findViewById(R.id.prorgress_min);
		TextView currentUsage = (TextView) convertView.findViewById(R.id.prorgress_current);
		TextView balance = (TextView) convertView.findViewById(R.id.progress_balance);

		// The time shown is the moment the row is drawn, not when the figures were fetched; hh
		// with aa gives a 12-hour clock.
		topic.setText(MessageFormat.format("{0} as at {1}", keyset[position], DateFormat.format("yyyy-MM-dd hh:mm aa", new Date())));

		// The exceed row only reads [0]. INVISIBLE hides the bar but keeps its space in the
		// layout, and a recycled row loses the figures of the entry it showed before.
		if (keyset[position].compareTo("Limit Exceeded Data Usage (MB)") == 0) {
			progress.setVisibility(View.INVISIBLE);
			minLimit.setText("");
			maxLimit.setText("");
			currentUsage.setText("");
			// Parsing through double then casting truncates, so "12.7" shows 12; a value that is
			// not numeric throws NumberFormatException out of getView.
			int exceedLimit = (int) Double.parseDouble(usage.get(keyset[position])[0]);
			balance.setText(MessageFormat.format(EXCEED_FORMATE, exceedLimit));
		} else {
			progress.setVisibility(View.VISIBLE);
			minLimit.setText("0");
			String[] limits = usage.get(keyset[position]);
			int max = (int) Double.parseDouble(limits[1]);
			int current = (int) Double.parseDouble(limits[0]);
			int curPresentage = calculateProgress(current, max);
			// Example: limits {"30.5", "100"} give current 30, max 100, progress 30 and balance
			// 70; balance goes negative when current passes max.
			int balanceUsage = max - current;
			balance.setText(MessageFormat.format(BALANCE_FORMATE, balanceUsage));
			maxLimit.setText(MessageFormat.format(MAX_FORMATE, max));
			currentUsage.setText(MessageFormat.format(CURRENT_FORMATE, current));
			progress.setProgress(curPresentage);
		}
		return convertView;
	}

	private int calculateProgress(int current, int max) {
		// Integer division truncates, e.g. 45 of 120 gives 4500 / 120 = 37; a zero or negative max
		// yields 0 instead of dividing by zero.
		return max > 0 ? (current * 100) / max : 0;
	}
}
