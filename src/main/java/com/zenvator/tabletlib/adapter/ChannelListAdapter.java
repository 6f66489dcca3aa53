/*
 * Adapts a list of Channel objects to rows showing cover, name, status description and volume.
 * setLoading and setError replace the list with a fresh one holding a single placeholder Channel,
 * leaving the caller's list untouched, and updateList swaps in another list. Rows are recycled
 * through a ViewHolder stored as the view tag.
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
import com.zenvator.unit.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String classTag = "ChannelListAdapter";

	Context mContext;
	LayoutInflater mInflater;
	List<Channel> lists;

	public ChannelListAdapter(Context context, List<Channel> lists) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.lists = lists;
	}

	/**
	 * A new ArrayList is made instead of clearing the old one, so the list the caller passed in
	 * keeps its contents; returns this for chaining.
	 */
	public ChannelListAdapter setLoading() {
		this.lists = new ArrayList<Channel>();
		this.lists.add(new Channel(mContext, Constants.LOADING));
		return this;
	}

	public ChannelListAdapter setError(String errorDescription) {
		this.lists = new ArrayList<Channel>();
		this.lists.add(new Channel(mContext, errorDescription));
		return this;
	}

	/**
	 * Replaces the reference only; observers are not notified here.
	 */
	public void updateList(List<Channel> lists) {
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
		final Channel channel = lists.get(position);
		// Verbose logging of each bind runs only when Constants.keepLog is set.
		if (Constants.keepLog)
			Log.v(Constants.logTag, "ChannelListAdapter: getView() @ "
					+ position + " - " + channel.channelID);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_channel, null);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView
					.findViewById(R.id.channel_cover);
			holder.title = (TextView) convertView
					.findViewById(R.id.channel_title);
			holder.info = (TextView) convertView.findViewById(R.id.channel_info);
			holder.volume = (TextView) convertView
					.findViewById(R.id.channel_volume);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(channel.name);
		holder.info.setText(channel.status_desc);
		holder.volume.setText(channel.volume);
		// The volume is hidden when channelID is the same object as Constants.LOADING and shown
		// for every other channel.
		holder.volume
				.setVisibility((channel.channelID == Constants.LOADING) ? View.GONE
						: View.VISIBLE);
		channel.loadCoverAuto(holder.cover);

		return convertView;
	}

	static class ViewHolder {
		ImageView cover;
		TextView title;
		TextView info;
		TextView volume;
	}
}
