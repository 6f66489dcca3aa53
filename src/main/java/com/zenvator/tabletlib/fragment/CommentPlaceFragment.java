/*
 * Shows featured comments in a pull-to-refresh list, fetched in pages of perPage items on
 * background threads and applied on the main thread through the updateUI handler. loadComments
 * restarts from page 1 and replaces the list. loadNextPage is fired by the scroll listener near
 * the end of the list, fetches one page ahead and appends it. page is the last page shown and
 * loadingPage the page being fetched; loadingPage runs one ahead of page while a next-page request
 * is in flight, and loadNextPage returns early in that state. Worker threads write
 * totalCommentCount, page and loadingPage, which the scroll listener then reads.
 */
package com.zenvator.tabletlib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenvator.api.CommentAPI;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.BaseFragment;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.CommentPlaceAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Comment;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.view.MyActionButton;

import java.util.ArrayList;
import java.util.List;

public class CommentPlaceFragment extends BaseFragment {
    private static final String classTag = "CommentPlaceFragment";
    /**
     * Static, so it is shared by every instance; it is cleared whenever this fragment starts a
     * load, and when it is true at onResume it causes a reload.
     */
    public static boolean shouldReload;

    Activity mActivity;
    View rootView;
    Context mContext;
    List<Comment> commentList = new ArrayList<Comment>();
    PullToRefreshListView commentListView;
    CommentPlaceAdapter commentPlaceAdapter;
    RelativeLayout loadingLayout;

    /**
     * Total reported by the API as listCnt; the scroll listener stops requesting pages once the
     * list holds this many items. It stays 0 until the first successful load, so no next page is
     * requested before that.
     */
    int totalCommentCount = 0;
    /**
     * Page currently being fetched by loadNextPage; it equals page when no next-page request is
     * pending.
     */
    int loadingPage = 1;
    /**
     * Last page whose results are in commentList, counted from 1.
     */
    int page = 1;
    int perPage = 20;

    /**
     * Sets the activity and context as plain fields rather than arguments, so they are null if the
     * fragment is built any other way, and onCreateView then falls back to getActivity().
     */
    public static CommentPlaceFragment newInstance(String pageTitle, Context mContext, Activity mActivity) {
        CommentPlaceFragment fragment = new CommentPlaceFragment();
        fragment.mContext = mContext;
        fragment.mActivity = mActivity;
        fragment.setPageTitle(pageTitle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fallback for instances not built by newInstance: the activity doubles as the context.
        if (mActivity == null) {
            mActivity = getActivity();
        }
        if (mContext == null) {
            mContext = mActivity;
        }
        // The view, list, adapter and loading spinner are created once and kept across
        // onCreateView calls, so commentList and the adapter survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.comment_place_fragment, container, false);

            commentListView = (PullToRefreshListView) rootView.findViewById(R.id.comment_list);
            commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Action buttons are hidden while the user drags or the list flings, and shown
                    // again when scrolling stops.
                    switch (scrollState) {
                        case SCROLL_STATE_TOUCH_SCROLL:
                        case SCROLL_STATE_FLING:
                            MyActionButton.setAllActionBtnVisibility(false);
                            break;

                        case SCROLL_STATE_IDLE:
                            MyActionButton.setAllActionBtnVisibility(true);
                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads more when the last visible item is within five of the end, the item
                    // count is exactly page full pages, and the server has more. Example: page 1
                    // with 20 items and totalCommentCount 57 fires once items 15 to 20 come into
                    // view; after the append 40 items give 40/20 = 2 = page. The division check
                    // fails once a page comes back short, e.g. 57 items on page 3 give 57/20 = 2.
                    // Repeated onScroll calls during a request are ignored by loadNextPage.
                    if ((firstVisibleItem + visibleItemCount >= totalItemCount - 5) && (totalItemCount / perPage == page) && (totalItemCount < totalCommentCount)) {
                        loadNextPage();
                    }
                }
            });
            commentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Pull-to-refresh restarts from page 1; the refresh spinner is stopped by the
                    // 2000 message.
                    loadComments();
                }
            });

            commentPlaceAdapter = new CommentPlaceAdapter(mActivity, commentList);
            commentListView.setAdapter(commentPlaceAdapter);

            loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_layout);
            // The spinner is built in code and centred in loadingLayout, which is shown while a
            // request runs and hidden by the 2000 message.
            LoadingIndicator loadingIndicator = new LoadingIndicator(mActivity);
            loadingIndicator.startAnimation();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            loadingIndicator.setLayoutParams(layoutParams);
            loadingLayout.addView(loadingIndicator);
        } else if (rootView.getParent() != null) {
            // 将 rootView 从原父视图移除，以免 view 重复
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // Each view creation loads page 1 itself, so a pending reload request is cleared to avoid
        // a second load in onResume.
        shouldReload = false;

        loadComments();

        return rootView;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so workers post results here
     * instead of touching views. 1000 replaces the list, 1001 appends and 2000 ends loading; a
     * 1000 or 1001 without a list only refreshes the adapter.
     */
    Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 替换列表内容
                case 1000:
                    if (msg.obj != null) {
                        List<Comment> replacedCommentList = (List<Comment>) msg.obj;
                        commentList.clear();
                        commentList.addAll(replacedCommentList);
                    }
                    commentPlaceAdapter.notifyDataSetChanged();

                    break;

                // 追加下一页
                case 1001:
                    if (msg.obj != null) {
                        List<Comment> addCommentList = (List<Comment>) msg.obj;
                        commentList.addAll(addCommentList);
                    }
                    commentPlaceAdapter.notifyDataSetChanged();

                    break;

                // 加载完成
                case 2000:
                    loadingLayout.setVisibility(View.GONE);
                    commentListView.onRefreshComplete();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Resets both page counters before the worker starts, so it requests page 1 and releases the
     * next-page guard. The 2000 message is sent on success, on any other result and on an
     * exception, so the loading UI is dismissed in all cases.
     */
    public void loadComments() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingPage = 1;
        page = 1;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Local list shadowing the field; the field itself is only changed on the
                    // handler thread.
                    ArrayList<Comment> commentList = new ArrayList<Comment>();
                    APIResult apiResult = new APIResult();
                    switch (CommentAPI.getFeaturedCommentList(commentList, perPage, page, apiResult)) {
                        case Success:
                            totalCommentCount = apiResult.listCnt;
                            Message message = new Message();
                            message.what = 1000;
                            message.obj = commentList;
                            updateUI.sendMessage(message);
                            break;

                        default:
                            break;
                    }

                    updateUI.sendEmptyMessage(2000);
                } catch (Exception e) {
                    if (Constants.keepLog) {
                        Log.e(Constants.logTag, e.getMessage(), e);
                    }
                    updateUI.sendEmptyMessage(2000);
                }
            }
        };
        thread.start();
    }

    /**
     * Ignores the call while a previous next-page request is still running, that is while
     * loadingPage is ahead of page.
     */
    public void loadNextPage() {
        if (loadingPage != page) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // Claims the next page before the worker starts; the worker reads loadingPage when it
        // runs.
        loadingPage++;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<Comment> commentList = new ArrayList<Comment>();
                    APIResult apiResult = new APIResult();
                    switch (CommentAPI.getFeaturedCommentList(commentList, perPage, loadingPage, apiResult)) {
                        case Success:
                            totalCommentCount = apiResult.listCnt;
                            Message message = new Message();
                            message.what = 1001;
                            message.obj = commentList;
                            updateUI.sendMessage(message);
                            // page advances only on success; any other result or an exception
                            // rolls loadingPage back so the same page is requested again on a
                            // later scroll.
                            page = loadingPage;
                            break;

                        default:
                            loadingPage = page;
                            break;
                    }

                    updateUI.sendEmptyMessage(2000);
                } catch (Exception e) {
                    if (Constants.keepLog) {
                        Log.e(Constants.logTag, e.getMessage(), e);
                    }
                    loadingPage = page;
                    updateUI.sendEmptyMessage(2000);
                }
            }
        };
        thread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        // One second later, a 1000 message with no list just redraws the existing rows.
        updateUI.sendEmptyMessageDelayed(1000, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Consumes the flag so one request causes one reload.
        if (shouldReload) {
            shouldReload = false;
            loadComments();
        }
    }

    @Override
    public void onReload(boolean forceReload) {
        super.onReload(forceReload);

        // Only a forced reload refetches; otherwise only the base class handling runs.
        if (forceReload) {
            shouldReload = false;
            loadComments();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
