/*
 * Drives the store's main screen: a row of feature tabs, a categorized book list under a web
 * banner, a category jump list, a hot-tag search panel and a basic-channel filter. Network and
 * database work runs on plain background threads. Those threads post numbered messages to the
 * updateUI and loadBookhandler handlers, which run on the UI thread and build or update the views.
 * Loading starts in loadFeatureList, whose message 1001 builds the tabs and picks a feature. It
 * then calls loadCategoryBookList, whose results arrive as messages 7001, 1002 and 5001. Shared
 * state lives in Env (features, categories, hot tags, dictionary) and in the static bookIDList,
 * which onStart, onReload and the download receiver rebuild from the database.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.billing.BillingManager;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.adapter.BookCategoryListAdapter;
import com.zenvator.tabletlib.adapter.CategoryListAdapter;
import com.zenvator.tabletlib.adapter.CategorySelectorListAdapter;
import com.zenvator.tabletlib.adapter.FeatureListAdapter;
import com.zenvator.tabletlib.adapter.HotTagListAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Advertisement;
import com.zenvator.unit.Book;
import com.zenvator.unit.Category;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.Feature;
import com.zenvator.unit.User;
import com.zenvator.utilities.Base64;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.utilities.PurchaseSecurity;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.TutorialManagerFullScreen;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.CustomBannerWebView;
import com.zenvator.view.MyActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookStoreList extends BaseActivity implements RegionSelector.RegionSelectorCallback, TutorialManagerFullScreen.TutorialManagerCallback, BookCategoryListAdapter.BookCategoryListCallback {
	private final static String classTag = BookStoreList.class.getName();

	// Parameters
	String featureID = "1";
	String categoryID = "0";
	int page = 1;
	/**
	 * Page size sent with each loadBookList request; that request always starts at offset 0, so
	 * only the first 25 books of a category are asked for.
	 */
	int perPage = 25;
	/**
	 * Keys of the map that loadBookList's thread attaches to its success message: one holds the
	 * fetched books, the other the target layout.
	 */
	private final static String BOOK_LIST = "BOOK_LIST";
	private final static String LINEAR_LAYOUT = "LINEAR_LAYOUT";
	/**
	 * Device DPI divided by baseRatio, set once in onCreate while it is still 1; with baseRatio 1
	 * it simply equals the DPI whenever the DPI exceeds 1.
	 */
	public static float displayRatio = 1;
	static float baseRatio = 1;
	public final static int onScreenBufferUp = 0;
	public final static int onScreenBufferDown = 0;

	// UI Objects
	MyActionButton actionBtn;
	RelativeLayout loadingLayout;
	LayoutInflater mInflater;
	EditText searchBox;
	View bookstoreMenuIdelPanel;
	TextView bookstoreShowCategoriesArrow;
	LinearLayout featureList;
	HorizontalScrollView featureScrollView;
	ListView categoryListView;
	ListView hotTagList;
	FeatureListAdapter featureAdapter;
	CategoryListAdapter categoryAdapter;
	CategorySelectorListAdapter categoryListadapter;
	BookCategoryListAdapter bookCategoryListAdapter;
	/**
	 * IDs of every book the local database returns for "_ALL". It is static, so all instances
	 * share it, and onStart, onReload and StatusReceiver each clear and refill it.
	 */
	public static List<String> bookIDList = new ArrayList<String>();
	TextView categoryListBtn;
	ListView categoryBooklistView;
	/**
	 * Starts with a single placeholder entry; loadHotTag without overwrite fetches only while the
	 * array has at most one element, so this placeholder guarantees the first fetch.
	 */
	String[] hotTagLists = { "Loading" };
	List<Advertisement> adLists = new ArrayList<Advertisement>();
	static boolean loadImageRunning = false;
	int bookCnt = 0;
	List<HorizontalScrollView> hsvList = new ArrayList<HorizontalScrollView>();
	static Date lastRefreshEndTime = new Date();
	/**
	 * Per-feature cache of the category-to-books map, keyed by the feature ID string and filled on
	 * each successful loadCategoryBookList.
	 */
	Map<String, Map<Category, List<Book>>> featureCategoryBookList = new HashMap<String, Map<Category, List<Book>>>();

	/**
	 * Matches no feature ID, so the first 1001 rebuild falls back to the default feature;
	 * selectTitleTextView later sets it to whichever feature was chosen.
	 */
	int currentSelectedFeatureID = -999;
	/**
	 * Alias for this activity, used inside anonymous listeners and the handlers where this would
	 * mean the inner object.
	 */
	BookStoreList top = this;

	CheckBox basicchannelModeCheckbox;
	
	/**
	 * Last measured width of the banner message button, cached because getWidth returns 0 before
	 * layout; it is subtracted from the screen width to cap the message text.
	 */
	int bannerMsgBtnWidth = 0;
	
	CustomBannerWebView banner;
	/**
	 * Registered in onStart; unregistered in onStop and in regionChanged before onStart registers
	 * a new one.
	 */
	StatusReceiver statusReceiver;
	/**
	 * Handed to BookCategoryListAdapter and cleared before each new adapter is built;
	 * StatusReceiver checks it to decide whether a finished download concerns a book on screen.
	 */
	public List<String> allDisplayingBookIDList = new ArrayList<String>();
	/**
	 * Stays -1 until onStart first reads DownloadService's queue; afterwards it holds the last
	 * known count, so onStart can tell whether downloads started or ended while away.
	 */
	int currentDownloadingCount = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A push URI comes from the notification extra, or otherwise from the launching intent's
		// data URI.
		String pushURI = getIntent().getStringExtra("NOTIFICATION_URI");
		if(pushURI == null || pushURI.length() == 0) {
			if(getIntent().getData() != null)
			pushURI = getIntent().getData().toString();
		}

		// With no loading class set, the app has not gone through its launcher flow. So it
		// relaunches the package's launch activity, forwarding any push URI, and finishes; the
		// return keeps the rest of onCreate from running on a finishing activity.
		if(Constants.loadingClass == null){
			handlePushURI = false;
			
			if(Constants.keepLog) Log.v(Constants.logTag, this.getClass().getSimpleName()
				+ "=> onCreate() : handling - " + pushURI);
			
			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if(pushURI != null && pushURI.length() > 0) i.putExtra("NOTIFICATION_URI", pushURI);
			try {
				startActivity(i);
			} catch (Exception e) {
				Log.e(Constants.logTag, e.getMessage(), e);
			}
			finish();
			return;
		} else {
			handlePushURI = true;
			
			// Clears a stored push message so it is not handled again; here it is only logged.
			String oldMsg = GCMIntentService.clearMessage(this);
			if(oldMsg != null && oldMsg.length() > 0 && Constants.keepLog){
				Log.v(Constants.logTag, "Missed Push Message \r\n" + oldMsg);
			}
		}

		// Initiate Device
		Device.init(this, false);

		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");
		setContentView(R.layout.bookstore_list);
		

		// Mapping resources
		searchBox = (EditText) findViewById(R.id.main_searchBox);
		bookstoreMenuIdelPanel = findViewById(R.id.bookstore_menu_idle);

		// Tapping the idle panel toggles the settings menu through menusetting.
		bookstoreMenuIdelPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menusetting(v);
			}
		});

		bookstoreShowCategoriesArrow = (TextView) findViewById(R.id.bookstore_showCategories_arrow);

		categoryBooklistView = (ListView) findViewById(R.id.bookstore_categoryList_listview);
		categoryBooklistView.setFocusable(false);
		// Keeps the category jump list in step with the book list; message 5001 highlights the
		// category of the first visible book row.
		categoryBooklistView.setOnScrollListener(new OnScrollListener() {

			int lastTimeFirstVisibleItem = -1;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// While the user scrolls, action buttons hide and a 5001 is queued 500 ms later,
				// so the highlight is synced again after the scroll has moved on.
				case OnScrollListener.SCROLL_STATE_FLING:
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					updateUI.sendEmptyMessageDelayed(5001, 500);
					MyActionButton.setAllActionBtnVisibility(false);
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Action buttons return once scrolling stops.
					MyActionButton.setAllActionBtnVisibility(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only a change of the first visible row posts a resync, so repeated scroll
				// callbacks on the same row post nothing.
				if (lastTimeFirstVisibleItem != firstVisibleItem) {
					updateUI.sendEmptyMessage(5001);
					lastTimeFirstVisibleItem = firstVisibleItem;
				}
			}
		});

		searchBox.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Start the search when the "enter" key is released
				if ((keyCode == android.view.KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					// A throwaway View carrying the searchbar_search ID sends Enter through
					// searchBar's ID dispatch, the same path the search button takes.
					View searchBar = new View(top);
					searchBar.setId(R.id.searchbar_search);
					searchBar(searchBar);
					return true;
				}
				return false;
			}
		});

		// Mapping resources
		featureList = (LinearLayout) findViewById(R.id.bookstore_featureList_layout);
		loadingLayout = (RelativeLayout) findViewById(R.id.bookstore_loading_layout);

		// A spinning indicator is centered in the loading layout. loadFeatureList and
		// loadCategoryBookList show that layout, and messages 7001, 4001 and 4002 hide it.
		LoadingIndicator li = new LoadingIndicator(this);
		li.startAnimation();
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		li.setLayoutParams(p);
		loadingLayout.addView(li);

		hotTagList = (ListView) findViewById(R.id.bookstore_hottag);
		// Hot-tag row clicks are handled by the HotTagListAdapter override built in message 6001,
		// which knows whether the left or right half was tapped.
		hotTagList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}

		});

		categoryListView = (ListView) findViewById(R.id.bookstore_categoryList_text);
		// Category rows and book-list rows share indices from Env.getCategoryList(featureID), so
		// selecting row n jumps the book list to its row n; a failed lookup is only logged.
		categoryListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Category c = Env.getCategoryList(featureID).get(position);
					categoryListadapter.setSelectedCategoryID(c.categoryID);
					categoryListadapter.notifyDataSetChanged();
					categoryBooklistView.setSelection(position);
					updateUI.sendEmptyMessageDelayed(5000, 1000);
				} catch (Exception e) {
					Log.e(Constants.logTag, classTag + e.getMessage(), e);
				}
			}
		});

		categoryListBtn = (TextView) findViewById(R.id.bookstore_showCategories);
		categoryListBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View i) {
				showHideMenu();
			}
		});

		mInflater = LayoutInflater.from(this);

		// Registers this activity for regionChanged callbacks; onDestroy removes it again.
		RegionSelector.addRegionSelector(this);
		
		// Emptying the shared feature list makes onResume fetch features again for this newly
		// created screen.
		if(Env.features.size() > 0){
			Env.features.clear();
		}
		
		BillingManager.getInstance().setActivity(this);
		// When pending purchase records exist at startup, their count replaces the "xxx"
		// placeholder in the message. Ignore finishes all of them, while Wait leaves them pending.
		if(PurchaseSecurity.getInstance().numberOfPurchasingRecord() > 0) {
			Builder openDialog = new AlertDialog.Builder(this);
			openDialog.setTitle(R.string.purchase_header);
			openDialog.setMessage(getString(R.string.purchase_processing).replaceAll("xxx", String.valueOf(PurchaseSecurity.getInstance().numberOfPurchasingRecord())));
			openDialog.setPositiveButton(getString(R.string.button_ignore), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PurchaseSecurity.getInstance().finishAllPurchase();
					dialog.dismiss();
				}
			});
			openDialog.setNegativeButton(getString(R.string.button_wait), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			openDialog.show();
		}
		
		initTopMenuBar(true, false, true, false, false, false, false);
		setSelectedMenuItem(R.id.menu_bookstore);
		
		Env.initBasicChannelMode(this);
		Env.initHadPromptUseTablet(this);
		
		basicchannelModeCheckbox = (CheckBox) findViewById(R.id.bookstore_basicchannel_only);
		// Toggling stores the mode, clears cached API responses and forces a feature reload, so
		// every list is fetched again with the new filter.
		basicchannelModeCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Env.setBasicChannelMode(BookStoreList.this, isChecked);
				Env.clearCache(Enumeration.ResourceType.api);
				loadFeatureList(true);
			}
		});
		
		LinearLayout basicChannelPanel = (LinearLayout) findViewById(R.id.bookstore_basicchannel_only_panel);
		
		// This build always runs in basic-channel mode; the panel visibility set here is decided
		// again by the USING_BASIC_CHANNEL_MODE check that follows.
		if(Constants.DEPLOY_APP.equals(Constants.APP_24READER_MOBILE_BASICCHANNEL)){
			Env.setBasicChannelMode(this, true);
			basicChannelPanel.setVisibility(View.GONE);
		}
		
		// setChecked fires the listener above, which clears the cache and reloads features, so it
		// is called only when the box and the stored mode differ.
		if(basicchannelModeCheckbox.isChecked() != Env.isBasicChannelMode()){
			basicchannelModeCheckbox.setChecked(Env.isBasicChannelMode());
		}
		
		if(Constants.USING_BASIC_CHANNEL_MODE){
			basicChannelPanel.setVisibility(View.VISIBLE);
		} else {
			basicChannelPanel.setVisibility(View.GONE);
		}
		
		// On a first run with no chosen region the selector pops up; its choice comes back through
		// regionChanged.
		if(RegionSelector.isUserSelected(this) == false){
			RegionSelector.popupRegionSelector(this, false, ActionLogger.Source.UNKNOWN);
		}
		
		// The tutorial draws into the overlay layout and reports back through tutorialDidStarted
		// and tutorialDidFinished.
		if(TutorialManagerFullScreen.sharedInstance().shouldShowBookStoreTutorial(this) && Constants.SHOW_STARTUP_TUTORIAL){
			RelativeLayout overlay = (RelativeLayout) findViewById(R.id.bookstore_overlay);
			TutorialManagerFullScreen.sharedInstance().getBookStoreTutorial(this, overlay, this);
		}
		
		// Runs at most once per process while displayRatio is still 1; for example, a DPI of 2
		// with baseRatio 1 gives displayRatio 2.
		if(Device.getDPI() > baseRatio && displayRatio == 1){
			displayRatio = Device.getDPI() / baseRatio;
		}

		//initiate banner
		banner = new CustomBannerWebView(this);
		WebSettings settings = banner.getSettings();
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		banner.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
			}
		});
		banner.clearCache(true);
		banner.setInitialScale(100);
		banner.setWebViewClient(new WebViewClient() {
			// Load errors show a long toast with the network error text followed by the WebView's
			// description.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(top, top.getResources().getString(R.string.error_network) + description, Toast.LENGTH_LONG).show();
			}
			
			// Every link in the banner goes to URIHandler tagged with the BANNER source, and its
			// return value decides whether the WebView itself still loads the URL.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri.parse(url);
				URIHandler.setFromSource(ActionLogger.Source.BANNER);
				return URIHandler.handleURI(url, top);
			}

		});
		// Exposed to the page script under the name main_banner, so the page can report which
		// banner it shows.
		BannerJavaScriptInterface bjsi = new BannerJavaScriptInterface(this);
		banner.addJavascriptInterface(bjsi, "main_banner");
		// The zone parameter selects banners for the current region.
		banner.loadUrl(Constants.advBanner + "?zone=" + RegionSelector.getRegionString());
		
		final LinearLayout searchBar = (LinearLayout) findViewById(R.id.bookstore_searchBar);
		// The posted runnable runs after the focus change settles, and the keyboard opens only
		// when the search bar is showing.
		searchBox.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				searchBox.post(new Runnable() {
					public void run() {
						if(searchBar.getVisibility() == View.VISIBLE){
							InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							keyboard.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
						}
					}
				});
			}
		});
		
		// When the package checked here is installed, the dialog offers to open the system
		// uninstall screen for it.
		if(Env.appInstalledOrNot("com.zenvator.android", this)){
			Builder openDialog = new AlertDialog.Builder(this);
			openDialog.setTitle(getString(R.string.notice_title));
			openDialog.setMessage(getString(R.string.uninstall_old_app));
			openDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri packageURI = Uri.parse("package:com.zenvator.android");
					Intent uninstallIntent =
							new Intent(Intent.ACTION_DELETE, packageURI);
						startActivity(uninstallIntent);
				}
			});
			openDialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			openDialog.create().show();
		}
		
		// The notice shows only when its ID is above the last acknowledged one and it has text.
		// Open and OK both store the ID, so it stays hidden afterwards; dismissing with Back
		// stores nothing, so it returns the next time this screen is created.
		int lastNoticeMsgID = Env.noticeMsgID;
		
		if(Env.updateNoticeMsg != null && Env.updateNoticeMsg.msgID > lastNoticeMsgID && Env.updateNoticeMsg.content != null && Env.updateNoticeMsg.content.length() > 0){
			ScrollView sv = new ScrollView(this);
			TextView tv = new TextView(this);
			tv.setText(Env.updateNoticeMsg.content);
			sv.addView(tv);
			
			Builder openDialog = new AlertDialog.Builder(this);
			openDialog.setTitle(R.string.notice_update);
			openDialog.setView(sv);
			// An Open button appears only when the notice carries a URI, which URIHandler then
			// handles with the CATEGORY source.
			if(Env.updateNoticeMsg.uri != null && Env.updateNoticeMsg.uri.length() > 0){
				openDialog.setNegativeButton(R.string.button_open, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Env.setNoticeMsgID(BookStoreList.this, Env.updateNoticeMsg.msgID);
						URIHandler.setFromSource(ActionLogger.Source.CATEGORY);
						URIHandler.handleURI(Env.updateNoticeMsg.uri, BookStoreList.this);
						if(Constants.keepLog) Log.v(Constants.logTag, this.getClass().getSimpleName()
								+ "=> notice message handling - " + Env.updateNoticeMsg.uri);
					}
				});
			}
			openDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Env.setNoticeMsgID(BookStoreList.this, Env.updateNoticeMsg.msgID);
				}
			});
			
			openDialog.create().show();
		}
		
		// actionBtn must be initialized here because onResume and onConfigurationChanged call
		// refresh on it.
		actionBtn = (MyActionButton) findViewById(R.id.action_btn);
		actionBtn.init(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		RegionSelector.removeRegionSelector(this);
		BillingManager.getInstance().destroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onResume()");
		
		// Drops any push message stored while the screen was away; it is only logged.
		String oldMsg = GCMIntentService.clearMessage(this);
		if(oldMsg != null && oldMsg.length() > 0 && Constants.keepLog){
			Log.v(Constants.logTag, "Missed Push Message \r\n" + oldMsg);
		}
		
		// A set Env.searchBook means a search was just started. The code shows a network loading
		// dialog, hides the keyboard and resets the flag, so this happens once per search.
		if(Env.searchBook){
			LoadingDialog.show(this,LoadingDialog.DialogType.networkLoading);
			InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			Env.searchBook = false;
		}
		
		BillingManager.getInstance().resume();
		
		SharedPreferences autoBasicChannelSetting = getSharedPreferences(Env.BASCI_CHANNELMODE_CONFIG, MODE_PRIVATE);
		
		// One-time automatic choice: the first resume with a username starting with "852" turns
		// basic-channel mode on and records that it did, so later manual changes are not
		// overridden.
		if(autoBasicChannelSetting.getBoolean(Env.AUTO_SELECTED_BASIC_CHANNEL_MODE, false) == false){
			if(User.getUsername() != null && User.getUsername().startsWith("852")){
				Env.setBasicChannelMode(BookStoreList.this, true);
				
				Editor editor = autoBasicChannelSetting.edit();
				editor.putBoolean(Env.AUTO_SELECTED_BASIC_CHANNEL_MODE, true);
				editor.commit();
			}
		}
		
		// A mode set elsewhere, such as the automatic choice above, is mirrored into the checkbox;
		// a change here fires its listener and reloads features.
		if(basicchannelModeCheckbox.isChecked() != Env.isBasicChannelMode()){
			basicchannelModeCheckbox.setChecked(Env.isBasicChannelMode());
		}
		
		loadHotTag(false);
		
		// While a tutorial runs, features and the dictionary are not loaded here;
		// tutorialDidFinished loads them instead.
		if(TutorialManagerFullScreen.sharedInstance().isInTutorial() == false){
			// Only an empty shared list triggers the load, so returning to this screen keeps the
			// features already built.
			if (Env.features.size() == 0){
				loadFeatureList(false);
				loadDictionary();
			}
			
			loadHotTag(false);	
		}
		
		actionBtn.refresh();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
		
		// Listens for DownloadService broadcasts; onStop unregisters this receiver.
		statusReceiver = new StatusReceiver();
		IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.DOWNLOAD_SERVICE_KEY);
        registerReceiver(statusReceiver, filter);
        
        // During a tutorial on a tablet, orientation is held to the current one, with sensor-based
        // flipping within portrait or landscape; tutorialDidFinished restores free sensor
        // rotation.
        if(TutorialManagerFullScreen.sharedInstance().isInTutorial() && Device.isTablet(this)){
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			if(Device.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else if(Device.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			}
		}
        
        TextView bannerMsg = (TextView) findViewById(R.id.banner_message_btn);
        if(bannerMsg.getWidth() > 0){
			bannerMsgBtnWidth = bannerMsg.getWidth();
		}
        
        boolean needToRefresh = false;
        
        // -1 means the downloading count has not been read yet
        if(currentDownloadingCount != -1 
        		&& currentDownloadingCount != DownloadService.getDownloading().size()){
        	needToRefresh = true;
        }
        currentDownloadingCount = DownloadService.getDownloading().size();
        
        // Compares library size before and after rereading the database. For example, 10 books
        // before and 11 after, or a changed download count, reloads right away. With no change, it
        // reloads only while a download is running. Both calls resolve to onReload(true, false).
        int size = bookIDList.size();
        List<Book> tmpList = DB.getBooks(this, "_ALL");
        bookIDList.clear();
	
		for(Book b : tmpList){
			bookIDList.add(b.bookID);
		}
		
		if(bookIDList.size() == size && needToRefresh == false){
			if(DownloadService.isDownloading()){
				onReload(true, false);
			}
		} else {
			onReload(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(statusReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		TextView bannerMsg = (TextView) findViewById(R.id.banner_message);
		TextView bannerMsgBtn = (TextView) findViewById(R.id.banner_message_btn);
		if(bannerMsgBtn.getWidth() > 0){
			bannerMsgBtnWidth = bannerMsgBtn.getWidth();
		}
		bannerMsg.setMaxWidth(Device.getUpdateWidth(this) - bannerMsgBtnWidth);
		
		actionBtn.refresh();
	}

	@Override
	public void iabSetupSuccess() {
		super.iabSetupSuccess();
		queryInventory(false);
	}

	/**
	 * Toggles the search bar through the menu_search path, then fills the box with key, using an
	 * empty string for null. If the bar was already open, the toggle closes it.
	 */
	public void onSearchBarTrigger(String key){
		key = key == null ? "" : key;
		ImageView menuSearch = (ImageView) findViewById(R.id.menu_search);
		searchBar(menuSearch);
		EditText searchBox = (EditText) findViewById(R.id.main_searchBox);
		searchBox.setText(key);
	}
	
	public void menuAppear(){
		bookstoreMenuIdelPanel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hiding the idle panel also reloads the banner 100 ms later through message 9000.
	 */
	public void menuDisappear(){
		bookstoreMenuIdelPanel.setVisibility(View.GONE);
		updateUI.sendEmptyMessageDelayed(9000, 100);
	}
	
	/**
	 * Toggles the category jump list and switches the arrow label to match its new state.
	 */
	public void showHideMenu() {
		if (categoryListView.getVisibility() == View.VISIBLE) {
			categoryListView.setVisibility(View.GONE);
			updateUI.sendEmptyMessage(5000);
	
			bookstoreShowCategoriesArrow.setText(R.string.bookstore_advance_text_hide);
		} else {
			categoryListView.setVisibility(View.VISIBLE);
			bookstoreShowCategoriesArrow.setText(R.string.bookstore_advance_text_show);
		}
	}
	
	/**
	 * Builds the dictionary on a background thread; message 8000, which shows the banner message,
	 * is sent only when the dictionary has entries.
	 */
	public void loadDictionary(){
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadDictionary()");
		new Thread(){
			@Override
			public void run() {
				Env.initDictionary();
				Map<String,String> dic = Env.getDictionary(false);
				if(dic.size() > 0){
					updateUI.sendEmptyMessage(8000);
				}
			}
		}.start();
	}
	
	/**
	 * Clears the tab row and shows the spinner. Under a lock on Env.features, it fetches features
	 * on a new thread when the list is empty or forced is true; otherwise it posts 1001 at once to
	 * rebuild tabs from the list in memory.
	 */
	public void loadFeatureList(final boolean forced) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadFeatureList()");
		featureList.removeAllViews();
		hsvList.clear();
		
		loadingLayout.setVisibility(View.VISIBLE);
		categoryBooklistView.setVisibility(View.GONE);

		synchronized (Env.features) {
			if (Env.features.size() == 0 || forced) {
				new Thread() {
					@Override
					public void run() {
						switch(Env.initV3Feature(forced)){
							case Success: 
								// On success the default feature becomes the current one before
								// 1001 builds the tabs.
								featureID = Env.dfc.defaultFeatureID + "";
								Message msg = new Message();
								msg.what = 1001;
								updateUI.sendMessage(msg);
								break;
							// 3001 and 3002 each only show a toast, with the network or the
							// general error text.
							case Connection_Error:
								updateUI.sendEmptyMessage(3001);
								break;
							default:
								updateUI.sendEmptyMessage(3002);
						}
					}
				}.start();
			} else {
				Message msg = new Message();
				msg.what = 1001;
				updateUI.sendMessage(msg);
			}
		}
	}

	/**
	 * Resets the category jump list to an empty adapter with "0" selected and shows the spinner.
	 * It then fetches the feature's categories and their books on a background thread.
	 */
	public void loadCategoryBookList(int featureID) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadCategoryBookList()");

		loadingLayout.setVisibility(View.VISIBLE);
		categoryBooklistView.setVisibility(View.GONE);
		
		categoryListadapter = new CategorySelectorListAdapter(this, new ArrayList<Category>());
		categoryListadapter.setSelectedCategoryID("0");
		categoryListView.setAdapter(categoryListadapter);

		LoadCategoryBookListThread loadCategoryBookListThread = new LoadCategoryBookListThread(featureID) {
			public void run() {
				try {
					APIResult result = new APIResult();
					// featureID here is the thread's int field from LoadCategoryBookListThread,
					// which shadows the activity's String featureID, so the request uses the ID
					// given at start even if another tab is tapped meanwhile.
					String targetFeatureID = String.valueOf(featureID);
					
					ArrayList<Category> cl = new ArrayList<Category>();
					HashMap<Category, List<Book>> target = new HashMap<Category, List<Book>>();
					
					switch (API.getFeatureBookList(targetFeatureID, cl, target, result, Env.isBasicChannelMode())) {
						case Success:
							// The fetched categories replace the cate list of the matching entry
							// in Env.features.
							for(Feature f : Env.features){
								if(f.featureID.equals(targetFeatureID)){
									f.cate.clear();
									f.cate.addAll(cl);
									break;
								}
							}
							featureCategoryBookList.put(targetFeatureID, target);
							
							// Order matters: 7001 builds the book list, then 1002 rebuilds the
							// category selector for this feature, then 5001 highlights the first
							// visible row's category. All three run on the UI thread in the order
							// sent.
							Message msg = new Message();
							msg.what = 7001;
							msg.obj = target;
							updateUI.sendMessage(msg);
							
							msg = new Message();
							msg.what = 1002;
							msg.arg1 = this.featureID;
							msg.arg2 = -1;
							updateUI.sendMessage(msg);
							updateUI.sendEmptyMessage(5001);
							break;
						case Connection_Error:
							msg = new Message();
							msg.what = 4001;
							msg.arg1 = this.featureID;
							updateUI.sendMessage(msg);
							break;
						default:
							msg = new Message();
							msg.what = 4002;
							msg.arg1 = this.featureID;
							updateUI.sendMessage(msg);
							break;
					}
				} catch (Exception e) {
					// Any exception is logged when logging is on and reported as a general error,
					// which also hides the spinner.
					if(Constants.keepLog) Log.e(Constants.logTag, e.getMessage(), e);
					updateUI.sendEmptyMessage(4002);
				}
			}
		};
		loadCategoryBookListThread.start();
	}
	
	/**
	 * Fetches the first perPage books of one category on a background thread and posts 2001 with
	 * the target layout and the books packed into a map. Errors post 4001 or 4002 with both IDs in
	 * arg1 and arg2.
	 */
	public void loadBookList(int featureID, int categoryID, final LinearLayout ll) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadBookList()");
		Env.getFeatureName(String.valueOf(featureID));
		Env.getCategoryName(String.valueOf(featureID), String.valueOf(categoryID));

		LoadBookListThread loadBookListThread = new LoadBookListThread(featureID, categoryID, ll) {
			public void run() {
				try {
					APIResult result = new APIResult();
					String targetFeatureID = String.valueOf(featureID);
					String targetCategoryID = String.valueOf(categoryID);
					ArrayList<Book> books = new ArrayList<Book>();
					// The filter comes from the checkbox's state, read from this background
					// thread.
					boolean basicChannelOnly = basicchannelModeCheckbox.isChecked();
					switch (API.getBookList("1", targetFeatureID, targetCategoryID, 0, perPage,
							books, adLists, result, basicChannelOnly)) {
						case Success:
							Map<String, Object> map = new HashMap<String, Object>();
							map.put(LINEAR_LAYOUT, ll);
							map.put(BOOK_LIST, books);
		
							Message msg = new Message();
							msg.what = 2001;
							msg.arg1 = featureID;
							msg.arg2 = categoryID;
							msg.obj = map;
							updateUI.sendMessage(msg);
							break;
						case Connection_Error:
							msg = new Message();
							msg.what = 4001;
							msg.arg1 = featureID;
							msg.arg2 = categoryID;
							updateUI.sendMessage(msg);
							break;
						default:
							msg = new Message();
							msg.what = 4002;
							msg.arg1 = featureID;
							msg.arg2 = categoryID;
							updateUI.sendMessage(msg);
							break;
					}
				} catch (Exception e) {
					if(Constants.keepLog){
						Log.e(Constants.logTag, e.getMessage(), e);
					}
				}
			}
		};
		loadBookListThread.start();
	}
	
	/**
	 * Fetches hot tags on a background thread when overwrite is true or only the placeholder is
	 * present. Then 6001 fills the two-column tag list and 6002 the scrolling tag row.
	 */
	public void loadHotTag(final boolean overwrite) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadHotTag()");
		if(overwrite){
			new Thread() {
				@Override
				public void run() {
					hotTagLists = Env.getHotTags(true);
					updateUI.sendEmptyMessage(6001);
					updateUI.sendEmptyMessage(6002);
				}
			}.start();
		} else {
			if(hotTagLists.length <= 1){
				new Thread() {
					@Override
					public void run() {
						hotTagLists = Env.getHotTags(true);
						updateUI.sendEmptyMessage(6001);
						updateUI.sendEmptyMessage(6002);
					}
				}.start();
			}
		}
	}
	
	/**
	 * On a tracked, not cancelled release, the hardware search key toggles the search bar through
	 * the same menu_search path as the toolbar icon.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH){
			if (event.isTracking() && !event.isCanceled()) {
				View menuSearch = new View(this);
				menuSearch.setId(R.id.menu_search);
				searchBar(menuSearch);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Dispatches on the caller's view ID. The hot-tag more button and menu_search toggle the bar,
	 * searchbar_search searches the typed text, and bookstore_hottag searches Env.searchKey; any
	 * other ID is only logged.
	 */
	public void searchBar(View i){
		int id = i.getId();
		if(id == R.id.banner_hottag_more_btn || id == R.id.menu_search){
			if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": showSearch()");
			LinearLayout searchBar = (LinearLayout) findViewById(R.id.bookstore_searchBar);
			ImageView menuSearch = (ImageView) findViewById(R.id.menu_search);
			if(searchBar.getVisibility() == View.GONE){
				menuSearch.setImageResource(R.drawable.topmenu_close);
				searchBar.setVisibility(View.VISIBLE);
				searchBox.requestFocus();
				
				LinearLayout hottagList = (LinearLayout) findViewById(R.id.bookstore_hottag_ll);
				// While the bar is open, the hot-tag area takes half the screen height, e.g. 640
				// px on a 1280 px tall screen.
				hottagList.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, (int) (Device.getHeight() * 0.50)));
			} else {
				menuSearch.setImageResource(R.drawable.topmenu_search);
				searchBar.setVisibility(View.GONE);
				
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			}
		} else if(id == R.id.searchbar_search){
			if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": searchBook()");
			// An empty query shows a short toast and leaves the bar open.
			if(searchBox.getText().toString().length() == 0){
				Toast.makeText(this, R.string.search_enterNothing, Toast.LENGTH_SHORT).show();
				return;
			}
			
			InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			
			Intent i2 = new Intent(BookStoreList.this, BookSearch.class);
			i2.putExtra("Search", searchBox.getText().toString());
			i2.putExtra("IS_SEARCH", true);
			// BookSearch's static parameter map is cleared before that activity is started.
			BookSearch.getBookListParameter.clear();
			startActivity(i2);
			
			LinearLayout searchBar = (LinearLayout) findViewById(R.id.bookstore_searchBar);
			ImageView menuSearch = (ImageView) findViewById(R.id.menu_search);
			menuSearch.setImageResource(R.drawable.topmenu_search);
			searchBar.setVisibility(View.GONE);
			
			// The keyword is logged Base64-encoded, with any line breaks the encoder inserts
			// removed so the value is a single line.
			ActionLogger.logSearchKeyword(Base64.encodeBytes(searchBox.getText().toString().getBytes()).replace("\n", ""), ActionLogger.Source.CATEGORY, this);
		} else if(id == R.id.bookstore_hottag){
			if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": searchBook()");
			
			InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			
			Intent i3 = new Intent(BookStoreList.this, BookSearch.class);
			// Env.searchKey was set by the tag click just before. IS_SEARCH is false here and true
			// for typed searches.
			i3.putExtra("Search", Env.searchKey);
			i3.putExtra("IS_SEARCH", false);
			BookSearch.getBookListParameter.clear();
			startActivity(i3);
			
			LinearLayout searchBar = (LinearLayout) findViewById(R.id.bookstore_searchBar);
			ImageView menuSearch = (ImageView) findViewById(R.id.menu_search);
			menuSearch.setImageResource(R.drawable.topmenu_search);
			searchBar.setVisibility(View.GONE);
			
			ActionLogger.logSearchKeyword(Base64.encodeBytes(Env.searchKey.getBytes()).replace("\n", ""), ActionLogger.Source.HOTTAG, this);
		} else {
			if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": search bar unknown()");
		}
		
	}
	
	/**
	 * Opens the detail page of channel 1 through URIHandler's action dictionary, logged with the
	 * CATEGORY source.
	 */
	public void bannerMsgClick(View v){
		Map<String, String> dic = new HashMap<String, String>();

		dic.put("action", "get_channel_detail");
		dic.put("channel_id", "1");
		URIHandler.setFromSource(ActionLogger.Source.CATEGORY);
		URIHandler.onSelectedIndex(dic, this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Refresh forces a feature reload. Exit sends the home intent, leaving this activity in the
	 * background rather than finishing it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			loadFeatureList(true);
		} else if (itemId == R.id.menu_exit) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onReload(boolean overwrite){
		onReload(overwrite,false);
	}

	/**
	 * Always rereads the library IDs from the database. With overwrite, it also closes an open
	 * settings menu when there is no drawer, clears and reloads features, dictionary and hot tags,
	 * and reruns onStart if activityRestart is set.
	 */
	public void onReload(boolean overwrite, boolean activityRestart){
		super.onReload(overwrite);
		Log.v(Constants.logTag, "onReload(" + overwrite + ")");
		List<Book> tmpList = DB.getBooks(this, "_ALL");
		bookIDList.clear();
	
		for(Book b : tmpList){
			bookIDList.add(b.bookID);
		}
		if(overwrite){
			if(mDrawerLayout == null && menuSetting != null && menuSetting.getVisibility() != View.GONE){
				menusetting(null);
			}
			Env.features.clear();
			loadFeatureList(true);
			loadDictionary();
			loadHotTag(overwrite);
			if(activityRestart){
				onStart();
			}
		}
	}

	// Implementing RegionSelectorCallback
	@Override
	public void regionChanged(String region) {
		Log.v(Constants.logTag, "regionChanged(" + region + ")");
		if(BaseActivity.getCurrentActivity() == this){
			categoryBooklistView.setAdapter(null);
			Env.features.clear();
			loadFeatureList(true);
			loadDictionary();
			loadHotTag(true);
			unregisterReceiver(statusReceiver);
			onStart();
		}
	}

	@Override
	public void tutorialDidStarted() {
		// Empty
	}

	@Override
	public void tutorialDidFinished() {
		// Does the loading that onResume skipped while the tutorial ran, then frees tablet
		// orientation once no tutorial is active.
		if (Env.features.size() == 0) {
			loadFeatureList(false);
			loadDictionary();
		}
		
		loadHotTag(false);
		
		if(TutorialManagerFullScreen.sharedInstance().isInTutorial() == false && Device.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	// Implementing BookCategoryListCallback
	@Override
	public void onBookSelected(Book book) {
	}

	/**
	 * Created with this activity on the UI thread, so background threads hand their results here
	 * by message code and all view changes happen on that thread.
	 */
	Handler updateUI = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 9000:
					// The td timestamp makes each banner request URL distinct.
					banner.loadUrl(Constants.advBanner + "?zone=" + RegionSelector.getRegionString() + "&td=" + new Date().getTime());
					break;
				case 8000:
					Map<String, String> dic = Env.getDictionary(false);
					// Shows the banner message only when the dictionary holds a banner_message
					// entry, capping its width at screen width minus button width, e.g. 800 - 120
					// = 680 px.
					if(dic.get("banner_message") != null){
						RelativeLayout bannerMsgW = (RelativeLayout) findViewById(R.id.banner_message_wrapper);
						TextView bannerMsgC = (TextView) findViewById(R.id.banner_message);
						TextView bannerMsg = (TextView) findViewById(R.id.banner_message_btn);
						if(bannerMsg.getWidth() > 0){
							bannerMsgBtnWidth = bannerMsg.getWidth();
						}
						
						bannerMsgW.setVisibility(View.VISIBLE);
						bannerMsgC.setText(dic.get("banner_message"));
						bannerMsgC.setMaxWidth(Device.getUpdateWidth(BookStoreList.this) - bannerMsgBtnWidth);
					}
				break;
				
				case 1001:
					// Builds one clickable tab per feature, each TextView tagged with its feature
					// ID so selectTitleTextView can find it with findViewWithTag.
					featureList.removeAllViews();
					// Converts the normalsize dimension from pixels back to dp for setTextSize,
					// e.g. 24 px at density 1.5 gives 16 dp.
					float fontsize = getResources().getDimension(R.dimen.normalsize) / getResources().getDisplayMetrics().density;
					for (Feature f : Env.features) {
						LinearLayout ll = new LinearLayout(BookStoreList.this);
						LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
						params.setMargins(5, 5, 5, 5);
						ll.setLayoutParams(params);
						ll.setOrientation(LinearLayout.VERTICAL);
	
						TextView tv = new TextView(BookStoreList.this);
						tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
						tv.setGravity(Gravity.CENTER);
						tv.setTag(f.featureID);
						tv.setText(f.getName());
						tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
						tv.setTextColor(getResources().getColor(R.color.black00));
						tv.setPadding(10, 5, 10, 5);
						tv.setClickable(true);
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// A tab click makes that feature current, highlights its tab 500
								// ms later through 1003 and loads its categories and books right
								// away.
								featureID = (String) v.getTag();
								for(int i = 0; i < Env.features.size(); i++){
									if(Env.features.get(i).featureID.equals(featureID)){
										Message msg = new Message();
										msg.what = 1003;
										msg.arg1 = i;
										loadBookhandler.sendMessageDelayed(msg, 500);
										loadCategoryBookList(Integer.parseInt(featureID));
										break;
									}
								}
							}
						});
						ll.addView(tv);
						featureList.addView(ll);
					}
					
					// After a rebuild, the feature chosen last is selected again. The -999 start
					// value matches nothing, so the first rebuild falls through to the default
					// feature from Env.dfc.
					boolean isFoundFeature = false;
					for(int i = 0; i < Env.features.size(); i++){
						if(Env.features.get(i).featureID.equals(String.valueOf(currentSelectedFeatureID))){
							isFoundFeature = true;
							Message titleMsg = new Message();
							titleMsg.what = 1003;
							titleMsg.arg1 = i;
							loadBookhandler.sendMessageDelayed(titleMsg, 200);
							loadCategoryBookList(currentSelectedFeatureID);
							break;
						}
					}
					
					if(isFoundFeature == false){
						for(int i = 0; i < Env.features.size(); i++){
							if (Env.features.get(i).featureID.equals(String.valueOf(Env.dfc.defaultFeatureID))) {
								Message titleMsg = new Message();
								titleMsg.what = 1003;
								titleMsg.arg1 = i;
								loadBookhandler.sendMessageDelayed(titleMsg, 200);
								loadCategoryBookList(Env.dfc.defaultFeatureID);
								break;
							}
						}
					}
				break;
	
				case 1002:
					// Rebuilds the category selector from the categories now stored for the
					// feature in arg1, with "0" marked selected.
					categoryListadapter = new CategorySelectorListAdapter(top, Env.getCategoryList(String.valueOf(msg.arg1)));
					categoryListadapter.setSelectedCategoryID("0");
					categoryListView.setAdapter(categoryListadapter);
				break;

				case 5001:
					// Highlights the category whose book row is first visible. For row 8 it
					// selects category 8 and scrolls the jump list to row 3, five rows above; row
					// 2 would clamp to row 0.
					List<Category> currentCategoryList = Env.getCategoryList(featureID);
					
					int firstVisibleItem = categoryBooklistView.getFirstVisiblePosition();
					// At the top, or at zero or below, the first category is chosen and the jump
					// list is not scrolled.
					if(firstVisibleItem <= 0){
						firstVisibleItem = 0;
						if (currentCategoryList.size() > 0) {
							Category selectedCategory = currentCategoryList.get(firstVisibleItem);
							categoryListadapter.setSelectedCategoryID(selectedCategory.categoryID);
							categoryListadapter.notifyDataSetChanged();
						}
					} else {
						if(currentCategoryList.size() > firstVisibleItem){
							Category selectedCategory = currentCategoryList.get(firstVisibleItem);
							categoryListadapter.setSelectedCategoryID(selectedCategory.categoryID);
							categoryListadapter.notifyDataSetChanged();
							int scrollToIndex = firstVisibleItem - 5;
							if(scrollToIndex < 0) scrollToIndex = 0;
							categoryListView.setSelection(scrollToIndex);
						}
					}
				break;
	
				case 7001:
					// Each category's book list is copied into a new ArrayList, so the adapter
					// holds lists separate from the ones cached in featureCategoryBookList.
					Map<Category, List<Book>> targetList = new HashMap<Category, List<Book>>();
					Map<Category, List<Book>> result = (Map<Category, List<Book>>) msg.obj;
					Set<Map.Entry<Category, List<Book>>> set = result.entrySet();
					for (Iterator<Map.Entry<Category, List<Book>>> it = set.iterator(); it.hasNext();) {
						Map.Entry<Category, List<Book>> entry = it.next();
						targetList.put(entry.getKey(), new ArrayList<Book>(entry.getValue()));
					}
	
					// Emptied before the new adapter takes it; StatusReceiver reads this list
					// later.
					allDisplayingBookIDList.clear();
					
					loadingLayout.setVisibility(View.GONE);
					categoryBooklistView.setVisibility(View.VISIBLE);
					
					bookCategoryListAdapter = new BookCategoryListAdapter(top, new HashMap<Category, List<Book>>(targetList), String.valueOf(featureID), banner, top, allDisplayingBookIDList);
					bookCategoryListAdapter.update();
					categoryBooklistView.setAdapter(null);
					categoryBooklistView.setAdapter(bookCategoryListAdapter);
				break;
	
				case 7002:
					bookCategoryListAdapter.update();
					categoryBooklistView.setAdapter(bookCategoryListAdapter);
				break;
	
				case 6001:
					// Pairs tags two per row, joined by "___". Five tags give ceil(5/2) = 3 rows:
					// "t0___t1", "t2___t3" and "t4" alone.
					int splitBy = 2;
					String[] result1 = new String[(int) Math.ceil(hotTagLists.length / 2.0f)];
					for (int i = 0; i < result1.length; i++) {
						if (hotTagLists.length > (i * splitBy) + 1) {
							result1[i] = hotTagLists[(i * splitBy)] + "___" + hotTagLists[(i * splitBy) + 1];
						} else {
							result1[i] = hotTagLists[(i * splitBy)];
						}
					}
	
					hotTagList.setAdapter(new HotTagListAdapter(top, result1) {
						@Override
						public void hotClicked(int position, boolean isLeftElement) {
							// Maps row and half back to the flat array: the right half of row 1 is
							// index 3.
							if (isLeftElement) {
								Env.searchKey = hotTagLists[position * 2];
							} else {
								Env.searchKey = hotTagLists[position * 2 + 1];
							}
							searchBar(hotTagList);
						}
					});
					break;
	
				case 6002:
					// Rebuilds the horizontal tag row, one TextView per tag, each carrying its tag
					// text as the view tag for the click.
					LinearLayout ll = (LinearLayout) findViewById(R.id.banner_hottag_scrollview_layout);
					ll.removeAllViews();
					for (int i = 0; i < hotTagLists.length; i++) {
						TextView tv = new TextView(top);
						tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						tv.setText(hotTagLists[i]);
						tv.setPadding(15, 5, 15, 5);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.normalsize) / getResources().getDisplayMetrics().density);
						tv.setTextColor(getResources().getColor(R.color.black00));
						tv.setTag(hotTagLists[i]);
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Env.searchKey = (String) v.getTag();
								searchBar(hotTagList);
							}
						});
						ll.addView(tv);
					}
				break;
	
				// Book-list load failures hide the spinner and show a toast, while 3001 and 3002
				// from the feature load only show a toast.
				case 4001:
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(top, R.string.error_network, Toast.LENGTH_LONG).show();
					break;
	
				case 4002:
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(top, R.string.error_general, Toast.LENGTH_LONG).show();
					break;
	
				case 3001:
					Toast.makeText(top, R.string.error_network, Toast.LENGTH_LONG).show();
					break;
	
				case 3002:
					Toast.makeText(top, R.string.error_general, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Second handler, used for delayed tab highlighting (1003), book-list loads (1000) and forced
	 * feature reloads (1004).
	 */
	Handler loadBookhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				loadBookList(msg.arg1, msg.arg2, (LinearLayout) msg.obj);
				break;
			case 1004:
				loadFeatureList(true);
				break;
			case 1003:
				selectTitleTextView(msg.arg1);
				break;
			}
		}
	};

	/**
	 * Makes the feature at childPos current by storing its ID in featureID and
	 * currentSelectedFeatureID, highlights its tab and resets the others. A bad index or a
	 * non-numeric ID throws and is only logged.
	 */
	void selectTitleTextView(int childPos) {
		try {
			featureID = Env.features.get(childPos).featureID;
			currentSelectedFeatureID = Integer.parseInt(featureID);
			float fontsize = getResources().getDimension(R.dimen.normalsize) / getResources().getDisplayMetrics().density;
			for (Feature f : Env.features) {
				TextView tv = (TextView) featureList.findViewWithTag(f.featureID);
				if (f.featureID.equals(featureID)) {
					tv.setBackgroundColor(getResources().getColor(R.color.menu_selected_color));
				} else {
					tv.setBackgroundColor(getResources().getColor(R.color.transparent));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
				}
			}
		} catch (Exception e) {
			if(Constants.keepLog) Log.e(Constants.logTag, e.getMessage(), e);
		}
	}

	/**
	 * Thread holding a feature ID fixed at construction; the anonymous subclass in
	 * loadCategoryBookList reads it in run.
	 */
	class LoadCategoryBookListThread extends Thread {
		protected int featureID = 0;

		public LoadCategoryBookListThread(int currentFeture) {
			featureID = currentFeture;
		}
	}

	/**
	 * Thread holding the feature ID, category ID and target layout fixed at construction, for the
	 * anonymous subclass in loadBookList.
	 */
	class LoadBookListThread extends Thread {
		protected int featureID = 0;
		protected int categoryID = 0;
		LinearLayout ll;

		public LoadBookListThread(int currentFeture, int category, LinearLayout linearLayout) {
			featureID = currentFeture;
			categoryID = category;
			ll = linearLayout;
		}
	}
	
	public class BannerJavaScriptInterface{
		Context mContext;

	    BannerJavaScriptInterface(Context c) {
	        mContext = c;
	    }
	    
	    /**
	     * Called by the banner page script. It logs a banner view only while this activity is not
	     * paused and the book list shows its first row, and only when the URI carries a non-empty
	     * banner_id.
	     */
	    public void logBannerView(String uri){
	    	if(isPaused){
	    		return;
	    	}
	    	if(categoryBooklistView.getFirstVisiblePosition() != 0){
	    		return;
	    	}
	    	
	    	String bannerID = (String) URIHandler.getURIDictionary(uri).get("banner_id");
	    	if(bannerID != null && bannerID.length() > 0){
	    		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ", Banner Log URI: " + uri);
	    		ActionLogger.logLandingBannerView(bannerID, BookStoreList.this);
	    	}
	    }
	}
	
	/**
	 * Reacts to DownloadService broadcasts. A finished or failed download of a book on screen
	 * triggers a full reload, and any finish or failure rebuilds bookIDList. Every broadcast
	 * stores the downloading count that onStart compares.
	 */
	private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean complete = false;
        	boolean failure = false;
        	
        	complete = intent.getBooleanExtra("complete", false);
        	failure = intent.getBooleanExtra("failure", false);
        	if(complete || failure){
        		String bookID = intent.getStringExtra("bookID");
        		// Reloads only when the finished book is on screen, so downloads of other books
        		// leave the list as it is.
        		if(allDisplayingBookIDList.contains(bookID)){
        			onReload(true);
        		}
        		
        		List<Book> tmpList = DB.getBooks(BookStoreList.this, "_ALL");
        		bookIDList.clear();
        	
        		for(Book b : tmpList){
        			bookIDList.add(b.bookID);
        		}
        	}
        	
        	currentDownloadingCount = DownloadService.getDownloading().size();
        }
    }
}
