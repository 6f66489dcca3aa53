/*
 * Shows the books of one collection in a paged grid, taking the parent book from Env.book and
 * using its collection name as the header. loadBookList fetches the first page on a background
 * thread. When the user scrolls near the end, loadNextPage fetches the next page of perPage books
 * and appends it. The loader threads send message codes to updateUI, which refreshes the adapter,
 * the header count or an error cell on the handler's thread. The parent cover, once loaded, is
 * darkened and blurred into the page background, and tapping a book opens its details screen.
 */
package com.zenvator.tabletlib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.tabletlib.adapter.StoreBookGridAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.RegionSelector;

import java.util.ArrayList;
import java.util.List;

public class BookCollection extends BaseActivity implements RegionSelector.RegionSelectorCallback, StoreBookGridAdapter.StoreBookGridAdapterCallback, ImageLoader.ImageLoaderCallback
{
    View view;
	private static final String classTag = "BookCollection";
	String collectionKey = "";
	String title = "";
	int page = 1;
	/**
	 * Books asked for per request; the scroll check also uses it to tell whether the grid holds
	 * exactly the pages loaded so far.
	 */
	int perPage = 96;
	List<Book> bookLists = new ArrayList<Book>();
	/**
	 * Total books in the collection as reported by the last successful request (result.listCnt);
	 * paging stops once the grid holds this many.
	 */
	int bookCnt = 0;
    GridView bookList;
	StoreBookGridAdapter bookAdapter;
	Book parentBook;
	TextView keywordText;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onCreate");
        setContentView(R.layout.book_collection_list);
        
        bookList = (GridView) findViewById(R.id.bookcollection_bookList);

		// The adapter is built over bookLists, so the loaders change the grid by changing that
		// list and then asking the adapter to update.
		bookList.setAdapter(bookAdapter = new StoreBookGridAdapter(this, bookLists, this));
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
			}
		});
		bookList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// Load the next page when the end of the list comes near and more books are available
				if ((firstVisibleItem + visibleItemCount >= totalItemCount - 5) &&
					totalItemCount / perPage == page &&
					totalItemCount < bookCnt)
				{
					// With perPage 96 and page 1, a grid of 96 items passes 96 / 96 == 1 and asks
					// for page 2. page is raised before that request returns, so further scroll
					// events fail the check until the grid reaches 192 items.
					loadNextPage();
				}
			}
		});

		// Env.book must already hold the parent book when this screen starts; its collection
		// fields drive every request here.
		parentBook = Env.book;
		keywordText = (TextView) findViewById(R.id.bookcollection_keywordtext);
		keywordText.setText(parentBook.collectionName);

		title = parentBook.collectionName;

		// Registration here is undone in onDestroy.
		RegionSelector.addRegionSelector(this);
		loadBookList();
		
		ImageView coverView = (ImageView)findViewById(R.id.bookcover);
		parentBook.loadCover(Enumeration.ResourceType.cover_s,coverView, this);
	}

	public void onStart() 
	{
		super.onStart();
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onStart()");
	}

	public void onDestroy()
	{
		RegionSelector.removeRegionSelector(this);
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	public void loadBookList()
	{
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": loadBookList() - " + parentBook.collectionID);

		// Runs only while nothing is loaded, so calling it again after a successful load does
		// nothing.
		if (bookLists.size() == 0)
		{
			bookList.setAdapter(bookAdapter.setLoading());
			page = 1;
			
			new Thread()
			{
				public void run()
				{
					APIResult result = new APIResult();
					switch (API.getCollectionBookList(parentBook.collectionBookList, "", parentBook.collectionID, false, parentBook.bookID, page, perPage, result))
					{
					case Success:
						bookCnt = result.listCnt;
						bookLists.clear();
						// The request fills parentBook.collectionBookList, and bookLists is kept
						// as a copy of it that the adapter reads.
						bookLists.addAll(parentBook.collectionBookList);
						updateUI.sendEmptyMessage(2001);
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(4001);
						break;
					default:
						updateUI.sendEmptyMessage(4002);
						break;
					}
				}
			}.start();
		}
	}
	
	public void loadNextPage()
	{
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": loadNextPage()");

		// page is raised before the thread starts so the scroll check stops firing for this page;
		// a failed request lowers it again so a later scroll retries the same page.
		page++;
		Toast.makeText(this, R.string.bookstore_loading, Toast.LENGTH_LONG).show();
		

		new Thread()
		{
			public void run()
			{
				ArrayList<Book> tmplistBooks = new ArrayList<Book>();
				APIResult result = new APIResult();
				switch (API.getCollectionBookList(tmplistBooks, "", parentBook.collectionID, false, parentBook.bookID, page, perPage, result))
				{
				case Success:
					bookCnt = result.listCnt;
					parentBook.collectionBookList.addAll(tmplistBooks);
					bookLists.addAll(tmplistBooks);
					updateUI.sendEmptyMessage(2002);
					break;
				case Connection_Error:
					page--;
					break;
				default:
					page--;
					break;
				}
			}
		}.start();
	}

	@Override
	public void onReload(boolean revert)
	{

	}

	public void regionChanged(String regionCode)
	{
		// Only the screen currently in front reloads when the region changes.
		if (BaseActivity.getCurrentActivity() == this)
			onReload(true);
	}

	public void bookSelected(Book book)
	{
		// The placeholder cell shown while loading carries the LOADING ID and opens nothing.
		if (book.bookID.equals(Constants.LOADING))
			return;

		// Env.book passes the chosen book to the details screen, the same way this screen received
		// its parent book.
		Env.book = new Book(book.bookID, getString(R.string.details_title));
		Intent iBookDetails = new Intent(this, BookDetailsV3.class);
		startActivity(iBookDetails);
	}
	/**
	 * Created with the activity, so its messages run on the thread that created it and may touch
	 * views: 2001 and 2002 mark loaded data, 3001 and 3002 show a toast, 4001 and 4002 replace the
	 * grid with an error cell, and 6000 carries the finished background bitmap.
	 */
	Handler updateUI = new Handler()
	{
		@SuppressLint("NewApi")
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 3001:
				Toast.makeText(BookCollection.this, R.string.error_network, Toast.LENGTH_LONG).show();
				break;
			case 3002:
				Toast.makeText(BookCollection.this, R.string.error_general, Toast.LENGTH_LONG).show();
				break;
			case 4001:
				bookList.setAdapter(bookAdapter.setError(getString(R.string.error_network)));
				break;
			case 4002:
				bookList.setAdapter(bookAdapter.setError(getString(R.string.error_general)));
				break;
				case 2001:
					if (bookLists.size() == 0)
					{
						Toast.makeText(BookCollection.this, R.string.search_no_book, Toast.LENGTH_SHORT).show();
					}
					bookAdapter.update();
					bookAdapter.notifyDataSetChanged();
					
					if (bookCnt > 0)
						keywordText.setText(title + getString(R.string.booklist_total_booknum).replace("xxx", "" + bookCnt));
					break;
				case 2002:
					bookAdapter.update();
					bookAdapter.notifyDataSetChanged();
					break;
				
				case 6000:
					Bitmap bitmap = (Bitmap)msg.obj;
				 	LinearLayout rootView = (LinearLayout)findViewById(R.id.root_view);
					BitmapDrawable drawablebg = new BitmapDrawable(getResources(), bitmap);
					
					// setBackground exists only from API 16 (Jelly Bean); older devices use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					  rootView.setBackgroundDrawable(drawablebg);
					} else {
					  rootView.setBackground(drawablebg);  
					}
					break;
			}
		}
	};
	@Override
	public void ImageDidLoaded(String key, Bitmap bitmap, ImageView view) {
		// Use a darkened, blurred copy of the cover as the page background
		Bitmap tmpbmp = Bitmap.createScaledBitmap(bitmap,120,120, false);
		// The brightness and blur work runs on the 120x120 copy, so its cost does not depend on
		// the cover's size.
		Bitmap bmpblur = ImageUtil.adjustBrightness(tmpbmp,-80);
		bmpblur = ImageUtil.fastblur(bmpblur, 20);
				
		// The bitmap goes to updateUI as message 6000 so the background is set on the handler's
		// thread.
		android.os.Message m = new android.os.Message();
		m.what = 6000;
		m.obj = bmpblur;
		updateUI.sendMessage(m);
	}
	@Override
	public void ImageLoadFailed() {
		
	}
}
