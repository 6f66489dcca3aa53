package com.zenvator.tabletlib;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ViewHandler;
import com.zenvator.view.CustomHorizontalScrollView;
import com.zenvator.view.ZoomView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookPreview extends BaseActivity {
	private static final String classTag = "BookPreview";
	public static String TARGET_START_INDEX = "TARGET_START_INDEX";

	Book book;
	TextView bookPreviewTitle, bookPreviewPageNum;
	LinearLayout horizontalScrollViewLayout;
	CustomHorizontalScrollView scrollView;
	List<ImageView> previewImageViewList = new ArrayList<ImageView>();
	List<ZoomView> previewImageLayoutList = new ArrayList<ZoomView>();
	ImageLoader imageLoader = ImageLoader.getInstance();// single instance
	int targetStartIndex = -1;

	/* Gesture */
	private MyGestureListener mGestureListener;
	private GestureDetector mGestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onCreate()");

		setContentView(R.layout.bookpreview);

		bookPreviewTitle = (TextView) findViewById(R.id.bookpreivew_title);
		bookPreviewPageNum = (TextView) findViewById(R.id.bookpreivew_pagenum);
		horizontalScrollViewLayout = (LinearLayout) this.findViewById(R.id.bookpreivew_horizontalScrollViewLayout);
		scrollView = (CustomHorizontalScrollView) this.findViewById(R.id.bookpreivew_horizontalScrollView);
		Intent intent = getIntent();
		targetStartIndex = intent.getIntExtra(TARGET_START_INDEX, -1);

		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				/* First of all, check the flinging case */
				if (mGestureDetector.onTouchEvent(event)) {
					return true;
				}

				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

					// If scrolling, aim the scrolling view to the nearest page
					// layout. There are three args:
					// curX: the position of scrolling view now
					// cellWidth: the measured width of a page layout
					// cellCount: how many page layouts are put into the
					// scrolling container
					float curX = scrollView.getScrollX();
					float cellCount = horizontalScrollViewLayout.getChildCount();
					// Every page cell is taken to have the same width. For example, a measured
					// width of 3000 with 3 cells gives 1000 per cell.
					float cellWidth = horizontalScrollViewLayout.getMeasuredWidth() / cellCount;
					float floatPageNow = curX / cellWidth;
					int pageNow = (int) floatPageNow;
					// Only a fraction above 0.5 rounds up. With cellWidth 1000, curX 1600 gives
					// 1.6, which snaps to 2000 (page 2), while 1500 stays at 1000 (page 1).
					boolean decial = (floatPageNow - pageNow) > 0.5;
					curX = decial ? cellWidth * (pageNow + 1) : cellWidth * pageNow;

					scrollView.scrollTo((int) curX, 0);

					// Put mGestureListener's mActiveFeature to properly
					// position.
					if (decial)
						mGestureListener.setmActiveFeature(pageNow + 1);
					else
						mGestureListener.setmActiveFeature(pageNow);

					// When the scrolling movement stops, the function should
					// detect whether the zoom in/out thumbnails should be
					// loaded or not.
					checkPreviewShow();

					// This adds 0.5 to round to the nearest cell and 1 for the 1-based label, so
					// 1.6 shows as page 3.
					if (book.preview > 0)
						bookPreviewPageNum.setText(getString(R.string.details_preview_pages) + ": " + (int) (floatPageNow + 1.5) + " / "
								+ book.preview);

					return true;
				}

				return false;
			}

		});

		mGestureListener = new MyGestureListener();
		mGestureDetector = new GestureDetector(mGestureListener);

		// Env.book must be set before this activity starts, because its title is read here.
		book = Env.book;
		bookPreviewTitle.setText(book.title);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onStart()");
		loadImage();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The current page is kept as the target so the rebuilt layout scrolls back to it.
		targetStartIndex = mGestureListener.getmActiveFeature();
		// Pages are rebuilt after a delay so they pick up the width for the new configuration.
		updateUI.sendEmptyMessageDelayed(1000, 1000);
		super.onConfigurationChanged(newConfig);
	}

	Handler updateUI = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1000:
				loadImage();
				break;
			}
		}

	};

	// build the preview page layouts of this book
	public void loadImage() {
		// All views and both lists are cleared first so repeated calls don't stack duplicate
		// pages.
		horizontalScrollViewLayout.removeAllViews();
		previewImageViewList.clear();
		previewImageLayoutList.clear();
		if (book.preview > 0) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Device.getUpdateWidth(this),
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// Page i is stored at index i-1 in both lists. The two lists must stay parallel
			// because checkPreviewShow reads them by the same index.
			for (int i = 1; i <= book.preview; i++) {
				// load image
				final String imageTag = book.bookID;
				final ImageView imageView = new ImageView(this);
				final ZoomView layout = new ZoomView(this);
				final RelativeLayout frame = new RelativeLayout(this);
				frame.addView(imageView);
				layout.addView(frame);
				// Set listener to the ZoomView
				setHorizontalScrollViewState(layout);
				imageView.setAdjustViewBounds(true);
				imageView.setLayoutParams(params);
				imageView.setPadding(10, 0, 10, 0);
				imageView.setTag(imageTag);
				previewImageViewList.add(imageView);
				previewImageLayoutList.add(layout);
				horizontalScrollViewLayout.addView(layout);
			}
			bookPreviewPageNum.setText(getString(R.string.details_preview_pages) + ": 1 / " + book.preview);
		} else {
			// book has no preview
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Device.getUpdateWidth(this),
					RelativeLayout.LayoutParams.MATCH_PARENT);
			final String imageTag = book.bookID;
			final ImageView imageView = new ImageView(this);
			final ZoomView layout = new ZoomView(this);
			final RelativeLayout frame = new RelativeLayout(this);
			frame.addView(imageView);
			layout.addView(frame);
			// Set listener to the ZoomView
			setHorizontalScrollViewState(layout);
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(params);
			imageView.setPadding(10, 0, 10, 0);
			imageView.setTag(imageTag);
			book.loadCover(Enumeration.ResourceType.cover_l, imageView);
			horizontalScrollViewLayout.addView(layout);
			bookPreviewPageNum.setText(getString(R.string.details_preview_pages) + ": 1 / 1");
		}
		// Both checks are delayed because they depend on measured sizes. Scrolling (1001) runs
		// after the visibility check (1000).
		checkPreviewHandler.sendEmptyMessageDelayed(1000, 500); // detect after
																// layout and
																// measure
		checkPreviewHandler.sendEmptyMessageDelayed(1001, 1000); // scroll to
																	// last
																	// range
	}

	Handler checkPreviewHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1000:
				// check preview image on screen or not after first page created
				checkPreviewShow();
				break;
			case 1001:// move to last reader page
				// A value of -1 means there is no page to restore.
				if (targetStartIndex >= 0) {
					scrollToPage(targetStartIndex);
					// The target is reset so later reloads don't jump back, unless a configuration
					// change sets it again.
					targetStartIndex = -1;
				}
				break;
			}
		}
	};

	public void scrollToPage(int page) {
		// curX: the measured width of a single page layout
		float curX = horizontalScrollViewLayout.getMeasuredWidth() / horizontalScrollViewLayout.getChildCount();
		scrollView.scrollTo((int) (curX * page), 0);

		// Put mGestureListener's mActiveFeature to properly position.
		mGestureListener.setmActiveFeature(page);

		// When the scrolling movement stops, the function should detect whether
		// the zoom in/out thumbnails should be loaded or not.
		checkPreviewShow();

		if (book.preview > 0)
			bookPreviewPageNum.setText(getString(R.string.details_preview_pages) + ": " + (int) (page + 1.5) + " / " + book.preview);
	}

	/*
	 * This function sets listener to the ZoomView of every page layout. The
	 * listener is designated for callback usage. When a zoom starts, the
	 * horizontal scroll view is only allowed to scroll if the zoom level is 1;
	 * otherwise scrolling is disabled.
	 */
	public void setHorizontalScrollViewState(ZoomView zoomView) {
		zoomView.setListener(new ZoomView.ZoomViewListener() {
			@Override
			public void onZoomStarted(float zoom, float x, float y) {
				// Paging is allowed only at zoom exactly 1.0, so a zoomed page can be panned
				// without switching pages.
				if (zoom == 1.0f)
					scrollView.setScrollEnabled(true);
				else
					scrollView.setScrollEnabled(false);
			}

			@Override
			public void onZoomEnded(float zoom, float x, float y) {
			}

			@Override
			public void onZooming(float zoom, float x, float y) {
			}
		});
	}

	/*
	 * Check the next page visible or not when it is on screen, it will load
	 * preview
	 */
	public void checkPreviewShow() {
		int loadNum = 0;
		for (int i = 0; i < previewImageViewList.size(); i++) {
			// check the preview image is need to load or not
			ImageView curView = previewImageViewList.get(i);
			ZoomView curLayout = previewImageLayoutList.get(i);
			// Only pages on screen load an image; others have theirs cleared, so off-screen pages
			// hold no drawable.
			if (ViewHandler.isOnScreen(curLayout, this, 0, 0, 0, 0)) {
				// Page numbers are 1-based and padded to three digits: index 0 becomes "001".
				String savePath = Device.cacheDir(Enumeration.ResourceType.book) + book.bookID + "/"
						+ String.format("%03d", i + 1) + book.previewSuffix;
				// The book's cache folder is created before loading so savePath can be written
				// into it.
				new File(Device.cacheDir(Enumeration.ResourceType.book) + book.bookID + "/").mkdirs();
				String target = book.previewPrefix + String.format("%03d", i + 1) + book.previewSuffix + "_l";
				// Load the preview image into the view
				imageLoader.displayImage(book.bookID, target, savePath, curView);
				loadNum++;
			} else {
				curView.setImageDrawable(null);
			}
		}
		Log.v(Constants.logTag, classTag + " : aaaaa matched image number: " + loadNum);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			break;
		case R.id.menu_exit:
			// Exit sends the user to the home screen rather than finishing this activity.
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(setIntent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * This class defines the gesture sensed by page layouts, and callback when the gesture operations happen
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		private int mActiveFeature = 0;
		private static final int SWIPE_MIN_DISTANCE = 5;
		private static final int SWIPE_THRESHOLD_VELOCITY = 300;
		
		public int getmActiveFeature() {
			return mActiveFeature;
		}

		public void setmActiveFeature(int mActiveFeature) {
			this.mActiveFeature = mActiveFeature;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {

				/* Detect whether is fling left or right */
				if (velocityX < 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// A fling steps by the scroll view's own width, while snapping divides the
					// content width by the page count.
					int featureWidth = scrollView.getMeasuredWidth();
					mActiveFeature = (mActiveFeature < (previewImageLayoutList.size() - 1)) ? mActiveFeature + 1 : previewImageLayoutList
							.size() - 1;
					scrollView.scrollTo(mActiveFeature * featureWidth, 0);

					/*
					 * When the scrolling movement stops, the function should
					 * detect whether the zoom in/out thumbnails should be
					 * loaded or not.
					 */
					checkPreviewShow();
					if (book.preview > 0)
						bookPreviewPageNum.setText(getString(R.string.details_preview_pages) + ": " + (mActiveFeature + 1) + " / "
								+ book.preview);

					return true;
				} else if (velocityX > 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int featureWidth = scrollView.getMeasuredWidth();
					mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
					scrollView.scrollTo(mActiveFeature * featureWidth, 0);

					/*
					 * When the scrolling movement stops, the function should
					 * detect whether the zoom in/out thumbnails should be
					 * loaded or not.
					 */
					checkPreviewShow();
					if (book.preview > 0)
						bookPreviewPageNum.setText(getString(R.string.details_preview_pages) + ": " + (mActiveFeature + 1) + " / "
								+ book.preview);
					return true;
				}

			} catch (Exception e) {
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}

	}
}
