/*
 * Drives a store list whose first row, when a banner is shown, is a cover-flow slider with paging
 * arrows, and whose later rows each show one category with up to two rows of book covers. getView
 * maps a row to a category from Env's list for the feature, finds that category's books in the
 * supplied map by categoryID, splits them into two rows and hands each row to
 * putBookIntoBookListLinearView. That method binds the cells, takes covers from a static LRU cache
 * or loads them with this adapter as callback, and calls configBookDownloadButton to choose Open,
 * Downloading or Download. Worker threads report back through the updateUI handler, with Env.book
 * carrying the book between threads. State is shared with callers through the caller-owned list of
 * displayed book IDs and the static cover cache.
 */
package com.zenvator.tabletlib.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.sharing.ShareManager;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.BookSearch;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.unit.Category;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.SNSmsg;
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.MyFavouriteManager;
import com.zenvator.utilities.OpenBookManager;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.CustomImageView;
import com.zenvator.view.components.PagingView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCategoryListAdapterV2 extends BaseAdapter implements ImageLoader.ImageLoaderCallback
{
    /**
     * Prefix for this class's log lines.
     */
    private static final String classTag = BookCategoryListAdapterV2.class.getSimpleName();
	/**
	 * Cells per cover row: the constructor sets 4 on tablets and 3 on phones. It fixes the row
	 * weight sum, the cover width and how many books a category can show, two rows of N, so 8 on a
	 * tablet and 6 on a phone.
	 */
	public int BUFFER_IMAGEVIEW_NUM_PER_ROW = 4;

	/**
	 * Link to the activity
	 */
	BaseActivity mActivity;
	BookCategoryListCallback callback;
	LayoutInflater mInflater;

	/*
	 * For Cover Flow
	 */
	public boolean shouldShowBanner = false;
	/**
	 * Cover-flow view supplied by the caller; the arrow clicks cast it to PagingView, so it has to
	 * be one when the banner is shown.
	 */
	View mCoverFlowView;
	ImageView leftArrow;
	ImageView rightArrow;
	RelativeLayout coverFlowBannerLayout;
	/**
	 * Cover bitmaps keyed by bookID, shared by every instance and by CoverImageLoader; created by
	 * the first constructor only and limited by total bytes through sizeOf. Reads and writes in
	 * this class synchronize on the cache object.
	 */
	public static LruCache<String, Bitmap> bookCoverMap;

	/**
	 * Books per category; getView finds entries by categoryID, not by key identity, so an equal-ID
	 * Category from Env still finds its books.
	 */
	Map<Category, List<Book>> lists;
	String						featureID;
	boolean useServerColorCode = false;
	
	/**
	 * IDs of books stored on the device, as read from DB by the constructor and update();
	 * configBookDownloadButton checks it first to decide whether a cell offers Open.
	 */
	public List<String> bookIDList = new ArrayList<String>();
	/**
	 * Owned by the caller: each bound cell adds its book ID and each cell being rebound removes
	 * its old one, so the list follows the books currently shown.
	 */
	List<String> allDisplayingBookIDList;
	
	/**
	 * Runs on the constructing thread's looper: 1000 starts a download once book info has been
	 * fetched, 1001 and 1002 show and hide the network loading dialog, 2001 hides the banner
	 * arrows.
	 */
	Handler updateUI;
	
	/**
	 * Allows only one fly-to-corner animation at a time; cleared when that animation ends.
	 */
	boolean isDoingDownloadAnimation = false;

	/**
	 * 
	 * @param activity Link to the activity
	 * @param lists List of books for each category
	 * @param featureID ID of the feature whose categories are shown
	 */
	public BookCategoryListAdapterV2(BaseActivity activity, Map<Category, List<Book>> lists, String featureID, 
			View coverFlowView, BookCategoryListCallback callback, List<String> allDisplayingBookIDList)
	{
		/*
		 * For Load Image
		 */
		if (bookCoverMap == null) {
		    // Reads the system's available memory, which sets the cache limit below.
		    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);

            // A quarter of the free memory, but no more than a quarter of this app's heap, which
            // the covers live in. A non-positive result falls back to 60 MB (62,914,560 bytes)
            // just below.
            int maxCacheSize = (int) (Math.min(mi.availMem, Runtime.getRuntime().maxMemory()) / 4);
            if (maxCacheSize <= 0) {
                maxCacheSize = 1024 * 1024 * 60;
            }
            Log.v(Constants.logTag, classTag + " - cacheSize : " + maxCacheSize);
            
            // sizeOf reports bytes, so the limit counts bytes rather than entries; a 1000x1500
            // ARGB_8888 cover counts as 6,000,000.
            bookCoverMap = new LruCache<String, Bitmap>(maxCacheSize) {
                @SuppressLint("NewApi")
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // getByteCount exists from API 12; before that, row bytes times height gives
                    // the same figure.
                    if (Build.VERSION.SDK_INT >= 12) {
                        return bitmap.getByteCount();
                    } else {
                        return bitmap.getRowBytes() * bitmap.getHeight();
                    }
                }
            };
		}
		
		mActivity = activity;
		this.callback = callback;
		mCoverFlowView = coverFlowView;
		this.allDisplayingBookIDList = allDisplayingBookIDList;
		mInflater = LayoutInflater.from(activity);
		// Set to true here, so the banner block below runs and getCount adds a row for the banner.
		shouldShowBanner = true;
		
		if (Device.isTablet(mActivity))
		{
			BUFFER_IMAGEVIEW_NUM_PER_ROW = 4;
		}
		else
		{
            BUFFER_IMAGEVIEW_NUM_PER_ROW = 3;
		}
		
		if (shouldShowBanner)
		{
			// The phone banner is half the view width, since the dp factors cancel: a width of
			// 1080 gives 1080 * 200dp / 400dp = 540. Tablets use a fixed 200dp * 1.2 = 240dp
			// instead.
			float bannerRatio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, mActivity.getResources().getDisplayMetrics());
			float bannerActualHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, mActivity.getResources().getDisplayMetrics());
			float bannerRealHeight = Device.getUpdateWidth(mActivity) * bannerActualHeight / bannerRatio;
			
			coverFlowBannerLayout = new RelativeLayout(mActivity);
			if (Device.isTablet(mActivity))
			{
				coverFlowBannerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (bannerActualHeight * 1.2f)));
				mCoverFlowView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			else
			{
				coverFlowBannerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) bannerRealHeight));
				mCoverFlowView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			// A view can have only one parent, so the cover flow is detached from any earlier
			// container; addView would throw otherwise.
			if (mCoverFlowView.getParent() != null)
			{
				((ViewGroup) mCoverFlowView.getParent()).removeView(mCoverFlowView);
			}
			coverFlowBannerLayout.addView(mCoverFlowView);

			/*
			 * Create left arrow...
			 */
			leftArrow = new ImageView(mActivity);
			leftArrow.setImageResource(R.drawable.arrow_left);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			
			leftArrow.setLayoutParams(lp);
			coverFlowBannerLayout.addView(leftArrow);
			
			leftArrow.setClickable(true);
			// Each arrow pages the cover flow one step in its direction.
			leftArrow.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					((PagingView) mCoverFlowView).moveLeft();
				}
			});
			
			rightArrow = new ImageView(mActivity);
			rightArrow.setImageResource(R.drawable.arrow_right);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			rightArrow.setLayoutParams(lp2);
			coverFlowBannerLayout.addView(rightArrow);
			
			rightArrow.setClickable(true);
			rightArrow.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					((PagingView) mCoverFlowView).moveRight();
				}
			});
		}
		
		this.lists = lists;
		this.featureID = featureID;
		
		this.updateUI = new Handler() {
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 1000: {
					
					// Book whose info the worker in configBookDownloadButton fetched and stored in
					// Env.book before sending 1000; the message map carries that cell's cover and
					// button.
					final Book book = Env.book;
					
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					final CustomImageView iv = (CustomImageView) map.get("CustomImageView");
					final TextView v = (TextView) map.get("TextView");
					
					// With several download sources the user picks one and its index goes to
					// addDownload; with a single source, -1 is passed and the download starts at
					// once.
					if (book.downloadSourceList.size() > 1)
					{
						List<String> sourceListText = new ArrayList<String>();
						
						for (Book.DownloadSource source : book.downloadSourceList)
						{
							sourceListText.add(source.sourceText);
						}
	
						CharSequence[] items = (CharSequence[]) sourceListText.toArray(new CharSequence[sourceListText.size()]);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle(R.string.please_choose_quality);
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item)
							{
								book.state = Enumeration.BookState.Downloading;
								Env.book = book;
								DownloadService.addDownload(Env.book, mActivity, item);
								startDownloadAnimation(iv);
								
								v.setVisibility(View.VISIBLE);
								v.setText(R.string.details_downloading);
								v.setClickable(false);
							}
						});
						builder.show();
					}
					else
					{
						book.state = Enumeration.BookState.Downloading;
						DownloadService.addDownload(book, mActivity, -1);
						startDownloadAnimation(iv);
						
						v.setVisibility(View.VISIBLE);
						v.setText(R.string.details_downloading);
						v.setClickable(false);
					}
					break;
				}
				case 1001: {
					LoadingDialog.show(mActivity, LoadingDialog.DialogType.networkLoading);
					break;
				}
				case 1002: {
					LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
					break;
				}	
				case 2001: {
					if (leftArrow != null)
					{
						leftArrow.setVisibility(View.GONE);
					}
					if (rightArrow != null)
					{
						rightArrow.setVisibility(View.GONE);
					}
					break;
				}
				}
			}
		};
		
        // Loads every book stored on the device so download buttons can tell present books from
        // absent ones.
        List<Book> bookList = DB.getBooks(activity, "_ALL");
        /*
         * This is used to check whether one book is already on device or not
         */
        bookIDList.clear();
        for (Book b : bookList)
        {
            bookIDList.add(b.bookID);
        }
        
        // With the auto-hide setting on, the arrows disappear 7 seconds after the adapter is
        // built, through message 2001.
        if (shouldShowBanner && Constants.SLIDER_BANNER_ARROW_AUTO_HIDE)
        {
            updateUI.sendEmptyMessageDelayed(2001, 7000);
        }
	}
	
	/**
	 * Rereads on-device IDs, for example after a download completes; it doesn't redraw anything
	 * itself, so buttons change only when rows are bound again.
	 */
	public void update()
	{
	    List<Book> bookList = DB.getBooks(mActivity, "_ALL");
        /*
         * This is used to check whether one book is already on device or not
         */
        bookIDList.clear();
        for (Book b : bookList)
        {
            bookIDList.add(b.bookID);
        }
	}
	
	/**
	 * Swaps in new data without notifying the list's observers.
	 */
	public void updateList(Map<Category, List<Book>> lists, String featureID)
	{
		this.lists = lists;
		this.featureID = featureID;
	}

	@Override
	public int getCount()
	{
		// No rows while Env has no categories for the feature, or has more than the map does, so
		// rows aren't built while the map lags behind. With 5 of each and a banner, the count is
		// 6.
		if (Env.getCategoryList(featureID) == null
		        || Env.getCategoryList(featureID).size() <= 0)
		{
	        return 0;
		}
		else if (Env.getCategoryList(featureID).size() > lists.size())
		{
		    return 0;
		}
		
		if (shouldShowBanner)
		{
			return lists.size() + 1;
		}
		else
		{
			return lists.size();
		}
	}

	/**
	 * Items are identified by position alone; no model object is returned.
	 */
	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	
	@SuppressLint("NewApi") @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// For big banner
		if (position == 0 && shouldShowBanner)
		{
			if (convertView != null && convertView.getTag() != null && convertView.getTag().equals("0"))
			{
				return convertView;
			}
			coverFlowBannerLayout.setTag("0");
			return coverFlowBannerLayout;
		}
		
		if (shouldShowBanner)
		{
			// Skips the banner row, so list position 1 shows category 0.
			position--;
		}
	    try
		{
		    Category category = (Category) Env.getCategoryList(featureID).get(position);
		    /*
		     * Here we need to find a cateGory which has the same 
		     * categoryID. Just in case, because we introduce 
		     * popular search for search result and search will
		     * modify lastRequestInfo and requestInfoList but 
		     * lists will not be changed.
		     */
		    List<Book> bookList = null;
		    
		    // Swaps in the map's own Category with the same ID, since Env's list and the map's
		    // keys can hold different objects.
		    for (Category _category : lists.keySet())
            {
                if (category.categoryID.equals(_category.categoryID))
                {
                    category = _category;
                    bookList = lists.get(_category);
                    break;
                }
            }
			// A missing book list is only logged; the header and links are still set up and the
			// cover rows are left as the recycled view had them.
			if (bookList == null)
			{
		        Log.e(Constants.logTag, classTag + " - getView() ERROR, bookList not exist", 
		                new Exception("getView() ERROR, bookList not exist, cateID(" + category.categoryID + ")"));
			}
			
			View view = convertView;

			
			// Inflates when there is nothing to reuse or the view is the banner; an untagged or
			// "1" view is reused as it stands.
			if (view == null || (view.getTag() != null && !view.getTag().equals("1")))
			{
				view = mInflater.inflate(R.layout.bookstore_category_view_v2, null);
				
				initializeScrollView(view);
			}
			
			// Mark this view is for category
			view.setTag("1");
			
			{
				TextView textView = (TextView) view.findViewById(R.id.category_text);
				
				// An empty highlight text hides the label rather than leaving an empty box.
				if (category.highLightText.length() > 0)
				{
					textView.setText(category.highLightText);
					textView.setVisibility(View.VISIBLE);
				}
				else
				{
					textView.setText("");
					textView.setVisibility(View.GONE);
				}
				
				if (useServerColorCode)
				{
					int ourTextColor;
					// A zero colour means unset: the text falls back to black, with white as the
					// border colour.
					if (category.highLightColorText != 0)
					{
						textView.setTextColor(category.highLightColorText);
						ourTextColor = category.highLightColorText;
					}
					else
					{
						textView.setTextColor(mActivity.getResources().getColor(R.color.black00));
						ourTextColor = Color.WHITE;
					}
					if (category.highLightColor != 0)
					{
						// All three stops share one colour, so the background is a solid fill with
						// 5px corners and a 1px border in the text colour.
						GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { category.highLightColor,
								category.highLightColor, category.highLightColor });
						gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);// 去掉此項則使用预设值
						gradient.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }); // 四個圓角設定
						gradient.setGradientCenter(0f, 0.45f);// 背景渐变的中心点偏移度
						gradient.setStroke(1, ourTextColor);// 邊界
						// setBackground exists from API 16 (JELLY_BEAN); older versions take
						// setBackgroundDrawable.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
						{
							textView.setBackgroundDrawable(gradient);
						} 
						else 
						{
							textView.setBackground(gradient);
						}
					}
					else
					{
						textView.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
					}
				}
			}
			LinearLayout view_book_cover_wrapper = (LinearLayout) view.findViewById(R.id.book_cover_wrapper);
			// The wrapper's tag holds the current category's books.
			view_book_cover_wrapper.setTag(bookList);
			
			/*
			 * For Search more
			 */
			makeBookListScrollView(position, view, category);
			
			/*
			 * For Book
			 */
			if (view_book_cover_wrapper != null && bookList != null) 
			{	
				// The first N books go to row one, the next N to row two, and the rest aren't
				// shown: on a phone (N = 3) with 8 books, indices 0-2 and 3-5 show and 6-7 don't.
				List<Book> listOne = new ArrayList<Book>();
				List<Book> listTwo = new ArrayList<Book>();
				
				for(int i=0; i<bookList.size(); i++)
				{
					Book book = bookList.get(i);
					if (i < BUFFER_IMAGEVIEW_NUM_PER_ROW)
					{
						listOne.add(book);
					}
					else if (i < BUFFER_IMAGEVIEW_NUM_PER_ROW * 2)
					{
						listTwo.add(book);
					}
				}
				
				LinearLayout lineOne = (LinearLayout) view_book_cover_wrapper.findViewById(R.id.book_cover_row1);
				putBookIntoBookListLinearView(lineOne, listOne);
				
				LinearLayout lineTwo = (LinearLayout) view_book_cover_wrapper.findViewById(R.id.book_cover_row2);
				putBookIntoBookListLinearView(lineTwo, listTwo);

			}
			
			return view;
		}
		catch (Exception e)
		{
			if (Constants.keepLog)
			{
				Log.e(Constants.logTag, e.getMessage(), e);
			}
			View loadContentView = new View(mActivity);
			return loadContentView;
		}
	}
	
	/**
	 * Fills both rows with N equal-weight cells showing a loading placeholder. Each cover is (view
	 * width / N) - 80 wide and 1.5 times as tall: 1200 wide with N = 4 gives 220 by 330. Only
	 * newly inflated rows pass through here, so a cell count set by an earlier N stays.
	 */
	protected void initializeScrollView(View view) {
		LinearLayout wrapper = (LinearLayout) view.findViewById(R.id.book_cover_wrapper);
		
    	LinearLayout line = (LinearLayout) view.findViewById(R.id.book_cover_row1);
    	LinearLayout line2 = (LinearLayout) view.findViewById(R.id.book_cover_row2);
    	/*
    	 * Initialize LinearLayout and ImageViews
    	 */
    	{
    		line.setWeightSum(BUFFER_IMAGEVIEW_NUM_PER_ROW);
		    for (int i = 0; i < BUFFER_IMAGEVIEW_NUM_PER_ROW; i += 1)
		    {
		        //添加图片与间距
		        View insideView = mInflater.inflate(R.layout.adapter_store_new_book_v2, null);
		        final CustomImageView view2 = (CustomImageView) insideView.findViewById(R.id.cover);
		        
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		        lp.setMargins(10, 10, 10, 10);
		        lp.weight = 1;
		        insideView.setLayoutParams(lp);
		        insideView.setPadding(10, 10, 10, 10);
		        
		        line.addView(insideView);
		    	
		    	int mImageWidth = Device.getUpdateWidth(mActivity) / BUFFER_IMAGEVIEW_NUM_PER_ROW - 80;
		        // The cast relies on the cover's parent in the cell layout being a RelativeLayout.
		        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) view2.getLayoutParams();
		        rp.width = mImageWidth;
		        rp.height = (int) (mImageWidth * 1.5f);
	        	view2.setLayoutParams(rp);
	
	        	view2.setImageResource(R.drawable.book_loading_300);
		    }
    	}
    	
    	/*
    	 * Initialize LinearLayout and ImageViews
    	 */
    	{
    		line2.setWeightSum(BUFFER_IMAGEVIEW_NUM_PER_ROW);
		    for (int i = 0; i < BUFFER_IMAGEVIEW_NUM_PER_ROW; i += 1)
		    {
		        //添加图片与间距
		        View insideView = mInflater.inflate(R.layout.adapter_store_new_book_v2, null);
		        final CustomImageView view2 = (CustomImageView) insideView.findViewById(R.id.cover);
		        
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		        lp.setMargins(10, 10, 10, 10);
		        lp.weight = 1;
		        insideView.setLayoutParams(lp);
		        insideView.setPadding(10, 10, 10, 10);
		        
		        line2.addView(insideView);
		    	
		    	int mImageWidth = Device.getUpdateWidth(mActivity) / BUFFER_IMAGEVIEW_NUM_PER_ROW - 80;
		        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) view2.getLayoutParams();
		        rp.width = mImageWidth;
		        rp.height = (int) (mImageWidth * 1.5f);
	        	view2.setLayoutParams(rp);
	
	        	view2.setImageResource(R.drawable.book_loading_300);
		    }
    	}
	}
	
	@TargetApi(11) 
    public void putBookIntoBookListLinearView(LinearLayout line, List<Book> bookList)
    {
        // A row with no books is hidden entirely.
        if (bookList.size() == 0)
        {
            line.setVisibility(View.GONE);
        }
        else
        {
            line.setVisibility(View.VISIBLE);
        }
        // 此處的判斷动作，是用来错開在不需要位置的按鈕
        for (int i = 0; i < line.getChildCount(); i += 1)
        {
            // Hide all button and reset background color first
            View bookDetailHoliderView = line.getChildAt(i);
            bookDetailHoliderView.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
            
            RelativeLayout bookDetailLayout = (RelativeLayout) bookDetailHoliderView.findViewById(R.id.all_wrapper);
            bookDetailLayout.setVisibility(View.GONE);
            
            /*
             * For image
             */
            CustomImageView imgCover = (CustomImageView) bookDetailHoliderView.findViewById(R.id.cover);
            if (imgCover.getBook() != null && imgCover.getBook().bookID != null)
            {
                allDisplayingBookIDList.remove(imgCover.getBook().bookID);
            }
        }

        for (int i = 0; i < bookList.size(); i += 1)
        {
            Book b = bookList.get(i);
            
            View bookDetailHoliderView = null;
            RelativeLayout bookDetailLayout;
            
            // Reuses the cell made by initializeScrollView at this index.
            if (line.getChildCount() > i)
            {
                bookDetailHoliderView = (View) line.getChildAt(i);
            }
            else
            {
                bookDetailHoliderView = mInflater.inflate(R.layout.adapter_store_new_book_v2, null);
            }
            bookDetailHoliderView.setVisibility(View.VISIBLE);
            // A filled cell gets a grey background; the cells the reset pass left empty stay
            // transparent.
            bookDetailHoliderView.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent70_gray));
            
            bookDetailLayout = (RelativeLayout) bookDetailHoliderView.findViewById(R.id.all_wrapper);
            bookDetailLayout.setVisibility(View.VISIBLE);
            
            /*
             * For image
             */
            CustomImageView imgCover = (CustomImageView) bookDetailHoliderView.findViewById(R.id.cover);
            
            /*
             * For Text
             */
            TextView txtName = (TextView) bookDetailHoliderView.findViewById(R.id.bookname);
            TextView txtType = (TextView) bookDetailHoliderView.findViewById(R.id.state);
            TextView txtVersion = (TextView) bookDetailHoliderView.findViewById(R.id.bookversion);
            TextView txtDownload = (TextView) bookDetailHoliderView.findViewById(R.id.dl_btn);
            TextView txtSourceLabel = (TextView) bookDetailHoliderView.findViewById(R.id.source);

            /*
             * Using tag to store images and book information
             */
            BookCell cell = new BookCell();
            cell.imgView = imgCover;
            cell.book = b;
            txtDownload.setTag(cell);
            
            // A collection name, when present, takes the place of the book title.
            if (b.collectionName != null && b.collectionName.length() > 0)
            {
            	txtName.setText(b.collectionName);
            }
            else
            {
            	txtName.setText(b.title);
            }
            
            if (b.labelText != null && b.labelText.length() > 0)
            {
            	txtSourceLabel.setText(b.regionName + " | " + b.labelText);	
            }
            else
            {
            	txtSourceLabel.setText(b.regionName);
            }

            // The version text is either "r,g,b,label" or plain: "255,0,0,HD" gives a fill of
            // ARGB(150,255,0,0) with a 2px opaque red border and the text "HD", while any other
            // shape gets a translucent white badge with the text left as it was. A non-number
            // colour part throws NumberFormatException out of this method.
            if (b.bookVersionText.length() > 0)
            {
                GradientDrawable drawable = null;
                String[] colors = b.bookVersionText.split(",");
                if (colors.length == 4)
                {
                    // Format: r,g,b,label
	                int color = Color.argb(150, Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
	                int strokeColor = Color.argb(255, Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
	                drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color, color });
	            	drawable.setStroke(2, strokeColor);
                }
                else
                {
                    drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xa0ffffff, 0xa0ffffff });
                }
                drawable.setCornerRadius(5);
                
                txtVersion.setVisibility(View.VISIBLE);
                if (colors.length == 4)
                {
                    txtVersion.setText(colors[3]);
                }

                // The setter is looked up by name for the running API level; if the call fails,
                // the badge simply has no background.
                try
                {
                    java.lang.reflect.Method method;
                    if (Build.VERSION.SDK_INT >= 16)
                    {
                        method = txtVersion.getClass().getMethod("setBackground", Drawable.class);
                    }
                    else
                    {
                        method = txtVersion.getClass().getMethod("setBackgroundDrawable", Drawable.class);
                    }
                    method.invoke(txtVersion, drawable);
                } 
                catch (Exception e)
                {

                }
            }
            else
            {
                txtVersion.setVisibility(View.GONE);
            }

            // Maps the status code to a label and colour; a code not listed leaves whatever label
            // the recycled cell showed before.
            switch (b.status)
            {
                case 0:
                case 3:
                case 4:
                case 6:
                {
                    txtType.setText(R.string.booklist_buy);
                	txtType.setBackgroundResource(R.drawable.booktype_normal_color);
                	break;
                }
                case 1:
                {
                    txtType.setText(R.string.booklist_bought);
                    txtType.setBackgroundResource(R.drawable.booktype_purchased_color);
                    break;
                }
                case 2:
                {
                    txtType.setText(R.string.booklist_subscribed);
                    txtType.setBackgroundResource(R.drawable.booktype_subscribed_color);
                    break;
                }
                case 5:
                {
                    txtType.setText(R.string.booklist_free);
                    txtType.setBackgroundResource(R.drawable.booktype_free_color);
                    break;
                }
                case 7:
                {
                    txtType.setText(R.string.booklist_channel);
                    txtType.setBackgroundResource(R.drawable.booktype_channel_color);
                    break;
                }
                case 8:
                {
                    txtType.setText(R.string.booklist_region);
                    txtType.setBackgroundResource(R.drawable.booktype_regional_color);
                    break;
                }
                case 9:
                {
                    txtType.setText(R.string.booklist_basicchannel);
                    txtType.setBackgroundResource(R.drawable.booktype_basicchannel_color);
                    break;
                }
                default:
                    break;
            }
            
            // The cover's book is read by the click handler below and by the next reset pass.
            imgCover.setBook(b);
            
            /*
             * For Images, use cache or load cover by device performance
             */
            synchronized (bookCoverMap) {
                String bookID = b.bookID;
                Bitmap bitmap = bookCoverMap.get(bookID);
                // A cached bitmap is used only while Env.isNoUnloadImage is set, and it is applied
                // on a later main-thread pass by CoverImageLoader. Otherwise low-end devices load
                // the small cover and others the medium one, with this adapter as callback so
                // ImageDidLoaded can cache the result.
                if (Env.isNoUnloadImage && bitmap != null)
                {
                    CoverImageLoader loader = new CoverImageLoader(imgCover);
                    if (Build.VERSION.SDK_INT >= 11) {
                        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookID);
                    } else {
                        loader.execute(bookID);
                    }
                }
                else if (DevicePerformanceSelector.isDefaultLowEndDevice())
                {
                    b.loadCover(Enumeration.ResourceType.cover_s, imgCover, this);
                }
                else
                {
                    b.loadCover(Enumeration.ResourceType.cover_m, imgCover, this);
                }
            }

            // Records this book as shown.
            allDisplayingBookIDList.add(b.bookID);

            /*
             * Download button
             */
            configBookDownloadButton(txtDownload);
            
            // For click on book
            imgCover.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Env.book = new Book(((CustomImageView) view).getBook());
                    
                    if (!Env.book.bookID.equals(Constants.LOADING))
                    {
                        mActivity.startActivity(new Intent(mActivity, BookDetailsV3.class));
                        ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.CATEGORY, mActivity);
                    }
                }
            });
        }
    }
	
	/**
	 * We should configure the download button for a book here.
	 * 
	 * @param txtDownload download button whose tag holds the BookCell
	 */
	public void configBookDownloadButton(TextView txtDownload) {
		
		// The checks run in order, so a book on the device shows Open even while DownloadService
		// reports it downloading; a book that matches no branch has its button hidden.
		final BookCell cell = (BookCell) txtDownload.getTag();
		final Book bk = cell.book;
        
        if (bookIDList.contains(bk.bookID))
        {	/*
		     * For book on device
		     */
			txtDownload.setVisibility(View.VISIBLE);
			txtDownload.setText(R.string.button_open);
			txtDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					/*
					 * go and read
					 */
			        /*
			         * Use OpenBookManager
			         */
					OpenBookManager.getInstance().readBook(mActivity, bk, -1);
				}
			});
		} 
		else if (DownloadService.isDownloading(bk.bookID))
		{	/*
		     * For book which is downloading
		     */
			txtDownload.setVisibility(View.VISIBLE);
			txtDownload.setText(R.string.details_downloading);
			// The label just reads Downloading; a listener left over from earlier binding stays
			// attached, but the button no longer takes clicks.
			txtDownload.setClickable(false);
		}
		else if (bk.bookDetailCollectionBookDownloadable())
		{	/*
		     * For book which can be downloaded
		     */
			txtDownload.setVisibility(View.VISIBLE);
			txtDownload.setText(R.string.button_download);
			txtDownload.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(final View v) {
			    	// Offline: a toast is shown and nothing starts.
			    	if (!Device.isOnline(mActivity))
			    	{
			    		Toast toast = Toast.makeText(mActivity, R.string.error_network, Toast.LENGTH_SHORT);
			    		toast.show();
			    		return;
			    	}
			    	// Checked again at click time because a download can have started after this
			    	// row was bound.
			    	if (!DownloadService.isDownloading(bk.bookID))
			    	{
			    		// Starts a fresh Book from the listed one's ID, title and collection
			    		// fields, and fetches its full info in the background.
			    		final Book b = new Book(bk.bookID, bk.title);
			    		b.collectionID = bk.collectionID;
			    		b.collectionName = bk.collectionName;
			    		b.collectionCover = bk.collectionCover;
			    		b.isCollectionType = bk.isCollectionType;
			    		b.bookType = bk.bookType;
			    		b.hasImageHQ = bk.hasImageHQ;
			    		new Thread() {
				    		@Override
                            public void run()
				    		{
				    		    b.getInfo(new SNSmsg("1"), mActivity);
				    		}
			    		}.start();
			    		
			    		// Books with a high-quality image fetch info on a worker behind the
			    		// loading dialog, then reach the 1000 handler so the user can choose a
			    		// source; the finally block sends 1002, so the dialog closes even when
			    		// getInfo fails or throws.
			    		if (b.hasImageHQ)
			    		{
			    			updateUI.sendEmptyMessage(1001);
		        			new Thread() {
		        				@Override
		        				public void run()
		        				{
		        	        		try
		        	        		{
		        	        			Book book = new Book(b);
		        	    				if (book.getInfo(new SNSmsg("1"), mActivity))
		        	    				{
		        	    					Env.book = book;
		        	    					// A book already in the DB is marked OnDevice before
		        	    					// being handed to the handler.
		        	    					if(DB.getBook(mActivity, b.bookID) != null){
		        	    						book.state = Enumeration.BookState.OnDevice;
		        	    					}
		        	    					Map<String, Object> map = new HashMap<String, Object>();
		        	    					map.put("CustomImageView", cell.imgView);
		        	    					map.put("TextView", v);
		        	    					Message msg = new Message();
		        	    					msg.what = 1000;
		        	    					msg.obj = map;
		        	    					updateUI.sendMessage(msg);
		        	    				}
		        	        		}
		        	        		finally
		        	        		{
		        	        			updateUI.sendEmptyMessage(1002);
		        	        		}
		        				}
		        			}.start();
			    		}
			    		else
			    		{
							// Without a quality choice, the download starts at once with the
							// default source -1.
							b.state = Enumeration.BookState.Downloading;
							DownloadService.addDownload(b, mActivity, -1);
							startDownloadAnimation(cell.imgView);
							
							final TextView v1 = (TextView) v;
							v1.setVisibility(View.VISIBLE);
							v1.setText(R.string.details_downloading);
							v1.setClickable(false);
			    		}
			    	}
			    	else
			    	{
			    		final TextView v1 = (TextView) v;
			    		v1.setVisibility(View.VISIBLE);
			    		v1.setText(R.string.details_downloading);
			    		v1.setClickable(false);
			    	}
			    }
			});
		}
		else
		{	/*
		     * Book cannot be downloaded here
		     */
			txtDownload.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Flies a copy of the cover toward the top-right corner for 700 ms while it shrinks and fades.
	 * It returns at once when the cover isn't showing a bitmap or another flight is running; it
	 * needs the activity layout to contain R.id.bookstore_overlay.
	 */
	public void startDownloadAnimation(CustomImageView img) {
		if (!img.isUsingImageBitmap() || isDoingDownloadAnimation)
		{
			return;
		}
		
		isDoingDownloadAnimation = true;
		
		RelativeLayout overlay = (RelativeLayout) mActivity.findViewById(R.id.bookstore_overlay);
		final ImageView mCoverImg = new ImageView(mActivity);
		// A new drawable from the constant state gives the overlay its own instance rather than
		// the cell's drawable.
		mCoverImg.setBackgroundDrawable(img.getDrawable().getConstantState().newDrawable());
		mCoverImg.setLayoutParams(new RelativeLayout.LayoutParams(img.getWidth(), img.getHeight()));
		
		overlay.addView(mCoverImg);
		int[] location = new int[2];
		img.getLocationOnScreen(location);

		AnimationSet animationSet = new AnimationSet(true);
		// Moves from the cover's screen position to an end point scaled by 3.33, close to 1 / 0.3,
		// the final scale. A 1080 wide view and a 300 wide cover end at x = (1080 - 300 - 15) *
		// 3.33 ≈ 2547 and y = 49.95.
		TranslateAnimation translateAnimation = new TranslateAnimation(location[0], (Device.getUpdateWidth(mActivity) - img.getWidth() - 15) * 3.33f,
				location[1], 15 * 3.33f);
		translateAnimation.setDuration(700);
		animationSet.addAnimation(translateAnimation);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f);
		scaleAnimation.setDuration(700);
		animationSet.addAnimation(scaleAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
		alphaAnimation.setDuration(700);
		animationSet.addAnimation(alphaAnimation);

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Takes the overlay copy out of the layout and clears the flag, so the next
				// download can animate.
				mCoverImg.setVisibility(View.GONE);
				ViewManager v = (ViewManager) mCoverImg.getParent();
				v.removeView(mCoverImg);
				isDoingDownloadAnimation = false;
			}
		};
		animationSet.setAnimationListener(listener);
		mCoverImg.startAnimation(animationSet);
	}

	/**
	 * Sets up a category header: the search-more link, the share link and the favourite star with
	 * its toggle.
	 */
	public void makeBookListScrollView(int currentPosition, View container, final Category category) {
		TextView searchMore = (TextView) container.findViewById(R.id.searchmore_textview);
		TextView shareBooklist = (TextView)container.findViewById(R.id.share_booklist);
		
		// The search parameters travel in the view's tag; the click copies them into BookSearch's
		// static field before starting it, so later changes to the tag's map leave a started
		// search alone.
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "get_book_list");
		map.put("library", "lists");
		map.put("request_id", featureID);
		map.put("cate_id", category.categoryID);
		map.put("cate_type", "11");
		map.put("TITLE_TEXT", Env.getFeature(featureID).name + " > " + category.name);
		
		searchMore.setTag(map);
		
		// This URI identifies the category among favourites; feature "A" with category "B" ends in
		// "&TITLE_TEXT=A > B".
		final String actionURI = Constants.URI_PREFIX + "://message?library=searchHotList&action=get_book_list&request_id=" + featureID + "&cate_id=" + category.categoryID + "&cate_type=11&TITLE_TEXT=" + Env.getFeature(featureID).name + " > " + category.name;
		searchMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Map<String, String> tempMap = new HashMap<String, String>();
				tempMap.putAll((Map) v.getTag());
				Intent intent = new Intent(mActivity, BookSearch.class);
				intent.putExtra("IS_SEARCH", false);
				BookSearch.getBookListParameter = tempMap;	
				mActivity.startActivity(intent);
			}
		});
		
		// Sharing is offered only when a share implementation is registered and returns a
		// non-empty link for this category.
		if (ShareManager.shareMgrImpl != null && ShareManager.shareMgrImpl.getBookListShareLink(featureID, category).length() > 0)
		{
			final String finalReader24Link = ShareManager.shareMgrImpl.getBookListShareLink(featureID, category);
			
			shareBooklist.setVisibility(View.VISIBLE);
			shareBooklist.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					ShareManager.share(String.format(mActivity.getString(R.string.sharing_header), 
							mActivity.getString(R.string.app_name)), 
							String.format(mActivity.getString(R.string.sharing_booklist_header), 
									mActivity.getString(R.string.app_name), finalReader24Link), 
							mActivity);
				}
			});
		}
		else
		{
			shareBooklist.setVisibility(View.GONE);
		}
		
		final TextView categoryTextView = (TextView) container.findViewById(R.id.feature_name_textView);
		// Cuts the name before its first '(': "Novels(120)" gives "Novels". A name without '('
		// makes substring throw, and getView's catch then returns a blank row.
		final String categoryName = category.getName().substring(0, category.getName().indexOf("("));
		searchMore.setText(mActivity.getString(R.string.bookstore_search_more));
		// The total is appended only for a positive count; a non-numeric count throws
		// NumberFormatException and ends the same way.
		if (category.booksNum != null && category.booksNum.length() > 0 && Integer.parseInt(category.booksNum) > 0)
		{
			categoryTextView.setText(categoryName + String.format(mActivity.getString(R.string.bookstore_total_num), category.booksNum));
		}
		else
		{
			categoryTextView.setText(categoryName);
		}
		// Each tap toggles the favourite entry and swaps the star to match.
		categoryTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (MyFavouriteManager.getInstance().isExist(actionURI))
				{
					MyFavouriteManager.getInstance().removeFavourite(actionURI);
					Toast.makeText(mActivity, R.string.bookstore_already_remove_myfavourite, Toast.LENGTH_LONG).show();
					categoryTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_off, 0, 0, 0);
				}
				else
				{
					MyFavouriteManager.getInstance().addFavourite(Env.getFeatureName(featureID) + " > " + categoryName, 
							actionURI);
					Toast.makeText(mActivity, R.string.bookstore_already_added_myfavourite, Toast.LENGTH_LONG).show();
					categoryTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_on, 0, 0, 0);
				}
			}
		});
		
		
		// The star shows whether this category is already a favourite when the row is bound.
		if (MyFavouriteManager.getInstance().isExist(actionURI))
		{
			categoryTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_on, 0, 0, 0);
		}
		else
		{
			categoryTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_off, 0, 0, 0);
		}
	}

    /**
     * Caches a loaded cover only while Env.isNoUnloadImage is set, the bitmap isn't null and the
     * book isn't cached yet, so the first bitmap stored for a book is kept.
     */
    @Override
    public void ImageDidLoaded(String bookID, Bitmap bitmap, ImageView imageView) {
        synchronized (bookCoverMap) {
            if (Env.isNoUnloadImage && bookCoverMap.get(bookID) == null && bitmap != null)
            {
                bookCoverMap.put(bookID, bitmap);
            }
        }
    }

    /**
     * Failures are ignored; the cell keeps its placeholder.
     */
    @Override
    public void ImageLoadFailed() {
        
    }
    
    /**
     * Pairs a book with its cover view on the download button's tag.
     */
    public class BookCell {
        public CustomImageView imgView;
        public Book book;
    }
    
    /**
     * Lets the host hear about book selection.
     */
    public interface BookCategoryListCallback {
		/**
		 * Will be called when one book is selected
		 * 
		 * @param b
		 */
		public void onBookSelected(Book b);
	}
	
	/**
     * To store where should we put the cover to imageview
     */
    public static class LoadImageMessageRunnable implements Runnable {
        int maxSize;
        CustomImageView imageView;
        List<Book> bookList;
        Enumeration.ResourceType resourceType;

        public LoadImageMessageRunnable(Enumeration.ResourceType resourceType, CustomImageView imageView, int maxSize, List<Book> bookList) {
            this.resourceType = resourceType;
            this.imageView = imageView;
            this.maxSize = maxSize;
            this.bookList = bookList;
        }

        @Override
        public void run() {
        }
    }
    
    /**
     * Reads a cover from the shared cache off the main thread. It holds the view weakly so a
     * discarded view can be freed, and it sets the bitmap only if the view still exists and the
     * bitmap wasn't evicted in the meantime.
     */
    public class CoverImageLoader extends AsyncTask<String, Integer, Bitmap> {
        private final WeakReference<ImageView> viewReference;

        public CoverImageLoader(ImageView imageView) {
            viewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return BookCategoryListAdapterV2.bookCoverMap.get(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap value) {
            final ImageView imageView = viewReference.get();
            if (imageView != null && value != null) {
                imageView.setImageBitmap(value);
            }
        }

    }
}
