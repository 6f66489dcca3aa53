/*
 * Shows a paged book list whose header holds rows of advertisement images, each row opening a
 * book's details when tapped. onStart calls loadBookList when the list is empty, and the scroll
 * listener calls loadNextPage near the end of the list. Each load runs API.getBookList on a new
 * thread and posts the result to the updateUI handler, which replaces or appends to bookLists on
 * the UI thread. The page, bookCnt, bookLists, adLists and the feature and category ids are shared
 * between the listeners, the worker threads and the handler.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.BookListAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Advertisement;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookIndexBookStore extends BaseActivity
{
	/**
	 * Prefix for verbose log lines, written only when Constants.keepLog is set.
	 */
	private static final String classTag = "BookStore";
	
	/**
	 * Static, so one map is shared by every instance of this activity and passed to every
	 * getBookList call.
	 */
	static Map<String, String> getBookListParameter = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onCreate()");
		
		setContentView(R.layout.bookindexbookstore);
		
		bookList = (ListView) findViewById(R.id.bookstore_bookList);
		
		// setup advertisement layout
		adsLayout = new LinearLayout(BookIndexBookStore.this);
		adsLayout.setOrientation(LinearLayout.VERTICAL);	
		// The header is added before setAdapter is called, which older ListView versions require.
		bookList.addHeaderView(adsLayout);
		
		// setup book adapter
		bookList.setAdapter(bookAdapter = new BookListAdapter(BookIndexBookStore.this, bookLists));
		
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions count header rows, so with one header a tap at position 1 gives index
				// 0; a negative index means the header was tapped, and a row whose bookID is
				// Constants.LOADING is ignored.
				int index = position - bookList.getHeaderViewsCount();
				if (index >= 0 && bookLists.get(index).bookID.equals(Constants.LOADING) == false)
				{
					Env.book = bookLists.get(index);
					startActivity(new Intent(BookIndexBookStore.this, BookDetailsV3.class));
					ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.SHORTCUT, BookIndexBookStore.this);
				}
			}
		});
		
		bookList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// load the next page when the end of the current page comes near
				if (firstVisibleItem + visibleItemCount >= (totalItemCount - 5) && ((totalItemCount - bookList.getHeaderViewsCount()) / perPage == page))
					if (totalItemCount - bookList.getHeaderViewsCount() < bookCnt) // there is more data
					{
						page++;
						loadNextPage();
					}
			}
		});
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onStart()");
		
		// A list that already has books is kept when the activity restarts, so returning from
		// details does not reload it.
		if (bookLists.size() == 0)
			loadBookList();
		
		bookList.requestFocus();
	}
	
	LinearLayout adsLayout;
	
	BookListAdapter bookAdapter;
	
	ListView bookList;
	
	String featureID = "1";
	
	String categoryID = "0";
	
	/**
	 * One-based index of the last page requested; loadNextPage reads it after the scroll listener
	 * has incremented it.
	 */
	int page = 1;
	
	int perPage = 25;
	
	List<Advertisement> adLists = new ArrayList<Advertisement>();
	
	List<Book> bookLists = new ArrayList<Book>();
	
	/**
	 * Total number of books in the category, used by the scroll listener to stop paging.
	 */
	int bookCnt = 0;
	
	public void loadBookList()
	{
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": loadBookList()");
		
		// Seeds the total from Env before the server reports its own count.
		bookCnt = Env.getCategoryCnt(featureID, categoryID);
		
		page = 1;
		
		// setAdapter receives the adapter returned by setLoading, replacing any rows already
		// shown.
		bookList.setAdapter(bookAdapter.setLoading());
		
		adsLayout.removeAllViews();
		
		adLists.clear();
		
		Env.clearCache(Enumeration.ResourceType.advertisement);
		
		new Thread()
		{
			@Override
			public void run()
			{
				APIResult apiResult = new APIResult();
				
				// check if ids are changed
				String tmpFeatureID = featureID;
				String tmpCategoryID = categoryID;
				
				ArrayList<Book> tmpBookLists = new ArrayList<Book>();
				
				switch (API.getBookList("1", featureID, categoryID, page, perPage, tmpBookLists, adLists, apiResult, getBookListParameter, false))
				{
					case Success:
						if (tmpFeatureID.equals(featureID) && tmpCategoryID.equals(categoryID))
						{
							bookCnt = apiResult.listCnt;
							// The list itself is only changed in the handler, on the UI thread.
							updateUI.obtainMessage(BOOK_LIST_UPDATE, tmpBookLists).sendToTarget();
						}
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(BOOK_LIST_CONNECTION_ERROR);
						break;
					default:
						updateUI.sendEmptyMessage(BOOK_LIST_GENERAL_ERROR);
						break;
				}
			}
		}.start();
	}
	
	public void loadNextPage()
	{
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": loadNextPage()");
		
		Toast.makeText(BookIndexBookStore.this, R.string.bookstore_loading, Toast.LENGTH_LONG).show();
		
		new Thread()
		{
			@Override
			public void run()
			{
				APIResult apiResult = new APIResult();
				
				ArrayList<Book> tmpBookLists = new ArrayList<Book>();
				
				// page already holds the next page number, set by the scroll listener.
				switch (API.getBookList("1", featureID, categoryID, page, perPage, tmpBookLists, adLists, apiResult, getBookListParameter, false))
				{
					case Success:
						// Appended rather than replacing (in the handler), since the page holds only
						// the next perPage books.
						bookCnt = apiResult.listCnt;
						updateUI.obtainMessage(BOOK_LIST_UPDATE_NEXT_PAGE, tmpBookLists).sendToTarget();
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(BOOK_LIST_CONNECTION_ERROR_NEXT_PAGE);
						break;
					default:
						updateUI.sendEmptyMessage(BOOK_LIST_GENERAL_ERROR_NEXT_PAGE);
						break;
				}
			}
		}.start();
	}
	
	/**
	 * Message codes: 3001 and 3002 are next-page failures, 4001 and 4002 are first-load failures.
	 */
	final private static int AD_UPDATE = 2003;
	
	final private static int BOOK_LIST_CONNECTION_ERROR_NEXT_PAGE = 3001;
	
	final private static int BOOK_LIST_GENERAL_ERROR_NEXT_PAGE = 3002;
	
	final private static int BOOK_LIST_UPDATE_NEXT_PAGE = 2002;
	
	final private static int BOOK_LIST_UPDATE = 2001;
	
	final private static int BOOK_LIST_CONNECTION_ERROR = 4001;
	
	final private static int BOOK_LIST_GENERAL_ERROR = 4002;
	
	final private static int BOOK_CNT_UPDATE = 1001;
	
	// handle all the UI update by handler
	Handler updateUI = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case BOOK_CNT_UPDATE:
					bookCnt = Env.getCategoryCnt(featureID, categoryID);
					break;
				case BOOK_LIST_UPDATE:
					bookLists.clear();
					// msg.obj is the ArrayList<Book> built by loadBookList.
					bookLists.addAll((List<Book>) msg.obj);
					if (bookLists.size() == 0)
						Toast.makeText(BookIndexBookStore.this, R.string.search_no_book, Toast.LENGTH_SHORT).show();
					
					bookAdapter.notifyDataSetChanged();
					// Setting the adapter again replaces whatever state setLoading or setError
					// left in the list.
					bookList.setAdapter(bookAdapter);
					break;
				case BOOK_LIST_UPDATE_NEXT_PAGE:
					bookLists.addAll((List<Book>) msg.obj);
					bookAdapter.notifyDataSetChanged();
					break;
				case AD_UPDATE:
					LinearLayout tmp = null;
					int count = 0;
					
					// Half the screen width, capped at 220: a 600-wide screen gives 220, a
					// 400-wide screen gives 200.
					int ad_picture_width = Math.min(Device.getWidth() / 2, 220);
					
					// two advertisements per row
					for (Advertisement ad : adLists)
					{
						Bitmap bp = BitmapFactory.decodeFile(Device.cacheDir(Enumeration.ResourceType.advertisement) + ad.adID);
						ImageView toInsert;
						
						// An even count starts a new row with the left image; an odd count fills
						// the right image, and only then is the row added to adsLayout.
						if (count++ % 2 == 0)
						{
							tmp = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_advertisement, null);
							toInsert = (ImageView) tmp.findViewById(R.id.ad_left);
						}
						else
						{
							toInsert = (ImageView) tmp.findViewById(R.id.ad_right);
							adsLayout.addView(tmp);
						}
						
						toInsert.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// The tag holds the advertisement's bookID, set below, and the
								// Book is built from it with the details title string.
								Env.book = new Book((String) view.getTag(), getString(R.string.details_title));
								startActivity(new Intent(BookIndexBookStore.this, BookDetailsV3.class));
								ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.SHORTCUT, BookIndexBookStore.this);
							}
						});
						
						toInsert.setTag(ad.bookID);
						toInsert.setImageBitmap(bp);
						// Height is scaled to keep the bitmap's aspect ratio: a 440x300 bitmap at
						// width 220 gets height 300*220/440 = 150.
						toInsert.setLayoutParams(new LinearLayout.LayoutParams(ad_picture_width, bp.getHeight() * ad_picture_width / bp.getWidth()));
					}
					break;
				case BOOK_LIST_CONNECTION_ERROR:
					bookList.setAdapter(bookAdapter.setError(getString(R.string.error_network)));
					break;
				case BOOK_LIST_GENERAL_ERROR:
					bookList.setAdapter(bookAdapter.setError(getString(R.string.error_general)));
					break;
				case BOOK_LIST_CONNECTION_ERROR_NEXT_PAGE:
					// Undoes the scroll listener's increment, so the same page is requested again
					// on the next scroll near the end.
					page--;
					Toast.makeText(BookIndexBookStore.this, R.string.error_network, Toast.LENGTH_LONG).show();
					break;
				case BOOK_LIST_GENERAL_ERROR_NEXT_PAGE:
					page--;
					Toast.makeText(BookIndexBookStore.this, R.string.error_general, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	/***************************************************************************
	 * Key related functions
	 **************************************************************************/
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// A tracked, uncancelled search key release is consumed here and never reaches the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.isTracking() && !event.isCanceled())
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}
	
	/***************************************************************************
	 * Option menu related functions
	 **************************************************************************/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
		
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh)
		{
			// Reloads from page 1 and clears the advertisements.
			loadBookList();
		}
		else if (itemId == R.id.menu_exit)
		{
			// Go to the home screen
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
		// The base result is returned even after refresh or exit has been handled here.
		return super.onOptionsItemSelected(item);
	}
}
