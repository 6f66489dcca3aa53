/*
 * Shows a paged list of news for one news group. A full load fetches page 1 on a background
 * thread, and scrolling near the end fetches further pages; results go to the updateUI handler, so
 * the shared newsList and the adapter change only on the main thread. The counters page, newsCnt
 * and loadGen link the two kinds of load: a further page is requested only after the previous one
 * has arrived, and further-page results from before a full reload are dropped. A tap, either on a
 * row or reported back by the adapter, fills NewsDetailActivity.passNewsList with the list and
 * opens that activity at the tapped position.
 */
package com.zenvator.hotlib.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.hotlib.NewsAPI;
import com.zenvator.hotlib.NewsDetailActivity;
import com.zenvator.hotlib.adapter.NewsListAdapter;
import com.zenvator.hotlib.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.News;
import com.zenvator.unit.NewsGroup;
import com.zenvator.view.MyActionButton;

import java.util.ArrayList;
import java.util.List;

public class NewsListFragment extends Fragment implements NewsListAdapter.NewsListAdapterCallback {
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    
    NewsListAdapter adapter;
    ListView newsListView;
    TextView loadingView;
    
    /**
     * The adapter is built on this same list object, so the handler's clear and addAll are what
     * the list view shows; only the main-thread handler changes it.
     */
    List<News> newsList = new ArrayList<News>();
    NewsGroup newsGroup;
    
    /**
     * Total item count the server reported for the group; reset to 0 at each full load, so no
     * further page is fetched until the first page sets it.
     */
    int newsCnt = 0;
    /**
     * Last page number requested, starting at 1; raised before a further page is fetched and
     * lowered again if that fetch fails.
     */
    int page = 1;
    /**
     * Counts full loads; each further-page request carries the value current when it started, and
     * the handler drops its result if a full load has begun since.
     */
    int loadGen = 0;
    int perPage = 12;
    
    View rootView;
    
    Context mContext;
    FragmentActivity mActivity;
    
    /**
     * Only the title goes into the arguments Bundle; context, activity and group are set on fields
     * directly, so a fragment made any other way has no group and loads nothing.
     */
    public static final NewsListFragment newInstance(String message, Context context,
                                                 FragmentActivity activity, NewsGroup group) {
        NewsListFragment f = new NewsListFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString(EXTRA_MESSAGE, message);
        f.setArguments(bundle);
        f.mContext = context;
        f.mActivity = activity;
        f.newsGroup = group;
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Falls back to the host activity when newInstance did not set one.
        if (mActivity == null) {
            mActivity = getActivity();
            mContext = mActivity;
        }
        
        // The root view is built once and kept; later calls reuse it with its list, listeners and
        // adapter.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.news_list_frag, container, false);
            newsListView = (ListView) rootView.findViewById(R.id.news_list);
            loadingView  = (TextView) rootView.findViewById(R.id.loading_text);
            
            newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Action buttons are hidden while the list moves and shown again when it comes
                    // to rest.
                    if(scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL)
                        MyActionButton.setAllActionBtnVisibility(false);
                    else if(scrollState == SCROLL_STATE_IDLE)
                        MyActionButton.setAllActionBtnVisibility(true);
                }
    
                @Override
                public void onScroll(AbsListView absListView, int i, int visibleItemCount, int maxItemCount) {
                    // Within two rows of the end. The size/perPage check means the pages received
                    // match the pages asked for, so no request is in flight: with perPage 12 and
                    // page 1, 12 items give 12/12 = 1 and page 2 is fetched; until it arrives
                    // 12/12 = 1 differs from page 2, so scrolling does not ask again. A short last
                    // page, say 20 items, also stops requests, since 20/12 = 1.
                    if((i + visibleItemCount) >= maxItemCount - 2) {
                        if(newsList.size() / perPage == page &&
                            newsList.size() < newsCnt)
                            loadNextPage();
                    }
                }
            });
            
            newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Clicks are ignored while the loading text shows, since the list is about to
                    // be replaced. The row is the news only with one news a row; otherwise each
                    // news slot takes its own taps (NewsListAdapter).
                    if(loadingView.getVisibility() == View.GONE && adapter.getCount() == newsList.size()) {
                        // The row index i is used directly as the index into newsList and passed
                        // as the start position.
                        News news = newsList.get(i);
                        NewsDetailActivity.passNewsList.clear();
                        NewsDetailActivity.passNewsList.addAll(newsList);
                        
                        Intent intent = new Intent(mActivity, NewsDetailActivity.class);
                        intent.putExtra("NEWS_POSITION_KEY", i);
                        startActivity(intent);
                    }
                }
            });
            
            adapter = new NewsListAdapter(mActivity, newsList, this);
        } else {
            // A reused root may still sit in its old container, and a view can have only one
            // parent, so it is detached before being returned.
            if((ViewGroup) rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // Every view creation with a group reloads the list from page 1.
        if (newsGroup != null)
            loadNewsList();
        
        return rootView;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Code 1000 with no list object only re-lays out the adapter and rebinds the list view,
        // keeping the current items.
        updateUI.sendEmptyMessageDelayed(1000, 0);
    }
    
    public void loadNewsList() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setText(R.string.news_loading);
        // Resetting newsCnt to 0 blocks scroll-triggered further pages until the new first page
        // reports the total.
        newsCnt = 0;
        page    = 1;
        loadGen++;
        
        new Thread() {
            public void run() {
                ArrayList<News> theList = new ArrayList<News>();
                APIResult result = new APIResult();
                
                switch (NewsAPI.getNewsList(page, perPage, theList, String.valueOf(newsGroup.getRid()),
                        Constants.platform, result)) {
                case Success:
                    // Set on the background thread before the list is posted.
                    newsCnt = result.listCnt;
                    
                    Message msg = new Message();
                    msg.what = 1000;
                    msg.obj = theList;
                    updateUI.sendMessage(msg);
                    break;
                // Any other result code posts nothing, so the loading text stays shown.
                case Connection_Error:
                    updateUI.sendEmptyMessage(1001);
                    break;
                }
            }
        } .start();
    }
    
    /**
     * Codes: 1000 replaces the list with the first page, 1001 shows the error text, 1002 appends a
     * further page, 1003 steps the page back after a failed further page.
     */
    Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    if (msg.obj != null) {
                        // Replaces rather than appends, since this is a page 1 result.
                        newsList.clear();
                        List<News> theHomeList = (List<News>) msg.obj;
                        newsList.addAll(theHomeList);
                    }
                    
                    adapter.reloadLayout();
                    // Detaching and reattaching the adapter makes the list view rebuild all rows
                    // from the reloaded layout.
                    newsListView.setAdapter(null);
                    newsListView.setAdapter(adapter);
                    // Hiding the loading text also re-enables row taps.
                    loadingView.setVisibility(View.GONE);
                    break;
                case 1001:
                    loadingView.setText(R.string.news_error);
                    break;
                case 1002:
                    // Drops a page fetched before the latest full load, so it is not appended to
                    // the new list.
                    if (msg.arg1 != loadGen)
                        break;
                    if (msg.obj != null) {
                        List<News> theHomeList = (List<News>) msg.obj;
                        newsList.addAll(theHomeList);
                    }
                    
                    adapter.reloadLayout();
                    adapter.notifyDataSetChanged();
                    break;
                case 1003:
                    // Steps back only for a request from the current load, so the next scroll near
                    // the end asks for the same page again.
                    if (msg.arg1 == loadGen)
                        page--;
                    break;
            }
        }
    };
    
    public void loadNextPage() {
        // Raised before the thread starts so the scroll check at once sees a request in flight.
        page++;
        // Captured now so the result can be matched against loadGen when it comes back.
        final int gen = loadGen;
        new Thread() {
            public void run() {
                ArrayList<News> theList = new ArrayList<News>();
                APIResult result = new APIResult();
                
                switch (NewsAPI.getNewsList(page, perPage, theList, String.valueOf(newsGroup.getRid()),
                                    Constants.platform, result)) {
                    case Success:
                        Message msg = new Message();
                        msg.what = 1002;
                        msg.obj = theList;
                        msg.arg1 = gen;
                        updateUI.sendMessage(msg);
                        break;
                    case Connection_Error:
                        updateUI.sendMessage(updateUI.obtainMessage(1003, gen, 0));
                        break;
                }
            }
        } .start();
    }
    
    @Override
    public void NewsListAdapterDidClickedNews(News news) {
        int position = 0;
        // Finds the tapped news by ID; if none matches, the detail view opens at position 0.
        for (int i = 0; i < newsList.size(); i++) {
            if (newsList.get(i).getNewsID() == news.getNewsID()) {
                position = i;
                break;
            }
        }
        
        NewsDetailActivity.passNewsList.clear();
        NewsDetailActivity.passNewsList.addAll(newsList);
        
        Intent intent = new Intent(mActivity, NewsDetailActivity.class);
        intent.putExtra("NEWS_POSITION_KEY",
                        position);
        startActivity(intent);
    }
    
    @Override
    public void NewsListAdapterDidClickedBookmark(boolean isFav, News news) {
    
    }
}
