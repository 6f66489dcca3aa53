/*
 * Shows one news article in a WebView. The article is either the item NewsCenter left in Env.news
 * or, when the launching intent sets LOAD_FROM_NETWORK_KEY, one fetched by NEWS_ID_KEY on a worker
 * thread. Both paths load the item's mobile URL with a width parameter. Message 2000 then enables
 * the top bar's book entry when the item has a positive numeric book ID.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.News;
import com.zenvator.utilities.Env;

public class NewsDetail extends BaseActivity {
	public static final String LOAD_FROM_NETWORK_KEY = "LOAD_FROM_NETWORK_KEY";
	public static final String NEWS_ID_KEY = "NEWS_ID_KEY";
	
	private static final String classTag = "NewsDetail"; 

	/**
	 * Taken from Env.news in onCreate and replaced on the network path. It is read by the handler
	 * when it builds the URL and checks the book ID.
	 */
	News news;
	
	WebView newsWebView;
	TextView loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");

		setContentView(R.layout.news_detail);
		
		newsWebView = (WebView) findViewById(R.id.news_webview);
		
		news = Env.news;

		initTopMenuBar(false, false, false, false, false, false, false);
		setSelectedMenuItem(R.id.menu_newscenter);
		
		WebSettings webSettings = newsWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
		webSettings.setLoadWithOverviewMode(true);
	    webSettings.setUseWideViewPort(false);
	    webSettings.setSupportZoom(false);
	    webSettings.setBuiltInZoomControls(false);
	    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		newsWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
			}
		});
		
		// Clears the WebView cache, including disk files, each time the screen is created.
		newsWebView.clearCache(true);
		newsWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		newsWebView.setWebViewClient(new WebViewClient() {
			// Returning false makes the WebView load tapped links itself instead of handing them
			// to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;				
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
		});
		
		loadNewsDetails();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
	}

	public void onReload(boolean clearMemcache) {
		super.onReload(clearMemcache);
		if(clearMemcache) loadNewsDetails();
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
	
	public void loadNewsDetails() {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadNewsDetails()");
		if(this.getIntent().getBooleanExtra(LOAD_FROM_NETWORK_KEY, false)) {
			// An ID of 0, whether missing or sent as 0, or a negative ID skips the fetch, so the
			// page stays blank.
			int newsID = this.getIntent().getIntExtra(NEWS_ID_KEY, 0);
			news = new News();
			news.setNewsID(newsID);
			if (newsID > 0) {
				new Thread(){
					public void run() {
						APIResult result = new APIResult();
						// Fills the fields of news, including the mobile URL and book ID that the
						// handler reads.
						Enumeration.Status status = API.getNewsDetails(news, result);
						if (status == Enumeration.Status.Success) {
							// Both messages go to the same handler in this order, so the URL
							// starts loading before the top bar is updated.
							updateUI.sendEmptyMessage(1000);
							updateUI.sendEmptyMessage(2000);
						}
						else {
							updateUI.sendEmptyMessage(1001);
						}
					}
				}.start();
			}
		}
		else {
			// With no item in Env.news nothing is loaded.
			if(news != null) {
				int loadWidth;
				// Example: a tablet width of 1280 gives 640, while a phone width of 1080 gives
				// 270, which is raised to 350. The handler's 1000 case repeats this calculation,
				// so change both together.
				if(Device.isTablet(this)) {
					loadWidth = Device.getUpdateWidth(this) / 2;
				}
				else {
					loadWidth = Device.getUpdateWidth(this) / 4;
				}
				if(loadWidth < 350) loadWidth = 350;
				newsWebView.loadUrl(news.getMobileUrl() +"?width=" + loadWidth );
				updateUI.sendEmptyMessage(2000);
			}
		}
	}
	
	Handler updateUI = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {			
				case 1000:
					int loadWidth;
					if(Device.isTablet(NewsDetail.this)) {
						loadWidth = Device.getUpdateWidth(NewsDetail.this) / 2;
					}
					else {
						loadWidth = Device.getUpdateWidth(NewsDetail.this) / 4;
					}
					if(loadWidth < 350) loadWidth = 350;
					newsWebView.loadUrl(news.getMobileUrl() + "?width=" + loadWidth);
					break;
					
				case 1001:  // error message
					Toast.makeText(NewsDetail.this, R.string.error_network, Toast.LENGTH_LONG).show();
					break;
					
				case 2000:  // update topMenuBar
					if(news.getBookID() != null && news.getBookID().length() > 0) {
						// The book ID must be numeric text that parses to a positive int.
						try {
							// Example: "42" enables the entry, "0" and "-3" are skipped, and "abc"
							// throws and is caught.
							if(Integer.parseInt(news.getBookID()) > 0) {
								targetBookID = news.getBookID();
								setTopMenuBookDetail(true);	
							}
						} catch (NumberFormatException e) {
							// not a book ID: the entry stays off
						}
					}
					break;
			}
		}
	};
}
