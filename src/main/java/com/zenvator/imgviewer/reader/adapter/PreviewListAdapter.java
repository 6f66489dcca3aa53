/*
 * Provides a thumbnail and title row for each book page, mapping positions to 1-based pages with
 * an optional reversed order. getView picks a tablet or phone layout when it inflates a row and
 * reuses rows through a ViewHolder tag. The title of the row at selectedIndex is coloured blue_A
 * and all other titles black00.
 */
package com.zenvator.imgviewer.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.Device;

public class PreviewListAdapter extends BaseAdapter {
	
	Context mContext;
	LayoutInflater mInflater;
	Book book;
	boolean fromRightToLeft = false;
	/**
	 * -1 matches no position, so no row is highlighted; the caller sets this value and must
	 * refresh the list before the colour changes.
	 */
	public int selectedIndex = -1;
	
	public PreviewListAdapter(Context context, Book book) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.book = book;
    }

	static class ViewHolder {
		ImageView cover;
		TextView title;
	}
	
	@Override
	public int getCount() {
		return book.totalPage;
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}
	
	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup viewGroup) {
		
		View v = convertView;
		ViewHolder holder;
		
		if (null == convertView) {
			// The tablet check applies only at inflation; recycled rows keep their original
			// layout.
			if (Device.isTablet(mContext)) {
				v = mInflater.inflate(R.layout.imgviewer_adapter_cover_l, null);
			} else {
				v = mInflater.inflate(R.layout.imgviewer_adapter_cover, null);
			}
			holder = new ViewHolder();
			holder.cover = v.findViewById(R.id.cover);
			holder.title = v.findViewById(R.id.title);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// With 8 pages in reverse order, position 0 shows page 8, both for the preview and for the
		// title.
		if (fromRightToLeft) { // pages in reverse order
			holder.cover.setImageBitmap(book.getPreview(mContext, book.totalPage - pos));
			holder.title.setText(book.getPageTitle(book.totalPage - pos));
		} else {
			holder.cover.setImageBitmap(book.getPreview(mContext, pos + 1));
			holder.title.setText(book.getPageTitle(pos + 1));
		}
		
		// Compares the list position, not the page number, so in reverse order index 0 highlights
		// the last page. Both branches set a colour so a recycled row does not keep an old
		// highlight.
		if (selectedIndex == pos) {
			holder.title.setTextColor(v.getResources().getColor(R.color.blue_A));
		} else {
			holder.title.setTextColor(v.getResources().getColor(R.color.black00));
		}
		
		return v;
	}

	public boolean isFromRightToLeft() {
		return fromRightToLeft;
	}

	public void setFromRightToLeft(boolean fromRightToLeft) {
		this.fromRightToLeft = fromRightToLeft;
	}
}
