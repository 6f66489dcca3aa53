/*
 * Supplies one page per list row, building a new SinglePage or DoublePage on every bind and sizing
 * it to the device width read at construction. Each bind empties the recycled LinearLayout
 * container before adding the fresh page, so page views themselves are never reused.
 * getViewByPosition returns the on-screen child for a visible position, or asks the adapter for a
 * new, unattached view otherwise.
 */
package com.zenvator.imgviewer.reader.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.fragments.PageCallback;
import com.zenvator.imgviewer.fragments.page.BasePage;
import com.zenvator.imgviewer.fragments.page.DoublePage;
import com.zenvator.imgviewer.fragments.page.SinglePage;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.Device;

public class ViewPagerListAdapter extends BaseAdapter {
    
	private static final String classTag = ViewPagerListAdapter.class.getSimpleName();

	Context mContext;
	PageCallback callback;
	/**
	 * Returned unchanged by getCount.
	 */
	int totalPageNum;
	boolean isDoublePage = false;
	/**
	 * Read once in the constructor; later width changes do not reach this adapter.
	 */
	int deviceWidth = 0;
	
	public ViewPagerListAdapter(Context c, PageCallback callback, int num) {
		mContext = c;
		totalPageNum = num;
		this.callback = callback;
		deviceWidth = Device.getUpdateWidth(mContext);
	}

	public int getCount() {
		return totalPageNum;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean isDoublePage() {
		return isDoublePage;
	}

	public void setDoublePage(boolean isDoublePage) {
		// Does not call notifyDataSetChanged, so rows already bound keep their old page type until
		// rebound.
		this.isDoublePage = isDoublePage;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Book book = Book.getInstance();

		if (null == convertView) {
			convertView = new LinearLayout(mContext);
		}
		LinearLayout ll = (LinearLayout) convertView;
		// Clears the previous page so the container holds only the page added below.
		ll.removeAllViews();
		BasePage page;
		if (isDoublePage) {
			// Positions are 0-based and pages are 1-based, so row 0 asks Book for the left and
			// right pages of 1 under the current flip mode.
			page = new DoublePage(book.getLeftPage(position + 1, Env.s_flipmode), book.getRightPage(position + 1, Env.s_flipmode), callback, mContext);
		} else {
			page = new SinglePage(position + 1, callback, mContext);
		}

		// Uses the content size of page position + 1 even in double-page mode. For example, width
		// 1080 with content 800x1200 gives height 1080*1200/800 = 1620. The multiplication happens
		// before the integer division, and s.x must not be zero.
		Point s = Book.getInstance().getContentSize(mContext, position + 1, false);

		// full device width, height scaled to the page's aspect ratio
		page.setLayoutParams(new LinearLayout.LayoutParams(deviceWidth, deviceWidth * s.y / s.x));

		page.initView();
		page.loadPage();
		
		ll.addView(page);
		return convertView;
	}
	
	public static View getViewByPosition(int pos, ListView listView) {
		// The visible range runs from the first visible position to first + childCount - 1: if the
		// first is 4 and there are 3 children, it covers 4 to 6, and position 5 is child index 1.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			// Outside that range there is no attached child, so a new view is built without a
			// convertView; it is not part of the list.
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

}
