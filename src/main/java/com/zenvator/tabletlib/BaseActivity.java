/*
 * Base activity shared by the app's screens. Its static fields hold the current activity, the
 * pause and resume record that decides when onResumeApp runs, a pending force-reload flag and the
 * first-screen marker that turns on quit confirmation. onCreate applies the chosen locale. onStart
 * creates the billing helper and registers the activity with the billing, session and ad-callback
 * helpers. onResume reloads content, dispatches notification or link URIs, schedules the terms
 * check and may force login. initTopMenuBar wires the top bar and settings menu, which is either a
 * drawer or an inline panel, to navMenu and the account methods that start other screens.
 * Background results reach the main thread through Handlers, and empty hooks are left for
 * subclasses to override.
 */
package com.zenvator.tabletlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.zenvator.api.API;
import com.zenvator.billing.BillingManager;
import com.zenvator.billing.v3.IabHelper;
import com.zenvator.billing.v3.IabResult;
import com.zenvator.billing.v3.Inventory;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.hotlib.NewsPage;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.tabletlib.adapter.MenuSetting;
import com.zenvator.tabletlib.adapter.TopMenu;
import com.zenvator.tabletlib.implementation.FullScreenAdvCallbackImpl;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.AdvertisementManager;
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.LanguageSelector;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.MyFavouriteManager;
import com.zenvator.utilities.PurchaseSecurity;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.MyActionButton;
import com.zenvator.view.SharingPanel;

import java.util.Locale;

public class BaseActivity extends FragmentActivity implements URIHandler.URIHandlerCallback {
	
	/**
	 * Simple class name used as a prefix in log messages.
	 */
	private static final String classTag = BaseActivity.class.getSimpleName();

	/**
	 * Both views are assigned only in initTopMenuBar and stay null until it runs.
	 * updateLoginStatusBar, setSelectedMenuItem and the inline branch of menusetting use them
	 * without a null check, so a subclass must call initTopMenuBar on a layout containing both ids
	 * before those methods run.
	 */
	TopMenu topMenu;
	MenuSetting menuSetting;
	/**
	 * Book id used by the details button and the sharing panel to build a Book. It stays empty
	 * unless a subclass sets it.
	 */
	public String targetBookID = "";
	
	private SharingPanel sharingPanel;
	/**
	 * These flags keep what initTopMenuBar was asked to show. Closing the inline settings panel in
	 * menusetting restores only the search, location, my-books and bookstore items whose flag is
	 * true.
	 */
	boolean showSearch;
	boolean showLocation;
	boolean showMyBook;
	boolean showBookStore;
	boolean showBookDetails;
	boolean showSetting;
	boolean showMyFavourite;
	/**
	 * View id of the menu entry for the current screen, set by setSelectedMenuItem. navMenu
	 * compares against it so tapping the current screen's entry starts nothing; 0 matches no
	 * entry.
	 */
	int selectedMenuItem = 0;
	
	/**
	 * Shared by all instances. It is true until the first onResume, is set true again in onStop
	 * and set false in onResume.
	 */
	public static Boolean inBackground = true;
	/**
	 * True only on the instance that claimed isFirstBaseActivity in onStart; it makes the back key
	 * ask before quitting.
	 */
	private boolean isFirstActivity = false;
	/**
	 * Static, so it survives across screens for the life of the process. It is cleared when the
	 * first bookstore list screen starts and set again when the user confirms quitting.
	 */
	private static boolean isFirstBaseActivity = true;
	/**
	 * Set by forceReloadActivity. The next resumed activity that is not SocialAccount receives
	 * onReload(true) and clears it.
	 */
	private static boolean shouldForceReload = false;
	
	/**
	 * Last BaseActivity to run onCreate, onStart or onResume.
	 */
	private static Activity currentActivity = null;
	/**
	 * Activity whose onPause was last recorded by pauseActivity, or the last one resumed.
	 * resumeActivity compares against it to tell a return to the same screen from a move to
	 * another one.
	 */
	private static BaseActivity currentResumeActivity = null;
	/**
	 * Written by pauseActivity, resumeActivity, onCreate and onStart (false), and by onStop and
	 * onDestroy (true). onResumeApp runs only if it is still true when the activity that last
	 * recorded a pause resumes.
	 */
	protected static boolean isPaused = false;
	/**
	 * One-shot flag set by ignorePause(); the next pauseActivity call consumes it without
	 * recording the pause.
	 */
	private static boolean ignorePause = false;
	
	/**
	 * Request code passed to startActivityForResult for the favourite list; onActivityResult
	 * matches it to open the chosen favourite.
	 */
	private static final int MYFAVOURITE_LIST_REQUEST_CODE = 1467;
	
	/**
	 * A subclass may set this false so that onResume and onNewIntent skip the NOTIFICATION_URI
	 * extra.
	 */
	boolean handlePushURI = true;
	/**
	 * Non-null only when the layout's base_layout is a DrawerLayout. Many methods branch on null
	 * to treat menuSetting as an inline panel toggled by visibility instead.
	 */
	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;
	
	// in-app billing
	protected IabHelper iabHelper = null;
	/**
	 * Last value given to queryInventory. The inventory listener passes it to verifyPurchase for
	 * each owned purchase, while the purchase-finished listener always passes true.
	 */
	private boolean needPopup = true;
	
	
	/* ### Function - to pause activity ### */
	private static void pauseActivity(BaseActivity activity) {
		// When ignorePause was set, this pause is not recorded. The flag is cleared in both
		// branches, so it suppresses exactly one pause.
		if (!ignorePause) {
			currentResumeActivity = activity;
			isPaused = true; 
		}
		ignorePause = false;
	}
	
	
	/* ### Function - to resume activity ### */
	private static void resumeActivity(BaseActivity activity) {
		// Resuming a different activity than the one that last paused is ordinary navigation, so
		// the record moves to it and isPaused is cleared. Example: A pauses (record A, true), B
		// resumes (record B, false), and no onResumeApp runs.
		if (currentResumeActivity != activity) {
			currentResumeActivity = activity;
			isPaused = false;
		}
		
		// Reached with isPaused true only when the same activity that recorded the pause resumes
		// and nothing such as onStart has cleared the flag in between. The advertisement resume
		// check then runs once and the flag is reset.
		if (isPaused) {
			activity.onResumeApp();
			isPaused = false;
		}
	}
	
	
	/* ### Function - to clear resume activity ### */
	public static void invalidateResumeRecord() {
		// Forgets the recorded activity so the next resume counts as a switch and does not trigger
		// onResumeApp.
		currentResumeActivity = null;
		isPaused = false;
	}
	
	
	/* ### Function - to ignore pausing activity ### */
	public static void ignorePause() {
		// Call before leaving the screen when the coming pause should not count toward
		// onResumeApp.
		ignorePause = true;
	}
	
	
	/* ### Function - to get current activity ### */
	public static Activity getCurrentActivity() {
		// Returns null only before any BaseActivity has run onCreate.
		return currentActivity;
	}
	
	
	/* ### Call backs - Android system ### */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recorded before the locale switch so static callers can reach this activity during
		// creation.
		BaseActivity.currentActivity = this;
		isPaused = false;
		
		// Only four language codes change the locale; any other value leaves the configuration as
		// it is. Because the Resources configuration is updated here, a subclass that calls
		// super.onCreate before inflating its layout gets strings for that locale.
		if (LanguageSelector.getLanguage().equals("ZH_TW")) {
			// traditional chinese
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = Locale.TAIWAN;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		} else if (LanguageSelector.getLanguage().equals("ZH_HK")) {
			// hongkong chinese
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale("zh", "HK");
			res.updateConfiguration(conf, res.getDisplayMetrics());
		} else if (LanguageSelector.getLanguage().equals("CN")) {
			// simplified chinese
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = Locale.SIMPLIFIED_CHINESE;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		} else if (LanguageSelector.getLanguage().equals("EN")) {
			// english
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = Locale.ENGLISH;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		// Marks the app as in the background; onResume clears it again.
		inBackground = true;
		
		isPaused = true;
	}
	
	public void lockOrientationChange(){
		// Pins the screen to the sensor variant of the current orientation, so it can still flip
		// 180 degrees but not rotate to the other axis. If Device reports neither portrait nor
		// landscape, the previously requested orientation is applied again.
		int currentOrientation = getRequestedOrientation();
		
		if (Device.getScreenOrientation(BaseActivity.this) == Configuration.ORIENTATION_PORTRAIT) {
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		else if (Device.getScreenOrientation(BaseActivity.this) == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else {
			setRequestedOrientation(currentOrientation);
		}
	}
	
	/**
	 * Only tablets are unlocked. Phones keep the portrait lock that onStart applies on every
	 * start.
	 */
	public void unlockOrientationChange(){
		if(Device.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	/**
	 * needPopup is stored before the query starts because the asynchronous listener reads the
	 * field. A null helper, which happens when setup threw in onStart, or an exception from the
	 * query both end in the same not-supported toast.
	 */
	public void queryInventory(boolean needPopup){
		this.needPopup = needPopup;
		if (iabHelper != null) {
			try {
				iabHelper.queryInventoryAsync(mGotInventoryListener);
			} catch (Exception e) {
				if (Constants.keepLog)
					Log.e(Constants.logTag, e.getMessage(), e);
				Toast.makeText(this, R.string.marketing_not_supported, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.marketing_not_supported, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		isPaused = true;
		
		// Nulling the helper after dispose makes every billing listener and the setup callback
		// return early if they fire afterward.
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}	
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onResume()");
		
		// The pause record is checked before inBackground and currentActivity are updated for this
		// activity.
		resumeActivity(this);
		BaseActivity.inBackground = false;
		BaseActivity.currentActivity = this;
		
		// update bottom status bar
		if (menuSetting != null) {
			updateLoginStatusBar();
		}
		
		// A SocialAccount resume leaves the flag set, so the reload happens on the next other
		// screen. Every resume without a pending reload still calls onReload(false).
		if (shouldForceReload && (!(this instanceof SocialAccount))) {
			onReload(true);
			shouldForceReload = false;
		} else {
			onReload(false);
		}
		
		if (topMenu != null) {
			topMenu.updateAlertNum();
		}
		if (menuSetting != null) {
			menuSetting.updateAlertNum();
		}
		
		// handle notification
		if (Constants.keepLog)
			Log.v(Constants.logTag, getClass().getSimpleName() + "=> onResume() : Handling notification");
		
		// The NOTIFICATION_URI extra takes priority over the intent's data URI. Each one is
		// handled with PUSH as its source and then cleared from the intent, so a later resume with
		// the same intent does not dispatch it again.
		if (!isFinishing() && handlePushURI && !(this instanceof Loading)) {
			String uri = getIntent().getStringExtra("NOTIFICATION_URI");
			if (uri != null && uri.length() > 0) {
				URIHandler.setFromSource(ActionLogger.Source.PUSH);
				URIHandler.handleURI(uri, this);
				getIntent().removeExtra("NOTIFICATION_URI");
				
				if (Constants.keepLog)
					Log.v(Constants.logTag, getClass().getSimpleName() + "=> onResume() handling NOTIFICATION_URI - " + uri);
			} else if (getIntent().getData() != null) {
				uri = getIntent().getData().toString();
				if (uri != null && uri.length() > 0) {
					URIHandler.setFromSource(ActionLogger.Source.PUSH);
					URIHandler.handleURI(uri, this);
				}
				
				if (Constants.keepLog) 
					Log.v(Constants.logTag, getClass().getSimpleName() + "=> onResume() handling uri - " + uri);
				
				// Replacing the data with an empty Uri keeps getData() non-null, but its string
				// has length 0, so on the next resume the check above skips handleURI. The empty
				// data is then set again.
				getIntent().setData(Uri.parse(""));
			}
		}
		
		// facebook app event tracking
		AppEventsLogger.activateApp(BaseActivity.this);
		
		// Posted on every resume. After 500 ms, message 1000 either opens the terms screen or runs
		// the usage alert.
		termsAndAgreementHandler.sendEmptyMessageDelayed(1000, 500);
		
		// force to login account
		if (Constants.USE_FORCE_LOGIN_MODE && !User.loggedin() && Device.isOnline(this) 
				&& !(this instanceof Account) && !(this instanceof Loading)) {
			// This runs on every resume, so while the user is still not logged in, coming back to
			// any screen other than Account or Loading opens the login screen again. A non-empty
			// webview link selects the web login in non-subscription mode; otherwise Account
			// opens. NO_CANCEL is passed in both cases.
			if (Constants.WEBVIEW_LOGIN_LINK != null && Constants.WEBVIEW_LOGIN_LINK.length() > 0) {
				Intent intent = new Intent(this, SubscriptionWebview.class);
				intent.putExtra("NO_CANCEL", true);
				intent.putExtra("IS_SUBSCRIPTION_MODE", false);    // login
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, Account.class);
				intent.putExtra("NO_CANCEL", true);
				startActivity(intent);
			}
			
		} else if (!User.loggedinViaNetwork() && Device.isOnline(this) && !(this instanceof Account) && !(this instanceof Loading)) {
			// Outside forced-login mode, an online device whose user is not logged in through the
			// network gets a session login attempt on each resume.
			User.keepSessionLogin();
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is not stored with setIntent, so getIntent() still returns the launching
		// intent and onResume does not see these extras. That is why the new intent is handled
		// directly here.
		super.onNewIntent(intent); 
		
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onNewIntent()");
		
		// handle notification
		if (!isFinishing() && handlePushURI && !(this instanceof Loading)) {
			String uri = intent.getStringExtra("NOTIFICATION_URI");
			if (uri != null && uri.length() > 0) {
				URIHandler.setFromSource(ActionLogger.Source.PUSH);
				URIHandler.handleURI(uri, this);
				intent.removeExtra("NOTIFICATION_URI");
				
				if (Constants.keepLog)
					Log.v(Constants.logTag, getClass().getSimpleName() + "=> onNewIntent() handling uri - " + uri);
			}
		}
		
		// handle uri data of the intent
		Uri data = intent.getData();
		// The data URI is dispatched even when handlePushURI is false or the screen is Loading;
		// only the extra above is gated.
		if (data != null) {
			URIHandler.setFromSource(ActionLogger.Source.PUSH);
			URIHandler.handleURI(data.toString(), this);
			getIntent().setData(Uri.parse(""));
		}	
	}

	
	/**
	 * Requests onReload(true) on the next resume, as used after a redeem dialog.
	 */
	public static void forceReloadActivity() {
		shouldForceReload = true;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		pauseActivity(this);
	}
	
	
	@Override
	public void onStart() {
		super.onStart(); 
		
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onStart()");

		// Starting any BaseActivity clears the shared pause flag, so a screen that went through
		// onStop does not trigger onResumeApp when it returns.
		isPaused = false;
		
		// Only the first bookstore list screen, in either version, started since launch or since
		// the last confirmed quit becomes the first activity that asks before quitting.
		if (BaseActivity.isFirstBaseActivity && 
				(((this instanceof BookStoreList) || (this instanceof BookStoreListV2)))) { 
			isFirstActivity = true;
			BaseActivity.isFirstBaseActivity = false;
		}
		
		BaseActivity.currentActivity = this;
		
		// Phones are always held in portrait; only tablets rotate.
		if (!Device.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		// in-app billing setup
		if (iabHelper == null) {
			try {
				// The helper is built once per instance; if construction or setup throws, it is
				// left null. Setup finishes asynchronously, and on success it posts message 1000
				// to uiHandler after 500 ms, which calls the iabSetupSuccess hook.
				iabHelper = new IabHelper(BaseActivity.this, Constants.BASE64_ENCODED_PUBLIC_KEY, true);
				iabHelper.enableDebugLogging(true);
				iabHelper.enableDebugLogging(true);
				iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.e(Constants.logTag, "Problem setting up in-app billing: " + result);
							return;
						}
						// Have we been disposed of in the meantime? If so,
						// quit.
						if (iabHelper == null)
							return;
						Log.d(Constants.logTag, classTag + ": Setup successful.");
						// Setup has passed both the result check and the disposal check before the
						// subclass hook is scheduled.
						uiHandler.sendEmptyMessageDelayed(1000, 500);
					}
				});
			} catch (Exception e) {
				iabHelper = null;
				if (Constants.keepLog)
					Log.e(Constants.logTag, classTag + ": IN APP NOT SUPPORTED");
			}
		}
	
		// These registrations are repeated on every start so the billing manager, session and ad
		// callback point at the screen now visible.
		BillingManager.getInstance().setActivity(BaseActivity.this);
		
		User.keepSessionLogin();
		
		FullScreenAdvCallbackImpl.setCurrentBaseActivity(BaseActivity.this);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Only the status bar and alert badges are refreshed here; the layout is not inflated
	    // again.
	    super.onConfigurationChanged(newConfig);
	    
	    if (menuSetting != null) {
	    	updateLoginStatusBar();
	    }
	    
	    if (topMenu != null) {
			topMenu.updateAlertNum();
		}
		if (menuSetting != null) {
			menuSetting.updateAlertNum();
		}
	}
	
	
	/* ### Functions - User own ### */
	public void onReload(boolean forced) {
		
	}
	
	
	/**
	 * Empty hook for search-bar input, for subclasses to override.
	 */
	public void onSearchBarTrigger(String keyword) {
		
	}
	
	
	/* ### Functions - Advertisement check ### */
	public void onStartApp() {
		// Starts the advertisement manager's app check for this activity; onResumeApp is its
		// counterpart, reached through resumeActivity.
		AdvertisementManager.getInstance().startAppChecking(this);
	}
	
	
	/**
	 * Called from resumeActivity when the same screen comes back with the pause still recorded.
	 */
	public void onResumeApp() {
		AdvertisementManager.getInstance().resumeAppChecking(this);
	}
	
	
	
	/* ### Function - for in-app billing activity result ### */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the billing helper is null the method returns at once, so neither super nor the
		// favourite-list handling runs. Otherwise the helper gets the first chance to consume the
		// result.
		Log.d(Constants.logTag, classTag + ": onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (iabHelper == null) 
			return;
		
		// Pass on the activity result to the helper for handling
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(Constants.logTag, classTag + ": onActivityResult handled by IABUtil.");
		}
		
		// back from the favourite list to open a favourite
		if (requestCode == MYFAVOURITE_LIST_REQUEST_CODE && resultCode == MyFavoutiteList.RESULT_CODE_OK_CLICK) {
			// The chosen favourite's URI is dispatched through URIHandler with this activity as
			// its callback; the name and position extras are read but not used.
			String favouriteName = data.getStringExtra("FAVOURITE_NAME");
			int favouritePos = data.getIntExtra("FAVOURITE_POS", 0);
			URIHandler.handleURI(data.getStringExtra("FAVOURITE_URI"), this);
		}
	}
	
	
	/* ### Functions - Top menu ### */
	public void initTopMenuBar(boolean showSearch, boolean showLocation,
			boolean showMyBook, boolean showBookStore, 
			boolean showBookDetails, 
			boolean showSetting,
			boolean showMyFavourite) {
		// The layout must contain the menu-setting and top-menu views and every menu_* view looked
		// up below. menuSetting's layout params are changed next without a null check.
		this.showSearch = showSearch;
		this.showLocation = showLocation;
		this.showMyBook = showMyBook;
		this.showBookStore = showBookStore;
		this.showBookDetails = showBookDetails;
		this.showSetting = showSetting;
		this.showMyFavourite = showMyFavourite;
		
		menuSetting = (MenuSetting) findViewById(R.id.bookstore_menusetting);
		topMenu = (TopMenu) findViewById(R.id.bookstore_topmenu);

		// full width setting menu
		ViewGroup.LayoutParams lp = menuSetting.getLayoutParams();
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, which stretches the settings menu to full
        // width.
        lp.width = -1;
        menuSetting.setLayoutParams(lp);
        
        // The device-performance option is shown only on API level 10 and below.
        if (Build.VERSION.SDK_INT <= 10) {
        	menuSetting.devicePerformance.setVisibility(View.VISIBLE);
        } else {
        	menuSetting.devicePerformance.setVisibility(View.GONE);
        }
        
        // navigation drawer, if the layout has one
		View baseLayout = findViewById(R.id.base_layout);
    	// instanceof is false for null, so the null check adds nothing to the drawer test. Without
    	// a DrawerLayout, mDrawerLayout stays null and inline-panel mode applies.
    	if (baseLayout != null && baseLayout instanceof DrawerLayout) {	
    		mDrawerLayout = (DrawerLayout) baseLayout;
    		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
    		        Gravity.START);
    		
    		// ActionBarDrawerToggle ties together the the proper interactions
		    // between the sliding drawer and the action bar app icon
    		mDrawerToggle = new ActionBarDrawerToggle(
    		        this,                  // host Activity
    		        mDrawerLayout,         // DrawerLayout object
    		        R.drawable.ic_launcher,  // nav drawer image to replace 'Up' caret
    		        0,  // "open drawer" description for accessibility
    		        0  // "close drawer" description for accessibility
    		        ) {
    		    @Override
    		    public void onDrawerClosed(View view) {
    		        invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
    		        // Drawer callbacks call the same menuAppear and menuDisappear hooks that
    		        // menusetting uses for the inline panel, so subclasses animate both modes the
    		        // same way.
    		        menuDisappear();
    		    }
    		    
    		    @Override
    		    public void onDrawerOpened(View drawerView) {
    		        invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
    		        menuAppear();
    		    }
    		};
    		mDrawerLayout.setDrawerListener(mDrawerToggle);
    	}
		
		TextView settingBtn = (TextView) findViewById(R.id.menu_top_setting);
		if (showSetting) {
			settingBtn.setVisibility(View.VISIBLE);
		} else {
			settingBtn.setVisibility(View.GONE);
		}
		
		ImageView menuSearch = (ImageView) findViewById(R.id.menu_search);
		if (showSearch) {
			menuSearch.setVisibility(View.VISIBLE);
		} else {
			menuSearch.setVisibility(View.GONE);
		}

		TextView menuMyBooks = (TextView) findViewById(R.id.menu_top_mybooks);
		if (showMyBook) {
			menuMyBooks.setVisibility(View.VISIBLE);
			// When Device.getWidth() is below 720 the label text is cleared, so the item takes up
			// less room; the same rule applies to each top-bar item below.
			if (Device.getWidth() < 720) {
				menuMyBooks.setText("");
			}
		} else {
			menuMyBooks.setVisibility(View.GONE);
		}

		TextView menuMyShelf = (TextView) findViewById(R.id.menu_top_bookstore);
		if (showBookStore) {
			menuMyShelf.setVisibility(View.VISIBLE);
			if (Device.getWidth() < 720) {
				menuMyShelf.setText("");
			}
		} else {
			menuMyShelf.setVisibility(View.GONE);
		}
		
		TextView menuDetails = (TextView) findViewById(R.id.menu_top_bookdetails);
		if (showBookDetails) {
			menuDetails.setVisibility(View.VISIBLE);
			if (Device.getWidth() < 720) {
				menuDetails.setText("");
			}
		} else {
			menuDetails.setVisibility(View.GONE);
		}
		
		TextView menuRegion = (TextView) findViewById(R.id.menu_region);
		if (showLocation) {
			menuRegion.setVisibility(View.VISIBLE);
			if (Device.getWidth() < 720) {
				menuRegion.setText("");
			}
		} else {
			menuRegion.setVisibility(View.GONE);
		}
		
		// my favourite
		TextView favouriteShelf = (TextView) findViewById(R.id.menu_favourite);
		if (showMyFavourite) {
			favouriteShelf.setVisibility(View.VISIBLE);
			if (Device.getWidth() < 720) {
				favouriteShelf.setText("");
			}
		} else {
			favouriteShelf.setVisibility(View.GONE);
		}
				
		favouriteShelf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// navMenu dispatches on getId(), so a throwaway View carrying the target id stands
				// in for the tapped menu entry.
				View view = new View(BaseActivity.this);
				view.setId(R.id.menu_favourite);
				
				if (mDrawerLayout == null)
					menusetting(null);	
				
				navMenu(view);
			}
		});
		
		menuMyBooks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View view = new View(BaseActivity.this);
				view.setId(R.id.menu_mybooks);
				
				if (mDrawerLayout == null)
					menusetting(null);	
				
				navMenu(view);
			}
		});
		
		menuMyShelf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View view = new View(BaseActivity.this);
				view.setId(R.id.menu_bookstore);
				
				if (mDrawerLayout == null)
					menusetting(null);	
				
				navMenu(view);
			}
		});
		
		menuDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The book is passed through the static Env.book rather than as an intent extra,
				// and it is built from whatever targetBookID holds at tap time.
				Env.book = new Book(targetBookID, getString(R.string.details_title));
				startActivity(new Intent(BaseActivity.this, BookDetailsV3.class));
			}
		});
		
		
		if (menuSetting != null) {
			menuSetting.loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					account(v);
				}
			});
		}

		// Closes the settings menu, or toggles the drawer, and then asks the subclass for a forced
		// reload.
		menuSetting.refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menusetting(v); // this is to close the setting gear bar
				onReload(true);
			}
		});
			
		// Turning off region selection hides the region item even when showLocation is true.
		if (!Constants.ENABLE_REGION_SELECTION) {
			menuRegion.setVisibility(View.GONE);
		}
	}
	
	
	public void setTopMenuBookDetail(boolean showBookDetails) {
		// Repeats the details part of initTopMenuBar so a subclass can change it later; each call
		// attaches a fresh click listener.
		TextView menuDetails = (TextView) findViewById(R.id.menu_top_bookdetails);
		if (showBookDetails) {
			menuDetails.setVisibility(View.VISIBLE);
			if (Device.getWidth() < 720) {
				menuDetails.setText("");
			}
		} else {
			menuDetails.setVisibility(View.GONE);
		}
		
		menuDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Env.book = new Book(targetBookID, getString(R.string.details_title));
				startActivity(new Intent(BaseActivity.this, BookDetailsV3.class));
			}
		});
	}
	
	
	/**
	 * The click listener is attached only when showSetting is true. A hidden button keeps any
	 * listener set earlier.
	 */
	public void setTopMenuSetting(boolean showSetting, final boolean isLargeText
			, final int fontSizeForSeekBar, final SharingPanel.SharingPanelCallback callback) 
	{
		TextView settingBtn = (TextView) findViewById(R.id.menu_top_setting);
		if (showSetting) {
			settingBtn.setVisibility(View.VISIBLE);
			if (Device.getWidth() < 720) {
				settingBtn.setText("");
			}
		} else {
			settingBtn.setVisibility(View.GONE);
		}
		
		if (showSetting) {
			settingBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					ViewGroup containerContent = (ViewGroup) findViewById(android.R.id.content);
					
					// Init book object
			        Book book = new Book(targetBookID, getString(R.string.details_title));
			        
			        // The sharing panel is created once per activity and reconfigured on each
			        // click. setCurrentActivity returns the panel, so the chained setters
			        // configure the same object that is stored back.
			        if (sharingPanel == null) 
			        	sharingPanel = SharingPanel.getInstance(BaseActivity.this);
					
			        sharingPanel = sharingPanel.setCurrentActivity(BaseActivity.this, containerContent)
			        	.setCommentVisible(false)
			        	.setGotoBookVisible(true)
			        	.setFontSizeVisible(false)
			        	.setFontSizeSeekVisible(true, fontSizeForSeekBar)
			        	.setIsLargeText(isLargeText)
			        	.setBook(book);
			        
			        // A null callback leaves whatever callback the panel already has.
			        if (callback != null)
			        	sharingPanel.setCallback(callback);
					sharingPanel.open();
				}
			});
		}
	}
	
	
	public void menusetting(View v) {
		// The argument is ignored, so callers pass null. In drawer mode the drawer toggles. In
		// inline mode the panel toggles while the top bar's logo and items are hidden, or only the
		// flagged items are restored. Both modes refresh the login status.
		if (mDrawerLayout != null) {
			if (!mDrawerLayout.isDrawerOpen(menuSetting)) {
				mDrawerLayout.openDrawer(menuSetting);
			} else {
				mDrawerLayout.closeDrawer(menuSetting);
			}
			updateLoginStatusBar();
		} else if (menuSetting != null) {
			if (menuSetting.getVisibility() == View.GONE) {
				menuSetting.setVisibility(View.VISIBLE);
				topMenu.logo.setVisibility(View.GONE);
				topMenu.menuRegion.setVisibility(View.GONE);
				topMenu.menuSearch.setVisibility(View.GONE);
				topMenu.menuMyBooks.setVisibility(View.GONE);
				topMenu.menuBookStore.setVisibility(View.GONE);
				menuAppear();
			} else {
				menuSetting.setVisibility(View.GONE);
				topMenu.logo.setVisibility(View.VISIBLE);
				// only show the wanted functions
				if (showSearch) {
					topMenu.menuSearch.setVisibility(View.VISIBLE);
				}
				if (showLocation) {
					topMenu.menuRegion.setVisibility(View.VISIBLE);
				}
				if (showMyBook) {
					topMenu.menuMyBooks.setVisibility(View.VISIBLE);
				}
				if (showBookStore) {
					topMenu.menuBookStore.setVisibility(View.VISIBLE);
				}

				menuDisappear();
			}
			updateLoginStatusBar();
		}
	}
	
	
	// Menu animation
	public void menuAppear() {
		
	}
	
	
	public void menuDisappear() {
		
	}
	
	
	/**
	 * Only adds the highlight; a previously highlighted entry keeps its color. An id not listed
	 * here is still recorded in selectedMenuItem but colors nothing.
	 */
	public void setSelectedMenuItem(int id) {
		// mark the current selection
		selectedMenuItem = id;
		if(id == R.id.menu_bookstore){
			menuSetting.bookStore.setBackgroundColor(getResources().getColor(
					R.color.menu_selected_color));
		}
		else if(id == R.id.menu_channels){
			menuSetting.channel.setBackgroundColor(getResources().getColor(
					R.color.menu_selected_color));
		}
		else if(id == R.id.menu_bookregion){
			menuSetting.region.setBackgroundColor(getResources().getColor(
					R.color.menu_selected_color));
		}
		else if(id == R.id.menu_mybooks){
			menuSetting.myBook.setBackgroundColor(getResources().getColor(
					R.color.menu_selected_color));
		}
		else if(id == R.id.menu_bookindex){
			menuSetting.index.setBackgroundColor(getResources().getColor(
					R.color.menu_selected_color));
		}
		else if(id == R.id.menu_newscenter){
			menuSetting.newsCenter.setBackgroundColor(getResources().getColor(
					R.color.menu_selected_color));
		}
	}
	
	
	/**
	 * Same path as tapping the favourite item in the top bar.
	 */
	protected void showMyFavourite(View v) {
		View view = new View(BaseActivity.this);
		view.setId(R.id.menu_favourite);
		
		if (mDrawerLayout == null)
			menusetting(null);	
		
		navMenu(view);
	}


	/* ### Functions - Menu item click ### */	
	public void navMenu(View v) {
		// Without a drawer, the inline settings panel is toggled before navigating. Each branch
		// starts its screen only when it differs from selectedMenuItem; region is the exception
		// and always opens the selector.
		if (mDrawerLayout == null)
			menusetting(null);
			
		int id = v.getId();
		if (id == R.id.menu_bookstore) {
			if (Constants.keepLog)
				Log.v(Constants.logTag, classTag + ": menu - bookstore");
			
			if (selectedMenuItem != R.id.menu_bookstore) {
				if (Constants.USE_BOOK_STORE_LIST_V2)
					startActivity(new Intent(this, BookStoreListV2.class));
				else
					startActivity(new Intent(this, BookStoreList.class));
			} 
		} else if (id == R.id.menu_channels) { 
			if (Constants.keepLog)
				Log.v(Constants.logTag, classTag + ": menu - channels");
			
			if (selectedMenuItem != R.id.menu_channels) {
				if (Constants.ONLY_ONE_CHANNEL)
					startActivity(new Intent(this, SubscriptionDetails.class));
				else
					startActivity(new Intent(this, ChannelListDetails.class));
			}
		} else if (id == R.id.menu_bookindex) {
			if (Constants.keepLog)
				Log.v(Constants.logTag, classTag + ": menu - bookindex");
			
			if (selectedMenuItem != R.id.menu_bookindex)
				startActivity(new Intent(this, LandingPage.class));
		} else if (id == R.id.menu_bookregion) {
			if (Constants.keepLog)
				Log.v(Constants.logTag, classTag + ": menu - bookregion");

			RegionSelector.popupRegionSelector(this, ActionLogger.Source.UNKNOWN);
		} else if (id == R.id.menu_mybooks) { 
			if (Constants.keepLog)
				Log.v(Constants.logTag, classTag + ": menu - mybooks");
			
			if (selectedMenuItem != R.id.menu_mybooks) {
				startActivity(new Intent(this, MyBooksNew.class));
			}	
		} else if (id == R.id.menu_newscenter) {
			if (Constants.keepLog)
				Log.v(Constants.logTag, classTag + ": menu - news center");
			
			if (selectedMenuItem != R.id.menu_newscenter) {
				Intent intent = new Intent(BaseActivity.this, NewsPage.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				// The no-animation flag together with overridePendingTransition(0, 0) suppresses
				// both the enter and the exit transition.
				overridePendingTransition(0, 0);
			}
		} else if (id == R.id.menu_favourite) {
			if (Constants.keepLog)
				Log.v(Constants.logTag, classTag + ": menu - my favourite");
			
			if (selectedMenuItem != R.id.menu_favourite) {
				// With no favourites saved, a dialog explains the empty list and nothing is
				// started. Otherwise the list opens for a result that onActivityResult handles
				// under MYFAVOURITE_LIST_REQUEST_CODE.
				if (MyFavouriteManager.getInstance().getFavouriteCount() <= 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
					builder.setTitle(R.string.bookstore_myfavourite);
					builder.setMessage(R.string.bookstore_favourite_empty);
					builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
					return;
				}	
				
				startActivityForResult(new Intent(this, MyFavoutiteList.class), MYFAVOURITE_LIST_REQUEST_CODE);
			}
		}
	}

	/**
	 * Same region selector as navMenu and region(View), with an UNKNOWN source.
	 */
	public void location(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": location");

		RegionSelector.popupRegionSelector(this, ActionLogger.Source.UNKNOWN);
	}
	
	
	/**
	 * Opens the account details screen for the current user's id.
	 */
	public void avatarClicked(View v)
	{
		Intent myIntent = new Intent(this, AccountDetails.class);
		myIntent.putExtra("USER_ID", User.getUserID());
		startActivity(myIntent);
	}
	
	
	public void updateLoginStatusBar() {
		// menuSetting must be non-null. An email login hides the login button and shows the
		// username; otherwise the button and the not-logged-in status are shown.
		if (User.emailLoggedin()) {
			// the user is logged in
			menuSetting.loginBtn.setVisibility(View.GONE);
			menuSetting.loginName.setText(User.getUsername());
			menuSetting.loginStatus.setText(R.string.menu_loginstatus_logined);
			menuSetting.loginStatus.setVisibility(View.GONE);
		} else {
			// show the login button instead
			menuSetting.loginBtn.setVisibility(View.VISIBLE);
			menuSetting.loginName.setText("");
			menuSetting.loginStatus.setText(R.string.menu_loginstatus_nologin);
			menuSetting.loginStatus.setVisibility(View.VISIBLE);
		}
		
		// user avatar loading
		if ((User.getUserAvator() != null) && (User.getUserAvator().length() > 0)) {
			// The avatar is loaded into a throwaway ImageView; only the bitmap passed to the
			// callback is used.
			ImageView bgView = new ImageView(this);
			ImageLoader.getInstance().displayOtherImage(
					User.getUserAvator(), bgView, new ImageLoader.ImageLoaderCallback() {
						@Override
						public void ImageDidLoaded(String url, Bitmap bmp, ImageView view) {
							// Message 2000 hands the bitmap to uiHandler, which was created with
							// the activity on its main thread and sets the avatar view there.
							Message msg = new Message();
							msg.what = 2000;
							msg.obj = bmp;
							uiHandler.sendMessage(msg);
						}

						@Override
						public void ImageLoadFailed() {
						}
					});
		} else {
			// Without an avatar URL the avatar view is hidden. A failed load leaves it as it was.
			menuSetting.avatarImg.setVisibility(View.GONE);
		}
	}
	
	
	/* ### Functions - Account information ### */
	public void msgcenter(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": msgcenter()");

		// Each account-menu method below follows this pattern: start the target screen unless it
		// is already the current one; if it is and there is no drawer, toggle the inline panel.
		if (!(this instanceof NewsCenter)) {
			Intent i = new Intent(this, NewsCenter.class);
			startActivity(i);
		} else {
			if (mDrawerLayout == null)
				menusetting(null);
		}
	}
	
	
	public void account(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": Account()");

		// The web login opens only for a user who is not logged in and only when a webview login
		// link is configured; otherwise SocialAccount opens with NO_CANCEL.
		if (!(this instanceof SocialAccount)) {
			if (Constants.WEBVIEW_LOGIN_LINK != null && Constants.WEBVIEW_LOGIN_LINK.length() > 0 && !User.loggedin()) {
				Intent intent = new Intent(BaseActivity.this, SubscriptionWebview.class);
				intent.putExtra("NO_CANCEL", true);
				intent.putExtra("IS_SUBSCRIPTION_MODE", false);    // login
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, SocialAccount.class);
				intent.putExtra("NO_CANCEL", true);
				startActivity(intent);
			}
		} 
		else {
			if (mDrawerLayout == null)
				menusetting(null);
		}
	}
	
	
	public void collections(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": Collections()");

		if (!(this instanceof Collections)) {
			Intent i = new Intent(this, Collections.class);
			startActivity(i);
		} 
		else {
			if (mDrawerLayout == null)
				menusetting(null);
		}
	}
	
	
	public void purchased(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": purchasedList()");
		
		if (!(this instanceof PurchasedBooks)) {
			Intent i = new Intent(this, PurchasedBooks.class);
			startActivity(i);
		} 
		else {
			if (mDrawerLayout == null)
				menusetting(null);
		}
	}

	
	public void help(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": Help()");

		if (!(this instanceof Help)) {
			Intent i = new Intent(this, Help.class);
			startActivity(i);
		} 
		else {
			if (mDrawerLayout == null)
				menusetting(null);
		}
	}
	
	
	public void devicePerformance(View v)
	{
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": devicePerformance()");
		
		DevicePerformanceSelector.popupDevicePerformanceSelector(this);
	}
	
	
	public void redeem(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": redeem()");
		// Only users logged in through social login get the code-entry dialog. A blank code, after
		// trimming, is dropped and the dialog simply closes.
		if (User.socialLoggedin()) {
			final EditText input = new EditText(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(input);
			builder.setTitle(R.string.menu_redeem);
			builder.setMessage(R.string.enter_redeem);
			builder.setPositiveButton(getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String redeemCode = input.getText().toString().trim();
						if (redeemCode != null && redeemCode.length() > 0) {
							redeem(redeemCode);
						}
						dialog.dismiss();
					}
				});
			builder.show();
		} else {
			// The login prompt goes through redeemDialog, so its force-reload and cache-clear side
			// effects run here too.
			Bundle b = new Bundle();
			Message msg = new Message();
			b.putString("Message", getString(R.string.login_before_redeem));
			msg.setData(b);
			redeemDialog.sendMessage(msg);
		}
	}

	
	public void region(View v) {
		RegionSelector.popupRegionSelector(this, ActionLogger.Source.UNKNOWN);
	}

	
	public void feedback(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": feedback()");

		Spanned emptyEmail = Html.fromHtml("" + "");
		Spanned emailTemplate = Html.fromHtml("" + emptyEmail);
		String email = Constants.email;

		// A mailto URI with ACTION_SENDTO addressed to Constants.email goes through a chooser, so
		// the user picks the mail app.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",email, null));
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_24reader_feedback));
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailTemplate);
		startActivity(Intent.createChooser(emailIntent, "Send email..."));

		// submit payment log
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Runs on a separate thread so the API call does not block the UI thread; its
				// result is not checked.
				API.sendPaymentLog(PurchaseSecurity.getInstance().getLogString());
			}
		};

		thread.start();
	}
	

	public void aboutUs(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": aboutUs()");

		if (!(this instanceof AboutUs)) {
			Intent i = new Intent(this, AboutUs.class);
			startActivity(i);
		} 
		else {
			if (mDrawerLayout == null)
				menusetting(null);
		}
	}
	
	
	public void cacheManagement(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": cacheManagement()");
		
		if (!(this instanceof OtherManagement)) {
			Intent i = new Intent(this, OtherManagement.class);
			startActivity(i);
		} else {
			if (mDrawerLayout == null)
				menusetting(null);
		}
	}

	
	public void friends(View v) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": friends()");

		if (!(this instanceof FriendList)) {
			Intent i = new Intent(this, FriendList.class);
			startActivity(i);
		} 
		else {
			if (mDrawerLayout == null)
				menusetting(null);
		}
	}
	
	
	/* ### Functions - Function of hide keyboard ### */
	public void hideKeyboard() {
		// toggleSoftInput needs no window token, so this works without knowing which view has
		// focus.
		InputMethodManager inputMgr = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	}

	
	/* ### Functions - About redeem ### */	
	public void redeem(String red) {
		// The request runs on its own thread and reports through redeemDialog. Success sends what
		// 0 and Success_wError sends what 1000, both with API.lastErrMsg as the text; any other
		// status sends the network-error string. The handler ignores what, so the two success
		// cases look the same.
		RedeemThread rth = new RedeemThread(red) {
			@Override
			public void run() {
				Enumeration.Status redeemStatus = API.sendRedeemRequest(this.redeemCode);
				
				if (redeemStatus == Enumeration.Status.Success) {
					Bundle b = new Bundle();
					Message msg = new Message();
					b.putString("Message", API.lastErrMsg);
					msg.setData(b);
					redeemDialog.sendMessage(msg);
				} 
				else if (redeemStatus == Enumeration.Status.Success_wError) {
					Bundle b = new Bundle();
					Message msg = new Message();
					msg.what = 1000;
					b.putString("Message", API.lastErrMsg);
					msg.setData(b);
					redeemDialog.sendMessage(msg);
				} 
				else {
					Bundle b = new Bundle();
					Message msg = new Message();
					b.putString("Message", getString(R.string.error_network));
					msg.setData(b);
					redeemDialog.sendMessage(msg);
				}
			}
		};

		rth.start();
	}

	
	/**
	 * Created with the activity, so messages from the redeem thread are handled on the main
	 * thread. After showing the text it requests a forced reload, which takes effect on the next
	 * resume of a screen other than SocialAccount, and clears all caches.
	 */
	Handler redeemDialog = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setTitle(getString(R.string.menu_redeem));
			builder.setMessage(bundle.getString("Message"));
			
			builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.show();
			// Reached for every message, including the login-before-redeem prompt.
			BaseActivity.forceReloadActivity();
			Env.clearAllCache();
		}
	};
	
	
	// in-app billing setup result and avatar loading
	Handler uiHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	// What 1000 comes from a successful billing setup and runs the subclass hook. What
	    	// 2000 carries the avatar bitmap from updateLoginStatusBar.
	    	switch(msg.what)
	    	{
	    		case 1000:
	    			iabSetupSuccess();
	    			break;
	    		
	    		// avatar loading
	    		case 2000:
	    			// The bitmap is cropped to a circle before display and the avatar view is made
	    			// visible.
	    			Bitmap bmp = (Bitmap)msg.obj;
	    			Bitmap cirBmp = ImageUtil.getCircleCutBitmap(bmp);
					menuSetting.avatarImg.setImageBitmap(cirBmp);
					menuSetting.avatarImg.setVisibility(View.VISIBLE);
	    			break;
	    	}
	    }
	};
	
	
	/**
	 * Empty hook, called through uiHandler about 500 ms after billing setup succeeds.
	 */
	public void iabSetupSuccess() {
		
	}
	
	
	// shows the result of opening a book and the viewer download prompt
	public Handler openBookDialogMsg = new Handler()	{

		@Override
		public void handleMessage(Message msg) {
			
			// The loading dialog is dismissed first, so it closes even when the activity is
			// finishing and no message is shown.
			LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
			
			if (isFinishing())			//if the main activity has finished.
				return;	
			
			// The download dialog is prepared for every message but shown only for codes 3001 and
			// 3002. Codes not listed below only dismiss the loading dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setTitle(R.string.viewer_title);
			builder.setCancelable(false);
			builder.setPositiveButton(
					getString(R.string.button_download),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The viewer path comes from Device; a null path shows a network-error
							// toast instead of opening a link.
							String link = Device.getViewerPath();
							if (link != null) {
								Toast.makeText(
										BaseActivity.this,
										getString(R.string.version_download),
										Toast.LENGTH_SHORT).show();
								Intent i = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(link));
								startActivity(i);
							} 
							else {
								Toast.makeText(BaseActivity.this,
										R.string.error_network,
										Toast.LENGTH_SHORT).show();
						}
					}
				});
			
			// 1001 pushes the in-book tutorial, 2001 and 2002 show general and network errors,
			// 3001 and 3002 show the viewer-missing and viewer-outdated download dialog, and 4001
			// to 4003 show access and offline-reading errors.
			switch (msg.what) {
				case 1001:
					Tutorial.pushTutorial(BaseActivity.this,
							Tutorial.TutorialType.Tutorial_InBook);
					break;
					
				case 2001:
					Toast.makeText(BaseActivity.this, R.string.error_general, Toast.LENGTH_LONG).show();
					break;
					
				case 2002:
					Toast.makeText(BaseActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
					break;
					
				case 3001:
					builder.setMessage(getString(R.string.error_viewer_notfound));
					builder.create().show();
					break;
					
				case 3002:
					builder.setMessage(getString(R.string.error_viewer_notuptodate));
					builder.create().show();
					break;

				case 4001:
					Toast.makeText(BaseActivity.this, R.string.error_access_right, Toast.LENGTH_LONG).show();
					break;
					
				case 4002:
					Toast.makeText(BaseActivity.this, R.string.error_access_limit, Toast.LENGTH_LONG).show();
					break;
					
				case 4003:
					Toast.makeText(BaseActivity.this, R.string.error_offline_reading_first_time, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	
	
	// handle back key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by the first step that applies: close an open drawer, collapse an
		// expanded action button, close the inline panel, or ask before quitting on the first
		// activity. Anything else falls through to the default behavior.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuSetting != null && mDrawerLayout != null && mDrawerLayout.isDrawerOpen(menuSetting)) {
				mDrawerLayout.closeDrawer(menuSetting);
				return true;
			}
			// expandedThenCloseit() both closes the button and reports whether it was expanded, so
			// back is consumed only if something collapsed.
			if (findViewById(R.id.action_btn) != null && (findViewById(R.id.action_btn) instanceof MyActionButton)
					&& ((MyActionButton) findViewById(R.id.action_btn)).expandedThenCloseit()) {
				return true;
			}
			// Applies only in inline mode, where a visible panel is closed by toggling it.
			if (menuSetting != null && menuSetting.getVisibility() != View.GONE
					&& menuSetting.getVisibility() != View.INVISIBLE && mDrawerLayout == null) {
				menusetting(null);
				return true;
			}
			if (isFirstActivity) {
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.confirm_quit_title)
				.setMessage(R.string.confirm_quit)
				.setPositiveButton(R.string.button_agree,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								// The static pause record is cleared because statics outlive this
								// activity while the process stays alive, so the next launch
								// starts without a stale record.
								currentResumeActivity = null;
								isPaused = false;
								ignorePause = false;
								
								AdvertisementManager.getInstance().resetAppChecking();
								finish();
								// Set after finish() so the next bookstore list screen to start
								// becomes the first activity again.
								BaseActivity.isFirstBaseActivity = true;
							}
						})
				.setNegativeButton(R.string.button_cancel, null).show();
				
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	
	/* ### Call backs - URIHandler ### */
	@Override
	public void displayBookDetail(String bookId) {
		
	}
	
	
	/**
	 * These URIHandlerCallback methods are empty here. URIHandler.handleURI(uri, this) reaches the
	 * running subclass's override, and a screen that overrides none of them ignores that kind of
	 * link.
	 */
	@Override
	public void displayChannelDetail(String channelId) {
		
	}
	
	
	@Override
	public void displayCloudBook() {
		
	}
	
	
	@Override
	public void displayCollectionList(String collectionId) {
		
	}
	
	
	@Override
	public void displayMyBook() {
		
	}
	
	
	@Override
	public void displayNewsDetail(String newsId) {
		
	}
	
	
	@Override
	public void displaySearchBookList(String keyword) {
		
	}
	
	
	/**
	 * Thread that carries the redeem code into the anonymous run() in redeem(String).
	 */
	class RedeemThread extends Thread {
		String redeemCode;

		public RedeemThread(String redeemCode) {
			this.redeemCode = redeemCode;
		}
	}
	
	
	/**
	 * Each owned purchase is verified using the stored needPopup, and in-app items are consumed
	 * asynchronously while subscriptions are not. finishBilling runs once here if the inventory
	 * held any purchase.
	 */
	protected IabHelper.QueryInventoryFinishedListener mGotInventoryListener 	= new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(Constants.logTag, classTag + ": Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) {
				return;
			} 

			// Is it a failure?
			if (result.isFailure()) {
				// Subclasses learn of the failure through paymentError before the toast shows the
				// raw result.
				paymentError(true);
				
				Log.e(Constants.logTag, classTag + ": Failed to query inventory: " + result);
				Toast.makeText(BaseActivity.this, "Failed to query inventory: " + result, Toast.LENGTH_LONG).show();
				return;
			}
			Log.d(Constants.logTag, classTag + ": Query inventory was successful.");

			// Becomes true when the inventory holds at least one purchase. With none,
			// finishBilling is not called from this listener.
			boolean needInternalProcess = false;
			for (com.zenvator.billing.v3.Purchase purchase : inventory.getAllPurchases()) {
				BillingManager.getInstance().verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), needPopup);
				// consume in-app items
				if (purchase.getItemType().equals("inapp")) {
					iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
				needInternalProcess = true;
			} 
			
			if (needInternalProcess) {
				finishBilling();
			}
			
			Log.d(Constants.logTag, classTag + ": Initial inventory query finished; enabling main UI.");
		}
	};
	
	
	// hooks for subclasses
	public void finishBilling() {
		
	}
	
	
	/**
	 * Empty hook; every billing listener here passes true when a query, purchase or consumption
	 * fails.
	 */
	public void paymentError(boolean hasError) {
		
	}
	
	
	/**
	 * Only what 1000, posted by onResume, is handled. With the terms flag set, the terms screen
	 * opens only if at least one terms constant is non-empty, and otherwise nothing happens. With
	 * the flag clear, the usage alert is tried instead.
	 */
	Handler termsAndAgreementHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				if (Env.onceAgreeTermsShouldShow) {
					if ((Constants.ONCE_MUST_AGREE_ALLMAG_TERMS != null && Constants.ONCE_MUST_AGREE_ALLMAG_TERMS.length() > 0) 
							|| (Constants.ONCE_MUST_AGREE_OTHER_TERMS != null && Constants.ONCE_MUST_AGREE_OTHER_TERMS.length() > 0)) {
						Intent intent = new Intent(BaseActivity.this, OnceAgreeTerms.class);
						startActivity(intent);	
					}
				}
				else {
					// should check alarming usage
					User.tryAlertUsage(BaseActivity.this);
				}
				
				break;
			}
		}
	};
	
	
	// Callback for when a purchase is finished
    protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Success always verifies with a popup. For an in-app item, finishBilling runs here and
        // again when consumption ends in mConsumeFinishedListener, so a subclass's finishBilling
        // can run twice for one purchase.
        @Override
        public void onIabPurchaseFinished(IabResult result, com.zenvator.billing.v3.Purchase purchase) {
            Log.d(Constants.logTag, classTag + ": Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) {
            	return;
            }
            
            // Failure reports paymentError, shows the result and still calls finishBilling so
            // subclasses can end their purchase state.
            if (result.isFailure()) {
            	paymentError(true);
            	
            	Log.d(Constants.logTag, classTag + ": Error purchasing: " + result);
				Toast.makeText(BaseActivity.this, "Error purchasing: " + result, Toast.LENGTH_LONG).show();
                finishBilling();
                return;
            } else {
            	Log.d(Constants.logTag, classTag + ": Purchase successful.");
            	// Verification runs before consumption is started, so the purchase is checked
            	// before the in-app item is used up.
            	BillingManager.getInstance().verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), true);
                
                if (purchase.getItemType().equals("inapp")) {
                	iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                
                finishBilling();
            }
        }
    };
    
    
	// Called when consumption is complete
	protected IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Every consumption result ends in finishBilling; a failure also calls paymentError and
		// shows the result.
		@Override
		public void onConsumeFinished(com.zenvator.billing.v3.Purchase purchase, IabResult result) {
			Log.d(Constants.logTag, classTag + ": Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (iabHelper == null)
				return;

			if (result.isSuccess()) {
				Log.d(Constants.logTag, classTag + ": Consumption successful. Provisioning.");
			} else {
				paymentError(true);
				
				Log.v(Constants.logTag, classTag + ": Error while consuming: " + result);
				Toast.makeText(BaseActivity.this,"Error while consuming: " + result, Toast.LENGTH_LONG).show();
			}

			Log.d(Constants.logTag, classTag + ": End consumption flow.");
			finishBilling();
		}
	};
}
