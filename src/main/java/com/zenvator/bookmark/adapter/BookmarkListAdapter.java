/*
 * Binds BookMark items to list rows that show the bookmark name on a checkbox, its comment, a page
 * label and the title of its book, which is looked up in DB on every bind. A row click reads the
 * bookmark back from the ViewHolder at click time. Checkbox changes report selection or
 * unselection, and each bind sets the box from callback.isSelected, so the set of checked
 * bookmarks lives in the callback, not in the adapter. Unlike the folder adapter, the callback is
 * used without null checks and must not be null.
 */
package com.zenvator.bookmark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvator.bookmark.unit.BookMark;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;

import java.util.List;

public class BookmarkListAdapter extends ArrayAdapter<BookMark> {
	private static final String classTag = "BookmarkListAdapter";
	static int layoutId = R.layout.bookmark_adapter_list;
	Context mContext;
	LayoutInflater mInflater;
	List<BookMark> lists;
	/**
	 * -1 matches no position, so no row is highlighted until setSelectedIndex is called.
	 */
	int selectedIndex = -1;
	BookmarkItemCallback callback;

	public BookmarkListAdapter(Context context, List<BookMark> objects, BookmarkItemCallback callback) {
		super(context, layoutId, objects);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.lists = objects;
		this.callback = callback;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		BookMark bookmark = lists.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(layoutId, null);

			holder = new ViewHolder();

			holder.bookmarkName = (CheckBox) convertView.findViewById(R.id.bookmark_name);
			holder.bookmarkDesc = (TextView) convertView.findViewById(R.id.bookmark_desc);
			holder.bookmarkBookname = (TextView) convertView.findViewById(R.id.bookmark_bookname);
			holder.bookmarkPageNum = (TextView) convertView.findViewById(R.id.bookmark_pageno);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reads the bookmark from the tagged holder when clicked instead of capturing it, so it
		// always reports what the row shows at that moment.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				BookMark bookmark = holder.bookmark;
				callback.onClick(bookmark);
			}
		});

		// Must be updated on each bind; the click listener above depends on it.
		holder.bookmark = bookmark;
		holder.bookmarkName.setText(bookmark.getName());
		holder.bookmarkDesc.setText(bookmark.getComment());
		// Builds the page label, for example page 12 becomes "P.12".
		holder.bookmarkPageNum.setText("P." + bookmark.getPageNum());

		// A database lookup on every bind. A missing book clears the title, so a recycled row does
		// not keep the previous book's name.
		Book book = DB.getBook(getContext(), bookmark.getBookID());
		if (book != null) {
			holder.bookmarkBookname.setText(book.title);
		} else {
			holder.bookmarkBookname.setText("");
		}

		if (selectedIndex == position) {
			convertView.setBackgroundColor(convertView.getResources().getColor(R.color.menu_selected_color));
		} else {
			convertView.setBackgroundColor(convertView.getResources().getColor(R.color.black00));
		}

		// The checkbox's own tag carries the bookmark so the change listener reports the one shown
		// by this bind.
		holder.bookmarkName.setTag(bookmark);
		// This listener is set before the setChecked call below. So when that call changes the
		// box's state, it reaches the callback and reports back the state isSelected just
		// returned.
		holder.bookmarkName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					callback.bookmarkItemSelected((BookMark) buttonView.getTag());
				} else {
					callback.bookmarkItemUnSelected((BookMark) buttonView.getTag());
				}
			}
		});
		// The checked state comes from the callback on every bind, overriding whatever state a
		// recycled checkbox held.
		if (callback.isSelected(bookmark)) {
			holder.bookmarkName.setChecked(true);
		} else {
			holder.bookmarkName.setChecked(false);
		}

		return convertView;
	}

	public static class ViewHolder {
		BookMark bookmark;
		public TextView bookmarkBookname;
		public CheckBox bookmarkName;
		public TextView bookmarkDesc;
		public TextView bookmarkPageNum;
	}

	public static interface BookmarkItemCallback {
		public void onClick(BookMark bookmark);

		public boolean isSelected(BookMark bookmark);

		public void bookmarkItemSelected(BookMark bookmark);

		public void bookmarkItemUnSelected(BookMark bookmark);
	}
}
