/*
 * Lays out book pages two to a row, each row holding two covers with their titles. getView asks
 * Book.getGCPage for one page of the row and puts the following page in the other slot, swapping
 * the slots when Env.s_flipmode is 1. A tap on either cover goes to the callback with the row
 * position, passing true for cover1 and false for cover2.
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
import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.Device;

public class GCListAdapter extends BaseAdapter {
	
	Context mContext;
	LayoutInflater mInflater;
	Book book;
	int numColumn;
	GCListAdapterCallback callback;
	
	public GCListAdapter(Context context, Book book, int numColumn, GCListAdapterCallback callback) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.book = book;
        this.numColumn = numColumn;
        this.callback = callback;
    }

	static class ViewHolder {
		ImageView cover1;
		ImageView cover2;
		TextView title1;
		TextView title2;
		int pagenum1;
		int pagenum2;
	}
	
	@Override
	public int getCount() {
		// Rows are half of totalPage + 1, rounded up: 5 pages gives ceil(6/2) = 3 rows, and 4
		// pages gives ceil(5/2) = 3 rows.
		return (int)Math.ceil(((double)book.totalPage + 1)/2.0f);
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
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		View v = convertView;
		ViewHolder holder;
		if (null == convertView) {
			// The layout is chosen only at inflation, so a recycled row keeps the layout it was
			// created with.
			if (Device.isLargeScreen()) {
				v = mInflater.inflate(R.layout.imgviewer_adapter_gc_l, null);
			} else {
				v = mInflater.inflate(R.layout.imgviewer_adapter_gc, null);
			}
			holder = new ViewHolder();
			holder.cover1 = v.findViewById(R.id.cover1);
			holder.cover2 = v.findViewById(R.id.cover2);
			holder.title1 = v.findViewById(R.id.title1);
			holder.title2 = v.findViewById(R.id.title2);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// In flip mode 1 the page from getGCPage goes into the second slot and the next page into
		// the first, so if getGCPage returns 3, pagenum1 is 4 and pagenum2 is 3.
		if (Env.s_flipmode == 1) {
			holder.pagenum2 = book.getGCPage(position, false, numColumn);
			holder.pagenum1 = holder.pagenum2 + 1;
		} else {
			holder.pagenum1 = book.getGCPage(position, false, numColumn);
			holder.pagenum2 = holder.pagenum1 + 1;
		}
		holder.title1.setText(book.getPageTitle(holder.pagenum1));
		holder.title2.setText(book.getPageTitle(holder.pagenum2));
		holder.cover1.setImageBitmap(book.getPreview(mContext, holder.pagenum1));
		holder.cover2.setImageBitmap(book.getPreview(mContext, holder.pagenum2));
		// New listeners are set on every bind so a recycled cover reports the current row; the
		// anonymous override uses the captured final position, not the position field of
		// BookOnClickListener.
		holder.cover1.setOnClickListener(new BookOnClickListener(position) {
			@Override
			public void onClick(View v) {
				callback.onClick(position, true);
			}
		});
		holder.cover2.setOnClickListener(new BookOnClickListener(position) {
			@Override
			public void onClick(View v) {
				callback.onClick(position, false);
			}
		});
		return v;
	}

	/**
	 * Stores a position, but its own onClick does nothing; getView overrides onClick in anonymous
	 * subclasses.
	 */
	public class BookOnClickListener implements View.OnClickListener {
		int position;
		public BookOnClickListener(int pos) {
			position = pos;
		}
		public void onClick(View v) {
		}
	}

	/**
	 * Receives the row position and which of the two covers was tapped.
	 */
	public interface GCListAdapterCallback {
		public void onClick(int pos, boolean is_left);
	}
}
