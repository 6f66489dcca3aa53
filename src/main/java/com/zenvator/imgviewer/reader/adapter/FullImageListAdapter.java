/*
 * Supplies one full-size page view for each page of the book, mapping list positions to 1-based
 * page numbers, with an option to reverse the order. getView reuses inflated rows through a
 * ViewHolder stored in the view tag. It then loads the page preview into the FullImageView and
 * calls resetPos(true) on every bind.
 */
package com.zenvator.imgviewer.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.view.FullImageView;

public class FullImageListAdapter extends BaseAdapter {
	
	Context mContext;
	LayoutInflater mInflater;
	Book book;
	/**
	 * When true, position 0 shows the last page instead of the first.
	 */
	boolean fromRightToLeft = false;
	
	public FullImageListAdapter(Context context, Book book) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.book = book;
    }

	public static class ViewHolder {
		public FullImageView cover;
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
			v = mInflater.inflate(R.layout.imgviewer_adapter_cover_full, null);
			holder = new ViewHolder();
			holder.cover = v.findViewById(R.id.cover);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (fromRightToLeft) { // pages in reverse order
			// Reverse mapping: with 10 pages, position 0 shows page 10 and position 9 shows page
			// 1.
			holder.cover.setImage(book.getPreview(mContext, book.totalPage - pos), 1);	
		} else {
			// Pages are 1-based, so position 0 shows page 1.
			holder.cover.setImage(book.getPreview(mContext, pos + 1), 1);	
		}
		// Runs on every bind, including recycled views, after their image has been replaced.
		holder.cover.resetPos(true);
		return v;
	}

	public boolean isFromRightToLeft() {
		return fromRightToLeft;
	}

	/**
	 * Does not call notifyDataSetChanged, so rows already bound keep the old order until they are
	 * redrawn.
	 */
	public void setFromRightToLeft(boolean fromRightToLeft) {
		this.fromRightToLeft = fromRightToLeft;
	}
}
