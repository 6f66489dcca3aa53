package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvator.tabletlib.R;

/**
 * Each entry fills one row. "abc___def" shows "abc" on the left and "def" on the right. An entry
 * without "___" sets only the left tag and leaves the right tag empty.
 */
public class HotTagListAdapter extends ArrayAdapter<String> {
	
	static int layoutRes = R.layout.adapter_hottag;
	Context mContext;
	LayoutInflater mInflater;
	
	String[] lists = null;
	
	static class ViewHolder {
		TextView hotTagLeft;
		TextView hotTagRight;
	}
	
	public HotTagListAdapter(Context context, String[] _lists) {
		super(context, layoutRes, _lists);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = _lists;
	}
	
	/**
	 * Responses to click event on hot Tags
	 * @param position: (which hot tags) Position of item in list 
	 * @param leftside: (which one tags) true: left; false: right
	 */
	public void hotClicked(int position, boolean leftside) {
		// overridden in subclasses
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		String hotTagString = lists[position];
		if (convertView == null) {
			convertView = mInflater.inflate(layoutRes, null);
			holder = new ViewHolder();
			holder.hotTagLeft = (TextView) convertView.findViewById(R.id.hotTagLeft);
			holder.hotTagRight = (TextView) convertView.findViewById(R.id.hotTagRight);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (hotTagString.indexOf("___") < 0) {
			holder.hotTagLeft.setText(hotTagString);
			holder.hotTagRight.setText("");
			holder.hotTagRight.setOnClickListener(null);
			// The position is stored in the view's tag and read back at click time, so a recycled
			// row reports its current position.
			holder.hotTagLeft.setTag(new Integer(position));
			holder.hotTagLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int tappedPosition = ((Integer)(v.getTag())).intValue();
					hotClicked(tappedPosition, true);
				}
			});
		} else {
			holder.hotTagLeft.setText(hotTagString.substring(0, hotTagString.indexOf("___")));
			// +3 skips the three-character separator. Only the first "___" splits the entry; any
			// later ones stay in the right text.
			holder.hotTagRight.setText(hotTagString.substring(hotTagString.indexOf("___")+3));
			holder.hotTagLeft.setTag(new Integer(position));
			holder.hotTagLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int tappedPosition = ((Integer)(v.getTag())).intValue();
					hotClicked(tappedPosition, true);
				}
			});
			holder.hotTagRight.setTag(new Integer(position));
			holder.hotTagRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int tappedPosition = ((Integer)(v.getTag())).intValue();
					hotClicked(tappedPosition, false);
				}
			});
		}
		return convertView;
	}
	
}
