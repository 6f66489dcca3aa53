/*
 * Runs the reader screen for the current book: it shows pages in a fragment pager, or a per-page
 * list in portrait single-page mode, keeps the current page in shared preferences under the book
 * ID, and handles menus, the preview strip, page jumps and rich media that pages trigger. onCreate
 * restores the saved page and wires the views, then loadPages builds fragments and posts them to
 * updateUIHandler, which swaps them into pageList and scrolls the pager. When the pager settles on
 * a page, onPageSelected updates the shared `page` field and pageChangedAction refreshes
 * everything that depends on it. Converting between page numbers and pager positions depends on
 * Env.s_flipmode, Env.s_display and the screen orientation. Background threads only post messages,
 * so all view changes run on the main thread.
 */
package com.zenvator.imgviewer.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.fragments.DoublePageFragment;
import com.zenvator.imgviewer.fragments.PageCallback;
import com.zenvator.imgviewer.fragments.PageFragment;
import com.zenvator.imgviewer.fragments.SinglePageFragment;
import com.zenvator.imgviewer.fragments.page.BasePage;
import com.zenvator.imgviewer.reader.adapter.PreviewListAdapter;
import com.zenvator.imgviewer.reader.adapter.ShareDocking;
import com.zenvator.imgviewer.reader.adapter.ViewPagerListAdapter;
import com.zenvator.imgviewer.unit.AudioPlayer;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.Device;
import com.zenvator.imgviewer.unit.RichMedia;
import com.zenvator.imgviewer.utilities.Encryptors;
import com.zenvator.imgviewer.utilities.ViewHandler;
import com.zenvator.imgviewer.view.CustomViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Page fragments report taps and rich-media triggers back through PageCallback. The shared
 * AudioPlayer reports the end of playback through AudioPlayerCallback, so the page and the music
 * controller can be reset.
 */
public class BookViewer extends FragmentActivity implements PageCallback, AudioPlayer.AudioPlayerCallback {
	
	/**
	 * TOCResult is the request code for both table-of-contents screens, and SettingResult is the
	 * one for the settings screen. onActivityResult branches on these codes together with
	 * bookmarkResult.
	 */
	public static final int TOCResult = 1;
	public static final int SettingResult = 2;
	public static final int bookmarkResult = 1122;
	
	static final String classTag = "BookViewer";
	/**
	 * File name, resolved through book.getAudioPath, that decrypted background music is written
	 * to. Each decryption reuses and overwrites the same file.
	 */
	private static String bufferAudioName = "buffering.dat";
	
	/**
	 * Static, so it survives recreation of the activity. It maps each book ID to the time onResume
	 * last added a view count for that book.
	 */
	private static Map<String, Date> lastOpenDate = new HashMap<String, Date>();

	/**
	 * Static menu and preview visibility flags. onCreate compares them with the freshly inflated
	 * layout and toggles the views to match, so a recreated screen looks the same as before.
	 */
	private static boolean menuVisible = true;	
	private static boolean quickMenuVisible = true;
	/**
	 * Set while the audio is being decrypted into the buffer file. A bgm trigger that arrives
	 * while it is set is ignored.
	 */
	private static boolean decryptingBuffer;
	VideoView mVideoView;
	Thread startUpdatePlayTimeThread;
	View musicControllerLayout;
	AlertDialog currentPlayingPlayerController;
	RichMedia tempPendingRM;
	AlertDialog tempPlayingPlayerController;

	Book book;
	PreviewListAdapter previewListAdapter = null;
	
	Gallery preview;
	TextView pageNum;
	TextView indicatorText;
	TextView quickMenu;
	ShareDocking outerShareDocking;
	ShareDocking innerShareDocking;
	LinearLayout textMode;
	int page;
	MediaPlayer mp;
	AudioPlayer player;
	/**
	 * Set before a rebuild caused by a configuration change. The next onPageSelected then keeps
	 * the saved page instead of taking a page from the rebuilt pager's position. It is cleared
	 * after one use.
	 */
	boolean ignoreOnPageSelectedOnce = false;
	boolean playingBeforePause = false;
	boolean isRotationChanged = false;
	boolean displaySinglePage = false;
	
	List<PageFragment> pageList = new ArrayList<PageFragment>();
	MainPageFragmentAdapter pageAdapter;
	CustomViewPager viewPager;

	ListView viewPagerList;
	ViewPagerListAdapter listViewPageAdapter;
	
	/**
	 * Highlights the current page in the preview gallery. When Env.s_flipmode is 1 the gallery
	 * runs in reverse, so with 10 pages and page 3 the index becomes 10 - 3 + 1 = 8, which is
	 * gallery position 7.
	 */
	Handler previewListHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			int selectedIndex = page;
			if (Env.s_flipmode == 1) {
				selectedIndex = book.getPages() - selectedIndex + 1;
			}
			preview.setSelection(selectedIndex - 1);	
			// The gallery selection is still set above; only the highlight needs the adapter,
			// which exists only when the book has previews.
			if (previewListAdapter == null) return;
			previewListAdapter.selectedIndex = selectedIndex - 1;
			previewListAdapter.notifyDataSetChanged();
		}
		
	};
	
	/**
	 * onCreateOptionsMenu toggles the menu, so this message hides it when it is currently shown.
	 */
	Handler hideMenuHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			BookViewer.this.onCreateOptionsMenu(null);
		}
		
	};
	
	/**
	 * Time of the last interaction. Page changes, menu toggles and touches on the preview all
	 * refresh it, and the auto-hide thread measures idle time from it.
	 */
	long lastTouchTime = new Date().getTime();
	
	/**
	 * Checks once a second. It never touches views itself; it only posts to hideMenuHandler, which
	 * runs on the main thread.
	 */
	Thread checkHideMenuThread = new Thread() {
		
		@Override
		public void run() {
			
			while (true) {
				
				// The menu is hidden after more than 4000 ms without interaction, and only while
				// the flag says it is visible.
				if (new Date().getTime() - lastTouchTime > 4000 && menuVisible) {
					hideMenuHandler.sendEmptyMessage(1000);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// onDestroy interrupts this thread, which is the only way the loop ends. Any
					// other exception during the sleep is ignored.
					Log.v("ImageViewer", classTag + " : checkHideMenuThread Interrupted!");
					return;
				} catch (Exception e) {
				}
			}
			
		}
		
	};
	
	/**
	 * Refreshes the page, network and clock indicator, then schedules itself again 5 s later.
	 * onCreate starts the loop 1 s after launch, and onDestroy removes the pending message to stop
	 * it.
	 */
	Handler updateIndicatorHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			updateCurrentIndicator();
			updateIndicatorHandler.sendEmptyMessageDelayed(1000, 5000);
		}
		
	};
	
	/**
	 * UI updates are posted here so that they run on the main thread after the current call
	 * returns. 1000 swaps in a freshly built fragment list and then scrolls to the saved page.
	 * 1001 moves the pager to a zero-based item. 1002 scrolls the portrait page list to the saved
	 * page.
	 */
	Handler updateUIHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			// clearData must run before pageList.clear(), because the adapter holds this same list
			// object. Clearing the list first would leave the old fragments attached to the
			// fragment manager.
			case 1000 : 
				pageAdapter.clearData();
				pageList.clear();
				@SuppressWarnings("unchecked")
				List<PageFragment> fragments = (List<PageFragment>) msg.obj;
				pageList.addAll(fragments);
				// getItemPosition returns POSITION_NONE, so this makes the pager drop every
				// current item and request the new fragments.
				pageAdapter.notifyDataSetChanged();
				viewPager.invalidate();
				// page is a page number, not a pager position; scrollToPage converts it and posts
				// message 1001.
				scrollToPage(page);
				break;
			case 1001 :
				int position = msg.arg1;
				viewPager.setCurrentItem(position);
				break;
			case 1002 :
				// The list has one row per page, so the saved page is row page - 1. No pager
				// rebuild follows, so the flag set for one is cleared here.
				ignoreOnPageSelectedOnce = false;
				viewPagerList.setSelection(page - 1);
				break;
			}
			
		}
		
	};
	
	/**
	 * Shows position/duration on the music controller and sets the seek bar as a percentage. For
	 * example, 30000 ms of 120000 ms gives progress 25. If anything throws, the ticking thread is
	 * interrupted and the reference to it is dropped.
	 */
	Handler startUpdatePlayTimeHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try {
				if (musicControllerLayout != null) {
					((TextView)musicControllerLayout.findViewById(R.id.time_text)).setText(AudioPlayer.sharedInstance().getFormattedCurrentPosition() + "/" + AudioPlayer.sharedInstance().getFormattedDuration());
					((SeekBar)musicControllerLayout.findViewById(R.id.time_seek_bar)).setProgress((int)((float)AudioPlayer.sharedInstance().getCurrentPosition() / (float)(AudioPlayer.sharedInstance().getDuration() * 1.0f) * 100));
				}
			} catch(Exception e) {
				Log.e("ImageViewer", classTag + e.getMessage(), e);
				if (startUpdatePlayTimeThread != null) startUpdatePlayTimeThread.interrupt();
				if (startUpdatePlayTimeThread != null) startUpdatePlayTimeThread = null;
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature has to be requested before setContentView. The tablet check then picks
		// the larger layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	Log.v("ImageViewer", classTag + ": onCreate");
    	if (Device.isTablet(BookViewer.this)) setContentView(R.layout.imgviewer_bookviewer);
    	else setContentView(R.layout.imgviewer_bookviewer_small);
    	SharedPreferences spf = getSharedPreferences("24reader", Context.MODE_PRIVATE);
    	
    	book = Book.getInstance();
    	
    	// The saved position is stored under "<bookID>_currentpage" and defaults to page 1 for a
    	// book opened for the first time.
    	page = spf.getInt(book.getBookID() + "_currentpage", 1);
    	// The adapter receives pageList itself, so the fragment list that updateUIHandler fills is
    	// the same one the pager reads.
    	pageAdapter = new MainPageFragmentAdapter(getSupportFragmentManager(), pageList);
    	
    	preview = (Gallery)findViewById(R.id.viewer_preview);
    	
    	quickMenu = (TextView)findViewById(R.id.viewer_quickMenu);
    	textMode = (LinearLayout)findViewById(R.id.viewer_textMode2);
    	pageNum = (TextView)findViewById(R.id.viewer_pageNum);
    	viewPagerList = (ListView)findViewById(R.id.viewpager_listview);
    	viewPagerList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});

    	viewPager = (CustomViewPager)findViewById(R.id.viewpager);
    	viewPager.setAdapter(pageAdapter);
    	viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
 
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
			@Override
			public void onPageSelected(int index) {
				
				if (!ignoreOnPageSelectedOnce) {
					page = realPageFromPagerNum(index + 1);
					SharedPreferences spf = getSharedPreferences("24reader", Context.MODE_PRIVATE);
					spf.edit().putInt(book.getBookID() + "_currentpage", page).commit();
				}
				ignoreOnPageSelectedOnce = false;
				pageChangedAction();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				Log.v("ImageViewer", "");
			}    		
    		
    	});
    	// Keeps one fragment on each side of the visible one attached.
    	viewPager.setOffscreenPageLimit(1);
    	
    	indicatorText = (TextView)findViewById(R.id.viewer_indicator_text);
    	
    	outerShareDocking = (ShareDocking) findViewById(R.id.outer_sharedocking);
    	innerShareDocking = (ShareDocking) findViewById(R.id.inner_sharedocking);
    	
    	// Both docking pins start from the same stored "sharedocking" preference.
    	outerShareDocking.getShareDockingPin().setChecked(getSharedPreferences("24reader", Context.MODE_PRIVATE).getBoolean("sharedocking", false));
    	innerShareDocking.getShareDockingPin().setChecked(getSharedPreferences("24reader", Context.MODE_PRIVATE).getBoolean("sharedocking", false));    	
    	
    	// When the outer pin changes, the inner pin is mirrored and the preference is saved only
    	// if the two differ. The mirrored change then finds them equal, so the two listeners do
    	// not call each other in a loop. Unchecking the outer pin also hides the outer docking.
    	outerShareDocking.getShareDockingPin().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (innerShareDocking.getShareDockingPin().isChecked() != isChecked) {
					innerShareDocking.getShareDockingPin().setChecked(isChecked);
					getSharedPreferences("24reader", Context.MODE_PRIVATE).edit().putBoolean("sharedocking", isChecked).commit();
				}
				if (!isChecked) outerShareDocking.setVisibility(View.GONE);
			}
		});
    	
    	innerShareDocking.getShareDockingPin().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (outerShareDocking.getShareDockingPin().isChecked() != isChecked) {
					outerShareDocking.getShareDockingPin().setChecked(isChecked);
					getSharedPreferences("24reader", Context.MODE_PRIVATE).edit().putBoolean("sharedocking", isChecked).commit();
				}
			}
		});

    	// Each visibility is toggled at most once, so the menu and preview end up matching the
    	// static flags.
    	RelativeLayout menuLayout = (RelativeLayout)findViewById(R.id.viewer_menu);
		if (menuLayout.getVisibility() != View.VISIBLE && menuVisible) {
			onCreateOptionsMenu(null);
		} else if (menuLayout.getVisibility() == View.VISIBLE && !menuVisible) {
			onCreateOptionsMenu(null);
		}
		
    	if (preview.getVisibility() != View.VISIBLE && quickMenuVisible) {
    		quickMenu(null);
    	} else if (preview.getVisibility() == View.VISIBLE && !quickMenuVisible) {
    		quickMenu(null);
    	}
    	
    	// Without a book callback every button stays visible. With one, each feature it declines
    	// hides its button or the docking bars.
    	if (Book.getInstance().callback != null) {
			if (!Book.getInstance().callback.canShare()) ((TextView)findViewById(R.id.viewer_share)).setVisibility(View.GONE);
			if (!Book.getInstance().callback.canShowBookInfo()) ((TextView)findViewById(R.id.viewer_info)).setVisibility(View.GONE);
			if (!Book.getInstance().callback.canShowBookmark()) ((TextView)findViewById(R.id.viewer_bookmark)).setVisibility(View.GONE);
			if (!Book.getInstance().callback.shouldDisplayShareDocking()) {
				outerShareDocking.setVisibility(View.GONE);
				innerShareDocking.setVisibility(View.GONE);
			}
		}
    	
    	LinearLayout menuLayoutSmall = (LinearLayout)findViewById(R.id.viewer_mode);
    	RelativeLayout menuLayoutSmall2 = (RelativeLayout)findViewById(R.id.viewer_controller);
    	// Both control bars consume every touch, so taps on them do not reach the pages
    	// underneath.
    	menuLayoutSmall.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
    	
    	menuLayoutSmall2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
    	
    	// For the light colour scheme, the four controller icons are swapped for their "_b"
    	// variants; one Drawable variable is reused for each.
    	if (Book.getInstance().callback != null && !Book.getInstance().callback.isDeepColor()) { 
    		menuLayoutSmall2.setBackgroundColor(getResources().getColor(R.color.black00));
	    	
    		TextView bookmark = (TextView) findViewById(R.id.viewer_bookmark);
	    	TextView info = (TextView) findViewById(R.id.viewer_info);
	    	TextView share = (TextView) findViewById(R.id.viewer_share);
	    	TextView settings = (TextView) findViewById(R.id.viewer_settings);
	    	Drawable bookmark_bg = getResources().getDrawable(R.drawable.viewer_controller_bookmark_b);
	    	bookmark.setCompoundDrawablesWithIntrinsicBounds(bookmark_bg, null, null, null);
	    	bookmark_bg = getResources().getDrawable(R.drawable.viewer_controller_settings_b);
	    	settings.setCompoundDrawablesWithIntrinsicBounds(bookmark_bg, null, null, null);
	    	bookmark_bg = getResources().getDrawable(R.drawable.viewer_controller_share_b);
	    	share.setCompoundDrawablesWithIntrinsicBounds(bookmark_bg, null, null, null);
	    	bookmark_bg = getResources().getDrawable(R.drawable.viewer_controller_info_b);
	    	info.setCompoundDrawablesWithIntrinsicBounds(bookmark_bg, null, null, null);
    	}
    	
		// The opening message is HTML shown in a WebView inside a dialog. Its OK button only
		// dismisses the dialog.
		if (book.getOpenMsg() != null && book.getOpenMsg().length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(getBaseContext());
			View innerView = inflater.inflate(R.layout.open_close_msg, null);
			WebView open_msg = (WebView)innerView.findViewById(R.id.terms_webview);
			open_msg.getSettings().setJavaScriptEnabled(true);
			open_msg.getSettings().setSupportZoom(false);
			open_msg.getSettings().setBuiltInZoomControls(false);
			open_msg.loadDataWithBaseURL(null, book.getOpenMsg(), "text/html", "UTF-8", null);
			builder.setView(innerView);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		if (Book.getInstance().callback != null && Book.getInstance().callback.getViewerLogoResID() != 0) {
			ImageView logo = (ImageView)findViewById(R.id.viewer_logo);
			logo.setImageResource(Book.getInstance().callback.getViewerLogoResID());
		}
		
		// This MediaPlayer serves only "sfx" effects. onDestroy releases it.
		mp = new MediaPlayer();
		
		player = AudioPlayer.sharedInstance();
		mVideoView = new VideoView(this);
		setVideoDisplay(false);
		// The shared player keeps playing across activities. It is resumed only if it still holds
		// this same Book instance and is really playing, and only then rebound to this activity.
		if (player.getBook() == book && player.isRealPlaying()) player.resume();
		player.setBook(book);
		player.setCallback(this);
		
		// Order: apply the orientation lock, start the indicator loop and the idle thread, then
		// fill the preview and build the pages.
		setScreenOrientation();
		updateIndicatorHandler.sendEmptyMessageDelayed(1000, 1000);
		checkHideMenuThread.start();
		loadDocumentPreview();
		loadPages();
	}
	
	/**
	 * Runs after each pager selection. It resets the idle timer, refreshes the indicator and
	 * preview highlight, and counts a view. It also updates the bookmark icon, shows the page and
	 * starts its preloaded media, then saves the page and orientation.
	 */
	public void pageChangedAction() {
		
		lastTouchTime = new Date().getTime();
		updateCurrentIndicator();
		previewListHandler.sendEmptyMessage(1000);
		
		if (Book.getInstance().callback != null) Book.getInstance().callback.viewStatAddCount(book.getBookID());

		TextView bookmark = (TextView)findViewById(R.id.viewer_bookmark);
		if (Book.getInstance().callback != null && Book.getInstance().callback.isBookmarked(this, book.getBookID(), page)) {
			bookmark.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.viewer_controller_bookmarked), null, null, null);
		} else {
			boolean deepColor = true;
			if (Book.getInstance().callback != null && !Book.getInstance().callback.isDeepColor()) deepColor = false;
			if (deepColor)
				bookmark.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.viewer_controller_bookmark), null, null, null);
			else
				bookmark.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.viewer_controller_bookmark_b), null, null, null);
				
		}
		
		// pageList must already hold the fragment for page, because the lookup goes through
		// pagerNumFromRealPage(page) - 1.
		PageFragment currentPageFragment = getCurrentPageFragment();
		currentPageFragment.getPage().displayPage();
		currentPageFragment.getPage().playPreLoadRichMedia(player);
		
		// Saved orientation: with Env.s_rotate 0 it is the current screen orientation, with 1 it
		// is 2 (the value of Configuration.ORIENTATION_LANDSCAPE), and otherwise it stays 1
		// (ORIENTATION_PORTRAIT).
		int currentOrientation = 1;
		if (Env.s_rotate == 0) {
			currentOrientation = ViewHandler.getscrOrientation(this);
		} else if (Env.s_rotate == 1) {
			currentOrientation = 2;
		}
		
		getSharedPreferences("24reader", Context.MODE_PRIVATE).edit().putInt(book.getBookID() + "_currentpage", page).commit();
		getSharedPreferences("24reader", Context.MODE_PRIVATE).edit().putInt(book.getBookID() + "_orientation", currentOrientation).commit();
		Log.v("ImageViewer", "[loadPage()] : save = currentOrientation : " + currentOrientation + ", real page: " + page);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.v("ImageViewer", classTag + ": onStart");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v("ImageViewer", classTag + ": onPause");
	}
	
	/**
	 * On each resume the statistics are sent, reset and restarted for this book. A new view is
	 * counted only if this book has no recorded open time or the callback's interval has passed.
	 * For example, with an interval of 600000 ms an open 5 minutes earlier adds no count.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.v("ImageViewer", classTag + ": onResume");
		
		if (Book.getInstance().callback != null) Book.getInstance().callback.viewStatSendCounts();
		if (Book.getInstance().callback != null) Book.getInstance().callback.viewStatResetCurrentBookStatistic(book.getBookID());
		if (Book.getInstance().callback != null) Book.getInstance().callback.viewStatStartBookStatisic(book.getBookID());
		
		Date lastOpenDateDate = lastOpenDate.get(book.getBookID());
		if (Book.getInstance().callback != null &&
				(
					lastOpenDateDate == null || new Date().getTime() - lastOpenDateDate.getTime() > Book.getInstance().callback.viewStatCountInterval()
				)
			) {
			if (Book.getInstance().callback != null) Book.getInstance().callback.viewStatAddCount(book.getBookID());
			lastOpenDate.put(book.getBookID(), new Date());
		}
		
		// Rebuilds the pages using the current orientation and display settings.
		loadPages();
	}
	
	/**
	 * With a closing message, the real finish is deferred to the dialog's OK button through
	 * BookViewer.super.finish(). Calling this.finish() there would show the dialog again.
	 */
	@Override
	public void finish() {
		if (book.getCloseMsg() != null && book.getCloseMsg().length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(getBaseContext());
			View innerView = inflater.inflate(R.layout.open_close_msg, null);
			WebView close_msg = (WebView)innerView.findViewById(R.id.terms_webview);
			close_msg.getSettings().setJavaScriptEnabled(true);
			close_msg.getSettings().setSupportZoom(false);
			close_msg.getSettings().setBuiltInZoomControls(false);
			close_msg.loadDataWithBaseURL(null, book.getCloseMsg(), "text/html", "UTF-8", null);
			builder.setView(innerView);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {
					BookViewer.super.finish();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			super.finish();
		}
		
	}

	@Override
	public void onDestroy() {
		// Stops the indicator loop and the auto-hide thread, and frees the effects player. The
		// shared AudioPlayer is left as it is.
		updateIndicatorHandler.removeMessages(1000);
		checkHideMenuThread.interrupt();
		if (mp != null) mp.release();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("ImageViewer", classTag + ": onConfigurationChanged");
		// The activity is kept through this change, so the pager is rebuilt here. The flag keeps
		// the saved page from being replaced by whatever position the rebuilt pager selects first.
		ignoreOnPageSelectedOnce = true;
		loadPages();
	}
	
	/**
	 * Toggles the custom menu layout rather than filling a system menu. Returning false keeps the
	 * system options menu from showing. Page taps and the idle thread also call it with a null
	 * menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		RelativeLayout menuLayout = (RelativeLayout)findViewById(R.id.viewer_menu);
		
		if (menuLayout.getVisibility() == View.GONE) {
			menuLayout.setVisibility(View.VISIBLE);
			menuVisible = true;
			// The outer share docking shows only while the menu is hidden. It appears only when
			// its pin is checked and the callback allows docking.
			outerShareDocking.setVisibility(View.GONE);
		} else {
			menuLayout.setVisibility(View.GONE);
			menuVisible = false;
			if (outerShareDocking.getShareDockingPin().isChecked() && Book.getInstance().callback != null && Book.getInstance().callback.shouldDisplayShareDocking()) outerShareDocking.setVisibility(View.VISIBLE);
		}
		lastTouchTime = new Date().getTime();
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ImageViewer", "onActivityResult");
		if(requestCode == TOCResult) {
			
			if(resultCode == RESULT_OK) {
				
				// Table-of-contents screens return a single-page number in the "page" extra. In
				// two-page mode it is converted to a spread number before scrolling.
				int selectedPage = data.getIntExtra("page", page);
				
				if (wannaTwoPage()) {
					selectedPage = book.singleToDoublePage(selectedPage);
				}
				
				scrollToPage(selectedPage);
			}
		} else if (requestCode == SettingResult) {
			
			if(resultCode == RESULT_OK) {
				// "settings0" tells whether the orientation lock must be applied again. The
				// preview and pages are always rebuilt so that flip direction and display mode
				// take effect.
				boolean reloadRotation = data.getBooleanExtra("settings0", false);
				data.getBooleanExtra("settings1", false);
				
				if (reloadRotation) {
					setScreenOrientation();
				}
				
				loadDocumentPreview();
				loadPages();
				
			}
			
		} else if (requestCode == bookmarkResult) {
			if(resultCode == RESULT_OK) {
				
				if (data.getBooleanExtra("addedBookmark", false)) 
					Toast.makeText(BookViewer.this, R.string.already_added_bookmark, Toast.LENGTH_SHORT).show();
				else if (data.getBooleanExtra("editBookmark", false))
					Toast.makeText(BookViewer.this, R.string.already_editeded_bookmark, Toast.LENGTH_SHORT).show();
			}
			// The bookmark icon is refreshed after the bookmark screen returns. In two-page mode
			// page is turned back into a single page number before the isBookmarked lookup.
			TextView bookmark = (TextView)findViewById(R.id.viewer_bookmark);
			int currentpage = page;
			if (wannaTwoPage()) {
				currentpage = book.doublePageToSingle(page);
			}
			if (Book.getInstance().callback != null && Book.getInstance().callback.isBookmarked(this, book.getBookID(), currentpage))
				bookmark.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(R.drawable.viewer_controller_bookmarked), null, null, null);
			else {
				boolean deepColor = true;
				if (Book.getInstance().callback != null && !Book.getInstance().callback.isDeepColor()) deepColor = false;
				if (deepColor)
					bookmark.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.viewer_controller_bookmark), null, null, null);
				else
					bookmark.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.viewer_controller_bookmark_b), null, null, null);
			}
			
		}
		
	}
	
	/**
	 * Env.s_rotate 0 leaves the orientation free, 1 locks it to landscape, and any other value
	 * locks it to portrait.
	 */
	public void setScreenOrientation() {
		
		if (Env.s_rotate == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if (Env.s_rotate == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	}
	
	/**
	 * When embedded, the video view swallows touches, and on completion it seeks to the end and
	 * removes itself from its RelativeLayout parent. Otherwise, each finger-up toggles pause and
	 * play, and play resumes from the current position.
	 */
	public void setVideoDisplay(final boolean embedded) {
		if (embedded) {
	    	mVideoView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {		
					return true;
				}
			});
	    	
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		
				@Override
				public void onCompletion(MediaPlayer mp) {
		        	RelativeLayout layout = (RelativeLayout)mVideoView.getParent();
		        	mVideoView.seekTo(mVideoView.getDuration());
					if (layout != null) layout.removeView(mVideoView);
				}
				
			});
			
		} else {
	    	mVideoView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {	
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (mVideoView.isPlaying()) {
							mVideoView.pause();
						} else {
							int i = mVideoView.getCurrentPosition();
							mVideoView.seekTo(i);
							mVideoView.start();
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * Builds the preview adapter once, but sets the direction on every call so a change to
	 * Env.s_flipmode takes effect. Without previews, the quick-menu button and the gallery are
	 * hidden.
	 */
	private void loadDocumentPreview() {
		Log.v("ImageViewer", classTag + ": loadDocumentPreview()");
		if (book.havePreview()) {
	    	if (previewListAdapter == null) previewListAdapter = new PreviewListAdapter(this, book);
	    	previewListAdapter.setFromRightToLeft(Env.s_flipmode == 1);
    		preview.setAdapter(previewListAdapter);
    		preview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			@Override
    			public void onItemClick(AdapterView<?> arg0, View v, int pos,
    					long id) {
    				// Turns a gallery position into a page. With Env.s_flipmode 0, position 0 is
    				// page 1. With 1 the order is reversed, so with 20 pages position 0 is page
    				// 20. In two-page mode the page is then converted to a spread number.
    				int selectedPage = 0;
    				if (Env.s_flipmode == 0) {
    					selectedPage = pos + 1;
    				} else {
    					selectedPage = book.totalPage - pos;
    				}
    				
    				if (wannaTwoPage()) {
    					selectedPage = book.singleToDoublePage(selectedPage);
    				}
    				
    				scrollToPage(selectedPage);
    				
    			}
    		});
    		preview.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					lastTouchTime = new Date().getTime();
					return false;
				}
			});
    	} else {
    		quickMenu.setVisibility(View.GONE);
    		preview.setVisibility(View.INVISIBLE);
    	}
    	
    	// In two-page mode page holds a spread number, so it is turned back into a single page to
    	// find the gallery index.
    	if (wannaTwoPage()) {
    		int realSingle = book.doublePageToSingle(page);
    		preview.setSelection(realSingle - 1);
    		if (previewListAdapter != null) previewListAdapter.selectedIndex = realSingle - 1;
    	} else {
    		preview.setSelection(page - 1);
    		if (previewListAdapter != null) previewListAdapter.selectedIndex = page - 1;
    	}
	}
	
	/**
	 * Builds the page label from page titles. A two-page spread shows both titles, such as
	 * "4-5/20" when the titles are 4 and 5 and the last title is 20; a single page shows one
	 * title.
	 */
	public void updateCurrentIndicator() {
		int realPage = page;
		String pageIndicator = "";
		if (isDoublePage(realPage)) {
			String pageTitle1 = book.getPageTitle(book.getLeftPage(realPage, Env.s_flipmode));
			String pageTitle2 = book.getPageTitle(book.getRightPage(realPage, Env.s_flipmode));
			pageIndicator = pageTitle1 + "-" + pageTitle2;
		} else {
			pageIndicator = book.getPageTitle(realPage);
		}
		pageIndicator += "/" + book.getMaxPageTitle();
		updateIndicator(pageIndicator);
	}
	
	/**
	 * Adds a network label and the time to the page label. The loop stops at the first connected
	 * Wi-Fi or mobile entry, so which label appears depends on which of the two comes first in the
	 * array.
	 */
	public void updateIndicator(String pageIndicator) {
		if (indicatorText != null) {
			String displayText = getString(R.string.viewer_pagenum) + pageIndicator;
			
			boolean isWifiConnected = false;
			boolean isMobileConnected = false;
			
			NetworkInfo[] allNetWokInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
			
			for (NetworkInfo each : allNetWokInfo) {
				if (each.getType() == ConnectivityManager.TYPE_WIFI) {
					if (each.isConnected()) {
						isWifiConnected = true;
						break;
					}
				} else if (each.getType() == ConnectivityManager.TYPE_MOBILE) {
					if (each.isConnected()) {
						isMobileConnected = true;
						break;
					}
				}
			}
			
			if (isWifiConnected) {
				displayText += "  WIFI";
			} else if (isMobileConnected){
				displayText += "  MOBILE";
			}
			
			// Locale.US with "HH:mm" gives a 24-hour clock with Western digits whatever the device
			// locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
			String timeString = dateFormat.format(new Date());
			displayText += "  " + timeString;
			indicatorText.setText(displayText);
		}
	}
	
	/**
	 * page is raised to at least 1 first. Portrait single-page mode uses the list view, with one
	 * row per page. Every other case builds fragments for the pager and posts them as message
	 * 1000, so the swap runs on the main thread after the current call returns.
	 */
	public void loadPages() {
		if (page <= 0) {
			page = 1;
		}
		
		if (isHorizontal() && !wannaTwoPage()) {
			viewPagerList.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
			listViewPageAdapter = new ViewPagerListAdapter(this, this, book.totalPage);
			viewPagerList.setAdapter(listViewPageAdapter);
			
			// Message 1002 clears the ignore flag itself, since no pager rebuild will follow.
			updateUIHandler.sendEmptyMessage(1002);
			return;
		}
		
		viewPagerList.setAdapter(null);
		viewPagerList.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		
		List<PageFragment> fragments = new ArrayList<PageFragment>();
		
		// Landscape always shows one page per pager position. Each position is mapped through
		// realPageFromPagerNum, so flip order is handled by the mapping rather than by reversing
		// the list.
		if (ViewHandler.getscrOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
			for (int i = 1; i <= book.getPages(); i++) {
				int realPage = realPageFromPagerNum(i);
				SinglePageFragment frag = new SinglePageFragment(realPage, this, this);
				fragments.add(frag);
			}
		} else {
			int lastRealPage = 0;
			// Walks the single pages in order. A page that belongs to a spread produces a
			// DoublePageFragment with its left and right pages.
			for (int i = 1; i <= book.getPages(); i++) {
				int realPageNum = i;
				if (wannaTwoPage()) {
					realPageNum = book.singleToDoublePage(i);
				}	
				
				// Pages merged into the same spread are added only once
				if (lastRealPage == realPageNum) {
					continue;
				}
											
				if (isDoublePage(i)) {							
					DoublePageFragment frag = new DoublePageFragment(book.getLeftPage(i, Env.s_flipmode), book.getRightPage(i, Env.s_flipmode), this, this);
					fragments.add(frag);
				} else {
					SinglePageFragment frag = new SinglePageFragment(i, this, this);
					fragments.add(frag);
				}
				
				lastRealPage = realPageNum;
			}
			
			// With Env.s_flipmode 1 the list is reversed, so pager position 0 holds the last page
			// or spread and reading runs right to left.
			if (Env.s_flipmode == 1) {
				Collections.reverse(fragments);
			}
		}
		
		Message msg = new Message();
		msg.what = 1000;
		msg.obj = fragments;
		updateUIHandler.sendMessage(msg);
	}

	/**
	 * True when ViewHandler reports a portrait screen.
	 */
	private boolean isHorizontal() {
		return ViewHandler.getscrOrientation(this) == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Two-page mode requires a portrait screen and Env.s_display set to 1.
	 */
	private boolean wannaTwoPage() {
		return isHorizontal() && Env.s_display == 1;
	}

	/**
	 * Landscape never pairs pages. Otherwise page i forms a spread only when the book has a second
	 * page for it and two-page mode is on.
	 */
	private boolean isDoublePage(int i) {
		if (ViewHandler.getscrOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		}
		else {
			return book.haveTwoPage(i) && wannaTwoPage();
		}
	}
	
	/**
	 * Gives the 1-based pager number for a page. With Env.s_flipmode 1 the number is mirrored
	 * against the total count of spreads or pages; for example, 10 pages and page 3 gives 10 - 3 +
	 * 1 = 8. With 0, a page that belongs to a spread is turned into its spread number.
	 */
	public int pagerNumFromRealPage(int pageNum) {
		if (Env.s_flipmode == 1) {
			if (wannaTwoPage()) {
				pageNum = book.singleToDoublePage(book.totalPage) - pageNum + 1;
			} else {
				pageNum = book.totalPage - pageNum + 1;
			}
		} else {
			if (isDoublePage(pageNum)) {
				pageNum = book.singleToDoublePage(pageNum);
			}
		}
		return pageNum;
	}
	
	/**
	 * Reverse of pagerNumFromRealPage. The mirror formula is its own inverse, so 8 maps back to 3
	 * with 10 pages. With Env.s_flipmode 0, a spread number is turned back into a single page.
	 */
	public int realPageFromPagerNum(int pageNum) {
		if (Env.s_flipmode == 1) {
			if (wannaTwoPage()) {
				pageNum = book.singleToDoublePage(book.totalPage) - pageNum + 1;
			} else {
				pageNum = book.totalPage - pageNum + 1;
			}
		} else {
			if (isDoublePage(pageNum)) {
				pageNum = book.doublePageToSingle(pageNum);
			}
		}
		return pageNum;
	}
	
	/**
	 * Only moves the pager. page itself is updated by onPageSelected once the pager settles, and
	 * the 1-based pager number becomes a zero-based item.
	 */
	public void scrollToPage(int page) {
		int viewPagerCurrentItem = pagerNumFromRealPage(page) - 1;
		Message msg = new Message();
		msg.what = 1001;
		msg.arg1 = viewPagerCurrentItem;
		updateUIHandler.sendMessage(msg);
	}

	/**
	 * A tap on any single page or spread toggles the menu.
	 */
	@Override
	public void PageCallbackDidClick(int pageIndex) {
		onCreateOptionsMenu(null);
	}

	@Override
	public void PageCallbackDoublePageDidClick(int leftPageIndex,
			int rightPageIndex) {
		onCreateOptionsMenu(null);
	}

	/**
	 * Rebuilds the text-mode buttons for the current page, one for each "text" rich media item.
	 * Each button triggers its item on the page fragment that was current when the buttons were
	 * built.
	 */
	@Override
	public void PageCallbackUpdateTextMode(List<RichMedia> listRM) {
		final PageFragment currentPageFragment = getCurrentPageFragment();
		textMode.removeAllViews();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(5, 0, 0, 0);
		for (final RichMedia rm : listRM) {
			if (rm.mediaType.equals("text")) {
				Button button = new Button(BookViewer.this);
				button.setText(R.string.viewer_textMode);
				button.setTextColor(getResources().getColor(R.color.black00));
				button.setBackgroundResource(R.drawable.viewer_mode);
				button.setPadding(5, 0, 5, 0);
				button.setTag(rm);
				if (Device.isLargeScreen()) button.setTextSize(30);
				
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						PageCallbackTriggerRM(currentPageFragment.getPage(), rm);
					}
				});
				
				textMode.addView(button, layoutParams);
			}
		}
	}

	/**
	 * Dispatches on richMedia.mediaType. Images open in a dialog, effects and background music
	 * play here, and text, links and videos open other activities. Types that match no branch are
	 * ignored.
	 */
	@Override
	public void PageCallbackTriggerRM(BasePage basePage, RichMedia richMedia) {
		Log.v("ImageViewer", classTag + ": triggerRM @ " + richMedia.path);
		if (richMedia.mediaType.equals("image")) {
			Dialog dialog = new Dialog(this);
			ImageView imageView = new ImageView(this);
			Bitmap img = book.getImage(this, richMedia.path);
			imageView.setImageBitmap(img);
			dialog.setContentView(imageView);
			dialog.setTitle("Page " + richMedia.page);						
			dialog.show();
		} else if (richMedia.mediaType.equals("sfx")) {
			try {
				// The effects player is reset before each new source and prepared synchronously.
				// Failures are only logged.
				mp.reset();
				mp.setDataSource(book.getAudioPath(richMedia.path));
				mp.prepare();
				mp.start();						
			} catch(Exception e) {
				Log.e("ImageViewer", e.toString());
			}
		} else if (richMedia.mediaType.equals("bgm")) {
			try {
				String path = book.getAudioPath(richMedia.path);
				
				// Triggering the music that is already playing stops it. Otherwise the file is
				// decrypted into the buffer file and played.
				if (player.isPlaying(path)) {					
					player.stop();
					basePage.updateRichMedia();
				} else {
	
					if (!decryptingBuffer) {
							// Play the decrypted buffer file when decryption succeeds, otherwise the original file
							decryptingBuffer = true;
							String bufferPath;
							if (Encryptors.decrypt(path, new FileOutputStream(new File(book.getAudioPath(bufferAudioName))))) {
								bufferPath = book.getAudioPath(bufferAudioName);
							} else {
								bufferPath = path;
							}

						decryptingBuffer = false;
						player.setPendingPlayRM(null);
						// playMusic gets the path to play, the continue flag and the original
						// path. The item is marked as pressed only when playback starts, and the
						// playback count is applied around the page refresh.
						if (player.playMusic(bufferPath, richMedia.continuePlay, book.getAudioPath(richMedia.path))) {
							richMedia.press();
						}
						
						player.setPlaybackCount(richMedia.playbackCount);
						basePage.updateRichMedia();
						player.setPlaybackCount(richMedia.playbackCount);
					}
				}
				currentPlayingPlayerController = null;
			} catch(Exception e) {
				// Clears the guard on failure, so a failed decryption does not block later
				// triggers.
				decryptingBuffer = false;
				Log.e("ImageViewer", e.toString());
			}
		} else if (richMedia.mediaType.equals("bgm_ctrl")) {
			triggerPlayBGM(richMedia);
		} else if (richMedia.mediaType.equals("text")) {
			Intent intent = new Intent(this, TextWebView.class);
			// The text file's location travels in the intent action, and the page number in the
			// "PAGE" extra.
			intent.setAction(book.getTextWebPath(richMedia.path));
			intent.putExtra("PAGE", richMedia.page);
			startActivity(intent);
		} else if (richMedia.mediaType.equals("link")) {
			// Links that need the user name open in the in-app web view; all other links go to any
			// app that can view the page as HTML.
			if (richMedia.embedUsername) {
				Intent intent = new Intent(this, InAppWebView.class);
				intent.setAction(book.getWebPath(richMedia.path));
				intent.putExtra("embedUsername", true);
				startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(book.getWebPath(richMedia.path)), "text/html");
				startActivity(intent);
			}
		} else if (richMedia.mediaType.equals("video") || richMedia.mediaType.equals("youtube") ) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(richMedia.path));
			startActivity(intent);
		} else if (richMedia.mediaType.equalsIgnoreCase("embedded_encrypted_video")) {
			Intent intent = new Intent( this, VideoPlayer.class);
			intent.putExtra("video_path", book.getVideoPath(richMedia.path));
			intent.putExtra("should_decrypt", true);
			startActivity(intent);
		} else if (richMedia.mediaType.equals("embedded_video")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + book.getVideoPath(richMedia.path)), "video/mp4");
			startActivity(intent);
		} else if (richMedia.mediaType.equals("stream_video")) {
			// Window-mode streams only log here; full-screen streams open the video player.
			if (richMedia.windowsMode) {
				Log.v("ImageViewer", classTag + " stream_video play on page " + page);
			} else {
				Intent intent = new Intent(this, VideoPlayer.class);
				intent.putExtra("video_path", book.getVideoPath(richMedia.path));
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Toggles the preview gallery. Any state other than GONE counts as shown and is hidden.
	 */
	public void quickMenu(View v) {
		if (preview.getVisibility() == View.GONE) {
			preview.setVisibility(View.VISIBLE);
			quickMenuVisible = true;
		} else {
			preview.setVisibility(View.GONE);
			quickMenuVisible = false;
		}
	}
	
	public void settings(View v) {
		Intent intent2 = new Intent(this, Settings.class);		
		// The result comes back to onActivityResult under SettingResult.
		this.startActivityForResult(intent2, SettingResult);
	}
	
	public void share(View v) {
		if (Book.getInstance().callback != null) Book.getInstance().callback.startShare(book.getBookID(), this);
	}
	
	public void info(View v) {
		if (Book.getInstance().callback != null) Book.getInstance().callback.showBookInfo(book.getBookID(), this);
	}
	
	public void bookmark(View v) {
		if (Book.getInstance().callback != null) Book.getInstance().callback.bookmark(book.getBookID(), page, this);
	}
	
	// Table of Text Contents
	public void ttoc(View v) {
		// The chosen page comes back to onActivityResult under TOCResult.
		if (book.haveTTOC()) {
			Intent intent = new Intent(this, TTOC.class);
			
			this.startActivityForResult(intent, TOCResult);
		} else {
			Toast.makeText(this, R.string.warning_no_ttoc, Toast.LENGTH_SHORT).show();
		}	
	}
	
	// Table of Graphical Contents
	public void gtoc(View v) {	
		// The graphical table needs both its own data and page previews.
		if (book.haveGTOC() && book.havePreview()) {
			Intent intent = new Intent(this, GTOC.class);
			
			this.startActivityForResult(intent, TOCResult);
		} else {
			Toast.makeText(this, R.string.warning_no_gtoc, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Asks for a page number as shown in the book. It is mapped through book.getDisplayPage and
	 * then checked against 1..getPages. A number outside that range shows an error, and empty or
	 * non-numeric input is only logged.
	 */
	public void changePage(View v) {
		Log.v("ImageViewer", classTag + ": changePage()");
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
		alert.setMessage(R.string.viewer_jumpPage);
		
		final EditText pageTarget = new EditText(this);
		pageTarget.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(pageTarget);			
	
		alert.setPositiveButton(R.string.button_open, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					int displayPageNumber = Integer.parseInt(pageTarget.getText().toString());
					int pageNumber = book.getDisplayPage(displayPageNumber);
					
					if (pageNumber < 1 || pageNumber > book.getPages()) {
						Log.w("ImageViewer", classTag + ": changePage() REJECT @ " + pageNumber);			
						Toast.makeText(BookViewer.this, R.string.error_wrongPage, Toast.LENGTH_SHORT).show();
						return;
					}
					int targetPage = pageNumber;
					if (wannaTwoPage()) {
						targetPage = book.singleToDoublePage(pageNumber);
					}
					scrollToPage(targetPage);
						
				} catch (NumberFormatException e) {
					Log.e("ImageViewer", classTag + ": " + e.getMessage());
				}
				dialog.dismiss();
			}
		});
	
		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				  dialog.cancel();
			}
		});
			
		AlertDialog alertDialog = alert.create();
        alertDialog.show();
        
	}
	
	/**
	 * With Env.s_flipmode 0 the left button goes back one page; with 1 it goes forward.
	 * scrollToPage applies the mirroring.
	 */
	public void leftPage(View v) {
		if (Env.s_flipmode == 0) {
			scrollToPage(page - 1);
		} else {
			scrollToPage(page + 1);
		}
	}
	
	/**
	 * Opposite of leftPage: forward when Env.s_flipmode is 0, back when it is 1.
	 */
	public void rightPage(View v) {
		if (Env.s_flipmode == 0) {
			scrollToPage(page + 1);
		} else {
			scrollToPage(page - 1);
		}
	}
	
	public void postFacebook(View v) {
		if (Book.getInstance().callback != null) Book.getInstance().callback.postFacebook(book.getBookID(), this);
	}
	
	public void postTwitter(View v) {
		if (Book.getInstance().callback != null) Book.getInstance().callback.postTwitter(book.getBookID(), this);
	}
	
	public void postEmail(View v) {
		if (Book.getInstance().callback != null) Book.getInstance().callback.postEmail(book.getBookID(), this);
	}
	
	public void postPage(View v) {
		if (Book.getInstance().callback != null) Book.getInstance().callback.postPage(book.getBookID(), page, this);
	}
	
	/**
	 * Zero-based position of the current page in pageList, so the list must hold the pager's
	 * current fragments.
	 */
	public PageFragment getCurrentPageFragment() {
		int currentIndex = pagerNumFromRealPage(page) - 1;
		return pageList.get(currentIndex);
	}
	
	/**
	 * Posts a tick every second to startUpdatePlayTimeHandler until the thread is interrupted. The
	 * caller keeps the returned thread to stop it.
	 */
	public Thread startUpdatePlayTime() {
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				try {
					while (true) {
						startUpdatePlayTimeHandler.sendEmptyMessage(0);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						} catch (Exception e) {} // ignore this exception
					}
				} catch(Exception e) {
					return;
				}					
			}
			
		};
		thread.start();
		return thread;
	}

	/**
	 * When the player finishes, the pending item's playback count is restored if it belongs to the
	 * current page. The page's rich media is refreshed and the open controller is shown as
	 * stopped, then its reference is dropped so later ticks leave it alone.
	 */
	@Override
	public void AudioPlayerDidFinished(AudioPlayer player) {
		try {
			PageFragment currentPageFragment = getCurrentPageFragment();
			RichMedia currentRM = player.getPendingPlayRM();
			if (currentRM != null && currentRM.page == page) {
				player.setPlaybackCount(currentRM.playbackCount);
			}
			currentPageFragment.getPage().updateRichMedia();
			if (musicControllerLayout != null) {
				((TextView)musicControllerLayout.findViewById(R.id.time_text)).setText("00:00/" + AudioPlayer.sharedInstance().getBufferedDuration());
				((SeekBar)musicControllerLayout.findViewById(R.id.time_seek_bar)).setProgress(0);
				((ImageView)musicControllerLayout.findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.viewer_touch_trigger_music_on_icon);
				((TextView)musicControllerLayout.findViewById(R.id.title_text)).setText(R.string.video_player_stopped);
			}
			musicControllerLayout = null;
		} catch(Exception e) {
			Log.v("ImageViewer", e.getMessage(), e);
		}
	}
	
	/**
	 * If this track is playing, a controller dialog shows the time, the pause state and a seek
	 * bar, and the item is registered as pending with the player. Otherwise a stop dialog is shown
	 * and the item is kept in tempPendingRM.
	 */
	public void triggerPlayBGM(RichMedia richMedia) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String path = book.getAudioPath(richMedia.path);				
		musicControllerLayout = null;
		if (AudioPlayer.sharedInstance().isPlaying(path)) {
			
			musicControllerLayout = inflater.inflate(R.layout.imgviewer_music_controller_playing, null);
			((TextView)musicControllerLayout.findViewById(R.id.time_text)).setText(
					AudioPlayer.sharedInstance().getFormattedCurrentPosition() + 
					"/" + 
					AudioPlayer.sharedInstance().getFormattedDuration()
			);
			if (AudioPlayer.sharedInstance().isPaused(path)) {
				((TextView)musicControllerLayout.findViewById(R.id.title_text)).setText(R.string.video_player_pausing);
				((ImageView)musicControllerLayout.findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.viewer_touch_trigger_music_on_icon);
			} else {
				((TextView)musicControllerLayout.findViewById(R.id.title_text)).setText(R.string.video_player_playing);
				((ImageView)musicControllerLayout.findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.viewer_touch_trigger_pause_icon);
			}
			
			((SeekBar)musicControllerLayout.findViewById(R.id.time_seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The seek bar runs 0..100, so progress 40 seeks to 0.4 of the track. Seeking
					// happens only when the finger is lifted.
					player.seekToPercentage(((float)seekBar.getProgress() / 100.0f));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
				}
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setView(musicControllerLayout);
			currentPlayingPlayerController = builder.create();
	        currentPlayingPlayerController.show();
			AudioPlayer.sharedInstance().setPendingPlayRM(richMedia);
			tempPendingRM = null;
		} else {
			View stopLayout = inflater.inflate(R.layout.imgviewer_music_controller_stop, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setView(stopLayout);
			tempPlayingPlayerController = builder.create();
	        tempPlayingPlayerController.show();
			tempPendingRM = richMedia;
		}
	}
	
	/**
	 * Serves pager items from the list it was given. While built with the activity's pageList, it
	 * reflects every change made there.
	 */
	public class MainPageFragmentAdapter extends FragmentPagerAdapter {
		
		private FragmentManager mFragmentManager;
        private List<PageFragment> pageList;

        public MainPageFragmentAdapter(FragmentManager fm, List<PageFragment> pageItems) {
            super(fm);
            mFragmentManager = fm;
            pageList = pageItems;
        }

        @Override
        public Fragment getItem(int position) {
            return pageList.get(position);
        }

        @Override
        public int getCount() {
           return pageList.size();
        }

        /**
         * Removes each fragment in its own transaction. It must run while the list still holds the
         * old fragments.
         */
        public void clearData() {
        	if (pageList != null) {
        		for (int i = 0; i < pageList.size(); i++) {
        			mFragmentManager.beginTransaction().remove(pageList.get(i)).commit();
        		}
        	}
        }
        
        /**
         * After removing the old fragments this replaces the list reference, so the adapter no
         * longer shares the list it was built with.
         */
        public void setPagerItems(ArrayList<PageFragment> items) {
        	if (pageList != null) {
        		for (int i = 0; i < pageList.size(); i++) {
        			mFragmentManager.beginTransaction().remove(pageList.get(i)).commit();
        		}
        	}
        	pageList = items;
        }

        /**
         * Every item is reported as gone, so notifyDataSetChanged always rebuilds all pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
	
}
