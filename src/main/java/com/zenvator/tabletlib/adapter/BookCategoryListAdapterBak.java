/*
 * Builds one list row per category of a feature. Each row has a title, a "more" button that opens
 * a book search for that category, and a horizontal strip of book covers. Row order comes from
 * Env.getCategoryList(featureID), and each row's books come from the lists map, matched by
 * categoryID. Cover views go into a static LruCache shared by every instance. A strip loads only
 * the covers that fit the screen and shows a placeholder for the rest. When scrolling stops, a
 * handler message runs refreshHorizontalScrollView, which loads the covers now on screen. On touch
 * release the strip also snaps to the nearest cover after half a second.
 */
package com.zenvator.tabletlib.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.BookSearch;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.unit.Category;
import com.zenvator.unit.Device;
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ViewHandler;
import com.zenvator.view.CustomHorizontalScrollView;
import com.zenvator.view.CustomImageView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCategoryListAdapterBak extends BaseAdapter {
	private static final String classTag = "BookCategoryListAdapter";
	LayoutInflater mInflater;
	Map<Category, List<Book>> lists;
	Activity mActivity;

	/**
	 * Created by the first constructor call, keyed by bookID, and shared by every adapter
	 * instance.
	 */
	static LruCache<String, CustomImageView> bookCoverMap;

	String featureID;

	Handler updateUI;

	public BookCategoryListAdapterBak(Activity context,
			Map<Category, List<Book>> lists, String featureID) {

		if (bookCoverMap == null) {
			// The capacity is a quarter of the VM's maximum heap counted in kilobytes: a 64 MB
			// limit gives 65536, so the capacity is 16384.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int cacheSize = maxMemory / 4;

			bookCoverMap = new LruCache<String, CustomImageView>(cacheSize) {
				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(String key, CustomImageView bitmap) {
					// A view is weighed by the bytes of its bitmap.
					if (bitmap.isUsingImageBitmap()
							&& bitmap.getImageBitmap() != null) {
						// getByteCount exists from API 12. Before that, row bytes times height
						// gives the same figure: a 300 px ARGB_8888 row is 1200 bytes, and at 400
						// rows that is 480000.
						if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB_MR1)
							return bitmap.getImageBitmap().getByteCount();
						else
							return bitmap.getImageBitmap().getRowBytes()
									* bitmap.getImageBitmap().getHeight();
					}
					// Views without a bitmap weigh nothing, so they never push other entries out.
					return 0;
				}
			};
		}

		this.mActivity = context;
		mInflater = LayoutInflater.from(context);
		this.lists = lists;
		this.featureID = featureID;
		// The handler is bound to the constructing thread's looper, so a scroll-stop message
		// (5002) runs the refresh on that thread.
		updateUI = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 5002) {
					refreshHorizontalScrollView((HorizontalScrollView) msg.obj);
				}
			}
		};
	}

	public void updateList(Map<Category, List<Book>> lists, String featureID) {
		this.lists = lists;
		this.featureID = featureID;
	}

	public int getCount() {
		// Rows appear only when the feature's category list is non-empty and no longer than the
		// map. Otherwise the count is 0, so getView never indexes a category whose books are
		// absent.
		if (Env.getCategoryList(featureID) != null
				&& Env.getCategoryList(featureID).size() > 0
				&& Env.getCategoryList(featureID).size() <= lists.size()) {
			return lists.size();
		} else
			return 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Locks the adapter and the shared cache, then builds a cover view for every book of every
	 * category. A category missing from lists throws, which ends the loop; the exception is only
	 * logged.
	 */
	public synchronized void loadAllCategoryView(Context context) {
		synchronized (bookCoverMap) {
			try {
				List<Category> categoryList = Env.getCategoryList(featureID);
				for (Category category : categoryList) {
					List<Book> bookList = lists.get(category);

					for (Book book : bookList) {
						CustomImageView bookImage = new CustomImageView(context);
						if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
							book.loadCover(Enumeration.ResourceType.cover_s, bookImage);
						} else {
							book.loadCover(Enumeration.ResourceType.cover_m, bookImage);
						}
						bookCoverMap.put(book.bookID, bookImage);
					}

				}
			} catch (Exception e) {
				if (Constants.keepLog)
					Log.e(Constants.logTag, e.getMessage(), e);
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=null;
		try {
			// The position indexes the ordered category list from Env, not the map.
			Category currentCategory = (Category) Env.getCategoryList(featureID).get(
					position);

			List<Book> bookListOgj = null;
			// The book list is fetched with Env's category object, and then that category is
			// replaced by the map's own key for the fields read below. If no key matches,
			// bookListOgj stays null, the cover loop throws, and the catch returns a blank view.
			for (Category category : lists.keySet()) {
				if (currentCategory.categoryID.equals(category.categoryID)) {
					bookListOgj = (List<Book>) lists.get(currentCategory);
					currentCategory = category;
					break;
				}
			}

			// Recycled rows keep their views; removeAllViews below drops the previous row's
			// covers.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.bookstore_category_view, null);
			}
			TextView categoryText = ((TextView) convertView
					.findViewById(R.id.category_text));

			if (currentCategory.highLightText.length() > 0) {
				categoryText.setText(currentCategory.highLightText);
				categoryText.setVisibility(View.VISIBLE);
			} else {
				categoryText.setText("");
				categoryText.setVisibility(View.GONE);
			}

			// A colour of 0 means no badge background. Otherwise the badge gets a rounded fill of
			// that single colour (5 px corners) with a 1 px white stroke.
			if (currentCategory.highLightColor != 0) {
				GradientDrawable gd = new GradientDrawable(
						GradientDrawable.Orientation.TL_BR, new int[] {
								currentCategory.highLightColor,
								currentCategory.highLightColor,
								currentCategory.highLightColor });
				gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				float r = 5.0f;
				gd.setCornerRadii(new float[] { r, r, r, r, r, r, r, r });
				gd.setGradientCenter(0f, 0.45f);
				gd.setStroke(1, Color.WHITE);

				// View.setBackground exists only from API 16.
				if (Build.VERSION.SDK_INT < 16) {
					categoryText.setBackgroundDrawable(gd);
				} else {
					categoryText.setBackground(gd);
				}
			} else {
				categoryText.setBackgroundColor(mActivity.getResources()
						.getColor(R.color.transparent));
			}

			LinearLayout ScrollViewLayout = ((LinearLayout) convertView
					.findViewById(R.id.ScrollViewLayout));
			ScrollViewLayout.removeAllViews();
			// The book list rides on the strip's tag so refreshHorizontalScrollView can reach it
			// from the scroll view.
			ScrollViewLayout.setTag(bookListOgj);
			makeBookListScrollView(convertView, currentCategory);
			
			putBookIntoBookListLinearView(ScrollViewLayout, bookListOgj);
			view = convertView;
		} catch (Exception e) {
			if (Constants.keepLog)
				Log.e(Constants.logTag, e.getMessage(), e);
			
			// Any failure while binding yields an empty View instead of crashing the list.
			view = new View(mActivity);
		}

		return view;
	}

	public void putBookIntoBookListLinearView(LinearLayout book_layout,
			List<Book> bookList) {
		List<CustomImageView> covers = new ArrayList<CustomImageView>();
		for (int j = 0; j < bookList.size(); j++) {
			final Book book = bookList.get(j);

			// 一本 book 的 layout
			View bookView = mInflater.inflate(
					R.layout.adapter_store_new_book, null);
			CustomImageView imgCover = (CustomImageView) bookView
					.findViewById(R.id.cover);
			TextView bookname = (TextView) bookView
					.findViewById(R.id.bookname);
			TextView state_txt = (TextView) bookView.findViewById(R.id.state);

			TextView bookVersionLabel = (TextView) (bookView
					.findViewById(R.id.bookversion));

			bookname.setText(book.title);

			// The expected text is "r,g,b,label". "255,0,0,New" gives a fill of alpha 150 in that
			// colour, an opaque 2 px stroke, and the text "New". Any other part count gives a
			// translucent white fill and leaves the text as inflated. A non-numeric part throws
			// NumberFormatException, which reaches getView's catch.
			if (book.bookVersionText.length() > 0) {
				GradientDrawable gd;
				String[] bgData = book.bookVersionText.split(",");
				if (bgData.length == 4) {
					int downColor = Color.argb(150,
							Integer.parseInt(bgData[0]),
							Integer.parseInt(bgData[1]),
							Integer.parseInt(bgData[2]));
					int upColor = Color.argb(255 * 100 / 100,
							Integer.parseInt(bgData[0]),
							Integer.parseInt(bgData[1]),
							Integer.parseInt(bgData[2]));
					gd = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { downColor, downColor });
					gd.setStroke(2, upColor);
				} else {
					int downColor = Color.argb(160, 255, 255, 255);
					gd = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { downColor, downColor });
				}
				gd.setCornerRadius(5);

				bookVersionLabel.setVisibility(View.VISIBLE);
				if (bgData.length == 4) {
					bookVersionLabel.setText(bgData[3]);
				}
				// The method is chosen by name according to API level and called by reflection;
				// any failure is ignored, and the label keeps its default background.
				Method setBackground;
				try {
					setBackground = bookVersionLabel.getClass().getMethod(
							Build.VERSION.SDK_INT >= 16 ? "setBackground"
									: "setBackgroundDrawable", Drawable.class);
					setBackground.invoke(bookVersionLabel, gd);
				} catch (Exception e) {

				}
			} else {
				bookVersionLabel.setVisibility(View.GONE);
			}

			// Maps status codes to a label and colour. A code not listed leaves state_txt as
			// inflated.
			switch (book.status) {
			case 0:
			case 3:
			case 4:
			case 6:
				state_txt.setText(R.string.booklist_buy);
				state_txt
						.setBackgroundResource(R.drawable.booktype_normal_color);
				break;
			case 1:
				state_txt.setText(R.string.booklist_bought);
				state_txt
						.setBackgroundResource(R.drawable.booktype_purchased_color);
				break;
			case 2:
				state_txt.setText(R.string.booklist_subscribed);
				state_txt
						.setBackgroundResource(R.drawable.booktype_subscribed_color);
				break;
			case 5:
				state_txt.setText(R.string.booklist_free);
				state_txt.setBackgroundResource(R.drawable.booktype_free_color);
				break;
			case 7:
				state_txt.setText(R.string.booklist_channel);
				state_txt
						.setBackgroundResource(R.drawable.booktype_channel_color);
				break;
			case 8:
				state_txt.setText(R.string.booklist_region);
				state_txt
						.setBackgroundResource(R.drawable.booktype_regional_color);
				break;
			case 9:
				state_txt.setText(R.string.booklist_basicchannel);
				state_txt
						.setBackgroundResource(R.drawable.booktype_basicchannel_color);
				break;
			}

			// Each cover cell is store_book_width pixels wide and fills the strip's height.
			int pixel = (int) (mActivity.getResources().getDimension(
					R.dimen.store_book_width));
			FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
					pixel, -1, Gravity.CENTER);
			lparams.setMargins(2, 0, 2, 0);
			bookView.setLayoutParams(lparams);
			bookView.setPadding(2, 5, 2, 0);
			book_layout.addView(bookView);

			imgCover.setBook(book);

			/**
			 * usingLruImage
			 */

			boolean usingLru = false;
			CustomImageView lruImage = bookCoverMap.get(book.bookID);
			// A cached cover is reused only when Env.isNoUnloadImage is set and the cached view
			// already holds a bitmap.
			if (Env.isNoUnloadImage && lruImage != null
					&& lruImage.isUsingImageBitmap()) {
				imgCover.setImageBitmap(lruImage.getImageBitmap());
				usingLru = true;
			}
			if (!usingLru) {
				if (Env.isNoUnloadImage) {
					// The new view replaces any earlier cache entry for this bookID.
					bookCoverMap.put(book.bookID, imgCover);
				}

				int screenWidth = Device.getUpdateWidth(mActivity);
				// Estimates how many covers are visible: a width of 1280 with 200 px cells gives
				// 1280 / 160 = 8, so j 0 to 7 load now and the rest get the placeholder until a
				// scroll stop refreshes them.
				int loadCount = (screenWidth / (pixel - 40));

				if (j < loadCount) {
					if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
						book.loadCover(Enumeration.ResourceType.cover_s, imgCover);
					} else {
						book.loadCover(Enumeration.ResourceType.cover_m, imgCover);
					}
				} else {
					imgCover.setImageResource(R.drawable.book_loading_300);
				}
			}

			covers.add(imgCover);

			imgCover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomImageView imageView = (CustomImageView) v;
					Book book = imageView.getBook();
					// A copy of the tapped book goes into Env.book before the details screen
					// opens. Placeholder entries whose bookID is Constants.LOADING open nothing.
					Env.book = new Book(book);

					if (!Env.book.bookID.equals(Constants.LOADING)) {
						Intent intent = new Intent(mActivity,
								BookDetailsV3.class);
						mActivity.startActivity(intent);
					}
				}
			});

		}

	}

	public void makeBookListScrollView(View view, Category category) {
		int bookHeight = (int) (mActivity.getResources().getDimension(
				R.dimen.store_book_height));
		// Fixes the row height to store_book_height.
		view.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, bookHeight));
		/**
		 * 看更多
		 */
		String more_txt = (String) mActivity.getText(R.string.bookstore_morebooks_text);
		// The pattern "\B|\b" matches at every position between characters, so each character goes
		// on its own line: "ab" becomes "\r\na\r\nb\r\n".
		more_txt = more_txt.replace("xxx", category.name).replaceAll(
				"\\B|\\b", "\r\n");

		TextView more_button = (TextView) view.findViewById(R.id.more_button);
		more_button.setText(more_txt);

		// The pixel dimension divided by density gives dp, so setting the size in DIP reproduces
		// the normalsize dimension.
		more_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				((mActivity.getResources().getDimension(R.dimen.normalsize) / mActivity.getResources().getDisplayMetrics().density)));

		// These become the BookSearch request parameters through the button's tag; cate_type is
		// always "11".
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "get_book_list");
		map.put("request_id", featureID);

		// 類別分類 id
		map.put("cate_id", category.categoryID);
		map.put("cate_type", "11");

		map.put("TITLE_TEXT", Env.getFeature(featureID).name
				+ " > " + category.name);
		more_button.setTag(map);
		more_button.setOnClickListener(more_onClickListener);

		/**
		 * Category 名稱
		 */
		TextView title = (TextView) view.findViewById(R.id.textView);
		// Cuts the name before its first "(": "Novels (12)" shows "Novels ".
		title.setText(category.getName().indexOf("(") < 0 ? category.getName() : category.getName().substring(0,
				category.getName().indexOf("(")));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				((mActivity.getResources().getDimension(R.dimen.normalsize) / mActivity.getResources().getDisplayMetrics().density)));

		LinearLayout booklist_show = (LinearLayout) view
				.findViewById(R.id.ScrollViewLayout);

		/**
		 * 加入捲軸
		 */
		CustomHorizontalScrollView scrollView = (CustomHorizontalScrollView) view
				.findViewById(R.id.scrollView);
		scrollView.setHorizontalScrollBarEnabled(false);
		// The tag lets the snap runnable find the cover strip from the scroll view.
		scrollView.setTag(booklist_show);
		scrollView.scrollTo(0, 0);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((CustomHorizontalScrollView) v).startScrollerTask();
				}

				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Half a second after release, the scroll offset is divided by the average
					// cover width and rounded to the nearest cover. With a 2000 px strip of 10
					// covers, imgLv is 200; scrollX 530 gives 2.65, so the strip snaps to 3 × 200
					// = 600. If that leaves less than half a cover of strip past the viewport, a
					// strip wider than the view snaps to 2000 − 200 = 1800. Offsets under 5 px are
					// left alone.
					v.postDelayed(new HorizontalScrollMessageRunnable((HorizontalScrollView) v) {
						@Override
						public void run() {
							LinearLayout booklist_show = (LinearLayout) sView
									.getTag();
							float scrollx = sView.getScrollX();
							if (scrollx < 5) {
								return;
							}

							float count = (float) booklist_show
									.getChildCount();
							float imgLv = (float) booklist_show.getMeasuredWidth()
									/ count;
							float x = scrollx / imgLv;

							int l = (int) x;

							boolean tmp = (Boolean) ((x - l) > 0.5);
							float rlt = 0;
							if (tmp) {
								rlt = ((int) (x + 1)) * imgLv;
							} else {
								rlt = l * imgLv;
							}
							if ((rlt + sView.getMeasuredWidth()) >= (booklist_show
									.getMeasuredWidth() - imgLv / 2)) {
								if (booklist_show.getMeasuredWidth() > sView
										.getMeasuredWidth()) {
									sView.smoothScrollTo(
											(int) (booklist_show
													.getMeasuredWidth() - imgLv),
											0);
								} else {
									sView.smoothScrollTo((int) rlt, 0);
								}
							} else {
								sView.smoothScrollTo((int) rlt, 0);
							}
						}
					}, 500L);
				}
				// Returning false lets the scroll view handle the touch itself.
				return false;
			}
		});

		scrollView.setOnScrollStoppedListener(new CustomHorizontalScrollView.OnScrollStoppedListener() {
			@Override
			public void onScrollStopped(CustomHorizontalScrollView view) {
				Message sendMsg = new Message();
				sendMsg.what = 5002;
				sendMsg.obj = view;
				updateUI.sendMessage(sendMsg);
			}
		});
	}

	/**
	 * Does nothing and returns false when the strip is off screen. Otherwise it posts a loader for
	 * each on-screen cover, and the loader fetches the image only if the view holds no bitmap yet.
	 * The loader matches the view to its book by bookID.
	 */
	public boolean refreshHorizontalScrollView(HorizontalScrollView scrollView) {
		if (ViewHandler.isOnScreen(scrollView, mActivity, 0, 0, 0, 0)) {
			LinearLayout mLinearLayout = (LinearLayout) scrollView.getTag();
			List<Book> bookList = (List<Book>) mLinearLayout.getTag();

			for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
				View bookView = mLinearLayout.getChildAt(i);
				CustomImageView imageView = (CustomImageView) bookView
						.findViewById(R.id.cover);
				if (imageView instanceof CustomImageView) {
					if (ViewHandler.isOnScreen(imageView, mActivity, 0, 0, 0,
							0)) {
						Enumeration.ResourceType rt = Enumeration.ResourceType.cover_m;
						if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
							rt = Enumeration.ResourceType.cover_s;
						}
						LoadImageMessageRunnable loadImageMessageRunnable = new LoadImageMessageRunnable(
								rt, imageView, mLinearLayout.getLayoutParams().height, bookList) {
							@Override
							public void run() {
								if (!imageView.isUsingImageBitmap()) {
									for (Book book : bookList) {
										if (book.bookID
												.equals(imageView.getBook().bookID)) {
											if (DevicePerformanceSelector
													.isDefaultLowEndDevice()) {
												book.loadCover(
														Enumeration.ResourceType.cover_s,
														imageView);
											} else {
												book.loadCover(
														Enumeration.ResourceType.cover_m,
														imageView);
											}
										}
									}
								}
							}
						};
						imageView.postDelayed(
								loadImageMessageRunnable, 0L);
					}
				}
			}
			return true;

		}
		return false;
	}

	private View.OnClickListener more_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 使用者所選擇的 Category 資料
			Map<String, String> map = new HashMap<String, String>();
			// Copies the tag map so BookSearch, which receives it through a static field, never
			// shares the button's own map.
			map.putAll((HashMap<String, String>) v.getTag());
			Intent main_intent = new Intent(mActivity, BookSearch.class);
			main_intent.putExtra("IS_SEARCH", false);
			BookSearch.getBookListParameter = map;
			mActivity.startActivity(main_intent);
		}
	};

	/**
	 * Carries the scroll view for subclasses; its own run does nothing.
	 */
	public static class HorizontalScrollMessageRunnable implements Runnable {
		HorizontalScrollView sView;
		public HorizontalScrollMessageRunnable(HorizontalScrollView sView) {
			this.sView = sView;
		}

		@Override
		public void run() {
		};
	}

	/**
	 * Carries loading parameters for subclasses; its own run does nothing.
	 */
	public static class LoadImageMessageRunnable implements Runnable {
		CustomImageView imageView;
		Enumeration.ResourceType resourceType;
		int maxSize;
		List<Book> bookList;

		public LoadImageMessageRunnable(Enumeration.ResourceType resourceType,
				CustomImageView imageView, int maxSize, List<Book> bookList) {
			this.resourceType = resourceType;
			this.imageView = imageView;
			this.maxSize = maxSize;
			this.bookList = bookList;
		}

		@Override
		public void run() {
		};
	}
}
