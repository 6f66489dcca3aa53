/*
 * Binds a list of Book objects to rows of a list view, one adapter_book layout per row, recycled
 * through a ViewHolder kept as the view tag. setLoading and setError replace the list contents
 * with a single placeholder Book, and getView then draws whatever the list holds. Each bind resets
 * the arrow, new badge, price text, download overlay and cover from the Book and from the static
 * DownloadService state, so a recycled row never keeps values from the book it showed before.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.utilities.DevicePerformanceSelector;

import java.util.List;

public class BookListAdapter extends BaseAdapter {
	private static final String classTag = "BookListAdapter";

	Context mContext;
	LayoutInflater mInflater;
	/**
	 * The same List object the caller passed in; it is not copied, so changes made here or by the
	 * caller are seen by both.
	 */
	List<Book> lists;

	public BookListAdapter(Context context, List<Book> lists) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.lists = lists;
	}

	/**
	 * Clears the shared list in place, so the caller's list is emptied too, then leaves one
	 * placeholder Book built from Constants.LOADING; returns this so the call can be chained.
	 */
	public BookListAdapter setLoading() {
		this.lists.clear();
		this.lists.add(new Book(mContext, Constants.LOADING));
		return this;
	}

	/**
	 * Same as setLoading, but the single placeholder carries the given error description.
	 */
	public BookListAdapter setError(String errorDescription) {
		this.lists.clear();
		this.lists.add(new Book(mContext, errorDescription));
		return this;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	/**
	 * Returns the position boxed as an Integer, not the Book at that position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * True by default and read on every bind, so changing it affects only rows drawn afterwards.
	 */
	boolean showArrow = true;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Book book = lists.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_book, null);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView
					.findViewById(R.id.book_cover);
			holder.title = (TextView) convertView
					.findViewById(R.id.book_title);
			holder.info = (TextView) convertView.findViewById(R.id.book_info);
			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.book_progress);
			holder.price = (TextView) convertView.findViewById(R.id.book_price);
			holder.regionName = (TextView) convertView
					.findViewById(R.id.region_name);
			holder.newIndicator = (TextView) convertView
					.findViewById(R.id.book_new_indicator);
			holder.coverOverlay = (LinearLayout) convertView
					.findViewById(R.id.cover_overlay);
			holder.coverOverlayImg = (ImageView) convertView
					.findViewById(R.id.cover_overlay_img);
			holder.bookArrow = (ImageView) convertView
					.findViewById(R.id.book_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (showArrow) {
			holder.bookArrow.setVisibility(View.VISIBLE);
		} else {
			holder.bookArrow.setVisibility(View.GONE);
		}

		// The new badge shows only when importDate exists and matches lastDate to the millisecond.
		if (book.importDate != null
				&& book.importDate.getTime() == book.lastDate.getTime()) {
			holder.newIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.newIndicator.setVisibility(View.GONE);
		}

		holder.bookID = book.bookID;
		holder.title.setText(book.title);
		holder.info.setText(book.author + "\n" + book.publisher);
		// Hidden first so that a row recycled from a downloading book loses its overlay; only the
		// Downloading case below shows it again.
		holder.coverOverlay.setVisibility(View.GONE);
		final ViewHolder innerHolder = holder;
		// Replaced on every bind so the listener always acts on the book now in this row. A click
		// resumes a paused download and shows the pause icon; in any other state it pauses and
		// shows the play icon.
		holder.coverOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DownloadService.isDownloading(book.bookID)
						&& DownloadService.isPaused(book.bookID)) {
					DownloadService.resume(book.bookID, mContext);
					innerHolder.coverOverlayImg
							.setImageResource(R.drawable.bookcover_pause);
				} else {
					DownloadService.pause(book.bookID);
					innerHolder.coverOverlayImg
							.setImageResource(R.drawable.bookcover_play);
				}
			}
		});
		switch (book.state) {
			case OnDevice :
				holder.price
						.setText(mContext.getString(R.string.mybooks_file_read));
				holder.progress.setVisibility(View.GONE);
				break;
			case Downloading :
				holder.price.setText("");
				holder.progress.setVisibility(View.VISIBLE);
				holder.coverOverlay.setVisibility(View.VISIBLE);
				if (DownloadService.isPaused(book.bookID)) {
					holder.coverOverlayImg
							.setImageResource(R.drawable.bookcover_play);
				} else {
					holder.coverOverlayImg
							.setImageResource(R.drawable.bookcover_pause);
				}
				break;
			case View :
				// A price string of exactly "0.00" reads as free; any other value is shown after a
				// dollar sign, so "4.99" becomes "$4.99".
				holder.price.setText(book.price.equals("0.00")
						? mContext.getString(R.string.details_free)
						: ("$" + book.price));
				holder.progress.setVisibility(View.GONE);
				// status 8: restricted in the user's region
				if (book.status == 8
						&& !book.purchased) {
					holder.price.setText(mContext
							.getString(R.string.details_regional_restricted));
					holder.progress.setVisibility(View.GONE);
				}
				break;
			default :
				holder.price.setText("");
				holder.progress.setVisibility(View.GONE);
				break;
		}

		// The checks below run in order, and each later match overwrites the price text. Example:
		// a channel book priced "0.00" with status 8 and subscribed goes to free, then subscribed,
		// then channel, then channel-paid; if it is also purchased, the paid text wins.
		if (book.subscribed) {
			holder.price.setText(R.string.purchase_subscribed);
		}
		if (book.isChannelBook) {
			if (book.price.equals("0.00")) {
				holder.price.setText(mContext
						.getString(R.string.details_channel));
				if (book.status == 8
						&& !book.subscribed) {
					holder.price
							.setText(mContext
									.getString(R.string.details_regional_restricted));
				}
			}
		}
		if (book.isChannelBook
				&& book.status == 8
				&& book.subscribed) {
			holder.price.setText(mContext
					.getString(R.string.channeldetails_paid));
		}
		if (book.purchased) {
			holder.price.setText(mContext.getString(R.string.details_paid));
		}
		holder.regionName.setText(book.regionName);
		// Low-end devices get the small cover size, all others the medium one.
		if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
			book.loadCover(Enumeration.ResourceType.cover_s, holder.cover);
		} else {
			book.loadCover(Enumeration.ResourceType.cover_m, holder.cover);
		}

		return convertView;
	}

	/**
	 * bookID records which book the row was last bound to; the other fields cache the child views
	 * looked up once at inflation.
	 */
	static public class ViewHolder {
		public String bookID;
		ImageView cover;
		TextView title;
		TextView info;
		public ProgressBar progress;
		public TextView price;
		TextView newIndicator;
		TextView regionName;
		public LinearLayout coverOverlay;
		public ImageView coverOverlayImg;
		public ImageView bookArrow;
	}
}
