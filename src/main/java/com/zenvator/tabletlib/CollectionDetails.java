/*
 * Shows the books of the collection held in Env.collection as a paged list, 25 books per page.
 * onStart resets to page 1, and loadPurchasedList fetches that page on a worker thread. The scroll
 * listener calls loadNextPage as the user nears the end of the list. Both workers pass their
 * results to the updateUI handler, which on the main thread replaces bookLists (1001), extends it
 * (1002), or shows an error row (2001 for network, 2002 for anything else). bookCnt is the
 * server's total count from the last successful fetch, and it bounds the paging.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.BookListAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Collection;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.ArrayList;
import java.util.List;

public class CollectionDetails extends BaseActivity {
	private static final String classTag = CollectionDetails.class.getSimpleName();
	ListView bookList;
	/**
	 * Read when the activity instance is created, so it holds the collection that Collections put
	 * into Env.collection just before starting this screen.
	 */
	Collection collection = Env.collection;
	int page = 1;
	int perPage = 25;
	List<Book> bookLists = new ArrayList<Book>();
	BookListAdapter bookAdapter;
	/**
	 * Stays 0 until a fetch succeeds, so the scroll check cannot request a second page before the
	 * first one has arrived.
	 */
	int bookCnt = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": onCreate()");
		}
		this.setContentView(R.layout.collectiondetails);
		//initialize screen design
		bookList = (ListView) findViewById(R.id.collectiondetails_bookList);
		bookAdapter = new BookListAdapter(this, bookLists);
		bookList.setAdapter(bookAdapter);
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Passes the tapped book to BookDetailsV3 through Env.book, then logs the detail
				// view with that book's ID.
				Env.book = bookLists.get(pos);
				startActivity(new Intent(CollectionDetails.this, BookDetailsV3.class));
				ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.BOOK, CollectionDetails.this);
			}
		});
		bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Loads the next page when at most 5 rows remain below the visible ones, when the
				// row count divided by perPage equals the current page, and while fewer rows than
				// the server total are shown. With perPage 25: 25 rows on page 1 gives 25/25 == 1,
				// so page becomes 2 and a fetch starts. Later scroll events that still see 25 rows
				// give 1 != 2 and start nothing. A short last page of 20 (45 rows) gives 1 != 2,
				// so paging stops.
				if ((firstVisibleItem + visibleItemCount >= totalItemCount - 5)
						&& (totalItemCount / perPage == page)
						&& totalItemCount < bookCnt) {
					page++;
					loadNextPage();
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": onStart()");
		}
		// Every start, including a return from the details screen, reloads from the first page.
		page = 1;
		loadPurchasedList();
	}

	public void loadPurchasedList() {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": loadPurchasedList()");
		}
		//init from api
		bookList.setAdapter(bookAdapter.setLoading());
		new Thread() {
			public void run() {
				APIResult ar = new APIResult();
				ArrayList<Book> tempLists = new ArrayList<Book>();
				// Uses the value of the page field at the time the thread runs; on Success,
				// ar.listCnt carries the total number of books.
				switch (API.getBookList("3", collection.collectionID, "0", page, perPage, tempLists, null, ar, false)) {
					case Success:
						bookCnt = ar.listCnt;
						updateUI.obtainMessage(1001, tempLists).sendToTarget();
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(2001);
						break;
					default:
						updateUI.sendEmptyMessage(2002);
						break;
					}
			}
		}.start();
	}

	public void loadNextPage() {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": loadNextPage()");
		}
		Toast.makeText(this, R.string.bookstore_loading, Toast.LENGTH_LONG)
				.show();
		// Makes the same request as loadPurchasedList, for the page that onScroll just
		// incremented; success is sent as 1002 so the rows are appended.
		new Thread() {
			public void run() {
				APIResult ar = new APIResult();
				ArrayList<Book> tempLists = new ArrayList<Book>();
				switch (API.getBookList("3", collection.collectionID, "0", page, perPage, tempLists, null, ar, false)) {
					case Success:
						bookCnt = ar.listCnt;
						updateUI.obtainMessage(1002, tempLists).sendToTarget();
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(2001);
						break;
					default:
						updateUI.sendEmptyMessage(2002);
						break;
					}
			}
		}.start();
	}

	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1001:
					// The fetched page reaches the list here, on the main thread: a successful first
					// page replaces the whole list, unlike loadNextPage (1002), which appends.
					bookLists.clear();
					bookLists.addAll((List<Book>) msg.obj);
					bookAdapter.notifyDataSetChanged();
					// Reattaching the adapter replaces the loading or error state that setLoading
					// or setError set.
					bookList.setAdapter(bookAdapter);
					break;
				case 1002:
					bookLists.addAll((List<Book>) msg.obj);
					bookAdapter.notifyDataSetChanged();
					break;
				case 2001:
					bookList.setAdapter(bookAdapter.setError(getString(R.string.error_network)));
					break;
				case 2002:
					bookList.setAdapter(bookAdapter.setError(getString(R.string.error_general)));
					break;
			}
		}
	};

	public void displayMode(View v) {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": displayMode");
		}
		Toast.makeText(this, "This feature is coming soon.", Toast.LENGTH_SHORT)
				.show();
	}

	//show menu botton
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	//handle the item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ "
					+ item.getItemId());
		}

		int id = item.getItemId();
		if (id == R.id.menu_refresh) {
			loadPurchasedList();
		} else if (id == R.id.menu_exit) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
}
