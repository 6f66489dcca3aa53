/*
 * Shows a paged grid of books, filled either by a keyword search or by a book list described by
 * the static getBookListParameter map. onCreate picks the mode, builds the header title and, when
 * favourites are enabled, a message URI that serves as the favourite key, then calls loadBookList;
 * scrolling near the end of the grid calls loadNextPage. Both loaders run the API call on a
 * background thread and post the outcome to the updateUI handler, which edits bookLists and the
 * adapter on the UI thread. Between onStart and onStop a broadcast receiver updates download state
 * in visible cells, and onResume reloads from page 1 when the number of downloaded books has
 * changed.
 */
package com.zenvator.tabletlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.sharing.ShareManager;
import com.zenvator.tabletlib.adapter.StoreBookGridAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Advertisement;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.MyFavouriteManager;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookSearch extends BaseActivity implements RegionSelector.RegionSelectorCallback, StoreBookGridAdapter.StoreBookGridAdapterCallback {
	private static final String classTag = "BookSearch";

	StoreBookGridAdapter bookAdapter;
	/**
	 * Static, so it is shared by every instance and outlives this activity. In list mode onCreate
	 * removes TITLE_TEXT, which leaves only the query parameters that the loaders send and that
	 * make up actionURI. An empty map forces search mode.
	 */
	public static Map<String,String> getBookListParameter = new HashMap<String, String>();

	String searchKey;
	String title;

	/**
	 * page is 1-based. onScroll works out how many full pages are loaded as totalItemCount /
	 * perPage.
	 */
	int perPage = 96;
	int page = 1;
	List<Book> bookLists = new ArrayList<Book>();
	/**
	 * Total reported by the server as listCnt. It is set only when the first page loads, and until
	 * then it stays 0, which blocks paging in onScroll.
	 */
	int bookCnt = 0;
	/**
	 * Holds -1 until onCreate counts the downloaded books. onResume and StatusReceiver compare
	 * against it or reset it.
	 */
	int downloadedBookCount = -1;

	GridView bookListView;
	TextView keywordText;

	/**
	 * loadBookList reads these before and after its request and drops the result if they differ.
	 */
	String featureID = "1";
	String categoryID = "0";

	List<Advertisement> adLists = new ArrayList<Advertisement>();

	TextView shareBookListTextView;
	StatusReceiver statusReceiver;
	String actionURI;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Constants.keepLog)
			Log.v(Constants.logTag, "BookSearch: onCreate");

		// getExtras() is used without a null check, so the starting intent must carry extras.
		this.searchKey = this.getIntent().getExtras().getString("Search");

		setContentView(R.layout.booksearch);

		bookListView = (GridView)findViewById(R.id.booksearch_bookList);
		shareBookListTextView = (TextView)findViewById(R.id.share_booklist);
		bookAdapter = new StoreBookGridAdapter(BookSearch.this, bookLists, BookSearch.this);

		bookListView.setAdapter(bookAdapter);
		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		bookListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Example with perPage 96: after page 1, totalItemCount is 96 and 96/96 == 1 ==
				// page, so reaching within 5 items of the end calls loadNextPage, which sets page
				// to 2. Later scroll events see 96/96 = 1 != 2, so no duplicate request goes out
				// until page 2 arrives and the total is 192. Paging also stops once totalItemCount
				// reaches bookCnt, or after a short page (150/96 = 1).
				if ((firstVisibleItem + visibleItemCount) >= (totalItemCount-5) && 
						(totalItemCount/perPage) == page && 
						totalItemCount < bookCnt) {
					loadNextPage();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		keywordText = (TextView)findViewById(R.id.booksearch_keywordtext);
		// Search mode applies when IS_SEARCH is set or the map is empty. loadBookList repeats this
		// test and loadNextPage uses its negation, so all three agree on the mode.
		if (this.getIntent().getExtras().getBoolean("IS_SEARCH") || getBookListParameter.size() <= 0) {
			title = getText(R.string.search_result) + this.searchKey;

			if (getBookListParameter.size() > 0)
				if (getBookListParameter.get("TITLE_TEXT") != null && 
						getBookListParameter.get("TITLE_TEXT").length() > 0)
					title = getBookListParameter.get("TITLE_TEXT");

			if(Constants.ENABLE_MY_FAVOURITE)
			{
				try
				{
					// Only the keyword is URL-encoded; the title goes in as it is. An exception
					// from the encoding or the favourites manager is logged, and the star icon and
					// click listener may then be left unset.
					actionURI = Constants.URI_PREFIX +  "://message?TITLE_TEXT="+title+"&action=search_book_list&keyword=" + URLEncoder.encode(searchKey, "UTF-8");

					if(MyFavouriteManager.getInstance().isExist(actionURI))
					{
						keywordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_on,0,0,0);
					}
					else
					{
						keywordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_off,0,0,0);
					}


					keywordText.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Membership is checked again at click time rather than cached, so the
							// toggle follows the manager's current state.
							if(MyFavouriteManager.getInstance().isExist(actionURI))
							{
								MyFavouriteManager.getInstance().removeFavourite(actionURI);
								Toast.makeText(BookSearch.this, R.string.bookstore_already_remove_myfavourite, Toast.LENGTH_LONG).show();

								keywordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_off,0,0,0);
							}
							else
							{
								MyFavouriteManager.getInstance().addFavourite(title, actionURI);
								Toast.makeText(BookSearch.this, R.string.bookstore_already_added_myfavourite, Toast.LENGTH_LONG).show();

								keywordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_on,0,0,0);

							}
						}
					});
				}
				catch(Exception e)
				{
					Log.e(Constants.logTag, classTag+" : "+ e.getMessage(), e);
				}
			}
		}
		else {
			// TITLE_TEXT is removed from the static map just below. An activity recreated later
			// therefore finds no title in the map and falls back to the value saved in
			// onSaveInstanceState.
			title = getBookListParameter.get("TITLE_TEXT");
			if (title == null && savedInstanceState != null)
				title = savedInstanceState.getString("TITLE_TEXT");
			getBookListParameter.remove("TITLE_TEXT");
			if(Constants.ENABLE_MY_FAVOURITE)
			{
				actionURI = Constants.URI_PREFIX +  "://message?TITLE_TEXT="+title+"&";

				for(Map.Entry<String, String> entry:getBookListParameter.entrySet())
				{
					actionURI += entry.getKey()+"="+entry.getValue()+"&";
				}
				
				// The prefix always ends in '&', so there is always at least one character to cut.
				actionURI = actionURI.substring(0,actionURI.length()-1);

				if(MyFavouriteManager.getInstance().isExist(actionURI))
				{
					keywordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_on,0,0,0);
				}
				else
				{
					keywordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_off,0,0,0);
				}


				keywordText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(MyFavouriteManager.getInstance().isExist(actionURI))
						{
							MyFavouriteManager.getInstance().removeFavourite(actionURI);
							keywordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_off,0,0,0);

							Toast.makeText(BookSearch.this, R.string.bookstore_already_remove_myfavourite, Toast.LENGTH_LONG).show();
						}
						else
						{
							MyFavouriteManager.getInstance().addFavourite(title, actionURI);
							keywordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myfavourite_star_on,0,0,0);

							Toast.makeText(BookSearch.this, R.string.bookstore_already_added_myfavourite, Toast.LENGTH_LONG).show();

						}
					}
				});
			}
		}
		keywordText.setText(title);

		// The share button is shown only when both cate_id and request_id are present, a share
		// implementation is installed and it returns a non-empty link. Otherwise the button is
		// hidden.
		if (getBookListParameter.get("cate_id") != null && getBookListParameter.get("request_id") != null && 
				ShareManager.shareMgrImpl != null && 
				ShareManager.shareMgrImpl.getBookListShareLink(getBookListParameter.get("request_id"), getBookListParameter.get("cate_id"), title).length() > 0) {
			final String finalReader24Link = ShareManager.shareMgrImpl.getBookListShareLink(getBookListParameter.get("request_id"), getBookListParameter.get("cate_id"), title);
			shareBookListTextView.setVisibility(View.VISIBLE);
			shareBookListTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareManager.share(String.format(BookSearch.this.getString(R.string.sharing_header), BookSearch.this.getString(R.string.app_name))
							, String.format(getString(R.string.sharing_booklist_header), getString(R.string.app_name), finalReader24Link)
							, BookSearch.this);
				}
			});
		} else 
			shareBookListTextView.setVisibility(View.GONE);

		// Paired with removeRegionSelector in onDestroy; region changes arrive through
		// regionChanged.
		RegionSelector.addRegionSelector(this);

		loadBookList();
		// Sets the baseline that onResume compares against. Because onResume follows onCreate with
		// the same count, the first load does not run twice.
		downloadedBookCount = DB.getBooks(this, "_ALL").size();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Constants.keepLog)
			Log.v(Constants.logTag, "BookSearch: onStart()");

		// A new receiver is made on each start and unregistered in onStop, so download broadcasts
		// are handled only while the activity is started.
		statusReceiver = new StatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.DOWNLOAD_SERVICE_KEY);
		this.registerReceiver(statusReceiver, filter);
	}

	@Override
	public void onStop() {
		this.unregisterReceiver(statusReceiver);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		RegionSelector.removeRegionSelector(this);
		super.onDestroy();
	}

	@Override
	public void onReload(boolean connected) {
		// Every caller in this file passes true.
		if (connected)
			loadBookList();
	}

	@Override
	public void onResume() {
		super.onResume();
		int downloadedCount = DB.getBooks(BookSearch.this, "_ALL").size();
		// Any change in the downloaded count since the last baseline triggers a full reload from
		// page 1.
		if (downloadedBookCount != downloadedCount) {
			onReload(true);
			downloadedBookCount = downloadedCount;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the list-mode branch of onCreate restore the title after the static map has lost
		// TITLE_TEXT.
		outState.putString("TITLE_TEXT", title);
	}

	public void loadBookList() {
		if (Constants.keepLog)
			Log.v(Constants.logTag, "BookSearch: loadBookList() - " + searchKey);

		// Resetting page to 1 keeps the onScroll arithmetic matched to the replaced list, and the
		// grid gets the adapter's loading state until the handler answers.
		page = 1;
		bookListView.setAdapter(bookAdapter.setLoading());
		new Thread() {
			@Override
			public void run() {
				APIResult apiResult = new APIResult();
				ArrayList<Book> got = new ArrayList<Book>();
				if (BookSearch.this.getIntent().getExtras().getBoolean("IS_SEARCH") || getBookListParameter.size() <= 0) {
					switch (API.searchBook(searchKey, page, perPage, got, Env.isBasicChannelMode(), getBookListParameter, apiResult)) {
					case Success:
						bookCnt = apiResult.listCnt;
						Message sucMessage = new Message();
						// 2001: list loaded, arg1 0 replaces the current list
						sucMessage.what = 2001;
						sucMessage.obj = got;
						sucMessage.arg1 = 0;
						updateUI.sendMessage(sucMessage);
						break;
					case Connection_Error:
						// First-page failures replace the grid content through setError: 4001
						// shows the network error text, 4002 the general error text.
						updateUI.sendEmptyMessage(4001);
						break;
					default:
						updateUI.sendEmptyMessage(4002);
						break;
					}
				}
				else {
					String oldFeatureID = featureID;
					String oldCategoryID = categoryID;
					adLists.clear();

					String book_type = getBookListParameter.get("book_type") == null?"1":getBookListParameter.get("book_type");

					switch (API.getBookList(book_type, featureID, categoryID, page, perPage, got, adLists,
							apiResult, getBookListParameter,Env.isBasicChannelMode())) {
					case Success:
						// If the IDs changed during the request, nothing is posted at all, so the
						// grid stays in its loading state.
						if (oldFeatureID.equals(featureID) && oldCategoryID.equals(categoryID)) {
							bookCnt = apiResult.listCnt;
							Message sucMessage = new Message();
							sucMessage.what = 2001;
							sucMessage.obj = got;
							sucMessage.arg1 = 0;
							updateUI.sendMessage(sucMessage);
						}
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(4001);
						break;
					default:
						updateUI.sendEmptyMessage(4002);
						break;
					}
				}
			}
		}.start();
	}

	public void loadNextPage() {
		if (Constants.keepLog)
			Log.v(Constants.logTag, "BookSearch: loadNextPage()");
		page++;
		// Captures the page number for the failure messages. The handler rolls page back only if
		// it still equals this number, so a failure that arrives after loadBookList has reset page
		// to 1 leaves it alone.
		final int nextPage = page;
		Toast.makeText(BookSearch.this, R.string.bookstore_loading, Toast.LENGTH_LONG).show();
		new Thread() {
			@Override
			public void run() {
				APIResult apiResult = new APIResult();
				ArrayList<Book> got = new ArrayList<Book>();
				String book_type = getBookListParameter.get("book_type") == null?"1":getBookListParameter.get("book_type");
				// The test is the negation of the one in loadBookList, so list mode is checked
				// first here; both loaders still choose the same mode.
				if (!BookSearch.this.getIntent().getExtras().getBoolean("IS_SEARCH") && getBookListParameter.size() > 0) {
					switch (API.getBookList(book_type, featureID, categoryID,
							page, perPage, got, adLists, apiResult, getBookListParameter,Env.isBasicChannelMode())) {
					case Success:
						Message sucMessage = new Message();
						// arg1 1 appends to the current list
						sucMessage.what = 2001;
						sucMessage.obj = got;
						sucMessage.arg1 = 1;
						updateUI.sendMessage(sucMessage);
						break;
					case Connection_Error:
						updateUI.sendMessage(updateUI.obtainMessage(3001, nextPage, 0));
						break;
					default:
						updateUI.sendMessage(updateUI.obtainMessage(3002, nextPage, 0));
						break;
					}
				}
				else {
					switch (API.searchBook(searchKey, page, perPage, got, Env.isBasicChannelMode(), getBookListParameter, apiResult)) {
					case Success:
						Message sucMessage = new Message();
						sucMessage.what = 2001;
						sucMessage.obj = got;
						sucMessage.arg1 = 1;
						updateUI.sendMessage(sucMessage);
						break;
					case Connection_Error:
						// The page is rolled back on failure, on the UI thread, so totalItemCount/perPage
						// matches page again and the next scroll retries the same page.
						updateUI.sendMessage(updateUI.obtainMessage(3001, nextPage, 0));
						break;
					default:
						updateUI.sendMessage(updateUI.obtainMessage(3002, nextPage, 0));
						break;
					}
				}
			}
		}.start();
	}

	/**
	 * Created on the main thread, so every message it handles runs on the UI thread. 2001 carries
	 * the fetched books (arg1 0 replaces the list, 1 appends to it). 4001 and 4002 report
	 * first-page failures, 3001 and 3002 report next-page failures with the page number in arg1,
	 * and 2002 only refreshes the adapter.
	 */
	Handler updateUI = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2001:
				List<Book> got = (List<Book>) msg.obj;
				if (msg.arg1 == 0) {
					bookLists.clear();
				}
				bookLists.addAll(got);
				bookAdapter.update();
				// Checks the combined list, so an empty page appended to a non-empty list shows no
				// toast.
				if (bookLists.size() == 0) {
					Toast.makeText(BookSearch.this, R.string.search_no_book, Toast.LENGTH_SHORT).show();
				}

				bookAdapter.notifyDataSetChanged();
				if (bookCnt > 0) {
					// Example: with bookCnt 250, the "xxx" placeholder in the total string becomes
					// 250 and the result is appended to the title.
					keywordText.setText(title + getString(R.string.booklist_total_booknum).replace("xxx", String.valueOf(bookCnt)));
				}
				break;

			case 4001:
				bookListView.setAdapter(bookAdapter.setError(getString(R.string.error_network)));
				break;
			case 4002:
				bookListView.setAdapter(bookAdapter.setError(getString(R.string.error_general)));
				break;
			case 3001:
				if (page == msg.arg1)
					page--;
				Toast.makeText(BookSearch.this, R.string.error_network, Toast.LENGTH_LONG).show();
				break;
			case 3002:
				if (page == msg.arg1)
					page--;
				Toast.makeText(BookSearch.this, R.string.error_general, Toast.LENGTH_LONG).show();
				break;

			case 2002:
				bookAdapter.update();
				bookAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads the download service broadcast. On completion or failure it refreshes the adapter and
	 * every visible cell, but only if the book is in the loaded list. During a download it finds
	 * the visible cell whose ViewHolder has the same bookID, shows its button, disables it and
	 * writes the progress into it.
	 */
	private class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Boolean complete = intent.getBooleanExtra("complete", false);
			Boolean fail = intent.getBooleanExtra("failure", false);
			int progress = intent.getIntExtra("progress", 0);
			String currentBookID = intent.getStringExtra("bookID");

			if (complete || fail) {
				for (Book book : bookLists) {
					if (book.bookID.equals(currentBookID)) {
						bookAdapter.update();

						for (int index = 0; index < bookListView.getChildCount(); index++) {
							View view = bookListView.getChildAt(index);
							bookAdapter.updateView(view);
						}
						break;
					}
				}
				// The baseline is reset even when the book is not in this list, so onResume does
				// not reload for a download already seen here.
				downloadedBookCount = DB.getBooks(BookSearch.this, "_ALL").size();
			} else {
				for (int index = 0; index < bookListView.getChildCount(); index++) {
					View view = bookListView.getChildAt(index);
					StoreBookGridAdapter.ViewHolder holder = (StoreBookGridAdapter.ViewHolder) view.getTag();
					if (holder != null && holder.bookID != null && holder.bookID.equals(currentBookID)) {
						holder.downloadBtn.setVisibility(View.VISIBLE);
						holder.downloadBtn.setClickable(false);
						// Example: progress 42 gives the downloading text followed by "(42%)",
						// while 100 or more shows the unzip text.
						if (progress >= 100)
							holder.downloadBtn.setText(getString(R.string.details_downloaded_unzip));
						else
							holder.downloadBtn.setText(getString(R.string.details_downloading_s) + "(" + progress +"%)");
					}
				}
			}
		}
	}

	@Override
	public void regionChanged(String region) {
		// Reloads only when BaseActivity reports this activity as the current one; otherwise the
		// change is ignored here.
		if (BaseActivity.getCurrentActivity() == this)
			onReload(true);
	}

	@Override
	public void bookSelected(Book book) {
		// A book whose ID equals Constants.LOADING is ignored. Any other book is passed on through
		// Env.book, which is set before the details activity starts and is logged with the SEARCH
		// source in both modes.
		if (!book.bookID.equals(Constants.LOADING)) {
			Env.book = new Book(book.bookID, getString(R.string.details_title));
			this.startActivity(new Intent(this, BookDetailsV3.class));
			
			//ActionLogger tracking
			ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.SEARCH, this);
		}
	}

}
