/*
 * Shows a paged list of news items for one of four category tabs and opens the tapped item in
 * NewsDetail by storing it in Env.news. Worker threads fetch pages through API.getNewsList and
 * hand results to the updateUI handler, so newsList, bookCnt and the views change only on the main
 * thread. onCreate wires the list, then refreshNewsCateogryList highlights the selected tab and
 * queues 3002 to restore that category's last-seen date, and loadNewsList fetches page 1.
 * Scrolling near the end calls loadNextPage to append the next page. listLoadID ties each result
 * to the load that started it.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.NewsListAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;
import com.zenvator.unit.News;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsCenter extends BaseActivity {
	private static final String classTag = "MyBooks"; 

	/**
	 * Number of the last requested page, starting at 1; onScroll raises it before loadNextPage,
	 * and the worker thread reads it when it runs.
	 */
	int page = 1;
	/**
	 * Items asked for per request; onScroll also divides by it to tell whether every requested
	 * page has arrived.
	 */
	int perPage = 50;
	/**
	 * Total item count reported by the server, set by messages 1001 and 1002; paging stops once
	 * the list holds this many.
	 */
	int bookCnt = 0;
	
	/**
	 * Display date of the first item of the current category, saved per category by 3001 and
	 * restored for the adapter by 3002.
	 */
	Date lastestNewsUpdateDate;
	
	Book book;
	int pos;
	ListView newsListView;
	TextView loadingView;
	NewsListAdapter newsAdapter; 
	/**
	 * The adapter holds this same instance, so it is changed in place and never replaced.
	 */
	List<News> newsList = new ArrayList<News>();
	
	/**
	 * Index 0 to 3 of the selected tab; it indexes the four tab views, picks the category string
	 * sent to the API and indexes Env.newsUpdateDateList.
	 */
	int newsCategoryID = 0;
	// Identifies the latest list load; results of older loads are dropped on the main thread.
	int listLoadID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");

		setContentView(R.layout.news_center);
		
		newsListView = (ListView) findViewById(R.id.news_listview);
		loadingView = (TextView) findViewById(R.id.loading_text); 
		newsAdapter = new NewsListAdapter(this, newsList, lastestNewsUpdateDate);
		newsListView.setAdapter(newsAdapter);
		
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored while the loading view is shown, because newsList is being
				// reloaded then.
				if (loadingView.getVisibility() == View.GONE) {
					Env.news = newsList.get(position);
					Intent intent = new Intent(NewsCenter.this, NewsDetail.class);
					startActivity(intent);	
				}
			}
		});

		newsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// do nothing
				return true;
			}
		});
		
		newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {			
				// Example with perPage 50 and bookCnt 120: with 50 items loaded, reaching item 45
				// gives 50/50 == 1 == page, so page becomes 2. Until that page arrives, 50/50 is
				// 1, not 2, so no duplicate request is sent. At 100 items page 3 is requested, and
				// at 120 items 120 < 120 fails and paging stops. A short first page of 30 gives
				// 30/50 == 0, so no further load.
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount - 5
						&& (totalItemCount / perPage) == page && totalItemCount < bookCnt) {
					page++;
					loadNextPage();
				}
			}
		});		
		
		initTopMenuBar(false, false, false, false, false, false, false);
		setSelectedMenuItem(R.id.menu_newscenter);
		User.setNewsUnreadCount(this, 0);  // reset the unread news count to 0 when entering the category
		
		refreshNewsCateogryList();
		
		loadNewsList();
	}
		
	@Override
	public void onStart() {
		super.onStart();
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
	}

	/**
	 * Reloads from page 1 only when clearMemcache is true.
	 */
	public void onReload(boolean clearMemcache) {
		super.onReload(clearMemcache);
		if(clearMemcache) loadNewsList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(Constants.logTag, "onActivityResult");
	}	
	
	/**
	 * Styles the selected tab larger with the selected colour and the other three smaller. The
	 * 3002 message is only queued here, so the saved date is restored after this call returns.
	 */
	public void refreshNewsCateogryList(){
		updateUI.sendEmptyMessage(3002);
		TextView category1 = (TextView) findViewById(R.id.newscenter_category1);
		TextView category2 = (TextView) findViewById(R.id.newscenter_category2);
		TextView category3 = (TextView) findViewById(R.id.newscenter_category3);
		TextView category4 = (TextView) findViewById(R.id.newscenter_category4);
		List<TextView> categoryList = new ArrayList<TextView>();
		categoryList.add(category1);
		categoryList.add(category2);
		categoryList.add(category3);
		categoryList.add(category4);
		for (int i = 0; i < categoryList.size(); i++) {
			if (i == newsCategoryID) {
				categoryList.get(i).setTextSize(getResources().getDimension(R.dimen.normalsize));
				categoryList.get(i).setTextColor(getResources().getColor(R.color.menu_selected_color2));	
			}
			else {
				categoryList.get(i).setTextSize(getResources().getDimension(R.dimen.smallsize));
				categoryList.get(i).setTextColor(getResources().getColor(R.color.menu_selected_color));					
			}
		}
	}
	
	/**
	 * Compares the clicked view by identity with the four tab views. A match selects that tab and
	 * reloads, even when it is already selected. Any other view does nothing.
	 */
	public void categoryClicked(View v) {
		TextView category1 = (TextView) findViewById(R.id.newscenter_category1);
		TextView category2 = (TextView) findViewById(R.id.newscenter_category2);
		TextView category3 = (TextView) findViewById(R.id.newscenter_category3);
		TextView category4 = (TextView) findViewById(R.id.newscenter_category4);
		List<TextView> categoryList = new ArrayList<TextView>();
		categoryList.add(category1);
		categoryList.add(category2);
		categoryList.add(category3);
		categoryList.add(category4);
		for (int i = 0; i < categoryList.size(); i++) {
			if (categoryList.get(i) == v) {
				newsCategoryID = i;
				refreshNewsCateogryList();
				loadNewsList();
			}
		}
	}
	
	/**
	 * Starts a fresh load of page 1 for the current category. The list is hidden until the 1001
	 * message shows it.
	 */
	public void loadNewsList() {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadNewsList()");
		newsListView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		
		page = 1;  // restart from the first page
		newsListView.setAdapter(newsAdapter);
		// Incrementing the ID makes the handler drop any first-page or next-page result still in
		// flight from an earlier load.
		final int loadID = ++listLoadID;
		
		new Thread(){
			public void run() {
				APIResult result = new APIResult();
				ArrayList<News> data = new ArrayList<News>();
				// Maps newsCategoryID 0 to 3 to the category string; any other value stays "0".
				String newsCategory = "0";
				if (newsCategoryID == 0) {
					newsCategory = "0";
				}
				else if (newsCategoryID == 1){
					newsCategory = "1";
				}
				else if (newsCategoryID == 2){
					newsCategory = "2";
				}
				else if (newsCategoryID == 3){
					newsCategory = "3";
				}
				// Fills data with the page's items and result.listCnt with the total, using the
				// page and category fields as they are when the thread runs.
				Enumeration.Status status = API.getNewsList(page, perPage, data, newsCategory, result);
				switch(status) {
					case Success:
						// The server total and the items are applied on the main thread by 1001.
						updateUI.obtainMessage(1001, loadID, result.listCnt, data).sendToTarget();
						break;
				
					// Nothing is posted here, so the loading text stays visible and the list stays
					// hidden until another load.
					case Connection_Error: 
						break;
				
					default:
						updateUI.sendEmptyMessage(2002);
						break;
				}
			}
		}.start();
	}

	/**
	 * Fetches the page already set by onScroll and appends it through message 1002.
	 */
	public void loadNextPage() {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadNextPage()");
		Toast.makeText(this, R.string.newslist_loading, Toast.LENGTH_LONG).show();
		// The current ID is reused, not incremented, so a page that returns after a tab switch or
		// reload fails the check in 1002 and is dropped.
		final int loadID = listLoadID;
		new Thread(){
			public void run() {
				APIResult result = new APIResult();
				ArrayList<News> data = new ArrayList<News>();
				// "hot" is sent only when newsCategoryID is outside 0 to 3.
				String newsCategory = "hot";
				if (newsCategoryID == 0) {
					newsCategory = "0";
				}
				else if (newsCategoryID == 1){
					newsCategory = "1";
				}
				else if (newsCategoryID == 2){
					newsCategory = "2";
				}
				else if (newsCategoryID == 3){
					newsCategory = "3";
				}
				Enumeration.Status status = API.getNewsList(page, perPage, data, newsCategory, result);
				switch(status) {
					case Success:
						updateUI.obtainMessage(1002, loadID, result.listCnt, data).sendToTarget();
						break;
				
					case Connection_Error: 
						break;
				
					default:
						updateUI.sendEmptyMessage(2002);
						break;
				}
			}
		}.start();
	}
	
	Handler updateUI = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {			
				// arg1 carries the load ID, arg2 the server total and obj the fetched items.
				case 1001:          // load list
					if (msg.arg1 != listLoadID) break;
					bookCnt = msg.arg2;
					// newsList is the list handed to the adapter, so it changes here before
					// the adapter is notified.
					newsList.clear();
					newsList.addAll((ArrayList<News>) msg.obj);
					if (newsList.size() > 0) {
						lastestNewsUpdateDate = newsList.get(0).getDisplayDate();
						// Queued rather than saved here, so the date is stored per category after
						// this message finishes.
						updateUI.sendEmptyMessage(3001);
					}
					newsAdapter.notifyDataSetChanged();
					newsListView.setAdapter(newsAdapter);
					newsListView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
					break;
					
				case 1002:  // load next page
					if (msg.arg1 != listLoadID) break;
					bookCnt = msg.arg2;
					// Appends without clearing, so the list grows by one page per accepted
					// message.
					newsList.addAll((ArrayList<News>) msg.obj);
					newsAdapter.notifyDataSetChanged();
					break;
					
				case 3001: // save update date to env
					Env.setNewsUpdateDate(NewsCenter.this,newsCategoryID, lastestNewsUpdateDate);
					break;
				
				case 3002: // load update date from env
					// A null entry leaves the adapter's current date unchanged.
					lastestNewsUpdateDate = Env.newsUpdateDateList.get(newsCategoryID);
					if (lastestNewsUpdateDate != null) {
						newsAdapter.setLatestNewsDate(lastestNewsUpdateDate);
					}
					break;
			}
		}
	};
	
}
