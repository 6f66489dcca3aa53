/*
 * Hosts a two-tab pager, with a landing-page fragment and a comment-place fragment, kept in step
 * with a tab strip at the top. onCreate sets up the adapter, the pager and the tabs, then posts
 * message 1000. The handler then builds the fragments into the list the adapter was given. Reload
 * requests are passed on to each fragment.
 */
package com.zenvator.tabletlib;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.zenvator.tabletlib.adapter.BaseFragmentAdapter;
import com.zenvator.tabletlib.fragment.CommentPlaceFragment;
import com.zenvator.tabletlib.fragment.LandingPageFragment;
import com.zenvator.view.CustomViewPager;
import com.zenvator.view.MyActionButton;
import com.zenvator.view.PageviewerSelection;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class LandingPage extends BaseActivity {
	private static final String classTag = LandingPage.class.getSimpleName();
	
	BaseFragmentAdapter pageAdapter;
	CustomViewPager viewPager;
	List<BaseFragment> fragments = new ArrayList<BaseFragment>();
	PageviewerSelection pageviewerSelection;
	MyActionButton actionBtn;

	@SuppressLint("HandlerLeak")
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				// Clearing first means that handling 1000 again gives exactly two fragments rather
				// than four.
				fragments.clear();

				LandingPageFragment fragment1 = LandingPageFragment.newInstance("", LandingPage.this, LandingPage.this);
				fragments.add(fragment1);
				CommentPlaceFragment fragment5 = CommentPlaceFragment.newInstance("", LandingPage.this, LandingPage.this);
				fragments.add(fragment5);

				// The fragment list was empty until now, so the adapter must be told that it has
				// been filled.
				pageAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_page_activity);
		
		pageAdapter = new BaseFragmentAdapter(getSupportFragmentManager(), fragments);
		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// A swipe on the pager moves the selected tab to match.
				pageviewerSelection.setSelected(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		initTopMenuBar(false, false, false, false, false, false, false);
		actionBtn = (MyActionButton)findViewById(R.id.action_btn);
		actionBtn.init(this);
		
		pageviewerSelection = (PageviewerSelection)findViewById(R.id.landingpage_topmenu);
		pageviewerSelection.setCurrentActivity(this, new PageviewerSelection.PageviewerSelectionCallback() {
			@Override
			public void PageviewerSelectionSelected(int index) {
				// A tab index with no fragment is ignored, as happens when a tab is tapped before
				// message 1000 has filled the list.
				if(fragments.size() <= index)
					return;
				viewPager.setCurrentItem(index, true);
			}
		});
		// The titles are in the same order as the fragments, landing first and comment place
		// second, so tab indexes and pager positions match.
		List<String> titles = new ArrayList<String>();
		titles.add((String) getResources().getText(R.string.landing_landing_text));
		titles.add((String) getResources().getText(R.string.landing_comment_place_text));
		pageviewerSelection.setPagerTitleList(titles);
		
		// Posted rather than called directly, so the fragments are created after onCreate returns,
		// on a later turn of the main loop.
		updateUI.sendEmptyMessage(1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBtn.refresh();
	}
	
	@Override
	public void onReload(boolean isNeedReload) {
		super.onReload(isNeedReload);
		// The reload flag is passed to each fragment currently held, in pager order.
		for (BaseFragment fragment : fragments) {
			fragment.onReload(isNeedReload);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionBtn.refresh();
	}

}
