/*
 * Shows a scrolling list built from the items of one landing page block, picked by the "block_id"
 * intent extra, and loads further pages as the user scrolls. Worker threads call
 * API.getLandingPage and post the returned blocks to the updateUI handler. That handler keeps only
 * the first block, appends later pages to that block's item list, and refreshes the adapter. The
 * page and loadingPage counters allow only one next-page request at a time.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.LandingBannerListAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.LandingPageBlock;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.view.MyActionButton;

import java.util.ArrayList;
import java.util.List;

public class LandingBannerList extends BaseActivity {
	/**
	 * Items requested per page; the scroll check below uses the same value to decide whether the
	 * last page came back full.
	 */
	private static final int PER_PAGE = 25;
	private static final String classTag = LandingBannerList.class.getSimpleName();
	
	private TextView textTextView;
	private String blockID;
	private ListView landingGrid;
	private LandingBannerListAdapter landingPageBlockAdapter;
	List<LandingPageBlock> landingPageBlockList = new ArrayList<LandingPageBlock>();
	RelativeLayout loadingLayout;
	/**
	 * The block's total item count from the first page; it stays 0 until that page arrives, and
	 * while it is 0 no further pages are requested.
	 */
	private int targetTotalCount;
	private int page = 1;
	private int loadingPage = 1;
	MyActionButton actionBtn;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.landing_banner_list_activity);

		textTextView = (TextView) findViewById(R.id.title_textview);
		
		landingGrid = (ListView) findViewById(R.id.landing_grid);
		landingPageBlockAdapter = new LandingBannerListAdapter(this, landingPageBlockList, null);
		// The list has not been laid out yet, so its width is likely still 0 here; message 2000
		// sets the width again each time the data changes.
		landingPageBlockAdapter.setBlockWidth(landingGrid.getWidth());
		landingGrid.setAdapter(landingPageBlockAdapter);
		landingGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL)
					MyActionButton.setAllActionBtnVisibility(false);
				else if(scrollState == SCROLL_STATE_IDLE)
					MyActionButton.setAllActionBtnVisibility(true);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//Do Nothing
			}
		});
		landingGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//Do Nothing
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Paging starts only once a block and its total have arrived, and the last visible
				// row is within three rows of the end.
				if(landingPageBlockList.size() > 0 && targetTotalCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
					// With PER_PAGE 25 and page 1, 25 loaded items give 25 / 25 = 1 and fetch page
					// 2, while 40 items give 1 on page 2 and stop; no request is made once the
					// total is reached.
					if(landingPageBlockList.get(0).getLandingPageitemList().size() / PER_PAGE == page
							&& landingPageBlockList.get(0).getLandingPageitemList().size() < targetTotalCount) {
						loadNextPageItem();
					}
				}
			}
		});
		
		Intent intent = getIntent();
		// A missing or empty extra is sent to the API as block id -1, and a value that is not a
		// number throws in the worker and only hides the loading overlay.
		blockID = (String)intent.getStringExtra("block_id");
		
		loadingLayout = (RelativeLayout)this.findViewById(R.id.loading_layout);
		LoadingIndicator indicator = new LoadingIndicator(this);
		indicator.startAnimation();
		RelativeLayout.LayoutParams indicatorParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		indicatorParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		indicator.setLayoutParams(indicatorParam);
		loadingLayout.addView(indicator);
		
		initTopMenuBar(false, false, false, false, false, false, false);
		actionBtn = (MyActionButton)findViewById(R.id.action_btn);
		actionBtn.init(this);
		
		loadLandingPageItem();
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionBtn.refresh();
		// A delayed refresh gives the list time to lay out at its new size, so the block width is
		// read after the rotation.
		updateUI.sendEmptyMessageDelayed(2000, 1000);
	}

	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<LandingPageBlock> blocks;
			switch (msg.what) {
			case 1000:
				// The API filled a list of its own on the worker thread. Only its first block is
				// kept, and that block supplies the total and title.
				blocks = (List<LandingPageBlock>)msg.obj;
				// An empty result leaves the current list, total and title as they were.
				if(blocks.size() > 0) {
					LandingPageBlock block = blocks.get(0);
					landingPageBlockList.clear();
					landingPageBlockList.add(block);
					targetTotalCount = block.getTotal();
					textTextView.setText(block.getTitle());
				}
				
				// Each data change ends in 2000, which is the only place the loading overlay is
				// hidden.
				updateUI.sendEmptyMessage(2000);
				break;
			case 1001:
				blocks = (List<LandingPageBlock>)msg.obj;
				// Only the items of the first returned block are added, and only to the block
				// already shown.
				if(landingPageBlockList.size() > 0 && blocks.size() > 0) {
					landingPageBlockList.get(0).getLandingPageitemList()
						.addAll(blocks.get(0).getLandingPageitemList());
				}
				updateUI.sendEmptyMessage(2000);
				break;
			case 2000:
				// Applies the list's current width to the block before redrawing, so new rows size
				// to the present layout.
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
	 * Resets paging and loads page 1; the handler puts its first block into landingPageBlockList.
	 */
	public void loadLandingPageItem() {
		// Resetting both counters makes the two equal, so the next-page guard is open once page 1
		// is in.
		loadingPage = 1;
		page = 1;
		loadingLayout.setVisibility(View.VISIBLE);
		
		new Thread() {
			public void run() {
				try {
					int blockId = -1;
					if (blockID != null && blockID.length() > 0) {
						blockId = Integer.parseInt(blockID); 
					}
					
					List<LandingPageBlock> blocks = new ArrayList<LandingPageBlock>();
					APIResult result = new APIResult();
					switch (API.getLandingPage(blocks, null, blockId, page,
							PER_PAGE, Env.isBasicChannelMode(), result)) {
					case Success:
						updateUI.obtainMessage(1000, blocks).sendToTarget();
						break;
					default:
						// On failure the overlay is just hidden, and the list keeps what it had.
						updateUI.sendEmptyMessage(2000);
						break;
					}
				} catch (Exception e) {
					if (Constants.keepLog)
						Log.e(Constants.logTag, e.getMessage(), e);
					updateUI.sendEmptyMessage(2000);
				}
			}
		}.start();
	}

	public void loadNextPageItem() {
		if(loadingPage != page)
			return;
		
		// loadingPage now runs one ahead of page until the worker finishes, which blocks another
		// request from the scroll check.
		loadingPage++;
		
		loadingLayout.setVisibility(View.VISIBLE);
		
		new Thread() {
			public void run(){
				try {
					int blockId = -1;
					if (blockID != null && blockID.length() > 0) {
						blockId = Integer.parseInt(blockID); 
					}
					
					List<LandingPageBlock> blocks = new ArrayList<LandingPageBlock>();
					APIResult result = new APIResult();
					switch(API.getLandingPage(blocks, null, blockId, loadingPage, PER_PAGE, Env.isBasicChannelMode(), result)){
					case Success:
						Message message = new Message();
						message.what = 1001;
						message.obj = blocks;
						updateUI.sendMessage(message);
						// Set on the worker thread right after the message is queued, so the guard
						// reopens before the handler appends the items.
						page = loadingPage;
						break;
					default:
						// Stepping back makes the counters equal again, so the next scroll retries
						// the same page.
						loadingPage--;
						updateUI.sendEmptyMessage(2000);
						break;
					}
				} catch (Exception e) {
					if (Constants.keepLog)
						Log.e(Constants.logTag, e.getMessage(), e);
					updateUI.sendEmptyMessage(2000);
				}
			}
		}.start();
	}

}
