package com.evvatec.selfcare.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.model.LayerProperties;
import com.evvatec.selfcare.mobile.util.Utility;

import java.util.ArrayList;

/**
 * One row per child layer. Each row shows the layer name on the given background (a drawable or a
 * colour resource) and holds its LayerProperties under the OBJECT_TAG_KEY tag, which the click
 * handler of LevelTwoActivity reads.
 */
public class LevelTwoAdaptor extends BaseAdapter {

	private ArrayList<LayerProperties> options;
	private Context context;
	private int background;

	public LevelTwoAdaptor(String option, Context context, int background) throws SelfcareError {
		options = Utility.getLayerProperties(option);
		this.context = context;
		this.background = background;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_level_two_item, null);
		}

		LayerProperties prop = options.get(position);

		TextView optionName = (TextView) convertView.findViewById(R.id.level_two_option_name);
		optionName.setText(prop.getName());
		optionName.setTag(R.string.OBJECT_TAG_KEY, prop);
		optionName.setBackgroundResource(background);

		return convertView;
	}

}
