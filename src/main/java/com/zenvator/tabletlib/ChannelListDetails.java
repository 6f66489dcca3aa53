/*
 * Shows every channel as a full-width panel in a horizontally paged strip, with a category drawer,
 * a paged grid of the selected channel's books and a subscription purchase flow. Worker threads
 * fetch the channel list, categories and book pages through Env, Channel and API, then post
 * integer codes to the updateUI handler, which rebuilds or rebinds views on the main thread.
 * Swipes, snapping, the channel-list dialog and category taps all lead to loadChannel or
 * loadBookList, which change the shared channel, categoryID, paging counters and bookLists.
 * Purchases go from the terms dialog to the payment list, then the purchase panel, then the
 * billing flow, and BillingManager callbacks close the pending record.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.billing.BillingManager;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.CategoryListAdapter;
import com.zenvator.tabletlib.adapter.StoreBookGridAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.BookPayment;
import com.zenvator.unit.Category;
import com.zenvator.unit.Channel;
import com.zenvator.unit.ChannelPayment;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.utilities.PurchasePanel;
import com.zenvator.utilities.PurchaseSecurity;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.MyActionButton;
import com.zenvator.view.components.TextPopupActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Implements the billing callbacks (finish, error, UI refresh), the region-change callback and the
 * purchase-panel choice callback. Each of these ends in a reload or a purchase step here.
 */
public class ChannelListDetails extends BaseActivity implements BillingManager.BillingMgrCallback, RegionSelector.RegionSelectorCallback, PurchasePanel.PurchasePanelCallback {
	private final static String classTag = ChannelListDetails.class.getSimpleName();
	
	/**
	 * The channel being shown. It is null until the first successful loadChannelList. After that
	 * it is replaced by loadChannel, or rebound to the refreshed list entry with the same
	 * channelID.
	 */
	Channel channel = null;
	/**
	 * "0" is kept when a channel has no categories. Otherwise loadChannel sets it to the first
	 * category's ID.
	 */
	String categoryID = "0";
	/**
	 * loadPage counts the pages requested so far and page counts the pages already merged into
	 * bookLists. perPage is both the request size and the divisor in the scroll check that decides
	 * when to fetch more.
	 */
	int page=1, loadPage=1, perPage=100;
	
	/**
	 * Filled by the payment-list request in purchaseChannelStart and passed to PurchasePanel.
	 */
	List<ChannelPayment> paymentList;
	/**
	 * Backing list shared with bookAdapter. Worker threads in loadBookList and loadNextPage change
	 * it, and the adapter is told afterwards through codes 3001 and 3002.
	 */
	List<Book> bookLists = new ArrayList<Book>();
	/**
	 * Total number of books in the current category. It comes first from the channel's category
	 * count and then from the API's listCnt. The scroll check stops paging once the grid holds
	 * this many.
	 */
	int bookCnt = 0;
	StoreBookGridAdapter bookAdapter;
	CategoryListAdapter categoryAdapter;
	
	/*====== View ======*/
	TextView showDetails;
    TextView purchaseBtn;
    TextView channelListBtn;
    GridView bookList;
    LinearLayout channelDetailsInfoLayout;
    HorizontalScrollView channelListDetailsScrollView;
    SlidingDrawer selector;
    ImageView selector_handle;
    ListView categoryList;
    View scrollViewOverlay;
    MyActionButton actionBtn;

    /**
     * Panel views keyed by channelID, rebuilt in code 999. Its size bounds the fling index in
     * MyGestureDetector.
     */
    Map<String, View> channelViewMap = new HashMap<String, View>();
    
    private MyGestureDetector mMyGestureDetector;
    private GestureDetector mGestureDetector;
    
    /**
     * The four flags below come from intent extras. LOAD_CHANNEL shows Env.channel instead of the
     * first channel, and DO_SUBSCRIBE starts a purchase with BILLING_ID and SUBSCRIPTION_DAYS once
     * that channel is found in code 1001.
     */
    private boolean shouldLoadChannel = false;
    private boolean doSubscribe = false;
    private String billingID = "";
    private int subscriptionDays = 0;
    
    /**
     * -1 until onCreate counts downloaded books. onResume compares against it to spot downloads
     * that finished while the screen was hidden.
     */
    int downloadedBookCount = -1;
    /**
     * Created and registered in onStart and unregistered in onStop, so a new receiver exists for
     * each visible period.
     */
    StatusReceiver statusReceiver;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": onCreate() ");
		/*====== Init View ======*/
		setContentView(R.layout.channel_list_details);
        showDetails = (TextView) findViewById(R.id.channeldetails_showDetails);
        channelDetailsInfoLayout = (LinearLayout) findViewById(R.id.channeldetails_info_layout);
        purchaseBtn = (TextView) findViewById(R.id.channeldetails_purchase);
        channelListBtn = (TextView) findViewById(R.id.channeldetails_channelList);
        bookList = (GridView) findViewById(R.id.channeldetails_bookList);
        categoryList = (ListView) findViewById(R.id.channeldetails_cateList);
        selector = (SlidingDrawer) findViewById(R.id.channeldetails_sel_slide);
        selector_handle = (ImageView) findViewById(R.id.channeldetails_sel_handle);
        channelListDetailsScrollView = (HorizontalScrollView) findViewById(R.id.channeldetails_info_scrollview);
        // The gesture detector sees each event first, so a fling that it handles is consumed here.
        // On release or cancel, the strip snaps to the nearest panel and that panel's channel is
        // loaded.
        channelListDetailsScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL ) {

                    // snap to the nearest channel page
                    float scrollX = v.getScrollX();
                    // Each panel has the same width, so the layout width divided by the panel
                    // count gives one panel. For example, width 3000 with 3 panels is 1000. A
                    // scrollX of 1600 gives fScrollX 1.6, idxRound 1, and a fraction of 0.6 > 0.5,
                    // so it rounds up and scrolls to 2000.
                    float featureWidth = channelDetailsInfoLayout.getMeasuredWidth()/(float)channelDetailsInfoLayout.getChildCount();
                    float fScrollX = scrollX/featureWidth;
                    int idxRound = (int)fScrollX;
                    boolean isRoundUp = fScrollX - idxRound > 0.5;
                    int newScrollX = (int)(isRoundUp? (int)(fScrollX+1)*featureWidth : idxRound*featureWidth);
                    v.scrollTo(newScrollX, 0);
                    // Keeps the detector's page index in step so the next fling moves one panel
                    // from here and not from a stale index.
                    mMyGestureDetector.setActiveFeature(isRoundUp ? (int)(fScrollX+1) : idxRound);
                    Channel newChannel;
                    if(isRoundUp) {
                    	// Panels are inflated in Env.getChannelList() order in code 999, so the
                    	// panel index is also the list index.
                    	newChannel = Env.getChannelList().get((int)(fScrollX+1));
                    }else{
                    	newChannel = Env.getChannelList().get(idxRound);
                    }
                    
                    // Compares by channelID, so snapping back onto the current panel does not
                    // reload its books.
                    if(!newChannel.channelID.equals(channel.channelID)) {
            			loadChannel(newChannel);
                    }
                    
                    return true;
                }
                // Other events are not consumed, so the HorizontalScrollView still drags with the
                // finger.
                return false;
            }
        });
        mMyGestureDetector = new MyGestureDetector();
        // The touch listener above reads mGestureDetector only when a touch arrives. That is after
        // this assignment, so the order here is enough.
        mGestureDetector = new GestureDetector(this, mMyGestureDetector);
        
        // Books can be opened by two paths, the adapter's own callback and a grid item click. Both
        // set Env.book, open BookDetailsV3 and log the view with source CHANNEL.
        bookList.setAdapter(bookAdapter = new StoreBookGridAdapter(this, bookLists, new StoreBookGridAdapter.StoreBookGridAdapterCallback() {
			@Override
			public void bookSelected(Book book) {
				Env.book = book;
				Log.e(Constants.logTag, "> " + Env.book.title);
			
				Intent i = new Intent(ChannelListDetails.this, BookDetailsV3.class);
    			startActivity(i);
                ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.CHANNEL, ChannelListDetails.this);
			}
		}));
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Env.book = bookLists.get(position);
				Log.e(Constants.logTag, "> " + position);
				Log.e(Constants.logTag, "> " + Env.book.title);
        		
				Intent i = new Intent(ChannelListDetails.this, BookDetailsV3.class);
    			startActivity(i);
                ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.CHANNEL, ChannelListDetails.this);
			}
		});
        bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fetches more books when within 5 items of the end, when the grid holds exactly
                // loadPage full pages, and when fewer than bookCnt are shown. With perPage 100,
                // loadPage 1, 100 items and bookCnt 250, it fires. loadNextPage then raises
                // loadPage to 2, so 100/100 no longer matches and no duplicate request goes out
                // until 200 items arrive. At 250 items, 250/100 is 2 while loadPage is 3, so
                // paging stops.
                if(firstVisibleItem + visibleItemCount >= totalItemCount-5 && totalItemCount / perPage == loadPage && (totalItemCount-1) < bookCnt) {
                	loadNextPage();
                }
            }
        });
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The category adapter is built from this same getCategoryList() in code 1001, so
				// the click position indexes the matching category.
				categoryID = ((Category) channel.getCategoryList().get(position)).categoryID;
				page = 1;
				loadBookList();
			}
		});
        selector.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				// With no categories to show, the drawer shuts as soon as it opens. The handle
				// icon is still switched, and the close listener then switches it back.
				if(channel==null || channel.getCategoryList()==null || channel.getCategoryList().size()==0) {
					selector.close();
				}
				selector_handle.setImageResource(R.drawable.bookstore_sel_close);
			}
        });
        selector.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				selector_handle.setImageResource(R.drawable.bookstore_sel_open);
			}
        });
        scrollViewOverlay = findViewById(R.id.channeldetails_info_scrollview_cover);
        // While visible, this overlay swallows every touch on the channel strip. loadChannel shows
        // it, and it is hidden once the book list loads, fails, or is turned off by configuration.
        scrollViewOverlay.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
        });
        
        // Baseline for the onResume comparison. StatusReceiver refreshes it after each finished or
        // failed download.
        downloadedBookCount = DB.getBooks(this, "_ALL").size();
        
        RegionSelector.addRegionSelector(this);
        
        // Paired with unregisterCallback in onDestroy.
        BillingManager.getInstance().registerCallback(this);
        
        /*====== Top Menu Item ======*/
        initTopMenuBar(false, true, false, false, false, false, false);
		setSelectedMenuItem(R.id.menu_channels);
		
		/*==== process intent =====*/
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null ) {
        	shouldLoadChannel = bundle.getBoolean("LOAD_CHANNEL");
        	doSubscribe = bundle.getBoolean("DO_SUBSCRIBE");
        	billingID = bundle.getString("BILLING_ID");
        	subscriptionDays = bundle.getInt("SUBSCRIPTION_DAYS");
        }
		
		actionBtn = (MyActionButton) findViewById(R.id.action_btn);
		actionBtn.init(this);
		
		// With the book list turned off, the grid and drawer are hidden. The info bar is stretched
		// to fill the space above the download bar, and the download bar is moved from below the
		// list to the parent's bottom, because an anchor of 0 removes the BELOW rule.
		if(!Constants.SHOW_BOOKLIST_IN_CHANNEL_DETAIL) {
			((LinearLayout)findViewById(R.id.channeldetails_bookList_container)).setVisibility(View.GONE);
	        ((SlidingDrawer)findViewById(R.id.channeldetails_sel_slide)).setVisibility(View.GONE);
	        LinearLayout infoBar = (LinearLayout)findViewById(R.id.channeldetails_infoBar);
	        RelativeLayout.LayoutParams lp11 = (RelativeLayout.LayoutParams) infoBar.getLayoutParams();
	        lp11.height = RelativeLayout.LayoutParams.MATCH_PARENT;
	        lp11.addRule(RelativeLayout.ABOVE, R.id.channeldetails_downloadBar);
	        infoBar.setLayoutParams(lp11);
	        RelativeLayout downloadBar = (RelativeLayout)findViewById(R.id.channeldetails_downloadBar);
	        RelativeLayout.LayoutParams lp22 = (RelativeLayout.LayoutParams) downloadBar.getLayoutParams();
	        lp22.addRule(RelativeLayout.BELOW, 0);
	        lp22.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	        downloadBar.setLayoutParams(lp22);
	        LinearLayout infoLayout = (LinearLayout)findViewById(R.id.channeldetails_info_layout);
	        FrameLayout.LayoutParams lp33 = (android.widget.FrameLayout.LayoutParams) infoLayout.getLayoutParams();
	        lp33.height = android.widget.FrameLayout.LayoutParams.MATCH_PARENT;
	        infoLayout.setLayoutParams(lp33);
		}
	}
	
	@Override
    public void onStart() {
		super.onStart();
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": onStart()");
		
		/*====== Load New Content ======*/
		purchaseBtn.setText(R.string.details_loading);
		purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
        purchaseBtn.setClickable(false);
        channelListBtn.setText(R.string.details_loading);
		channelListBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
        channelListBtn.setClickable(false);
		// A forced=false load lets Env reuse the channel list it already has. Menu refresh and
		// billing callbacks pass true.
		loadChannelList(false);
		statusReceiver = new StatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.DOWNLOAD_SERVICE_KEY);
		registerReceiver(statusReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		BillingManager.getInstance().unregisterCallback(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BillingManager.getInstance().resume();
		actionBtn.refresh();
		// A changed download count means the book states in the grid may be stale, so a forced
		// reload runs. The baseline is then updated so the next resume does not reload again.
		int downloadedCount = DB.getBooks(this, "_ALL").size();
		if(downloadedBookCount != downloadedCount) {
			onReload(true);
			downloadedBookCount = downloadedCount;
		}
	}
	
	@Override
	public void onStop() {
		// Matches the registerReceiver in onStart, so the receiver is registered only while the
		// activity is started.
		unregisterReceiver(statusReceiver);
		super.onStop();
	} 
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// After rotation, each panel is resized to the new width from Device.getUpdateWidth, so
		// panel i starts at i times that width.
		for (int i = 0; i < channelDetailsInfoLayout.getChildCount(); i++) {
			View child = channelDetailsInfoLayout.getChildAt(i);
			ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) child.getLayoutParams();
			params.width = Device.getUpdateWidth(this);
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		    child.setLayoutParams(params);
		}
		 
		 // Finds the current channel's index and scrolls to index × new width. For example, index
		 // 2 at width 800 gives 1600. The scroll is posted through scrollHandler with a one-second
		 // delay instead of run here.
		 int idx = 0;
		 for(Channel aChannel: Env.getChannelList()) {
			 if(aChannel.channelID.equals(channel.channelID)) {
				 Message message = new Message();
				 message.what = 1000;
				 message.arg1 = Device.getUpdateWidth(this)*idx;
				 message.arg2 = 0;
				 scrollHandler.sendMessageDelayed(message, 1000);
				 mMyGestureDetector.setActiveFeature(idx);
				 break;
			 }
			 idx++;
		 }
		 
		 actionBtn.refresh();
	}

	@Override
	public void menuDisappear() {
		// Re-snaps the strip when the menu hides.
		adjustHorizontalScrollView();
	}

	public void adjustHorizontalScrollView() {
		int scrollX;
		float featureWidth = channelDetailsInfoLayout.getMeasuredWidth()/(float)channelDetailsInfoLayout.getChildCount();
		// getCurrentPage returns an int, so the fraction is 0 and isRoundUp is false here. The
		// strip scrolls to exactly activePage × featureWidth.
		float fScrollX = (float) mMyGestureDetector.getCurrentPage();
    	int idxRound = (int)fScrollX;
    	boolean isRoundUp = fScrollX - idxRound > 0.5;
    	
    	scrollX = (int)(isRoundUp? (int)(fScrollX+1)*featureWidth : idxRound*featureWidth);
    	channelListDetailsScrollView.scrollTo(scrollX, 0);
    	
    	// Needs a channel and a non-empty list before indexing. Before the first load, only the
    	// scroll happens.
    	if(channel != null && Env.getChannelList().size()>0) {
			Channel newChannel;
			if(isRoundUp) {
				newChannel = Env.getChannelList().get((int)(fScrollX+1));
	    	}else{
	    		newChannel = Env.getChannelList().get(idxRound);
	    	}
	    	
	    	if(!newChannel.channelID.equals(channel.channelID)) {
				loadChannel(newChannel);
	        }
		}
	}
	
    /****** Load Content ******/
	public void loadChannelList(final boolean forced) {
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": loadChannelList()");
		new Thread() {
			@Override
			public void run() {
				switch(Env.initChannel(forced)) {
				case Success:
					if(Env.getChannelList().size() > 0) {
						boolean isGetNewChannel = false;
						// Rebinds to the refreshed list entry with the same channelID, so a reload
						// keeps the user on the same channel. If that channel is gone, it falls
						// back to Env.channel (LOAD_CHANNEL) or the first channel.
						if(channel != null) {
							for(Channel aChannel: Env.getChannelList()) {
								if(aChannel.channelID.equals(channel.channelID)) {
									channel = aChannel;
									isGetNewChannel = true;
									break;
								}
							}
						}
						if(!isGetNewChannel){
							if(shouldLoadChannel && Env.channel != null) {
								channel = Env.channel;
							}else{
								channel = Env.getChannelList().get(0);
							}
						}
						// Runs even when an existing channel is kept, so the rebound object is
						// filled from the list before the UI reads it.
						channel.loadFromList();
					}
					// Both messages go to the same handler in this order, so the panels are
					// rebuilt by 999 before 1001 scrolls to and binds the chosen channel. When the
					// list is empty, 1001 stops at its null check if no channel was ever set.
					updateUI.sendEmptyMessage(999);
					updateUI.sendEmptyMessage(1001);
					break;
				case Connection_Error:
					updateUI.sendEmptyMessage(4001);
					break;
				default:
					updateUI.sendEmptyMessage(4002);
					break;
				}
			}
		}.start();
	}
	public void loadChannelCategoryList() {
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": loadChannelCategoryList()");
		// The fetch runs only when the channel has no cached categories. That is why regionChanged
		// clears channel.cate before calling this.
		if(channel == null) return;
		if(channel.cate==null || channel.cate.size()==0){
			new Thread() {
				@Override
				public void run() {
					switch(channel.getCategory()) {
					case Success:
						updateUI.sendEmptyMessage(2001);
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(4001);
						break;
					default:
						updateUI.sendEmptyMessage(4002);
						break;
					}
				}
			}.start();
		}
	}
	public void loadBookList() {
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": loadBookList()");
		// With the book list turned off, nothing is fetched. Only the overlay that loadChannel
		// showed is removed.
		if(!Constants.SHOW_BOOKLIST_IN_CHANNEL_DETAIL) {
			scrollViewOverlay.setVisibility(View.GONE);
			return;
		}
		
		// Paging restarts here. loadPage becomes 1 only when the first page arrives, which keeps
		// the scroll check from asking for more pages meanwhile.
		page = 0;
		loadPage = 0;
		LinearLayout container = (LinearLayout)findViewById(R.id.channeldetails_bookList_container);
		// The container tag holds the single loading indicator. The indicator is created once,
		// restarted on later calls and removed by code 3001.
		if(container.getTag()==null) {
			LoadingIndicator loading = new LoadingIndicator(this);
			loading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			loading.setGravity(Gravity.CENTER);
			container.addView(loading);
			container.setTag(loading);
		}else{
			((LoadingIndicator)container.getTag()).startAnimation();
		}
		
		purchaseBtn.setText(R.string.details_loading);
		purchaseBtn.setClickable(false);
		bookList.setVisibility(View.GONE);
		
		// Provisional total from the channel's cached counts, replaced by the API's listCnt on
		// success.
		bookCnt = channel.getCategoryCnt(categoryID);
		new Thread() {
			@Override
			public void run() {
				APIResult apiResult = new APIResult();
				// Snapshot of the category when the request starts. If a category tap changes
				// categoryID before the reply arrives, the stale result is dropped without
				// touching bookLists.
				String id = categoryID;
				ArrayList<Book> result = new ArrayList<Book>();
				switch(API.getBookList("2", channel.channelID, categoryID, page, perPage, result, null, apiResult, false)) {
				case Success:
					if(!id.equals(categoryID)){
						return;
					}
					bookCnt = apiResult.listCnt;
					// The list is replaced, not appended, because this always loads the first set
					// of a category.
					bookLists.clear();
					bookLists.addAll(result);
					loadPage = 1;
					updateUI.sendEmptyMessage(3001);
					break;
				case Connection_Error:
					updateUI.sendEmptyMessage(5001);
					break;
				default:
					updateUI.sendEmptyMessage(5002);
					break;
				}
			}
		}.start();
	}
	public void loadChannel(Channel aChannel) {
		// Blocks swipes on the strip until the new book list finishes or fails.
		scrollViewOverlay.setVisibility(View.VISIBLE);
		
		categoryID = "0";
		if(aChannel.getCategoryList().size() > 0) {
			categoryID = ((Category) aChannel.getCategoryList().get(0)).categoryID;
		}
		channel = aChannel;
		channel.loadFromList();
		// Emptying bookLists is what makes code 1001 call loadBookList for the new channel.
		bookLists.clear();
		updateUI.sendEmptyMessage(1001);
	}
	public void loadNextPage() {
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": loadNextPage()");
		// Raised before the request, so the scroll check's totalItemCount / perPage == loadPage
		// test fails until the new page arrives. This stops one request per scroll event.
		loadPage++;
		// Snapshots of the category and channel. A page that returns after the user has switched
		// is discarded.
		final String id = categoryID;
		final Channel ch = channel;
		Toast.makeText(this, R.string.bookstore_loading, Toast.LENGTH_LONG).show();
		
		new Thread() {
			@Override
			public void run() {
				APIResult apiResult = new APIResult();
				ArrayList<Book> result = new ArrayList<Book>();
		    	if(API.getBookList("2", ch.channelID, id, loadPage, perPage, result, null, apiResult, false)==Enumeration.Status.Success) {
		    		if(!id.equals(categoryID) || channel == null || !ch.channelID.equals(channel.channelID)) {
		    			return;
		    		}
		    		bookCnt = apiResult.listCnt;
                    // page follows loadPage only on success.
                    page = loadPage;
                    bookLists.addAll(result);
		    		updateUI.sendEmptyMessage(3002);
		    	}else{
		    		// Steps back so the count check asks for the same page again, unless another
		    		// category or channel has restarted paging meanwhile.
		    		if(id.equals(categoryID) && channel != null && ch.channelID.equals(channel.channelID)) loadPage--;
		    		Log.e(Constants.logTag, "Network failed");
		    	}
			}
		}.start();
	}
	
	public void purchaseChannelStart() {
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": purchaseChannel");
		// Only channels with status "0" or "4" can be subscribed, the same statuses that make the
		// purchase button clickable in codes 1001 and 3001.
		if(!channel.status.equals("0") && !channel.status.equals("4")) return;
		
		APIResult apiResult;
		try {
			apiResult = new APIResult();
			paymentList = new ArrayList<ChannelPayment>();
			// The payment list is fetched on a worker thread while this thread waits on the latch.
			// Called from the terms dialog's Agree click, the main thread blocks until the request
			// ends.
			CountDownLatch latch = new CountDownLatch(1);
			// Integer.parseInt throws on a non-numeric channelID. The outer catch then only logs
			// it, and no panel or toast appears.
			new GetSubscriptionListThread(latch, Integer.parseInt(channel.channelID), paymentList, apiResult){
				@Override
				public void run() {
					try {
						API.getPaymentList(channel.channelID, new BookPayment(), paymentList, apiResult, true);
					} catch (Exception e) {
						Log.e(Constants.logTag, e.getMessage(), e);
					} finally {
						// Counting down in finally releases await even when the request throws. In
						// that case resultID decides between the panel and the network toast.
						latch.countDown();
					}
				}
				
			}.start();
			try {
				latch.await();
			} catch (InterruptedException e) {
				Log.e(Constants.logTag, e.getMessage(), e);
			}

			// Only result "2000" opens the period-selection panel. Any other result shows the
			// network-error toast.
			if(apiResult.resultID.equals("2000")) {
				new PurchasePanel(this, paymentList, new BookPayment(), this).showPurchasePanel();
			}else{
				Toast.makeText(this, R.string.error_network, Toast.LENGTH_SHORT).show();
			}
			return;
		}catch(Exception e) {
			if(Constants.keepLog)Log.v(Constants.logTag, classTag + " [ERROR] " + e.getMessage());
		}
	}
	
	public void doPurchaseChannelProcess(String transID, int days){
		// Stores the chosen period's days on the channel before the store flow starts.
		channel.subscribingDays = days;
		purchaseBtn.setText(R.string.purchase_purchasing);
		purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
		purchaseBtn.setClickable(false);
		
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + " : billing ID: " + transID + ", channel ID: " + channel.channelID);
        // Product IDs containing ".autosubscription" or ".subsciption" (matched as spelled) use
        // the subscription flow, and others use the one-time flow. The payload is
        // "channelID,userID" with request code 1001. If the launch fails, the toast is shown and
        // the method returns before any purchasing record is written.
        try {
            if(transID.toLowerCase().contains(".autosubscription") || transID.toLowerCase().contains(".subsciption"))
                iabHelper.launchSubscriptionPurchaseFlow(this, transID, 1001, mPurchaseFinishedListener, channel.channelID+","+User.getUserID());
            else
                iabHelper.launchPurchaseFlow(this, transID, 1001, mPurchaseFinishedListener, channel.channelID+","+User.getUserID());
        } catch(Exception e) {
            Toast.makeText(this, R.string.marketing_not_supported, Toast.LENGTH_LONG).show();
            return;
        }

		PurchaseSecurity.getInstance().logPurchaseChannel(channel.channelID, transID);
        // Marks this channel as purchasing, which makes purchaseChannel show the pending-purchase
        // warning until finishBilling or paymentError clears it.
        PurchaseSecurity.getInstance().pruchasing(PurchaseSecurity.TYPE_CHANNEL, channel.channelID);
	}
	
	public void showChannelList(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListDetails.this);
		List<String> channelNames = new ArrayList<String>();
		// Names are added in list order, so the dialog's which index matches both the list and the
		// panel index.
		for(Channel aChannel : Env.getChannelList()){
			channelNames.add(aChannel.name);
		}
		final String[] channelNameArray = channelNames.toArray(new String[channelNames.size()]);
		builder.setTitle(R.string.channeldetails_channellist);
		builder.setItems(channelNameArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Channel newChannel = Env.getChannelList().get(which);
        		// Here the panel width is the scroll view's own width, while the swipe-snapping
        		// paths divide the layout width by the panel count.
        		int featureWidth = channelListDetailsScrollView.getMeasuredWidth();
        		channelListDetailsScrollView.smoothScrollTo(featureWidth*which, 0);
        		mMyGestureDetector.setActiveFeature(which);
				loadChannel(newChannel);
		    }
		});
		builder.show();
	}
	
    /****** Do Action ******/
	public void showDetail(View v) {
	}

    public void purchaseChannel(View v) {
    	// A pending purchase for this channel triggers a warning with the pending-record count
    	// substituted for "xxx". Continue clears every record and calls this method again, which
    	// then takes the terms-dialog branch.
    	if(PurchaseSecurity.getInstance().isPurchasing(PurchaseSecurity.TYPE_CHANNEL, channel.channelID)) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListDetails.this);
			builder.setTitle(R.string.error_header);
			builder.setMessage(getString(R.string.purchase_processing_forcepay).replaceAll("xxx", String.valueOf(PurchaseSecurity.getInstance().numberOfPurchasingRecord())));
			builder.setPositiveButton(getString(R.string.button_continue), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PurchaseSecurity.getInstance().finishAllPurchase();
					dialog.dismiss();
					purchaseChannel(null);
				}
			});
			builder.setNegativeButton(getString(R.string.button_wait), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
				}
			});
			builder.show();
    	}else{
    		PurchaseSecurity.getInstance().logClickPurchaseChannel(channel.channelID);
    		// The terms text sits in a ScrollView so long content stays scrollable inside the
    		// dialog. Agree leads to purchaseChannelStart, and Cancel does nothing.
    		ScrollView sv = new ScrollView(this);
    		TextView tv = new TextView(this);
    		tv.setText(R.string.CHANNEL_SUBSCRIPTION_T_and_C_CONTENT);
    		sv.addView(tv);
    		
    		AlertDialog.Builder builder=new AlertDialog.Builder(ChannelListDetails.this);
    		builder.setTitle(R.string.CHANNEL_T_and_C_TITLE);
    		builder.setView(sv);
    		builder.setNegativeButton(R.string.button_cancel, null);
    		builder.setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					purchaseChannelStart();
				}
			});
    		builder.create().show();
    	}
	}
    
    /****** Implement Billing Manager Callback ******/
	@Override
	public void finishBilling() {
		// Clears the pending record first. It then reloads the channel list with forced=true so
		// the new status turns the purchase button into the paid state, and then flags activities
		// to reload and clears the caches.
		PurchaseSecurity.getInstance().finishPurchase(PurchaseSecurity.TYPE_CHANNEL, channel.channelID);
		loadChannelList(true);
		BaseActivity.forceReloadActivity();
		Env.clearAllCache();
	}
	@Override
	public void updateUI() {
		// Any billing-side UI update refetches the channel list, which rebinds the current channel
		// through codes 999 and 1001.
		loadChannelList(true);	
	}
	@Override
	public void paymentError(boolean isRestore) {
		// A failed or cancelled payment only clears the pending record. The button text set in
		// doPurchaseChannelProcess is left as it is.
		PurchaseSecurity.getInstance().finishPurchase(PurchaseSecurity.TYPE_CHANNEL, channel.channelID);
	}
	@Override
	public void onReload(boolean force) {
		super.onReload(force);
		// Only a forced reload refetches the channel list, categories and books. onResume passes
		// true when downloads changed.
		if(force) {
			loadChannelList(true);
			loadChannelCategoryList();
			loadBookList();
		}
	}
	
	/****** Override for menu item ******/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
		int itemId = item.getItemId();
		// Refresh runs the same three loads as a forced onReload. Exit only opens the home screen
		// and then falls through to the superclass handler.
		if (itemId == R.id.menu_refresh) {
        	loadChannelList(true);
			loadChannelCategoryList();
			loadBookList();
		} else if (itemId == R.id.menu_exit) {
        	Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	        startActivity(intent);
		}
	    return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Keeps the index of the active panel and turns each fast horizontal fling into a move of
	 * exactly one panel.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 5;
        /**
         * Velocity is in pixels per second as reported by GestureDetector. Slower flings fall
         * through and are snapped by the touch listener on release.
         */
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;
        private int mActiveFeature = 0;
        
        public void setActiveFeature(int featureID) {
             mActiveFeature = featureID;
        }
        
        public int getCurrentPage() {
        	return mActiveFeature;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                //right to left swipe
                if(velocityX < 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    int featureWidth = channelListDetailsScrollView.getMeasuredWidth();
                    // Moves forward one panel, clamped to the last index (channelViewMap.size() -
                    // 1), so a fling at the end keeps the last panel.
                    mActiveFeature = (mActiveFeature < (channelViewMap.size()-1))? mActiveFeature+1:channelViewMap.size()-1;
                    int newScrollX = mActiveFeature*featureWidth;
                    channelListDetailsScrollView.scrollTo(newScrollX, 0);
                    // Compares object identity, not channelID. loadChannelList rebinds channel to
                    // the list entry, so the same channel normally matches and is not reloaded.
                    if(channel != Env.getChannelList().get(mActiveFeature)) {
                    	loadChannel(Env.getChannelList().get(mActiveFeature));
                    }
                    return true;
                }else if(velocityX > 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	int featureWidth = channelListDetailsScrollView.getMeasuredWidth();
                    // Moves back one panel, clamped at 0.
                    mActiveFeature = (mActiveFeature > 0)? mActiveFeature-1:0;
                    channelListDetailsScrollView.scrollTo(mActiveFeature*featureWidth, 0);
                    if(channel != Env.getChannelList().get(mActiveFeature)) {
                    	loadChannel(Env.getChannelList().get(mActiveFeature));
                    }
                    return true;
                }
            } catch (Exception e) {
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }
	
	/**
	 * Holds the latch, list and result for the payment-list request. The run body is supplied by
	 * the anonymous subclass in purchaseChannelStart.
	 */
	private static class GetSubscriptionListThread extends Thread {
		CountDownLatch latch;
		int channelID;
		List<ChannelPayment> paymentList;
		APIResult apiResult;
		public GetSubscriptionListThread(CountDownLatch latch, int channelID, List<ChannelPayment> paymentList, APIResult apiResult) {
			this.latch = latch;
			this.channelID = channelID;
			this.paymentList = paymentList;
			this.apiResult = apiResult;
		}
	}
	
	/**
	 * Only code 1000 is handled: a smooth scroll to (arg1, arg2). The delayed scroll messages from
	 * rotation and from codes 999 and 1001 arrive here.
	 */
	Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1000:
				channelListDetailsScrollView.smoothScrollTo(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Created during activity construction, so it runs on the main thread. The worker threads post
	 * here: 999 rebuilds panels, 1001 binds the channel, 2001 refreshes categories, 3001/3002 show
	 * the first or a further book page, 4001/4002 report channel errors and 5001/5002 report
	 * book-list errors.
	 */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 999:
				// Rebuilt from scratch each time. Every panel gets width Device.getUpdateWidth, so
				// the scroll position of panel i is i times that width.
				channelDetailsInfoLayout.removeAllViews();
				channelViewMap.clear();
				LayoutInflater inflater = LayoutInflater.from(ChannelListDetails.this);
				int idx = 0;
				for(final Channel aChannel : Env.getChannelList()) {
					View view = inflater.inflate(R.layout.channel_details_adapter, null);
					view.setLayoutParams(new ViewGroup.LayoutParams(Device.getUpdateWidth(ChannelListDetails.this), ViewGroup.LayoutParams.MATCH_PARENT));
					final ImageView cover = ((ImageView)view.findViewById(R.id.channeldetails_cover));
					TextView name = ((TextView)view.findViewById(R.id.channeldetails_title));
					TextView status = ((TextView)view.findViewById(R.id.channeldetails_info));
					TextView desc = ((TextView)view.findViewById(R.id.channeldetails_desc));
					ImageView expand = ((ImageView)view.findViewById(R.id.expand_btn));
					aChannel.loadCoverAuto(cover);
					name.setText(aChannel.name);
					status.setText(aChannel.status_desc);
					desc.setText(aChannel.description);
					// The expand icon and the description text both open the full description in
					// TextPopupActivity.
					expand.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ChannelListDetails.this, TextPopupActivity.class);
				            intent.putExtra("TextPopupActivity_TITLE", aChannel.name);
				            intent.putExtra("TextPopupActivity_TEXT", aChannel.description);
				            startActivity(intent);
						}
					});
					desc.setClickable(true);
					desc.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ChannelListDetails.this, TextPopupActivity.class);
				            intent.putExtra("TextPopupActivity_TITLE", aChannel.name);
				            intent.putExtra("TextPopupActivity_TEXT", aChannel.description);
				            startActivity(intent);
						}
					});
					channelDetailsInfoLayout.addView(view);
					channelViewMap.put(aChannel.channelID, view);
					
					// Without LOAD_CHANNEL, the strip scrolls to the current channel here. With
					// LOAD_CHANNEL, code 1001 does it because it may also start a subscription.
					if(!shouldLoadChannel && aChannel.channelID.equals(channel.channelID)) {
						 Message message = new Message();
						 message.what = 1000;
						 message.arg1 = Device.getUpdateWidth(ChannelListDetails.this)*idx;
						 message.arg2 = 0;
						 scrollHandler.sendMessageDelayed(message, 1000);
						 mMyGestureDetector.setActiveFeature(idx);
					 }
					idx++;
				}
				channelListBtn.setText(R.string.channeldetails_channellist);
		    	channelListBtn.setBackgroundResource(R.drawable.channeldetail_btn_channellist);
		    	channelListBtn.setClickable(true);
		    	// Shown only when there is more than one channel. Nothing here hides it again.
		    	if(Env.getChannelList().size()>1) ((TextView)findViewById(R.id.channeldetails_channelList)).setVisibility(View.VISIBLE);
				break;
			case 1001:
				// Runs once for an intent-supplied channel. It scrolls to it, clears
				// shouldLoadChannel so later rebuilds scroll in code 999, and starts the requested
				// purchase once by clearing doSubscribe.
				if(shouldLoadChannel) {
					int idx1 = 0;
					for(Channel aChannel : Env.getChannelList()) {
						if(aChannel.channelID.equals(channel.channelID)) {
							 Message message = new Message();
							 message.what = 1000;
							 message.arg1 = Device.getUpdateWidth(ChannelListDetails.this)*idx1;
							 message.arg2 = 0;
							 scrollHandler.sendMessageDelayed(message, 1000);
							 mMyGestureDetector.setActiveFeature(idx1);
							 shouldLoadChannel = false;
							 
							 if(doSubscribe) {
								 doPurchaseChannelProcess(billingID, subscriptionDays);
								 doSubscribe = false;
							 }
							 
							 break;
						 }
					 	idx1++;
					}
				}
				// An empty first channel list leaves channel null, so there is nothing to bind.
				if(channel == null) return;
				// A new adapter over the channel's category list, the same list that the category
				// click indexes by position.
				categoryList.setAdapter(categoryAdapter = new CategoryListAdapter(ChannelListDetails.this, channel.getCategoryList()));
				
				loadChannelCategoryList();
				// Books are fetched only when the list is empty, which loadChannel ensures. A
				// rebind of the same channel after a refresh keeps the books already shown.
				if(bookLists.size()==0) loadBookList();
				if(channel.status.equals("0") || channel.status.equals("4")){
					purchaseBtn.setText(R.string.channeldetails_purchase);
					purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_subscribe);
					purchaseBtn.setClickable(true);
				}else{
					purchaseBtn.setText(R.string.channeldetails_paid);
					purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
					purchaseBtn.setClickable(false);
				}
				// Resets the paging total from the cached category count, which a later successful
				// page replaces with listCnt.
				bookCnt = channel.getCategoryCnt(categoryID);
				break;
			case 2001:
				categoryAdapter.notifyDataSetChanged();
				break;
			case 3001:
				// The first page has arrived. The purchase button is restored, the grid is shown
				// and re-attached to its adapter, the loading indicator is removed and its tag
				// cleared, and the overlay is hidden so swipes work again.
				bookAdapter.update();
				if(channel.status.equals("0") || channel.status.equals("4")){
					purchaseBtn.setText(R.string.channeldetails_purchase);
					purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_subscribe);
					purchaseBtn.setClickable(true);
				}else{
					purchaseBtn.setText(R.string.channeldetails_paid);
					purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
					purchaseBtn.setClickable(false);
				}
				bookList.setVisibility(View.VISIBLE);
				bookList.setAdapter(bookAdapter);
				
				LinearLayout container = (LinearLayout)findViewById(R.id.channeldetails_bookList_container);
			    if(container.getTag() != null) {
			    	LoadingIndicator loading = (LoadingIndicator)container.getTag();
			    	loading.clearAimation();
			    	container.removeView(loading);
			    	container.setTag(null);
			    }
			    
			    scrollViewOverlay.setVisibility(View.GONE);
				break;
			case 3002:
				// Further pages are only appended, so the grid is refreshed in place and not
				// re-attached.
				bookAdapter.update();
				bookAdapter.notifyDataSetChanged();
				break;
			case 4001:
				Toast.makeText(ChannelListDetails.this, R.string.error_network, Toast.LENGTH_LONG).show();
				// Channel-level failures put the error text on the purchase button and leave it in
				// its disabled look.
				purchaseBtn.setText(R.string.error_network);
				purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
				break;
			case 4002:
				Toast.makeText(ChannelListDetails.this, R.string.error_general, Toast.LENGTH_LONG).show();
				purchaseBtn.setText(R.string.error_general);
				purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
				break;
			case 5001:
				Toast.makeText(ChannelListDetails.this, R.string.error_network, Toast.LENGTH_LONG).show();
				// Book-list failures hide the overlay so the strip can be swiped again. The
				// loading indicator stays until a later load succeeds.
				scrollViewOverlay.setVisibility(View.GONE);
				break;
			case 5002:
				Toast.makeText(ChannelListDetails.this, R.string.error_general, Toast.LENGTH_LONG).show();
				scrollViewOverlay.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	@Override
	public void regionChanged(String regionFilter) {
		// Only the foreground activity reacts. The categories are cleared first so
		// loadChannelCategoryList does not skip the refetch for the new region.
		if(BaseActivity.getCurrentActivity() == this){
			channel.cate.clear();
			loadChannelList(true);
			loadChannelCategoryList();
			loadBookList();
		}
	}
	
	@Override
	public void purchaseChannelDidClicked(ChannelPayment channelPayment, ChannelPayment.ChannelPaymentPeriod py) {
		// Starts the store flow with the billing ID and validity days of the period picked in
		// PurchasePanel.
		doPurchaseChannelProcess(py.billingID, py.validDays);
	}
	/**
	 * Single-book purchases are not offered on this screen, so the callback does nothing.
	 */
	@Override
	public void purchaseSingleDidClicked(BookPayment bookPayment){} 
	

	/**
	 * Handles download-service broadcasts and only touches grid cells that are currently visible.
	 */
	private class StatusReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			boolean isComplete = intent.getBooleanExtra("complete", false);
			boolean isFailure = intent.getBooleanExtra("failure", false);
			int percent = intent.getIntExtra("progress", 0);
			String bookID = intent.getStringExtra("bookID");
			
			// On completion or failure of a book in this list, the adapter data and every visible
			// cell are refreshed. The download baseline is refreshed for any finished or failed
			// book, so onResume does not reload for it.
			if(isComplete || isFailure) {
				for(Book aBook : bookLists) {
					if(aBook.bookID.equals(bookID)) {
						bookAdapter.update();
						for(int i=0; i<bookList.getChildCount(); i++) {
							View childView = bookList.getChildAt(i);
							bookAdapter.updateView(childView);
						}
						break;
					}
				}
				downloadedBookCount = DB.getBooks(ChannelListDetails.this, "_ALL").size();
			}else{
				// For progress, the visible cell showing bookID is found through its ViewHolder
				// tag, and cells without a holder or bookID are skipped. 42 shows the downloading
				// text with "(42%)", and 100 or more shows the unzip text. The button stays
				// unclickable during the download.
				for(int i=0; i<bookList.getChildCount(); i++) {
					View childView = bookList.getChildAt(i);
					StoreBookGridAdapter.ViewHolder holder = (StoreBookGridAdapter.ViewHolder)childView.getTag();

					if(holder==null || holder.bookID==null) continue;
						
					if(holder.bookID.equals(bookID)) {
						holder.downloadBtn.setVisibility(View.VISIBLE);
						holder.downloadBtn.setClickable(false);
						if(percent >= 100) {
							holder.downloadBtn.setText(ChannelListDetails.this.getString(R.string.details_downloaded_unzip));
						}else{
							holder.downloadBtn.setText(ChannelListDetails.this.getString(R.string.details_downloading_s)+"("+percent+"%)");
						}
					}
				}
			}
		}
	}
}
