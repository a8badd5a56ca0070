/*
 * Shows news posts as topic rows. The constructor turns the news text into NewsItem objects
 * through Utility.getNewsItems, so a payload that cannot be read throws SelfcareError before the
 * adapter exists. After that, count, item and view all read that one list by position.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.model.NewsItem;
import com.evvatec.selfcare.mobile.util.Utility;

import java.util.ArrayList;

/**
 * One row per news post, showing its topic. Each row holds its NewsItem under the NEWS_ITEM_TAG
 * tag so a tap can show the details.
 */
public class NewsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NewsItem> newsItems;

	public NewsAdapter(Context context, String news) throws SelfcareError {
		this.context = context;
		// This is parsed once here, so the rows stay the same for the adapter's whole life.
		newsItems = Utility.getNewsItems(news);
	}

	@Override
	public int getCount() {
		return newsItems.size();
	}

	@Override
	public Object getItem(int position) {
		return newsItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its inflated layout, and only its topic and tag are rebound below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_news_item, null);
		}

		NewsItem news = newsItems.get(position);

		TextView topic = (TextView) convertView.findViewById(R.id.news_topic);
		topic.setText(news.getTopic());
		// The tag is set on every bind, so a recycled row carries the item it shows now and never
		// the one it showed before.
		topic.setTag(R.string.NEWS_ITEM_TAG, news);

		return convertView;
	}

}
