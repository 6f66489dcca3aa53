/*
 * Shows share targets in a list, rendering each element of the given array as a row with its label
 * and icon.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.tabletlib.R;
import com.zenvator.unit.SharePackage;

public class ShareAdapter extends ArrayAdapter<Object> {
	LayoutInflater mInflater;
	Context mContext;
	Object[] lists;
	int mLayoutId;

	public ShareAdapter(Context context, int layoutId, Object[] objects) {
		super(context, layoutId, objects);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mLayoutId = layoutId;
		lists = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every array element must be a SharePackage, or this cast throws ClassCastException.
		SharePackage lSharePackage = (SharePackage) lists[position];
		// A new row is inflated on each call from the constructor's layout, which must contain
		// views with ids title and icon.
		View rowView = mInflater.inflate(mLayoutId, null);

		TextView lTextView = (TextView) rowView.findViewById(R.id.title);
		lTextView.setText(lSharePackage.label);

		ImageView lImageView = (ImageView) rowView.findViewById(R.id.icon);
		lImageView.setImageDrawable(lSharePackage.icon);

		return rowView;
	}
}
