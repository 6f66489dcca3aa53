/*
 * Shows news as tabbed pages, one list page per news group fetched from the API. createFragment
 * or, failing that, onCreateView supplies the activity and context. onCreateView builds the pager,
 * tabs and loading indicator once and starts getNewsGroup. That method fetches the groups on a
 * worker thread into newsGroupList and reports the status to the updateUI handler. On success the
 * handler creates a NewsListFragment per group, adds each to the list the pager's adapter was
 * built with, and refreshes the pager and tabs; on failure it shows a toast.
 */
package com.zenvator.hotlib.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvator.hotlib.NewsAPI;
import com.zenvator.hotlib.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.NewsGroup;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.view.CustomViewPager;
import com.zenvator.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {
    private static final String logTag = "MainFragment";

    public final static String FRAGMENT_ID = "MainFragment";
    Context mContext;

    FragmentActivity mActivity;
    RelativeLayout loadingLayout;

    View rootView;
    CustomViewPager viewPager;
    SlidingTabLayout mSlidingTabLayout;
    NewsListFragmentAdapter pageAdapter;

    /**
     * Filled by the worker thread in getNewsGroup and read by updateUI only after message 1000,
     * which is sent once the fill has returned.
     */
    List<NewsGroup> newsGroupList = new ArrayList<>();
    /**
     * Handed to the pager adapter at creation; updateUI appends pages to it and then notifies the
     * adapter. It is never cleared, so a second successful load appends another full set of pages.
     */
    List<Fragment> fragments = new ArrayList<>();

    /**
     * Context and activity are set here, or from the attached activity in onCreateView when unset.
     */
    public static MainFragment createFragment(Context context, FragmentActivity activity){
        MainFragment instance = new MainFragment();
        instance.mContext = context;
        instance.mActivity = activity;
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both fields are replaced only when mActivity is unset, so a context passed to
        // createFragment without an activity is overwritten by the attached activity.
        if (mActivity == null) {
            mActivity = getActivity();
            mContext = mActivity;
        }
        // The view tree is built, and the load started, only on the first call. Later calls reuse
        // rootView and detach it from its old parent, since a view cannot be added to a second
        // parent.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.news_main_fragment, container, false);

            // Pages are managed by the activity's fragment manager, not by this fragment's child
            // manager.
            pageAdapter = new NewsListFragmentAdapter(mActivity.getSupportFragmentManager(), fragments);
            viewPager = (CustomViewPager)rootView.findViewById(R.id.viewpager);
            viewPager.setAdapter(pageAdapter);
            mSlidingTabLayout = (SlidingTabLayout)rootView.findViewById(R.id.sliding_tabs);

            // Indicator and tab text use the same colour at every position; dividers are always
            // gray.
            mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return mActivity.getResources().getColor(R.color.tab_indicator_color);
                }

                @Override
                public int getTextColor(int position) {
                    return mActivity.getResources().getColor(R.color.tab_indicator_color);
                }

                @Override
                public int getDividerColor(int position) {
                    return Color.GRAY;
                }});

            // Binding now shows an empty tab strip; updateUI binds again after pages are added so
            // the tabs match them.
            mSlidingTabLayout.setViewPager(viewPager);

            loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_layout);
            LoadingIndicator loadingIndicator = new LoadingIndicator(mActivity);
            loadingIndicator.startAnimation();
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.CENTER_IN_PARENT,1);
            loadingIndicator.setLayoutParams(param);
            loadingLayout.addView(loadingIndicator);

            getNewsGroup();

        }else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    public void getNewsGroup(){
        // Only a successful load hides this again; after an error the indicator stays visible
        // under the toast.
        loadingLayout.setVisibility(View.VISIBLE);
        // The request runs off the main thread and fills newsGroupList. Success posts 1000 and
        // any other status posts 1001 so an error is shown.
        new Thread(){
            public void run(){
                switch(NewsAPI.getNewsGroup(newsGroupList, Constants.platform, new APIResult())){
                    case Success:
                        updateUI.sendEmptyMessage(1000);
                        break;
                    case Connection_Error:
                        updateUI.sendEmptyMessage(1001);
                        break;
                    default:
                        updateUI.sendEmptyMessage(1001);
                        break;
                }
            }
        }.start();
    }

    /**
     * Created without an explicit Looper, so it runs on the thread that constructs the fragment,
     * normally the main thread. That lets it change views, which the worker thread must not touch.
     */
    Handler updateUI = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1000:
                    for (NewsGroup newsGroup:newsGroupList) {
                        // Each group becomes one page titled with its group name.
                        NewsListFragment newsFragment = NewsListFragment.newInstance(
                                newsGroup.getGroupName(),
                                mContext,
                                mActivity,
                                newsGroup);

                        fragments.add(newsFragment);
                    }
                    pageAdapter.notifyDataSetChanged();
                    mSlidingTabLayout.setViewPager(viewPager);
                    // setCurrentItem clamps to the last page, so with fewer than three pages the
                    // first call lands on the last page. Either way the pager ends on page 0
                    // without animation.
                    viewPager.setCurrentItem(2,false);
                    viewPager.setCurrentItem(0,false);
                    loadingLayout.setVisibility(View.GONE);
                    break;
                case 1001:
                    // Uses the activity as context; the loading layout is left as it is.
                    Toast.makeText(mActivity, R.string.error_network, Toast.LENGTH_LONG).show();
                    break;
                default: break;
            }

        }
    };

}
