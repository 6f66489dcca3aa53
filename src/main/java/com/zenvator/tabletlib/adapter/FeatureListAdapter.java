/*
 * Feeds a list view from a list of features, one plain text row each, with the position standing
 * in as the row id.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvator.unit.Feature;

import java.util.List;

/**
 * One text row per store feature, showing its name.
 */
public class FeatureListAdapter extends BaseAdapter {
	Context mContext;
	/**
	 * Held, not copied, so rows show the caller's current list once the view asks again.
	 */
	List<Feature> lists;

	public FeatureListAdapter(Context context, List<Feature> lists) {
		mContext = context;
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is cast back to TextView and only its text is reset, so this works while
		// every row this adapter hands out is a bare TextView.
		TextView name = convertView == null ? new TextView(mContext) : (TextView) convertView;
		name.setText(lists.get(position).getName());
		return name;
	}
}
