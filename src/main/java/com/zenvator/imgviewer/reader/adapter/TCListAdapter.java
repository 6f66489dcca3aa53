/*
 * The adapter reads book.gettToc() on every call, so its count and rows follow the list's current
 * contents. Rows reuse recycled views.
 */
package com.zenvator.imgviewer.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvator.imgviewer.unit.Book;

/**
 * List adapter for the book's text table of contents: row i is entry i of gettToc, showing its
 * title.
 */
public class TCListAdapter extends BaseAdapter {
	
	LayoutInflater mInflater;
	Book book;
	
	public TCListAdapter(Context context, Book book) {
		mInflater = LayoutInflater.from(context);
		this.book = book;
	}
	
	@Override
	public int getCount() {
		return book.gettToc().size();
	}
	
	@Override
	public Object getItem(int pos) {
		return book.gettToc().get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
		// The row position serves as the id.
		return pos;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View v = convertView;
		// Inflated against the parent without attaching, so the parent's layout params apply while
		// the ListView adds the row itself.
		if (v == null)
			v = mInflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(book.gettToc().get(position).title);
		return v;
	}
}
