/*
 * Shows the landing page as a list of blocks fetched on a background thread each time the view is
 * created. loadLandingPageItem calls the API off the main thread and posts message 1000 to
 * updateUI, carrying the new list only on success. The handler replaces the blocks when a list is
 * present, clears per-row holder state, passes the list's current width to the adapter, refreshes
 * it and hides the loading layout. A configuration change reruns that handler step without a list
 * after a delay, so the adapter picks up the new width.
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

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.BaseFragment;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.LandingPageBlockAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.LandingPageBlock;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.view.MyActionButton;

import java.util.ArrayList;
import java.util.List;

public class LandingPageFragment extends BaseFragment {
    private static final String classTag = "LandingPageFragment";

    Activity mActivity;
    View rootView;
    Context mContext;
    ListView landingGrid;
    List<LandingPageBlock> landingPageBlockList = new ArrayList<LandingPageBlock>();
    LandingPageBlockAdapter landingPageBlockAdapter;
    RelativeLayout loadingLayout;

    /**
     * Stores the activity and context in fields rather than arguments; onCreateView falls back to
     * getActivity() when they are null.
     */
    public static LandingPageFragment newInstance(String pageTitle, Context mContext, Activity mActivity) {
        LandingPageFragment fragment = new LandingPageFragment();
        fragment.mContext = mContext;
        fragment.mActivity = mActivity;
        fragment.setPageTitle(pageTitle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mActivity == null) {
            mActivity = getActivity();
        }
        if (mContext == null) {
            mContext = mActivity;
        }
        // View, adapter and listeners are built only on the first call; later calls reuse rootView
        // and the same landingPageBlockList.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.landing_page_fragment, container, false);

            landingGrid = (ListView) rootView.findViewById(R.id.landing_grid);

            landingPageBlockAdapter = new LandingPageBlockAdapter(mActivity, landingPageBlockList, null);
            // Before layout the ListView reports a width of 0, so this is only an initial value;
            // the handler sets the width again when data arrives.
            landingPageBlockAdapter.setBlockWidth(landingGrid.getWidth());
            landingGrid.setAdapter(landingPageBlockAdapter);

            // Hides the action buttons while the list is dragged or flung and shows them when it
            // settles; onScroll is empty because this list is not paged.
            landingGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case SCROLL_STATE_FLING:
                        case SCROLL_STATE_TOUCH_SCROLL:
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

                }
            });

            // Loading spinner centred in loadingLayout, which the handler hides after each 1000
            // message.
            loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_layout);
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

        // Runs on every onCreateView, including when the cached rootView is reused, so each view
        // recreation refetches the blocks.
        loadLandingPageItem();

        return rootView;
    }

    /**
     * Bound to the looper of the thread that creates the fragment; 1000 is the only handled
     * message and acts both as the result and as the end-of-loading signal.
     */
    Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 刷新列表内容
                case 1000:
                    if (msg.obj != null) {
                        List<LandingPageBlock> list = (List<LandingPageBlock>) msg.obj;
                        landingPageBlockList.clear();
                        landingPageBlockList.addAll(list);
                    }
                    landingGrid.invalidate();
                    // getChildAt reaches only rows currently attached to the list, so just the
                    // visible ViewHolders have their block cleared before the adapter is notified.
                    for (int i = 0; i < landingGrid.getChildCount(); i++) {
                        View view = landingGrid.getChildAt(i);
                        if (view.getTag() != null && view.getTag() instanceof LandingPageBlockAdapter.ViewHolder) {
                            ((LandingPageBlockAdapter.ViewHolder) view.getTag()).block = null;
                        }
                    }
                    // Reads the width at message time, which is how the delayed message after a
                    // configuration change applies the new width.
                    landingPageBlockAdapter.setBlockWidth(landingGrid.getWidth());

                    landingPageBlockAdapter.notifyDataSetChanged();

                    loadingLayout.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Each call starts its own worker; failed results leave the list unchanged, so the last
     * successful result to arrive decides which blocks are shown.
     */
    public void loadLandingPageItem() {
        loadingLayout.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<LandingPageBlock> list = new ArrayList<LandingPageBlock>();
                    // Success posts the new list; any other result or an exception posts an
                    // empty message, which keeps the current blocks and hides the loading layout.
                    switch (API.getLandingPage(list, null, -1, -1, -1, Env.isBasicChannelMode(), new APIResult())) {
                        case Success:
                            Message message = new Message();
                            message.what = 1000;
                            message.obj = list;
                            updateUI.sendMessage(message);
                            break;

                        default:
                            updateUI.sendEmptyMessage(1000);
                            break;
                    }
                } catch (Exception e) {
                    if (Constants.keepLog) {
                        Log.e(Constants.logTag, e.getMessage(), e);
                    }
                    updateUI.sendEmptyMessage(1000);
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

        // Re-runs the 1000 step without a list one second later, so the block width is read from
        // the list as laid out after the change while the current blocks stay.
        updateUI.sendEmptyMessageDelayed(1000, 1000);
    }

    /**
     * Resume and reload only call the base class; within this fragment, loading starts only from
     * onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onReload(boolean forceReload) {
        super.onReload(forceReload);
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
