/*
 * Fills a grid with one cover per Index, recycling cells through a ViewHolder. For each cell it
 * picks the image variant closest to 90% of the device width. The image is loaded through
 * ImageLoader, with the index id as key and a local cache path built from the same choice.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;
import com.zenvator.unit.Index;

import java.util.List;

public class BookIndexGridAdapter extends BaseAdapter {
	private Context mContext;
	LayoutInflater mInflater;
	ImageLoader imageLoader;
	List<Index> lists;

	static class ViewHolder {
		ImageView cover;
		int indexID;
	}

	public BookIndexGridAdapter(Context context, List<Index> lists) {
		imageLoader = ImageLoader.getInstance();
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.lists = lists;
	}

	public int getCount() {
		return lists.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Index index = lists.get(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_bookindex_cover,
					null);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.cover);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.indexID = index.getIndexID();
		// The cell's tag and the loader key are both the index id as a string.
		holder.cover.setTag(String.valueOf(holder.indexID));

		// 換成對應使用者手機螢幕的 index cover 圖抗
		int sourceWidth = (int)(Device.getWidth()*0.9f);
		String url = index.getIconURL();
		int dfValue = Integer.MAX_VALUE;
		Index.Dimension targetDimension = null;
		// Keeps the narrowest variant at least as wide as the target. With an 800 px device the
		// target is 720; among 640, 768 and 1024, 768 wins. If none is wide enough, the plain URL
		// is used.
		for (int i = 0; i < index.getDimensionList().size(); i++) {
			Index.Dimension d = (Index.Dimension) index.getDimensionList().get(i);
			if (d.getWidth()>=sourceWidth && (d.getWidth()-sourceWidth) < dfValue) {
				dfValue = d.getWidth()-sourceWidth;
				targetDimension = d;
			}
		}
		if (targetDimension != null) {
			url += "_" + targetDimension.getName();
		}

		// Clears the recycled cell so it doesn't show the previous cover while loading.
		holder.cover.setImageDrawable(null);
		// For id 42 and variant name "m", the path is cacheDir + "42/42_m.jpg"; without a variant
		// it is "42/42.jpg".
		String localIndexPath = Device.cacheDir(Enumeration.ResourceType.index)+ index.getIndexID()+"/"+index.getIndexID()
				+(targetDimension != null ? "_"+targetDimension.getName() : "")+".jpg";
		imageLoader.displayImage(String.valueOf(index.getIndexID()), url,localIndexPath,
				holder.cover, true);
		return convertView;
	}
}
