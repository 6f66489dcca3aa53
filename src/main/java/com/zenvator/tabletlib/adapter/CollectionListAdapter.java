/*
 * Adapts a list of Collection objects to rows showing cover, name, description and volume,
 * recycling rows through a ViewHolder kept in the view tag. setLoading and setError put a fresh
 * single-entry list in place, built from Constants.LOADING or from the error text, so the caller's
 * original list is never cleared. updateList swaps in a new list.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Collection;

import java.util.ArrayList;
import java.util.List;

public class CollectionListAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String classTag = "CollectionListAdapter";

	Context mContext;
	LayoutInflater mInflater;
	List<Collection> lists;

	public CollectionListAdapter(Context context, List<Collection> lists) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.lists = lists;
	}

	/**
	 * Builds a new list rather than clearing the old one, and returns this so the call can be
	 * chained.
	 */
	public CollectionListAdapter setLoading() {
		this.lists = new ArrayList<Collection>();
		this.lists.add(new Collection(mContext, Constants.LOADING));
		return this;
	}

	public CollectionListAdapter setError(String errorDescription) {
		this.lists = new ArrayList<Collection>();
		this.lists.add(new Collection(mContext, errorDescription));
		return this;
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged.
	 */
	public void updateList(List<Collection> lists) {
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Collection collection = lists.get(position);
		// Logs each bind with its position and collectionID only when Constants.keepLog is set.
		if (Constants.keepLog)
			Log.v(Constants.logTag, "CollectionListAdapter: getView() @ "
					+ position + " - " + collection.collectionID);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_collection, null);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView
					.findViewById(R.id.collection_cover);
			holder.title = (TextView) convertView
					.findViewById(R.id.collection_title);
			holder.description = (TextView) convertView
					.findViewById(R.id.collection_description);
			holder.volume = (TextView) convertView
					.findViewById(R.id.collection_volume);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(collection.name);
		holder.description.setText(collection.description);
		holder.volume.setText(collection.volume);
		// An empty volume string hides the field and any non-empty value shows it; both states are
		// set on every bind, so a recycled row never keeps its old visibility.
		holder.volume
				.setVisibility((collection.volume.length() > 0)
						? View.VISIBLE
						: View.GONE);
		collection.loadCover(holder.cover);

		return convertView;
	}

	static class ViewHolder {
		ImageView cover;
		TextView title;
		TextView description;
		TextView volume;
	}
}
