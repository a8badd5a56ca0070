/*
 * Lists device offers, with each row showing a device's name, picture, description and formatted
 * price. Pictures come from a map supplied by the caller and keyed by the device's image id, so
 * the adapter loads no images itself. A device whose id has no entry gets a null bitmap, which
 * clears the image view. Rows are inflated only when there is no view to recycle, and every field
 * is rewritten on each call, so a reused row never keeps another device's data.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.model.DeviceDetails;
import com.evvatec.selfcare.mobile.util.Utility;

import java.util.ArrayList;
import java.util.Map;

public class ImageListAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<DeviceDetails> devices;
	/**
	 * Bitmaps keyed by the string that DeviceDetails.getImageId returns; filled by the caller
	 * before rows are drawn.
	 */
	private Map<String,Bitmap> imageMap;
	ProgressDialog loader;

	public ImageListAdapter(ArrayList<DeviceDetails> devices,Context context,Map<String,Bitmap> imageMap) throws SelfcareError{
		this.context=context;
		this.devices=devices;
		this.imageMap=imageMap;
	}

	public int getCount() {
		return devices.size();
	}
	public Object getItem(int position) {
		return devices.get(position);
	}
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
					R.layout.layout_image_list_item, null);
		}

		DeviceDetails device=devices.get(position);

		TextView tvName=(TextView) convertView.findViewById(R.id.device_name);
		tvName.setText(device.getDeviceName());

		ImageView img = (ImageView) convertView.findViewById(R.id.device_image);
		img.setImageBitmap(imageMap.get(device.getImageId()));

		TextView txt=(TextView) convertView.findViewById(R.id.device_name);
		txt.setText(device.getDeviceName());

		TextView description= (TextView) convertView.findViewById(R.id.photo_description);
		description.setText(device.getDescription());
		
		TextView price=(TextView) convertView.findViewById(R.id.photo_price);
		// The price text format is decided by Utility.getCurrencyFromated, not here.
		price.setText(Utility.getCurrencyFromated(device.getPrice()));
		return convertView;
	}
}
