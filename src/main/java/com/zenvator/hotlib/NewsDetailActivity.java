/*
 * Pages through a list of news articles, one NewsDetailFragment each, in a view pager. The static
 * passNewsList must be filled before the activity starts; onCreate copies it, reads the saved text
 * zoom and posts message 1000. Message 1000 builds the fragments and later moves the pager to the
 * start position from the intent. Each selected page calls setTopMenu, whose sharing-panel
 * callbacks change text zoom or size in every fragment's WebView. Fragments read the current
 * textZoom and isLargeSize through their callback.
 */
package com.zenvator.hotlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.zenvator.config.Constants;
import com.zenvator.hotlib.fragment.NewsDetailFragment;
import com.zenvator.tabletlib.BaseFragment;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.BaseFragmentAdapter;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;
import com.zenvator.unit.News;
import com.zenvator.utilities.Env;
import com.zenvator.view.CustomViewPager;
import com.zenvator.view.SharingPanel;

import java.util.ArrayList;
import java.util.List;

public class NewsDetailActivity extends com.zenvator.tabletlib.BaseActivity{
	/**
	 * Read only in onCreate, whose contents are copied into newsList, so the caller must fill it
	 * before starting the activity.
	 */
	public static List<News> passNewsList = new ArrayList<News>();
	public static final String LOAD_FROM_NETWORK_KEY = "LOAD_FROM_NETWORK_KEY";
	public static final String NEWS_ID_KEY = "NEWS_ID_KEY";
	public static final String NEWS_POSITION_KEY = "NEWS_POSITION_KEY";
	private static final String SHARING_24READER_LINK = "http://www.bookshare.example/" + "XXXXX" + "?sharing=true";
	private static final String classTag = NewsDetailActivity.class.getSimpleName();
	List<BaseFragment> fragments = new ArrayList<BaseFragment>();
	List<News> newsList = new ArrayList<News>();
	CustomViewPager viewPager;
	RelativeLayout rootView;
	BaseFragmentAdapter pageAdapter;
	News currentNews;
	/**
	 * Static, so the large-size choice carries over between instances in the same process, but it
	 * is not written to preferences.
	 */
	static boolean isLargeSize = false;
	/**
	 * Text zoom in percent; only the sharing panel's percentage choice is saved under
	 * TEXT_ZOOM_KEY.
	 */
	int textZoom = 100;
	private static final String TEXT_ZOOM_KEY = "TEXT_ZOOM_KEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": onCreate()");

		this.setContentView(R.layout.news_detail_activity);

		initTopMenuBar(false, false, false, false, false, false, false);
		this.setSelectedMenuItem(R.id.menu_newscenter);

		pageAdapter = new BaseFragmentAdapter(this.getSupportFragmentManager(), fragments);
		viewPager = (CustomViewPager) this.findViewById(R.id.viewpager);
		viewPager.setAdapter(pageAdapter);
		// Keeps one page on each side of the current one alive.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				setTopMenu(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		newsList.clear();
		newsList.addAll(passNewsList);

		textZoom = this.getSharedPreferences(TEXT_ZOOM_KEY, MODE_MULTI_PROCESS).getInt(TEXT_ZOOM_KEY, textZoom);
		// Fragment setup runs from the handler after onCreate has returned.
		updateUI.sendEmptyMessage(1000);
	}

	@Override
	public void onStart() {
		super.onStart();
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": onStart()");
	}
	
	@Override
	public void onReload(boolean website){
		super.onReload(website);
		// Forwards the reload to every page, not just the visible one.
		for(BaseFragment fragment : fragments){
			fragment.onReload(website);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i(Constants.logTag, "onActivityResult");
	}
	
	public void setTopMenu(int position){
		supportInvalidateOptionsMenu();
		// position must be a valid index into newsList; callers keep it in range.
		News news = newsList.get(position);
		if(getActionBar() != null){
			getActionBar().setTitle(news.getNewsTitle());
		}
		boolean hasBook = false;
		try {
			// The same rule as for the book-detail entry: only a positive integer string counts,
			// and a non-numeric ID is caught as no book.
			hasBook = news.getBookID() != null && news.getBookID().length() > 0 && Integer.parseInt(news.getBookID()) > 0;
		} catch (NumberFormatException e) {
			// not a book ID: no book-detail entry
		}
		if(hasBook){
			targetBookID = news.getBookID();
			setTopMenuSetting(true, isLargeSize, fontSizeToPercentage(textZoom), new SharingPanel.SharingPanelCallback() {
				@Override
				public void SharingPanelDidClickFontSizePercentage(int percentage) {
					for(BaseFragment fragment : fragments){
						NewsDetailFragment ndf = (NewsDetailFragment) fragment;
						if(ndf.newsWebView != null){
							// The percentage maps back to a zoom, for example 50 to 110; fragments
							// whose WebView is null are skipped, and they get the new value
							// through the textZoom field set below.
							ndf.newsWebView.getSettings().setTextZoom(percentageToFontSize(percentage));
						}
					}
					textZoom = percentageToFontSize(percentage);
					SharedPreferences preferences = getSharedPreferences(TEXT_ZOOM_KEY, MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(TEXT_ZOOM_KEY, textZoom);
					// commit writes synchronously, so the value is stored before the panel is
					// refreshed.
					editor.commit();
					
					setTopMenuSetting(true, isLargeSize, fontSizeToPercentage(textZoom), null);
				}
				
				@Override
				public void SharingPanelDidClickFontSizeSmall() {
					for(BaseFragment fragment : fragments){
						NewsDetailFragment ndf = (NewsDetailFragment) fragment;
						if(ndf.newsWebView != null){
							// Runs the page's own NormalSize function in each created WebView; the
							// large button calls EnlargeSize the same way.
							ndf.newsWebView.loadUrl("javascript:NormalSize()");
						}
					}
					isLargeSize = false;
					setTopMenuSetting(true, isLargeSize, fontSizeToPercentage(textZoom), null);
				}
				
				@Override
				public void SharingPanelDidClickFontSizeLarge() {
					for(BaseFragment fragment : fragments){
						NewsDetailFragment ndf = (NewsDetailFragment) fragment;
						if(ndf.newsWebView != null){
							ndf.newsWebView.loadUrl("javascript:EnlargeSize()");
						}
					}
					isLargeSize = true;
					setTopMenuSetting(true, isLargeSize, fontSizeToPercentage(textZoom), null);
				}

				@Override
				public boolean SharingPanelLoadBookDetail(String bookID) {
					// Env.book must be set before BookDetailsV3 starts; returning true reports the
					// click as handled.
					Env.book = new Book(bookID, getString(R.string.details_title));
					Intent intent = new Intent(NewsDetailActivity.this, BookDetailsV3.class);
					NewsDetailActivity.this.startActivity(intent);
					return true;
				}
			});
		}else{
			setTopMenuSetting(false, isLargeSize, fontSizeToPercentage(textZoom), null);
		}
	}
	
	Handler updateUI = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				// Rebuilds one fragment per article, so running this again replaces all pages.
				fragments.clear();
				for(News n : newsList){
					NewsDetailFragment fragment = NewsDetailFragment.newInstance(NewsDetailActivity.this, NewsDetailActivity.this, n, new NewsDetailFragment.NewsDetailFragmentCallback() {
						@Override
						public int NewsDetailFragmentGetTextZoom() {
							return textZoom;
						}
						
						@Override
						public boolean NewsDetailFragmentIsLargeSize() {
							return isLargeSize;
						}
					});
					fragments.add(fragment);
				}
				pageAdapter.notifyDataSetChanged();
				int position = getIntent().getIntExtra(NEWS_POSITION_KEY, 0);
				// An out-of-range position falls back to the title of item 0 without moving the
				// pager; for example, 5 items and position 7 give setTopMenu(0). An empty list
				// does nothing.
				if(newsList.size() > position){
					Message message = new Message();
					message.what = 1001;
					message.arg1 = position;
					// The page switch waits 300 ms after the adapter change, while the title is
					// set at once.
					updateUI.sendMessageDelayed(message, 300);
					setTopMenu(position);
				}else if(newsList.size() > 0){
					setTopMenu(0);
				}
				break;
			case 1001:
				int startPosition = msg.arg1;
				viewPager.setCurrentItem(startPosition, false);
				break;
			default:
				break;
			}
		};
	};

	public void zoomIn(View v){
		// Steps by 20 only from 140 or below, so zoom tops out at 160; zoomOut steps down only
		// from 80 or above, so it bottoms out at 60.
		if(textZoom <= 140){
			textZoom += 20;
			for(BaseFragment fragment : fragments){
				NewsDetailFragment ndf = (NewsDetailFragment) fragment;
				if(ndf.newsWebView != null){
					WebSettings webSettings = ndf.newsWebView.getSettings();
					webSettings.setTextZoom(textZoom);
				}
			}
		}
	}
	
	public void zoomOut(View v){
		if(textZoom >= 80){
			textZoom -= 20;
			for(BaseFragment fragment : fragments){
				NewsDetailFragment ndf = (NewsDetailFragment) fragment;
				if(ndf.newsWebView != null){
					WebSettings webSettings = ndf.newsWebView.getSettings();
					webSettings.setTextZoom(textZoom);
				}
			}
		}
	}

	public int fontSizeToPercentage(int textZoom){
		// Maps zoom 80 to 140 onto 0 to 100; for example, 110 gives 50, and values outside that
		// range give results outside 0 to 100, such as 160 giving 133.
		return (int)(((float)(textZoom - 80)/(float)(140-80)*100));
	}
	
	public int percentageToFontSize(int percentage){
		// The inverse of fontSizeToPercentage: 50 gives 80 + 30 = 110.
		return 80+(int)((float)(140-80)*percentage/100);
	}
}
