/*
 * Shows the user's cloud-stored books in a grid, fetched from the server 50 at a time. Worker
 * threads call API.getCloudBookList and post results to the updateUI handler, which changes
 * bookLists and the views on the main thread. Scrolling near the end of the grid requests the next
 * page. A long press offers read or remove, and removal calls API.deleteCloudBook and reloads
 * through cloudDeleteMsg. While the activity is started, a broadcast receiver updates the download
 * buttons of visible cells from DownloadService broadcasts. The fields page, bookCnt and book are
 * shared state between these paths.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.bookmark.BookmarkManager;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.adapter.MyBookGridAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.utilities.OpenBookManager;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.PageviewerSelection;

import java.util.ArrayList;
import java.util.List;

public class CloudBooks extends BaseActivity{
	/**
	 * Three-title tab strip; index 1 is this screen.
	 */
	PageviewerSelection pageviewerSelection;
	/* Debug use */
	private static final String classTag = "MyBooks";
	
	/** Layer 2 */
	GridView bookList;
    StatusReceiver statusReceiver;
    TextView bookCountView;
    
    /** Layer 3 */
    RelativeLayout loadingLayout;
    
    /** Layer Other */ 
    int page = 1;
	/**
	 * Page size sent to the server and used by the scroll listener to work out which page is
	 * loaded.
	 */
	int perPage = 50;
	/**
	 * Backing list shared with bookAdapter; it is changed only inside updateUI, on the main
	 * thread.
	 */
	List<Book> bookLists = new ArrayList<Book>();
	MyBookGridAdapter bookAdapter;
	/**
	 * The book that editBook, removeBook and readBook act on; it is set by a long press, by
	 * onResume and by onActivityResult.
	 */
	Book book;
	int pos;
	/**
	 * Total number of cloud books reported by the server (listCnt); it is written by the worker
	 * threads and stops paging once it is reached.
	 */
	int bookCnt = 0;

	
	/**
	 * Created in a field initializer of the activity, so it is bound to the main thread. Workers
	 * post here, and only this thread touches bookLists and the views.
	 */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1001 follows a full reload: the fetched list replaces the list here, on the main
			// thread; rebind the adapter, hide the loading layer and refresh the count. 1002
			// appends a fetched page and needs only a data refresh.
			if (msg.what == 1001) {
				bookLists.clear();
				bookLists.addAll((List<Book>) msg.obj);
				bookAdapter.notifyDataSetChanged();
	    		bookList.setAdapter(bookAdapter);
	    		loadingLayout.setVisibility(View.GONE);
	    		bookCountView.setText(String.format(getString(R.string.account_mycloud_count), bookCnt));
			} else if (msg.what == 1002) {
				bookLists.addAll((List<Book>) msg.obj);
				bookAdapter.notifyDataSetChanged();
			} else if (msg.what == 2002) {
				Toast.makeText(CloudBooks.this, R.string.error_general, Toast.LENGTH_LONG).show();
				loadingLayout.setVisibility(View.GONE);
			} else if (msg.what == 2001) {
				Toast.makeText(CloudBooks.this, R.string.error_network, Toast.LENGTH_LONG).show();
				loadingLayout.setVisibility(View.GONE);
			}
        }
	};
	
	/**
	 * Dismisses the network loading dialog first, then returns early if the activity is finishing,
	 * because a dialog cannot be shown on a finishing activity. Codes 3001 and 3002 show the
	 * viewer download prompt; the others show a toast.
	 */
	Handler dialogMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
			if (isFinishing()) return;
    		// The builder gets its download button for every code, but it is shown only for 3001
    		// and 3002.
    		AlertDialog.Builder alert = new AlertDialog.Builder(CloudBooks.this);
    		alert.setTitle(R.string.viewer_title);
    		alert.setCancelable(false);
    		alert.setPositiveButton(getString(R.string.button_download), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A null viewer path means no link is available, so a network error toast is
					// shown instead.
					String url = Device.getViewerPath();
					if (null != url) {
						Toast.makeText(CloudBooks.this, getString(R.string.version_download), Toast.LENGTH_SHORT).show();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} else {
						Toast.makeText(CloudBooks.this, R.string.error_network, Toast.LENGTH_SHORT).show();
					}
				}
	    	});
			
			switch (msg.what) {
			case 3001:
				alert.setMessage(getString(R.string.error_viewer_notfound));
				alert.create().show();
				break;
			case 3002:
				alert.setMessage(getString(R.string.error_viewer_notuptodate));
				alert.create().show();
				break;
			case 2001:
				Toast.makeText(CloudBooks.this, R.string.error_general, Toast.LENGTH_LONG).show();
				break;
			case 2002:
				Toast.makeText(CloudBooks.this, R.string.error_network, Toast.LENGTH_LONG).show();
				break;
			case 4002:
				Toast.makeText(CloudBooks.this, R.string.error_access_limit, Toast.LENGTH_LONG).show();
				break;
			case 4001:
				Toast.makeText(CloudBooks.this, R.string.error_access_right, Toast.LENGTH_LONG).show();
				break;
			case 4003:
				Toast.makeText(CloudBooks.this, R.string.error_offline_reading_first_time, Toast.LENGTH_LONG).show();
				break;
			}
        }
	};
	
	/**
	 * The delete worker sends 1000 or 1001 and then 1002. Messages from one thread arrive in
	 * order, so the reload starts before the loading dialog is dismissed.
	 */
	Handler cloudDeleteMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				// Goes through the onReload override below, which calls loadBookList.
				onReload(true);
				break;
			case 1001:
				Toast.makeText(CloudBooks.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
				break;
			case 1002:
				LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
				break;
			}
        }
	};
	
	/* Function */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");
		
		/** Layer 1 Init */
		setContentView(R.layout.cloud_books);
		
    	/** Layer 2 Init */
    	bookList = (GridView)findViewById(R.id.mybooks_bookList);
    	bookCountView = (TextView)findViewById(R.id.mybooks_bookList_count);
    	// The adapter wraps this same bookLists instance, so notifyDataSetChanged in updateUI
    	// shows the handler's changes.
    	bookAdapter = new MyBookGridAdapter(this, bookLists).setShouldSHowDownloadBtn(true);
		bookList.setAdapter(bookAdapter);
    	
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Placeholder entries whose bookID is Constants.LOADING do not open details.
				if (bookLists.get(position).bookID.equals(Constants.LOADING) == false) {
					// Env.book hands the selected book to BookDetailsV3.
					Env.book = bookLists.get(position);
					startActivity(new Intent(CloudBooks.this, BookDetailsV3.class));
					ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.CLOUD_BOOK, CloudBooks.this);
				}
			}
		});
		
		bookList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
				// Stored in the field because editBook and the dialogs it opens read book.
				book = bookLists.get(position);
				editBook();
				return true;
			}
		});
		
		/* Scroll Listener: load the next page when close to the end of the list */
		bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example with page=1, perPage=50 and bookCnt=120. After the first load
				// totalItemCount is 50 and 50/50 equals page, so reaching the last five cells
				// fetches page 2. Until page 2 arrives, 50/50=1 no longer equals 2, which blocks
				// duplicate requests. Once totalItemCount reaches bookCnt, paging stops.
				if ((firstVisibleItem + visibleItemCount >= totalItemCount - 5) && (totalItemCount/perPage == page) && totalItemCount < bookCnt) {
					// Incremented before the fetch; loadNextPage decrements it on failure, which
					// lets the same scroll condition fire again.
					page++;
					loadNextPage();
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});
		
		/* TopMenuBar Init */
    	initTopMenuBar(false, false, false, true, false, false, false);
    	this.setSelectedMenuItem(R.id.menu_mybooks);
    	
    	pageviewerSelection = (PageviewerSelection)findViewById(R.id.landingpage_topmenu);
    	pageviewerSelection.setCurrentActivity(this, new PageviewerSelection.PageviewerSelectionCallback() {
			@Override
			public void PageviewerSelectionSelected(int pos) {
				// Position 0 replaces this activity with MyBooksNew. Position 2 opens bookmarks
				// for a result and selects tab 1 again, because this activity stays underneath.
				if(pos == 0){
					openMyBooks(null);
				}else if(pos == 2){
					bookmark(null);
					pageviewerSelection.setSelected(1);
					
				}
			}
    	});
    	
    	List<String> pagerTitleList = new ArrayList<String>();
		pagerTitleList.add((String)getResources().getText(R.string.menu_mybooks));
		pagerTitleList.add((String)getResources().getText(R.string.menu_cloudbooks));
		pagerTitleList.add((String)getResources().getText(R.string.personal_bookmark));
		pageviewerSelection.setPagerTitleList(pagerTitleList);
		pageviewerSelection.setSelected(1);

		/** Layer 3 Init */
		loadingLayout = (RelativeLayout)findViewById(R.id.bookstore_loading_layout);
		// The spinner is centred inside loadingLayout, which loadBookList shows and updateUI
		// hides.
		LoadingIndicator loading = new LoadingIndicator(this);
		loading.startAnimation();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		loading.setLayoutParams(params);
		loadingLayout.addView(loading);
		// Shows a count of 0 until the first load reports the total.
		bookCountView.setText(String.format(getString(R.string.account_mycloud_count), bookCnt));
		
		// Runs last because it needs loadingLayout, bookAdapter and the grid set up above.
		loadBookList();
	}
	
	@Override
    public void onStart(){
		super.onStart();
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
		
		 // Register for broadcasts
        statusReceiver = new StatusReceiver();
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction(Constants.DOWNLOAD_SERVICE_KEY);
        registerReceiver(statusReceiver, statusIntentFilter);
	}
	
	@Override
	public void onReload(boolean reflash) {
		super.onReload(reflash);
		// With false, only the base class reload runs.
		if (reflash) loadBookList();
	}
	
	@Override
    public void onResume(){
		super.onResume();
		
		// Env.openBook asks for Env.book to be opened when this screen returns. A book with no
		// fragments is reloaded from the DB by its ID, and if it is not found nothing is opened.
		// The flag is cleared either way.
		if (Env.openBook) {
			if (Env.book.fragment.size() <= 0) {
				Env.book = DB.getBook(this, Env.book.bookID);
			}
			if (null != Env.book) {
				book = Env.book;
				readBook(-1);
			}
			Env.openBook = false;
		}
		
        // Started on every resume so that pending downloads keep going.
        this.startService(new Intent(this, DownloadService.class));
	}
	
	@Override
    public void onStop(){
		this.unregisterReceiver(statusReceiver);
		super.onStop();
	}

	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		Log.i(Constants.logTag,"onActivityResult");
		
		// Request code 1 is the bookmark manager started by bookmark().
		if (requestCode == 1 && resultCode == RESULT_OK) {
    		String bookID = data.getStringExtra("bookID");
    		
    		Book book_tmp = DB.getBook(this, bookID);
    		
    		// With no local copy, a minimal Book with an empty title is built and its details are
    		// shown. Otherwise the local book opens at the returned page, which defaults to 1.
    		if (book_tmp == null){
    			Env.book = new Book(bookID, "");
    			if (Env.book.bookID.equals(Constants.LOADING) == false) {
    				startActivity(new Intent(this, BookDetailsV3.class));
    				ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.CLOUD_BOOK, this);
    			}
    		}else{
    			int pageNum = data.getIntExtra("pageNum", 1);
    			book = book_tmp;
    			readBook(pageNum);
    		}
    	}
	}
	
	/**
	 * Fetches the first page and replaces the list contents; results reach the UI only
	 * through updateUI.
	 */
	public void loadBookList() {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadBookList()");
		
		// Back to page 1, so the scroll listener's page arithmetic starts again from a single
		// page.
		page = 1;
		loadingLayout.setVisibility(View.VISIBLE);
		bookList.setAdapter(bookAdapter);
		new Thread() {			
			public void run() {
				APIResult result = new APIResult();
				ArrayList<Book> arrBook = new ArrayList<Book>();
				
				// The call fills arrBook and result; on success result.listCnt carries the
				// server's total count.
				switch (API.getCloudBookList(page, perPage, arrBook, result)) {
				case Success:
					bookCnt = result.listCnt;
					updateUI.obtainMessage(1001, arrBook).sendToTarget();
					break;
				// A connection error posts the network error message.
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
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadNextPage()");
		
        Toast.makeText(this, R.string.bookstore_loading, Toast.LENGTH_LONG).show();
		
		new Thread() {			
			public void run() {
				APIResult result = new APIResult();
				ArrayList<Book> arrBook = new ArrayList<Book>();
					
				// Uses the page number already incremented by the scroll listener.
				switch (API.getCloudBookList(page, perPage, arrBook, result)) {
				case Success:
					bookCnt = result.listCnt;
					updateUI.obtainMessage(1002, arrBook).sendToTarget();
					break;
				// A connection error only rolls the page back, with no toast. Other failures roll
				// back and show the general error.
				case Connection_Error:
					page--;
					break;
				default:
					page--;
					updateUI.sendEmptyMessage(2002);
					break;
				}
			}
		}.start();
	}
	
	public void readBook(int pageNum){
		OpenBookManager.getInstance().readBook(this, book, pageNum);
	}

	public void editBook() {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": editBook() @ " + book.bookID);
		
		// With a local copy the items are Read (0) and Remove (1); without one, Remove is the only
		// item, at index 0.
		final String[] read_remove = {getString(R.string.mybooks_file_read),getString(R.string.mybooks_file_remove)};
		final String[] remove = {getString(R.string.mybooks_file_remove)};
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(book.title);
		Book book_tmp = DB.getBook(this, book.bookID);
		String[] mode;
		if(book_tmp == null){
			mode = remove;
		}else{
			mode = read_remove;
		}
		alert.setItems(mode, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The DB is checked again at click time; with no local copy any index means
				// remove, which matches the one-item list.
				if((DB.getBook(CloudBooks.this, book.bookID) == null)){
					removeBook();
				}else if(whichButton == 0){
					/* Read This Book */
					readBook(-1);
				} else if (whichButton == 1){
					removeBook();
				} 
			}
		});
		alert.create().show();
	}

	/**
	 * Asks for confirmation. On OK a loading dialog is shown and the delete runs on a worker,
	 * which reports through cloudDeleteMsg.
	 */
	public void removeBook() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(book.title);
		alert.setMessage(R.string.mybooks_cloud_file_delete);

		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* Cloud Delete */
		        LoadingDialog.show(CloudBooks.this, LoadingDialog.DialogType.networkLoading);
		        new Thread() {
					public void run() {
						if (API.deleteCloudBook(book.bookID) == Enumeration.Status.Success) {
							cloudDeleteMsg.sendEmptyMessage(1000);
						} else {
							cloudDeleteMsg.sendEmptyMessage(1001);
						}
						cloudDeleteMsg.sendEmptyMessage(1002);
					}
		        }.start();
		        // The confirmation closes at once; the loading dialog stays up until message 1002.
		        dialog.dismiss();
			}
		});
		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.create().show();
	}
	
	public void openMyBooks(View view){
    	Intent intent = new Intent(this, MyBooksNew.class);
    	// No animation in either direction, and finishing this activity makes the tab switch
    	// replace it rather than stack on top of it.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivity(intent);
    	this.overridePendingTransition(0, 0);
    	finish();
    }
	
	public void displayMode(View view) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": displayMode");
		Toast.makeText(this, "This feature is coming soon.", Toast.LENGTH_SHORT).show();
	}
	
	public void bookmark(View view) {
		startActivityForResult((new Intent(this, BookmarkManager.class)),1);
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
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
		
		int itemId = item.getItemId();
		// Refresh reloads from page 1. Exit sends the home screen intent instead of finishing the
		// activity.
		if (itemId == R.id.menu_refresh) {
			loadBookList();
		} else if (itemId == R.id.menu_exit) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(i);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * For a complete or failed download of a listed book, it refreshes the adapter and redraws the
	 * buttons of matching visible cells. Otherwise it treats the broadcast as progress and
	 * rewrites the button text of the matching visible cell.
	 */
	private class StatusReceiver extends BroadcastReceiver {
	    public void onReceive(Context context, Intent intent) {
	    	
	        boolean complete = intent.getBooleanExtra("complete", false);
	        boolean failure = intent.getBooleanExtra("failure", false);
	        int progress = intent.getIntExtra("progress", 0);
	        String bid = intent.getStringExtra("bookID");
	        
	        if(complete || failure){
	        	
	        	for(Book book : bookLists){
	            	if(book.bookID.equals(bid)){
	            		bookAdapter.update();
	            		// Only on-screen cells have child views; cells scrolled off screen get
	            		// their state when the adapter binds them again.
	            		for(int i=0;i<bookList.getChildCount();i++){
	            			if(bookList.getChildAt(i).getTag() instanceof MyBookGridAdapter.BookViewHolder){
		            			MyBookGridAdapter.BookViewHolder holder = (MyBookGridAdapter.BookViewHolder)bookList.getChildAt(i).getTag();
		            			if(holder!=null && holder.book.bookID!=null && holder.bookID.equals(bid)){
		            				bookAdapter.updateView(holder.dlBtn, holder.book);
		            			}
	        				}
	            		}
	            		return;
	        		}
	            }
	        	// A finished download for a book not in this list is ignored.
	        	return;
	        	
	        }
	        
			for(int i=0;i<bookList.getChildCount();i++){
    			if(bookList.getChildAt(i).getTag() instanceof MyBookGridAdapter.BookViewHolder){

        			MyBookGridAdapter.BookViewHolder holder = (MyBookGridAdapter.BookViewHolder)bookList.getChildAt(i).getTag();
        			if(holder!=null && holder.book.bookID!=null && holder.bookID.equals(bid)){
        				holder.dlBtn.setVisibility(View.VISIBLE);
	        			// Example: progress 42 shows the downloading text followed by "(42%)"; 100
	        			// or more shows the unzip text.
	        			if(progress>=100){
	        				holder.dlBtn.setText(getString(R.string.details_downloaded_unzip));
	        			}
	        			else{
	        				holder.dlBtn.setText(getString(R.string.details_downloading_s)+"("+progress+"%)");
	        			}
	        			// The button cannot be pressed while a download for that book is in
	        			// progress.
	        			holder.dlBtn.setClickable(false);
        			}
    			}
    		}
	        
	    }
	}
}
