/*
 * Shows a book's pages in a full-screen horizontal scroll strip with one slot per page or two-page
 * spread, plus a separate zoom view, tap zones, menus and rich-media overlays. Page changes go
 * through loadPage, which saves the position, scrolls the strip and posts updatePageImageHandler;
 * that calls setMyImageView on every slot to queue preview or full-quality loads on
 * LoadImageQueueThread. The worker builds bitmaps, filling rmList with the current page's
 * hotspots, and posts them to loadImageHandler on the UI thread. textModeHandler then adds
 * buttons, animations and videos from rmList, and audio goes through the shared AudioPlayer.
 */
package com.zenvator.imgviewer.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.reader.adapter.FullImageListAdapter;
import com.zenvator.imgviewer.reader.adapter.PreviewListAdapter;
import com.zenvator.imgviewer.reader.adapter.ShareDocking;
import com.zenvator.imgviewer.unit.AudioPlayer;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.Device;
import com.zenvator.imgviewer.unit.Page;
import com.zenvator.imgviewer.unit.RichMedia;
import com.zenvator.imgviewer.utilities.Encryptors;
import com.zenvator.imgviewer.utilities.ViewHandler;
import com.zenvator.imgviewer.view.FullImageView;
import com.zenvator.imgviewer.view.MyImageView;

import fr.maxcom.http.LocalSingleHttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements MyImageView.CallBack (leftPage, rightPage, triggerControl, triggerRM) so page views
 * can report taps, and AudioPlayer.AudioPlayerCallback so the end of a track resets hotspots and
 * the music controller.
 */
public class ScrollViewer extends Activity implements MyImageView.CallBack, AudioPlayer.AudioPlayerCallback {
	/**
	 * Request code that onActivityResult matches to show a toast for an added or edited bookmark
	 * and to refresh the bookmark icon for the current page.
	 */
	public static final int bookmarkResult=1122;
	static final String classTag="Viewer";
	/**
	 * Pending jump read by onResume: when true, shouldJumpTo minus one is passed through
	 * book.getDisplayPage, loaded, and both fields are cleared in a finally block, even when
	 * parsing fails.
	 */
	static boolean shouldJump=false;
	static int shouldJumpTo=0;
	/**
	 * Static copy of Book.getInstance(), set in onCreate; nearly every method reads page counts,
	 * titles, content and rich media through it.
	 */
	public static Book book=null;
	/**
	 * Scale factors applied to page sizes and drawing when two pages are combined into a spread:
	 * phoneImageSampling on devices that are not Honeycomb tablets, masterImageSampling on those
	 * tablets only when below 0.99. At 1.0 the combined bitmap keeps the pages' own sizes.
	 */
	private float masterImageSampling=1.0f;
	private float phoneImageSampling=1.0f;
	/**
	 * Set in onCreate and returned by sharedInstance(); ViewHandler size lookups in the zoom
	 * methods are passed this instance.
	 */
	private static ScrollViewer _instance;
	/**
	 * Static scroll strip (normal mode) and static full-screen zoom view; isNormalMode is true
	 * exactly when the strip is visible, and the zoom methods and returnToNormalMode swap the two
	 * visibilities.
	 */
	public static HorizontalScrollView im;
	LinearLayout imContainer;
	public static FullImageView fim;
	AudioPlayer player;
	MediaPlayer mp;
	VideoView mVideoView;
	LocalSingleHttpServer mServer;
	/**
	 * Hotspots of the page being shown, rebuilt by loadRM and loadContentWithRM and handed to the
	 * page view and zoom view through setList. The worker thread and several handlers lock on this
	 * list while rebuilding or reading it.
	 */
	List<RichMedia> rmList=new ArrayList<RichMedia>();
	/**
	 * Views laid over the current page (inline video holder, frame animations, top and bottom
	 * bars); removeOnTopAnimation detaches every one of them and clears the list when the page
	 * changes or zoom begins.
	 */
	List<View> mediaImageListOfCurrentPage=new ArrayList<View>();
	/**
	 * Overview image views keyed by the loaded page number carried in msg.what (before any
	 * right-to-left mirroring), so loadImageHandler can reuse, fade in or remove them and
	 * startOverviewAnimation can fade them out.
	 */
	Map<Integer,ImageView> overviewList=new HashMap<Integer,ImageView>();
	List<BitmapDrawable> pageMediaImageResources=new ArrayList<BitmapDrawable>();
	Gallery preview;
	TextView quickMenu, pageNum, indicatorText;
	LinearLayout textMode;
	EditText pageTarget;
	AlertDialog currentPlayingPlayerController;
	AlertDialog tempPlayingPlayerController;
	/**
	 * Captured in onPause from player.isRealPlaying() so onResume resumes audio only if it was
	 * playing when the activity paused.
	 */
	boolean playingBeforePause=false;
	/**
	 * Set true only around the loadPage call in fixLv7BugHandler, so that reload skips
	 * player.swapPage and the audio is not switched for a page that did not change.
	 */
	boolean isRotationChanged=false;
	View musicControllerLayout;
	ShareDocking outerShareDocking, innerShareDocking;
	boolean displaySinglePage=false;
	PreviewListAdapter previewListAdapter=null;
	FullImageListAdapter imgAdapter=null;
	private GestureDetector mGestureDetector;
	private MyGesturListener mGestureListener;
	/**
	 * Strip slot index (0-based, left to right) to the inflated page layout holding a MyImageView
	 * with id cover; synchronized because the worker thread reads it while the UI thread rebuilds
	 * it.
	 */
	public Map<Integer, View> imageViewMap=Collections.synchronizedMap(new HashMap<Integer, View>());
	/**
	 * Current page: in two-page mode this is a spread index (configRotation converts with
	 * singleToDoublePage, loadPage converts back with doublePageToSingle), otherwise a single page
	 * number starting at 1.
	 */
	public int page=0;
	/**
	 * True between a touch down or move on the strip and its release or a fling; loadImageHandler
	 * does not jump into zoom mode while it is set, so an arriving image cannot take over a drag
	 * in progress.
	 */
	public boolean touchingScrollView=false;
	int loadingCounter=0;
	/**
	 * Whether the last loaded page was a spread; static so onStart of a new instance can compare
	 * it with the current layout and delay the rebuild when the spread mode changed.
	 */
	private static boolean loading2Pages;
	
	public static ScrollViewer sharedInstance() {
		return _instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature request and full-screen flags are set before setContentView, which
		// Android requires for requestWindowFeature.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		// Turns rich media on and resets the tap layout to 0, the layout where the left and right
		// quarters of the page turn pages and the middle toggles the menu (see triggerControl).
		Env.s_richmedia=true;
		Env.s_tab=0;
		
		ScrollViewer._instance=this;
		
		imageViewMap.clear();
				
		Log.v("ImageViewer", "Viewer: onCreate");
	
		book=Book.getInstance();
		// Restores the last saved single page for this book, written by loadPage and the worker
		// under the key bookID + "_currentpage"; missing or non-positive values become page 1.
		page=this.getSharedPreferences("24reader", Context.MODE_PRIVATE).getInt(book.getBookID()+"_currentpage", 1);
		if(page<=0) {
			page=1;
		}
		
		// Re-reads the saved page and converts it to a spread index when two pages are wanted in
		// the current orientation.
		configRotation();
		
		if(Device.isTablet(this))
			setContentView(R.layout.imgviewer_viewer);
		else
			setContentView(R.layout.imgviewer_viewer_small);
		
		im=(HorizontalScrollView) this.findViewById(R.id.viewer_im);
		preview=(Gallery) this.findViewById(R.id.viewer_preview);
		quickMenu=(TextView) this.findViewById(R.id.viewer_quickMenu);
		textMode=(LinearLayout) this.findViewById(R.id.viewer_textMode2);
		pageNum=(TextView) this.findViewById(R.id.viewer_pageNum);
		indicatorText=(TextView)this.findViewById(R.id.viewer_indicator_text);
		
		outerShareDocking = (ShareDocking)this.findViewById(R.id.outer_sharedocking);
		innerShareDocking = (ShareDocking)this.findViewById(R.id.inner_sharedocking);
		// Both share-docking pins start from the same stored preference so the menu copy and the
		// page copy agree.
		outerShareDocking.getShareDockingPin().setChecked(getSharedPreferences("24reader", MODE_PRIVATE).getBoolean("sharedocking", false));
		innerShareDocking.getShareDockingPin().setChecked(getSharedPreferences("24reader", MODE_PRIVATE).getBoolean("sharedocking", false));
		
		// Keeps the two pins mirrored: when this pin changes and the other differs, the other is
		// set and the preference saved; the other pin's listener then sees equal states and does
		// nothing more, so the pair cannot loop. Unpinning also hides the outer docking at once.
		outerShareDocking.getShareDockingPin().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(innerShareDocking.getShareDockingPin().isChecked() != isChecked) {
					innerShareDocking.getShareDockingPin().setChecked(isChecked);
					getSharedPreferences("24reader", MODE_PRIVATE).edit().putBoolean("sharedocking", isChecked).commit();
				}
				
				if(isChecked == false)
					outerShareDocking.setVisibility(View.GONE);
			}
		});
		
		innerShareDocking.getShareDockingPin().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(outerShareDocking.getShareDockingPin().isChecked() != isChecked) {
					outerShareDocking.getShareDockingPin().setChecked(isChecked);
					getSharedPreferences("24reader", MODE_PRIVATE).edit().putBoolean("sharedocking", isChecked).commit();
				}
			}
		});
		
		imContainer=(LinearLayout) this.findViewById(R.id.viewer_im_container);
		fim=(FullImageView) this.findViewById(R.id.viewer_im_full);
		// In zoom mode the strip swallows every touch so the hidden strip cannot scroll; in normal
		// mode a fling is given to the gesture detector first, and only a plain release snaps to
		// the nearest slot.
		im.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(!isNormalMode())
					return true;
				
				if(event.getAction()==MotionEvent.ACTION_DOWN ||
						event.getAction()==MotionEvent.ACTION_MOVE) {
					touchingScrollView=true;
				}
				
				if(mGestureDetector.onTouchEvent(event))	{
					return true;
				}
				if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
					// Snaps by slot width: with 3 slots in a 3000 px container each slot is 1000
					// px, so scrollX 1600 gives 1.6, base 1, fraction 0.6 above one half, and
					// toPage 3; scrollX 1400 gives 1.4 and toPage 2 (pages are 1-based, hence
					// base+1 and base+2).
					float curX = im.getScrollX();
					
					float count = imContainer.getChildCount();
					float perPageSpace = imContainer.getMeasuredWidth()/count;
					float curPage = curX/perPageSpace;
					Log.v("ImageViewer", "currentPage: " + curPage);
					
					int base = (int)(curPage);
					Boolean setIntoSpace = ((curPage-base)>0.5);
					
					touchingScrollView=false;
					
					float toPage=(setIntoSpace?(base+2):(base+1));
					
					// Right-to-left books place their first page at the last slot, so the slot
					// number is mirrored: with 12 slots, slot 3 becomes page 12 - 3 + 1 = 10. In
					// two-page mode the slot count is the spread count of the last page.
					if(Env.s_flipmode==1) {
						if(wannaTwoPage())
							toPage=book.singleToDoublePage(book.totalPage)-toPage+1;
						else
							toPage=book.totalPage-toPage+1;
					}
					
					loadPage((int)toPage);
					
					return true;
				}
				return false;
			}
		});
		// Created after the strip's touch listener is installed; the listener only reads
		// mGestureDetector when an event arrives.
		mGestureListener = new MyGesturListener();
		mGestureDetector = new GestureDetector(mGestureListener);
		
		// onCreateOptionsMenu(null) and quickMenu(null) each toggle a panel, so calling them once
		// when the layout's state differs from the static flags restores the visibility the
		// previous instance left.
		RelativeLayout menu=(RelativeLayout) this.findViewById(R.id.viewer_menu);
		if(menu.getVisibility()!=View.VISIBLE && menuVisible) {
			this.onCreateOptionsMenu(null);
		} else if(menu.getVisibility()==View.VISIBLE && !menuVisible)
			this.onCreateOptionsMenu(null);
		
		if(preview.getVisibility()!=View.VISIBLE && quickMenuVisible) {
			this.quickMenu(null);
		} else if(preview.getVisibility()==View.VISIBLE && !quickMenuVisible)
			this.quickMenu(null);
		
		if(Device.isLargeScreen()) {
			pageNum.setTextSize(30);
		}
		// On phones the control bar labels are cleared, leaving only their icons.
		if(!Device.isTablet(this)) {
			((TextView) this.findViewById(R.id.viewer_gtoc)).setText("");
			((TextView) this.findViewById(R.id.viewer_ttoc)).setText("");
			((TextView) this.findViewById(R.id.viewer_settings)).setText("");
			((TextView) this.findViewById(R.id.viewer_share)).setText("");
			((TextView) this.findViewById(R.id.viewer_info)).setText("");
			((TextView) this.findViewById(R.id.viewer_bookmark)).setText("");
			((TextView) this.findViewById(R.id.viewer_quickMenu)).setText("");
		}
		
		TextView ttoc = (TextView) this.findViewById(R.id.viewer_ttoc);
		View sperator = this.findViewById(R.id.seperator_ttoc);
		// The caller can hide the text table of contents and its separator through the "show_ttoc"
		// extra; it is shown when the extra is absent.
		boolean showTTOC = this.getIntent().getBooleanExtra("show_ttoc", true);
		if(showTTOC)
		{
			ttoc.setVisibility(View.VISIBLE);
			sperator.setVisibility(View.VISIBLE);	
		}
		else
		{
			ttoc.setVisibility(View.GONE);
			sperator.setVisibility(View.GONE);	
		}
		setScreenOrientation();
	
		// mp plays short sound effects, the shared AudioPlayer plays background music, and
		// mVideoView is reused for every inline video.
		mp = new MediaPlayer();
		player = AudioPlayer.sharedInstance();
		mVideoView = new VideoView(this);
		
		// Starts inline video in tap-to-pause mode; triggerRM switches to auto mode for videos
		// triggered on display.
		setVideoDisplay(false);
		
		// If the shared player is already playing this same book, playback resumes rather than
		// restarting.
		if(player.getBook()==book && player.isRealPlaying())
		{
			player.resume();
		}
		
		player.setBook(book);
		player.setCallback(this);
		
		// The book's callback can turn off share, info, bookmark and docking controls; with no
		// callback every control stays visible.
		if(Book.getInstance().callback != null)
		{
			if(Book.getInstance().callback.canShare() == false)
				((TextView)this.findViewById(R.id.viewer_share)).setVisibility(View.GONE);
			if(Book.getInstance().callback.canShowBookInfo() == false)
				((TextView)this.findViewById(R.id.viewer_info)).setVisibility(View.GONE);
			if(Book.getInstance().callback.canShowBookmark() == false)
				((TextView)this.findViewById(R.id.viewer_bookmark)).setVisibility(View.GONE);	
			if(Book.getInstance().callback.shouldDisplayShareDocking() == false) {
				outerShareDocking.setVisibility(View.GONE);
				innerShareDocking.setVisibility(View.GONE);
			}
		}
		
		LinearLayout leftCtrl = (LinearLayout)this.findViewById(R.id.viewer_mode);
		RelativeLayout ctrl = (RelativeLayout)this.findViewById(R.id.viewer_controller);
		// Both control bars consume every touch so taps on them never reach the page strip
		// underneath.
		leftCtrl.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				return true;
			}
		});
		ctrl.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				return true;
			}
		});
		// For a light colour scheme the controller background and four icons switch to their "_b"
		// variants; with no callback the dark defaults stay.
		if (Book.getInstance().callback != null && !Book.getInstance().callback.isDeepColor())
		{
			ctrl.setBackgroundColor(this.getResources().getColor(R.color.black00));
			TextView bookmark = (TextView)this.findViewById(R.id.viewer_bookmark);
			TextView info = (TextView)this.findViewById(R.id.viewer_info);
			TextView share = (TextView)this.findViewById(R.id.viewer_share);
			TextView settings = (TextView)this.findViewById(R.id.viewer_settings);
			
			bookmark.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.viewer_controller_bookmark_b), null, null, null);
			settings.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.viewer_controller_settings_b), null, null, null);
			share.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.viewer_controller_share_b), null, null, null);
			info.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.viewer_controller_info_b), null, null, null);
		}
		
		// An HTML opening message, when the book has one, is shown in a WebView dialog whose OK
		// button only closes it.
		if(book.getOpenMsg() != null && book.getOpenMsg().length() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View terms = LayoutInflater.from(getBaseContext()).inflate(R.layout.open_close_msg, null);
			WebView webView1 = (WebView) terms.findViewById(R.id.terms_webview);
			webView1.getSettings().setJavaScriptEnabled(true);
			webView1.getSettings().setSupportZoom(false);
			webView1.getSettings().setBuiltInZoomControls(false);

			webView1.loadDataWithBaseURL(null, book.getOpenMsg(), "text/html", "UTF-8", null);
			builder.setView(terms);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
		
		if(Book.getInstance().callback != null && Book.getInstance().callback.getViewerLogoResID() != 0)
		{
			ImageView imageView = (ImageView)this.findViewById(R.id.viewer_logo);
			imageView.setImageResource(Book.getInstance().callback.getViewerLogoResID());
		}
		
		// Starts the image worker, the indicator refresh (first after 1 s, then every 5 s from the
		// handler itself) and the thread that auto-hides the menu; onDestroy stops all three.
		imgQueueThread=new LoadImageQueueThread();
		imgQueueThread.start();
		
		updateIndicatorHandler.sendEmptyMessageDelayed(1000, 1000);
		this.checkHideMenuThread.start();
	}
	
	/**
	 * Time of the last onStart or configuration reload, shared with onConfigurationChanged and
	 * guarded by this, so a second call within the debounce window skips the rebuild.
	 */
	public long onStartTime=0;
	@Override
	public void onStart() {
		super.onStart();
		
		loadingCounter=0;
		
		boolean shouldReload=false;
		long now=0;
		// Debounce: an onStart less than 1000 ms after the previous onStart or configuration
		// reload does nothing but the orientation check, e.g. 400 ms apart gives shouldReload
		// false.
		synchronized(this) {
			now=new Date().getTime();
			if(now-onStartTime>=1000)
				shouldReload=true;
			onStartTime=new Date().getTime();
		}
		
		if(shouldReload) {
			Log.v("ImageViewer", "Viewer: onStart");
			
			this.returnToNormalMode();
			
			// isTwoPage(page) here uses the page value before configRotation below. When spread
			// mode changed the rebuild is delayed 1 s; otherwise it is posted at once. Either way
			// the handler runs after configRotation has set page, so the rebuilt strip loads the
			// recomputed page.
			if(loading2Pages!=isTwoPage(page)) {
				startHandler.sendEmptyMessageDelayed(1003, 1000);
				System.gc();
			} else
				this.startHandler.sendEmptyMessage(1004);
			loading2Pages=isTwoPage(page);
			configRotation();
		}
		
		if(!Book.getInstance().canOrientation) {
			this.setRequestedOrientation(7);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v("ImageViewer", "Viewer: onPause");
		// Pausing stores whether music was really playing so onResume only resumes audio the user
		// had running; the effect player is reset.
		playingBeforePause=player.isRealPlaying();
		player.pause();
		mp.reset();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v("ImageViewer", "Viewer: onResume");
		loadingCounter=0;
		if(playingBeforePause)
			player.resume();
		mp.reset();
		
		if(shouldJump) {
			try {
				// shouldJumpTo is 1-based, so one is subtracted before book.getDisplayPage maps
				// it; the result is converted to a spread index in two-page mode before loading.
				int toPage=book.getDisplayPage(shouldJumpTo-1);
				
				if(this.wannaTwoPage())
					toPage=book.singleToDoublePage(toPage);
				
				this.returnToNormalMode();
				this.loadPage(toPage);
			} catch(NumberFormatException e) {
				Log.e("ImageViewer", "Viewer: "+e.getMessage());
			} finally {
				shouldJump=false;
				shouldJumpTo=0;
			}
		}
		// Each resume flushes view statistics and starts a fresh count for this book.
		if(Book.getInstance().callback != null)
		{
			Book.getInstance().callback.viewStatSendCounts();
			Book.getInstance().callback.viewStatResetCurrentBookStatistic(book.getBookID());
			Book.getInstance().callback.viewStatStartBookStatisic(book.getBookID());
		}
		// A view is counted at most once per viewStatCountInterval per book: lastOpenDate is
		// static, so with an interval of 60000 ms a resume 30 s after the last count adds nothing.
		Date lastOpen = lastOpenDate.get(book.getBookID());
		if(Book.getInstance().callback != null && (lastOpen == null || new Date().getTime() - lastOpen.getTime() >  Book.getInstance().callback.viewStatCountInterval())) {
			Book.getInstance().callback.viewStatAddCount(book.getBookID());
			lastOpenDate.put(book.getBookID(), new Date());
		}
	}
	
	/**
	 * Last time a view count was added for each book ID; static so it outlives instances of this
	 * activity.
	 */
	private static Map<String,Date> lastOpenDate = new HashMap<String, Date>();
	
	@Override
	public void finish() {
		if(book.getCloseMsg() != null && book.getCloseMsg().length() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View terms = LayoutInflater.from(getBaseContext()).inflate(R.layout.open_close_msg, null);
			WebView webView1 = (WebView) terms.findViewById(R.id.terms_webview);
			webView1.getSettings().setJavaScriptEnabled(true);
			webView1.getSettings().setSupportZoom(false);
			webView1.getSettings().setBuiltInZoomControls(false);

			webView1.loadDataWithBaseURL(null, book.getCloseMsg(), "text/html", "UTF-8", null);
			builder.setView(terms);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ScrollViewer.super.finish();
				}
			});
			builder.create().show();
	
		}
		else
		{
			// Stops the self-rescheduling indicator refresh before the activity goes; onDestroy
			// removes the same messages.
			updateIndicatorHandler.removeMessages(1000);
			super.finish();
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			// Deletes the decrypted audio buffer; any failure, including a missing book path, is
			// ignored so teardown goes on.
			String tempFile=book.getAudioPath(bufferAudioName);
			File buffer=new File(tempFile);
			if(buffer.exists())
				buffer.delete();
		} catch(Exception e) {
			// pass
		}
		updateIndicatorHandler.removeMessages(1000);
		// Stops the menu auto-hide thread (it exits on interrupt), flags the image worker to stop
		// after its next sleep, stops the play-time updater and releases both audio players.
		this.checkHideMenuThread.interrupt();
		imgQueueThread.stopThread();
		if(startUpdatePlayTimeThread != null)
			startUpdatePlayTimeThread.interrupt();
		mp.release();
		player.release();
		
		System.gc();
		
		super.onDestroy();
	}
	/**
	 * File name under the book's audio folder that encrypted music is decrypted into before
	 * playback; it is deleted on destroy and after each page turn attempt.
	 */
	static String bufferAudioName="buffering.dat";
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ImageViewer", "onActivityResult");
		// Request code 1 comes from the TTOC and GTOC screens with a single page number in "page"
		// (defaulting to the current page); it is converted to a spread index in two-page mode and
		// loaded, leaving zoom mode first when needed.
		if(requestCode==1) {
			if(resultCode==Activity.RESULT_OK) {
				int target=data.getIntExtra("page", page);
				if(this.wannaTwoPage())
					target=book.singleToDoublePage(target);
				if(isNormalMode())
					this.loadPage(target);
				else {
					this.returnToNormalMode();
					this.loadPage(target);
				}
			}
		} else if(requestCode == 2) {
			// Request code 2 is the settings screen; when "settings0" is true the rotation setting
			// is applied again through setScreenOrientation.
			if(resultCode==Activity.RESULT_OK) {
				if(data.getBooleanExtra("settings0", false)) {
					setScreenOrientation();
				}
				data.getBooleanExtra("settings1", false);
			}
		} else if(requestCode == bookmarkResult) {
			if (resultCode==Activity.RESULT_OK) {
				if(data.getBooleanExtra("addedBookmark", false)) {
					Toast.makeText(this, R.string.already_added_bookmark, Toast.LENGTH_SHORT).show();
				} else if(data.getBooleanExtra("editBookmark", false)) {
					Toast.makeText(this, R.string.already_editeded_bookmark, Toast.LENGTH_SHORT).show();
				}
			}
			TextView bookmark = (TextView) this.findViewById(R.id.viewer_bookmark);
			// Bookmarks are stored by single page number, so in two-page mode the spread index is
			// converted before asking the callback whether the page is bookmarked.
			int targetPage=page;


			if(wannaTwoPage())
				targetPage=book.doublePageToSingle(page);
			
			
			if(Book.getInstance().callback != null && Book.getInstance().callback.isBookmarked(this, book.getBookID(), targetPage))
				bookmark.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.viewer_controller_bookmarked), null, null, null);
			else
			{
				Drawable drawable = null;
				if (Book.getInstance().callback == null || Book.getInstance().callback.isDeepColor())
					drawable = getResources().getDrawable(R.drawable.viewer_controller_bookmark);
				else
					drawable = getResources().getDrawable(R.drawable.viewer_controller_bookmark_b);
				bookmark.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}
		}
		// Every returning activity result leaves zoom mode.
		returnToNormalMode();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("ImageViewer", "Viewer: onConfigurationChanged");
		
		boolean shouldReload=false;
		long now=0;
		// Same debounce as onStart but with a 500 ms window; a change that passes rebuilds the
		// strip through startHandler message 1002 after the page has been recomputed for the new
		// orientation.
		synchronized(this) {
			now=new Date().getTime();
			if(now-onStartTime>=500)
				shouldReload=true;			
			onStartTime=new Date().getTime();
		}
		
		if(shouldReload) {
			returnToNormalMode();
			Log.v("ImageViewer", "Viewer: onConfigurationChanged processing");
			
			configRotation();
			
			this.startHandler.sendEmptyMessage(1002);
		}
		try {
			Thread.sleep(600);
		} catch(Exception e) {}
	}
	
	/**
	 * Reads the saved single page, defaults non-positive values to 1, and in two-page mode
	 * converts it to a spread index, so page always matches the current layout. Both onCreate and
	 * each reload call it.
	 */
	public void configRotation() {
		page=this.getSharedPreferences("24reader", Context.MODE_PRIVATE).getInt(book.getBookID()+"_currentpage", 1);
		
		if(page<=0) {
			page=1;
		}
		
		Log.v("ImageViewer", "[configAutoRotation] configAutoRotation() : before page = " + page);
		if(this.wannaTwoPage()) {
			page=book.singleToDoublePage(page);
		}
		Log.v("ImageViewer", "[configAutoRotation] configAutoRotation() : after page = " + page);
	}

	/**
	 * Builds the status line: the page string, then "  WIFI" or "  MOBILE" for the first connected
	 * network of either type in the order the system lists them, then the local time as hours and
	 * minutes, e.g. title prefix + "3/20  WIFI  09:41".
	 */
	public void updateIndicator(String msg){
		if(null != indicatorText){
			String time = this.getString(R.string.viewer_pagenum) +  msg;
			
			ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo[] networkInfo = manager.getAllNetworkInfo();
			for(NetworkInfo info : networkInfo){
				if(info.getType() == ConnectivityManager.TYPE_WIFI){
					if(info.isConnected()){
						time += "  WIFI";
						break;
					}
				}
				if(info.getType() == ConnectivityManager.TYPE_MOBILE){
					if(info.isConnected()){
						time += "  MOBILE";
						break;
					}
				}
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
			time += "  " + sdf.format(new Date());
			indicatorText.setText(time);
		}
	}
	
	/**
	 * Auto mode (video triggered on display) ignores taps and, when playback completes, seeks to
	 * the end and detaches the view; tap mode toggles pause and play on each finger lift, seeking
	 * to the current position before restarting.
	 */
	public void setVideoDisplay(boolean isAuto){
		if (isAuto) {
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent arg1) {
					return true;
				}
			});
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer player) {
					RelativeLayout currentView = (RelativeLayout) mVideoView.getParent();
					mVideoView.seekTo(mVideoView.getDuration());
					if (currentView != null) {
						currentView.removeView(mVideoView);
					}
				}
			});
		} else {
			mVideoView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(mVideoView.isPlaying()) {
							mVideoView.pause();
						} else {
							int oldTime = mVideoView.getCurrentPosition();
							mVideoView.seekTo(oldTime);
							mVideoView.start();
						} 
					}
					return true;
				}
			});
		}

	}
	
	/**
	 * Clears everything overlaid on the current page: stops and detaches the inline video, cancels
	 * animations and detaches each overlay view. Views without a parent are skipped but still
	 * dropped from the list.
	 */
	public void removeOnTopAnimation() {
		mVideoView.stopPlayback();
		RelativeLayout oldParent = (RelativeLayout) mVideoView.getParent();
		if(oldParent != null)
			oldParent.removeView(mVideoView);
		
		for(View imageView : mediaImageListOfCurrentPage) {
			RelativeLayout parent = (RelativeLayout) imageView.getParent();
			if(parent != null) {
				imageView.clearAnimation();
				parent.removeView(imageView);
			}
		}
		mediaImageListOfCurrentPage.clear();
	}
	
	/**
	 * Returns the view of the current page only once it holds a full-quality image (quality 3), or
	 * null. The page is mirrored for right-to-left books and used against the 0-based map keys
	 * targetPage-1 to targetPage+1, e.g. page 5 checks keys 4, 5 and 6; missing keys throw and are
	 * skipped.
	 */
	public MyImageView findCurrentImageView() {
		int targetPage=page;
		if(Env.s_flipmode==1) {
			if(wannaTwoPage())
				targetPage=book.singleToDoublePage(book.totalPage)-targetPage+1;
			else
				targetPage=book.totalPage-targetPage+1;
		}
		
		for(int i = targetPage - 1;i <= targetPage + 1; i++) {
			try {
				if(((MyImageView) imageViewMap.get(i).findViewById(R.id.cover)).getCurrentImageQuality() == 3) {
					return (MyImageView) imageViewMap.get(i).findViewById(R.id.cover);
				}
				
			} catch(Exception e) {
			}
			
		}
		
		return null;
	}
	
	/**
	 * loadingPage is a single page number; rmList is cleared only when it belongs to the page on
	 * screen, compared as a spread index in two-page mode, so loading neighbours leaves the
	 * current hotspots intact. Spreads are combined and get hotspots from both halves.
	 */
	public Bitmap getFinalContent(int loadingPage, boolean useRate){
		if(wannaTwoPage()){
			if(book.singleToDoublePage(loadingPage)==this.page)
				this.rmList.clear();
		}else{
			if(loadingPage==this.page)
				this.rmList.clear();
		}
		
		Bitmap p;
		if(isTwoPage(loadingPage)) {
			p=combine(loadingPage,false,useRate);
			loadDoublePageRM(loadingPage,useRate, p);
		} else
			p=loadContentWithRM(loadingPage,useRate);
		return p;
		
	}
	
	/**
	 * Share of the spread's width taken by its left page, set by loadDoublePageRM and read by
	 * loadRM; e.g. a left page 600 px wide beside a 400 px right page gives 0.6.
	 */
	private float rmShift=0.5f;
	
	/**
	 * Maps rich media of both halves onto a combined double page,
	 * using the real left and right page numbers.
	 */
	protected Bitmap loadDoublePageRM(int loadingPage, boolean useRate, Bitmap p){
		int realLeftPage = book.getLeftPage(loadingPage,Env.s_flipmode);
		int realRightPage = book.getRightPage(loadingPage, Env.s_flipmode);
		
		// Both page sizes are scaled by the same sampling factor, so the shift ratio changes only
		// by rounding.
		Point lp=book.getContentSize(this.getApplicationContext(),realLeftPage,useRate);
		Point rp=book.getContentSize(this.getApplicationContext(),realRightPage,useRate);
		float shift=0.0f;
		
		if(!Device.isHoneycombTablet(this)){
			lp.x=(int) (lp.x*phoneImageSampling);
			lp.y=(int) (lp.y*phoneImageSampling);
			rp.x=(int) (rp.x*phoneImageSampling);
			rp.y=(int) (rp.y*phoneImageSampling);
		}else if(masterImageSampling<=0.99f){
			lp.x=(int) (lp.x*masterImageSampling);
			lp.y=(int) (lp.y*masterImageSampling);
			rp.x=(int) (rp.x*masterImageSampling);
			rp.y=(int) (rp.y*masterImageSampling);
		}
		
		// Hotspots already in rmList are squeezed into their half of the spread: with shift 0.6 a
		// left hotspot at x 0.5 moves to 0.3, and a right one at x 0.5 with width 0.2 becomes x
		// 0.5 * 0.4 + 0.6 = 0.8 and width 0.08.
		shift=1.0f*lp.x/(lp.x+rp.x);
		rmShift=shift;
		
		for(RichMedia r : this.rmList){
			if(r.page==realLeftPage){
				r.x=r.x*shift;
				r.w=r.w*shift;
			}else if(r.page==realRightPage){
				r.x=r.x*(1-shift)+shift;
				r.w=r.w*(1-shift);
			}
		}
		
		// Entries appended by these loadRM calls are placed with the same shift, through rmShift.
		p=loadRM(p,realLeftPage,useRate,true,true);
		p=loadRM(p,realRightPage,useRate,true,false);
		
		return p;
	}

	/**
	 * Decides what each strip slot should hold by its distance from the current slot (page - 1):
	 * the current slot gets a preview then full quality, neighbours full quality on Honeycomb
	 * within loadCleanRange, slots up to 3 away a preview, and farther slots are emptied. index is
	 * 0-based, while tasks use index + 1.
	 */
	public void setMyImageView(MyImageView myImageView, int index, int currentWidth, int currentHeight){
		int currentPage = page;
            int pageRangeDiff = Math.abs((index) - (currentPage-1));
          Log.v("ImageViewer", "[setMyImageView] position(" + index + ") , currentPage(" + currentPage + "), pageRangeDiff(" + pageRangeDiff + ")" +", original quality(" + myImageView.getCurrentImageQuality() +")");
          if(pageRangeDiff <= 0){
                // Quality levels used here: 0 empty, 1 preview, 3 full content. The full load is
                // delayed by fullImgLoadingTime minus 250 ms, never below 0, e.g. 400 ms gives 150
                // ms.
                if(myImageView.getCurrentImageQuality() < 1){
                    imgQueueThread.addLoadTask(new LoadImageTask(index+1, true, 1, 0));
                }
                if(myImageView.getCurrentImageQuality() != 3){
                    int loadingTime = Book.fullImgLoadingTime - 250 < 0 ? 0 : (int)Book.fullImgLoadingTime - 250;
                    imgQueueThread.addLoadTask(new LoadImageTask(index+1, false, 3, loadingTime));
                }
                else {
                    synchronized(rmList){
                      this.rmList.clear();
                      Bitmap p;
                        if(isTwoPage(currentPage)) {
                              currentPage=book.doublePageToSingle(currentPage);
                            p = loadDoublePageRM(currentPage,false, myImageView.getCurrentBM());
                        } else{
                            p=loadContentWithRM(myImageView.getCurrentBM(), currentPage,false, false,false);
                        }
                        // Landscape single-page views (not a spread, and not the first or last
                        // page shown alone in two-page mode) are re-posted to loadImageHandler at
                        // quality 3, which can open the top-down zoom view; other layouts just
                        // refresh the current view.
                        boolean shouldShowTwoPage = isHorizontal() && !isTwoPage(page) && ((page == 1 || page == book.totalPage) && wannaTwoPage() && !isTwoPage(page))==false;
                        if(shouldShowTwoPage){
                            Message msg = new Message();
                            msg.obj = p;
                            msg.what = currentPage;
                            msg.arg1 = 3;
                            loadImageHandler.sendMessage(msg); 
                        }else{
                            loadImgHandler.sendEmptyMessage(0); 
                        }
                    }
                    textModeHandler.sendEmptyMessage(0);
                }
            }
            else if(pageRangeDiff <= loadCleanRange && Device.isHoneycomb()){
                int loadingTime = Book.fullImgLoadingTime - 50 < 0 ? 0 : (int)Book.fullImgLoadingTime - 50;
                imgQueueThread.addLoadTask(new LoadImageTask((index+1), false, 3, loadingTime));
        }
          else if(pageRangeDiff <= 3){
                LoadImageThread imgThread = new LoadImageThread((index+1), true, 1);
                imgThread.start();
                imgQueueThread.addLoadTask(new LoadImageTask((index+1), true, 1, 0));
            }
          else {
            // Out of range: any queued load is cancelled and the slot is emptied and set to
            // quality 0, so it is loaded again when the user comes back near it.
            imgQueueThread.removeLoadTask(index+1);
            myImageView.setImage(null, 0);
            myImageView.setEnabled(false);
            myImageView.setCurrentImageQuality(0);
        }
	}
	
	public boolean isNormalMode() {  
		return (im.getVisibility()==View.VISIBLE);
	}
	
	/**
	 * Opens the zoom view at maximum zoom around touchPoint unless the current page is marked
	 * non-zoomable. The loop variable named page shadows the field, hence ScrollViewer.this.page
	 * inside the loop; after the loop page is the field again. The last argument is true for
	 * single-page layouts, since && binds tighter than ||.
	 */
	public void goIntoMaxZoomMode(Bitmap e, int imageQuality, float scale, PointF touchPoint) {
		if(book.pageList!=null && book.pageList.size()>0){
			for(Page page : book.pageList){
				if(page.getPageID()==ScrollViewer.this.page) {
					if(page.isNonZoomable())
						return;
					break;
				}
			}
		}
		
		fim.setImage(e, ViewHandler.getCurrentWidth(ScrollViewer.sharedInstance()), ViewHandler.getCurrentHeight(ScrollViewer.sharedInstance()), imageQuality);
		fim.setList(rmList);
		fim.setMidPoint(touchPoint);
		fim.zoomMax(scale, (!isHorizontal() || (isTwoPage(this.page)) || (page == 1 || page == book.totalPage) && wannaTwoPage() && !isTwoPage(page)));
		
		// A single page in landscape is shown in the zoom view's top-down mode; spreads and
		// portrait layouts are not.
		if(isHorizontal() && !isTwoPage(this.page)){
			fim.setTopDownView(true);
		}else{
			fim.setTopDownView(false);
		}
		
		// The strip is hidden, which makes isNormalMode false; the strip's touch listener then
		// swallows touches and loadPage refuses to change pages until returnToNormalMode runs.
		im.setVisibility(HorizontalScrollView.GONE);
		fim.setVisibility(FullImageView.VISIBLE);
		fim.enableZoom=true;
		this.removeOnTopAnimation();
	}
	
	
        /**
         * Same steps as goIntoMaxZoomMode but zooms to baseScale * 2 / minScale from scale, e.g.
         * base 1 and min 0.5 give a target of 4.
         */
        public void goIntoZoomMode(Bitmap e, int imageQuality, float baseScale, float minScale, float scale, PointF touchPoint, int orientation){
            if(book.pageList!=null && book.pageList.size()>0){
                  for(Page page : book.pageList){
                        if(page.getPageID()==ScrollViewer.this.page) {
                              if(page.isNonZoomable())
                                    return;
                              break;
                        }
                  }
            }
                  
            fim.setImage(e, ViewHandler.getCurrentWidth(ScrollViewer.sharedInstance()), ViewHandler.getCurrentHeight(ScrollViewer.sharedInstance()), imageQuality);
            fim.setList(rmList);
            fim.setMidPoint(touchPoint);
            fim.zoomTo((baseScale * 2 / minScale), scale, (!isHorizontal() || (isTwoPage(this.page)) || (page == 1 || page == book.totalPage) && wannaTwoPage() && !isTwoPage(page)));
                  
            im.setVisibility(HorizontalScrollView.GONE);
            fim.setVisibility(FullImageView.VISIBLE);
            fim.enableZoom=true;
            
            this.removeOnTopAnimation();
      }
	
	/**
	 * Leaves zoom mode: shows the strip, re-enables zoom on the current page view, hides and
	 * resets the zoom view, releases its bitmap and clears overlays. Returns true only if zoom
	 * mode was actually left; nextPage and prevPage pass that on.
	 */
	public boolean returnToNormalMode() {
		if(im.getVisibility()!=View.VISIBLE) {
			im.setVisibility(HorizontalScrollView.VISIBLE);
			MyImageView i = this.findCurrentImageView();
			if(i != null) 
				i.enableZoom=true;
			fim.setVisibility(FullImageView.GONE);

			fim.resetPos((!isHorizontal() || (isTwoPage(this.page)) || (page == 1 || page == book.totalPage) && wannaTwoPage() && !isTwoPage(page)));
			
			fim.clearCurrentBM();
			
			this.removeOnTopAnimation();
			
			return true;
		} else
			return false;
	}
	/**
	 * Sets up the thumbnail gallery (adapter created once, reused afterwards) or hides the quick
	 * menu and gallery when the book has no previews, then highlights the current page's 0-based
	 * single-page index.
	 */
	private void loadDocumentPreview() {
		Log.v("ImageViewer", "Viewer: loadDocumentPreview()");
		if(book.havePreview()) {
			if(previewListAdapter==null)
				previewListAdapter=new PreviewListAdapter(this, book);
			previewListAdapter.setFromRightToLeft(Env.s_flipmode==1);
			preview.setAdapter(previewListAdapter);
			preview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Thumbnail positions follow the strip's direction: left-to-right maps position 0
				// to page 1, right-to-left maps it to totalPage, e.g. 20 pages and position 0 give
				// page 20.
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					returnToNormalMode();
					int target=0;
					if(Env.s_flipmode==0)
						target=pos+1;
					else
						target=book.totalPage-pos;
					if(wannaTwoPage())
						target=book.singleToDoublePage(target);
					loadPage(target);
				}
			});
			preview.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the gallery counts as activity so the auto-hide thread keeps the
					// menu open.
					lastTouchTime=new Date().getTime();
					return false;
				}
			});
		} else {
			quickMenu.setVisibility(View.GONE);
			preview.setVisibility(View.INVISIBLE);
		}
		
		if(this.wannaTwoPage()){
			int p=book.doublePageToSingle(page);
			preview.setSelection(p-1);
			if(previewListAdapter!=null)
				previewListAdapter.selectedIndex=p-1;
		}else{
			preview.setSelection(page-1);
			if(previewListAdapter!=null)
				previewListAdapter.selectedIndex=page-1;
		}
	}

	/**
	 * Shortcut that passes true for the second argument.
	 */
	private void loadPage(int target){
		loadPage(target, true);
	}
	
	@SuppressLint("NewApi")
	private void loadPage(int target, boolean cancelShowPreview) {
		Log.v("ImageViewer", "Viewer: loadPage() @ "+target);
		
		// Reloading the page already on screen with a full image only re-scrolls; the startHandler
		// rebuild still passes because it empties every view first.
		if(target==this.page && this.findCurrentImageView() != null) {
			Log.v("ImageViewer", "Viewer: loadPage() @ "+target+", its already current page!");
			this.scrollToPage();
			return;
		}
		// In zoom mode the strip is only scrolled back to the current page and the request is
		// dropped; callers call returnToNormalMode first when they want the page to change.
		if(im.getVisibility()!=View.VISIBLE) {
			im.smoothScrollTo((int)edgePosition, 0);
			Log.w("ImageViewer", "Viewer: loadPage() REJECT , not in scroll mode @ "+target);
			return;
		}
		
		int realTarget=target;
		
		// Validation uses the single page number, so in two-page mode the spread index is
		// converted first; out-of-range targets show an error and change nothing.
		if(wannaTwoPage())
			realTarget=book.doublePageToSingle(target);
		
        if(realTarget<1 || realTarget>book.getPages()) {
        	Log.w("ImageViewer", "Viewer: loadPage() REJECT @ "+realTarget);
        	Toast.makeText(this, R.string.error_wrongPage, Toast.LENGTH_SHORT).show();
        } else {
        	if(!isRotationChanged) {
            	player.swapPage();
            }
            
            textMode.removeAllViews();

            // page changes before the title, scroll and delayed image update so all of them see
            // the new page. A spread's title joins its left and right page titles with "-".
            page=target;
            String title;
            if(isTwoPage(realTarget))
            	title=book.getPageTitle(book.getLeftPage(realTarget,Env.s_flipmode))+
            		"-"+book.getPageTitle(book.getRightPage(realTarget,Env.s_flipmode));	
            else
            	title=book.getPageTitle(realTarget);
            pageNum.setText(title+" / "+book.getMaxPageTitle());
            updateIndicator(title+"/"+book.getMaxPageTitle());
            
            loading2Pages=isTwoPage(realTarget);
            scrollToPage();
            // Image loading is posted 100 ms later rather than run here, after scrollToPage has
            // moved the strip.
            updatePageImageHandler.sendEmptyMessageDelayed(1000, 100);
            
            TextView bookmark = (TextView) this.findViewById(R.id.viewer_bookmark);
    		int targetPage=page;
    		if(wannaTwoPage())
    			targetPage=book.doublePageToSingle(page);
    		if(Book.getInstance().callback != null && Book.getInstance().callback.isBookmarked(this, book.getBookID(), targetPage))
    			bookmark.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.viewer_controller_bookmarked), null, null, null);
    		else
    		{
    			Drawable drawable = null;
    			if (Book.getInstance().callback == null || Book.getInstance().callback.isDeepColor())
    				drawable = getResources().getDrawable(R.drawable.viewer_controller_bookmark);
    			else
    				drawable = getResources().getDrawable(R.drawable.viewer_controller_bookmark_b);
    			bookmark.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    		}
            // Orientation code saved with the page: 1 by default, the live screen orientation from
            // ViewHandler in auto-rotate mode, or 2 when landscape is forced.
            int currentOrientation = 1;
        	if(Env.s_rotate==0) 
                currentOrientation=ViewHandler.getscrOrientation(this);
            else if(Env.s_rotate==1)
            	currentOrientation=2;
        	
        	// Saves the single page number and orientation under keys prefixed with the book ID;
        	// onCreate and configRotation read the page back.
        	this.getSharedPreferences("24reader", MODE_PRIVATE).edit().putInt(book.getBookID()+"_currentpage", targetPage).commit();
    		this.getSharedPreferences("24reader", MODE_PRIVATE).edit().putInt(book.getBookID()+"_orientation", currentOrientation).commit();
    		Log.v("ImageViewer", "[loadPage()] : save = " + targetPage +", currentOrientation : " + currentOrientation + ", real page: "+realTarget);
    		
            // Clears the decrypt guard so music on the new page can start even if a decrypt on the
            // previous page did not clear it.
            decryptingBuffer=false;
            
            if(Book.getInstance().callback != null)
            {
            	Book.getInstance().callback.viewStatAddCount(book.getBookID());
            }
            
    		this.removeOnTopAnimation();
    		
    		// Overview images of every page are made opaque again, cancelling any fade-out; on
    		// Honeycomb and later setAlpha takes a float, before it the ImageView 0 to 255 integer
    		// form.
    		for(int keyID : this.overviewList.keySet()) {
    			ImageView overview = (ImageView)this.overviewList.get(keyID);
    			RelativeLayout parent = (RelativeLayout) overview.getParent();
    			if(parent != null) {
    				overview.clearAnimation();
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    				{
    					overview.setAlpha(1f);
    				}else{
    					overview.setAlpha(255);
    				}
    			}
    		}
        }
	}
	
	/**
	 * Scrolls the strip to the current page's slot without animation and syncs the thumbnail
	 * highlight and the gesture listener's slot. Slot width is the container width divided by
	 * child count, with the screen width used when that comes out zero or less.
	 */
	public void scrollToPage(){
		float count=imContainer.getChildCount();
		float perPageSpace=imContainer.getMeasuredWidth()/count;
		if(perPageSpace<=0)
			perPageSpace=ViewHandler.getCurrentWidth(this);

		float toPage=page;
		
		if(Env.s_flipmode==1) {
			if(wannaTwoPage())
				toPage=book.singleToDoublePage(book.totalPage)-page+1;
			else
				toPage=book.totalPage-page+1;
		}
		// The thumbnail highlight always uses a 0-based single-page index, so in two-page mode the
		// mirrored slot is converted back with doublePageToSingle.
		if(wannaTwoPage()){
			Message itemMsg = new Message();
			itemMsg.arg1=book.doublePageToSingle((int)toPage)-1;
			itemMsg.what = ScrollViewer.SCROLL_SELECTION;
			ScrollViewer.this.scrollSelectionHandler.sendMessage(itemMsg);
		}else{
			Message itemMsg = new Message();
			itemMsg.arg1= ((int)toPage)-1;
			itemMsg.what = ScrollViewer.SCROLL_SELECTION;
			ScrollViewer.this.scrollSelectionHandler.sendMessage(itemMsg);
		}
		mGestureListener.setmActiveFeature(((int)toPage)-1);
		// The strip's left edge for the slot, e.g. 1080 px slots and slot 3 give x 2160; loadPage
		// scrolls back here when a page change is refused in zoom mode.
		edgePosition=(float)((toPage-1)*perPageSpace);
		im.scrollTo((int)edgePosition, 0);
	}
	
	/**
	 * Preview-quality bitmap for a single page number; for a spread the left and right previews
	 * are joined side by side.
	 */
	private Bitmap loadPreview(int target){
		Log.v("ImageViewer", "Viewer: loadPreview() @ "+target);
		Bitmap p=null;
		
		if(isTwoPage(target))
			p=combine(book.getPreview(this.getApplicationContext(),book.getLeftPage(target,Env.s_flipmode)),
					book.getPreview(this.getApplicationContext(),book.getRightPage(target,Env.s_flipmode)));
		else
			p=book.getPreview(this.getApplicationContext(),target);
		return p;
	}
	
	/**
	 * Adds page i's hotspots onto bitmap p, only when i is the page on screen (compared as a
	 * spread index when shouldDivide). Display-triggered videos and animations are listed and
	 * start their audio; other display items only start audio; touch items are only listed. Audio
	 * starts for bgm and bgm_ctrl types alone.
	 */
	public Bitmap loadRM(Bitmap p, int i, boolean useRate, boolean shouldDivide, boolean isLeft){
		int target=(shouldDivide?book.singleToDoublePage(i):i);
		if(book.haveRM() && Env.s_richmedia) {
			if(target==page) {
				for(RichMedia r : book.getRmContent()) {
					if(r.page==i) {
						boolean shouldPlayAudio=false, shouldAddToList=false;
						if(r.trigger.equals("display")) {
							if(r.mediaType.equals("embedded_video") || r.mediaType.equals("stream_video") 
									|| r.mediaType.equals("animation"))
								shouldPlayAudio = shouldAddToList=true;
						    else 	
						    	shouldPlayAudio = true;
						} else if(r.trigger.equals("touch")) {
							shouldAddToList=true;
						}
						if(shouldPlayAudio) {
							if(r.mediaType.equals("bgm")) {
								player.playBGM(book.getAudioPath(r.path),r.continuePlay);
								player.setPlaybackCount(r.playbackCount);
							} 
							else if(r.mediaType.equals("bgm_ctrl")) {
								player.playBGM(book.getAudioPath(r.path),r.continuePlay);
								player.setPlaybackCount(r.playbackCount);
							}
						}
						
						if (shouldAddToList) {
							// Listed hotspots are built from a new RichMedia rather than r, so
							// shifting x for a spread leaves the book's own entries in single-page
							// coordinates.
							RichMedia temporary = new RichMedia(r);
							// Maps a single-page fraction into its share of a spread, using
							// rmShift. For example, with rmShift 0.5, x 0.4 becomes 0.2 on the
							// left or 0.7 on the right.
							if (shouldDivide) {
								if (isLeft) {
									temporary.x *= rmShift;
								} else {
									temporary.x = temporary.x*(1-rmShift)+rmShift;
								}
							}
							rmList.add(temporary.drawOn(p,getResources(),useRate));
						}
						
					}
				}
			}
		}
		return p;
	}

	public Bitmap loadContentWithRM(int loadingPage, boolean useRate){
		return loadContentWithRM(loadingPage, useRate, false, false);
	}
	
	/**
	 * Loads the page's content bitmap and adds its hotspots with the same rules as loadRM.
	 */
	public Bitmap loadContentWithRM(int loadingPage, boolean useRate, boolean shouldDivide, boolean isLeft) {
		return loadContentWithRM(book.getContent(this.getApplicationContext(),loadingPage,useRate), 
				loadingPage, useRate, shouldDivide, isLeft);
	}
	
	public Bitmap loadContentWithRM(Bitmap p, int loadingPage, boolean useRate, boolean shouldDivide, boolean isLeft){
		// With no content bitmap a placeholder is returned: the callback's no-image resource if
		// set, otherwise the built-in one; no hotspots are added then.
		if(p==null) {
			if(Book.getInstance().callback != null && Book.getInstance().callback.getViewerNoImgResID() != 0)
			{
				p=((BitmapDrawable)getResources().getDrawable(Book.getInstance().callback.getViewerNoImgResID())).getBitmap();
			}
			
			if(p == null)
			p=((BitmapDrawable)getResources().getDrawable(R.drawable.viewer_temp)).getBitmap();
			
		} else if(book.haveRM() && Env.s_richmedia) {
			if(loadingPage==page) {
				for(RichMedia r : book.getRmContent()) {
					if(r.page==loadingPage) {
						boolean shouldPlayAudio=false, shouldAddToList=false;
						if(r.trigger.equals("display")) {
							if(r.mediaType.equals("embedded_video") || r.mediaType.equals("stream_video") 
									|| r.mediaType.equals("animation"))
								shouldPlayAudio = shouldAddToList=true;
						    else 	
						    	shouldPlayAudio = true;
						} else if(r.trigger.equals("touch")) {
							shouldAddToList=true;
						}
						
						if(shouldPlayAudio) {
							if(r.mediaType.equals("bgm")) {
								player.playBGM(book.getAudioPath(r.path),r.continuePlay);
								player.setPlaybackCount(r.playbackCount);
							} 
							else if(r.mediaType.equals("bgm_ctrl")) {
								player.playBGM(book.getAudioPath(r.path),r.continuePlay);
								player.setPlaybackCount(r.playbackCount);
							}
						}
						if(shouldAddToList) {
							// Unlike loadRM, drawOn runs on the book's own entry and its result is
							// listed; for a divided page x is halved into a fixed 50/50 spread,
							// e.g. x 0.4 becomes 0.2 on the left or 0.7 on the right.
							RichMedia temporary = r.drawOn(p,getResources(),useRate);
							if (shouldDivide) {
								if (isLeft) {
									temporary.x /= 2;
								} else {
									temporary.x /= 2;
									temporary.x += 0.5f;
								}
							}
							rmList.add(temporary);
						}
					}
				}
			}
		}
		
		return p;
	}
	
	/**
	 * Draws the left page at x 0, centred vertically: a canvas 1000 px tall and an 800 px page
	 * give top offset 100. With sampling below 0.99 the page is scaled first and the offset uses
	 * the scaled height.
	 */
	private void drawOnLeft(Canvas canvas, int loadingPage, boolean usePreview, int width, int height, boolean useRate) {
		Bitmap p;
		if(usePreview)
			p=book.getPreview(this.getApplicationContext(),book.getLeftPage(loadingPage,Env.s_flipmode));
		else
			p=book.getContent(this.getApplicationContext(),book.getLeftPage(loadingPage,Env.s_flipmode),useRate);
		
		if(!Device.isHoneycombTablet(this) && phoneImageSampling<0.99f) {
			Paint painter=new Paint();
			Matrix matrix = new Matrix();
			matrix.postScale(phoneImageSampling, phoneImageSampling);
			matrix.postTranslate(0, (height-p.getHeight()*phoneImageSampling)/2);
			canvas.drawBitmap(p, matrix, painter);
		} else if(masterImageSampling<0.99f) {
			Paint painter=new Paint();
			Matrix matrix = new Matrix();
			matrix.postScale(masterImageSampling, masterImageSampling);
			matrix.postTranslate(0, (height-p.getHeight()*masterImageSampling)/2);
			canvas.drawBitmap(p, matrix, painter);
		} else
			canvas.drawBitmap(p, 0, (height-p.getHeight())/2, null);
	}
	
	/**
	 * Same as drawOnLeft but starts at x = width, which combine passes as the left page's width so
	 * the right page sits directly after it.
	 */
	private void drawOnRight(Canvas canvas, int loadingPage, boolean usePreview, int width, int height, boolean useRate) {
		Bitmap p;
		if(usePreview)
			p=book.getPreview(this.getApplicationContext(),book.getRightPage(loadingPage,Env.s_flipmode));
		else
			p=book.getContent(this.getApplicationContext(),book.getRightPage(loadingPage,Env.s_flipmode),useRate);
		
		if(!Device.isHoneycombTablet(this) && phoneImageSampling<0.99f) {
			Paint painter=new Paint();
			Matrix matrix = new Matrix();
			matrix.postScale(phoneImageSampling, phoneImageSampling);
			matrix.postTranslate(width, (height-p.getHeight()*phoneImageSampling)/2);
			canvas.drawBitmap(p, matrix, painter);
		} else if(masterImageSampling<0.99f) {
			Paint painter=new Paint();
			Matrix matrix = new Matrix();
			matrix.postScale(masterImageSampling, masterImageSampling);
			matrix.postTranslate(width, (height-p.getHeight()*masterImageSampling)/2);
			canvas.drawBitmap(p, matrix, painter);
		} else
			canvas.drawBitmap(p, width, (height-p.getHeight())/2, null);
	}
	
	/**
	 * Builds a spread bitmap as wide as both pages and as tall as the taller one, with sizes
	 * scaled by the same sampling rules that drawOnLeft and drawOnRight use when drawing.
	 */
	private Bitmap combine(int loadingPage, boolean usePreview, boolean useRate) {
		Point targetL, targetR;
		if(usePreview) {
			targetL=book.getPreviewSize(this.getApplicationContext(),book.getLeftPage(loadingPage,Env.s_flipmode));
			targetR=book.getPreviewSize(this.getApplicationContext(),book.getRightPage(loadingPage,Env.s_flipmode));
		} else {
			targetL=book.getContentSize(this.getApplicationContext(),book.getLeftPage(loadingPage,Env.s_flipmode),useRate);
			targetR=book.getContentSize(this.getApplicationContext(),book.getRightPage(loadingPage,Env.s_flipmode),useRate);
			
			if(!Device.isHoneycombTablet(this)) {
				targetL.x=(int) (targetL.x*phoneImageSampling);
				targetL.y=(int) (targetL.y*phoneImageSampling);
				targetR.x=(int) (targetR.x*phoneImageSampling);
				targetR.y=(int) (targetR.y*phoneImageSampling);
			} else if(masterImageSampling<0.99f) {
				targetL.x=(int) (targetL.x*masterImageSampling);
				targetL.y=(int) (targetL.y*masterImageSampling);
				targetR.x=(int) (targetR.x*masterImageSampling);
				targetR.y=(int) (targetR.y*masterImageSampling);	
			}
		}
		int width=targetL.x+targetR.x;
		int height=Math.max(targetL.y, targetR.y);
		
		Bitmap output = Bitmap.createBitmap(width, height, 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		drawOnLeft(canvas, loadingPage, usePreview, width, height, useRate);
		drawOnRight(canvas, loadingPage, usePreview, targetL.x, height, useRate);
		
		return output;
	}
	
	/**
	 * Joins two preview bitmaps side by side in ARGB_4444, each centred vertically on the taller
	 * height.
	 */
	private Bitmap combine(Bitmap l, Bitmap r){
		int width=l.getWidth()+r.getWidth();
		int height=Math.max(l.getHeight(),r.getHeight());
		
		Bitmap output = Bitmap.createBitmap(width, height, 
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		
		canvas.drawBitmap(l, 0, (height-l.getHeight())/2, null);
		canvas.drawBitmap(r, l.getWidth(), (height-r.getHeight())/2, null);
		
		return output;
	}
	
	/**
	 * The left control goes back in left-to-right books and forward in right-to-left ones;
	 * rightPage is its mirror.
	 */
	@Override
	public void leftPage(View v) {
		if(Env.s_flipmode==0)
			prevPage(false);
		else
			nextPage(false);
	}
	
	@Override
	public void rightPage(View v) {
		if(Env.s_flipmode==0)
			nextPage(false);
		else
			prevPage(false);
	}
	
	/**
	 * Moves to the next page or spread. realPage is the single page number, so in two-page mode a
	 * spread is only left if its page is below the last; calling returnToNormalMode first lets
	 * loadPage act, since loadPage refuses changes while zoomed.
	 */
	public void nextPage(boolean doNotReturnToNormal) {
		Log.v("ImageViewer", "Viewer: nextPage(), current:"+page);
		int realPage=page;
		if(wannaTwoPage())
			realPage=book.doublePageToSingle(realPage);
		
        if(realPage+1<1) {
        	Toast.makeText(this, R.string.warning_firstPage, Toast.LENGTH_SHORT).show();
        	return;
        } else if(realPage+1>book.getPages()) {
        	Toast.makeText(this, R.string.warning_lastPage, Toast.LENGTH_SHORT).show();
        	return;
        } else {
        	boolean canLeave=this.returnToNormalMode(); 
        	if(wannaTwoPage() && !(realPage>book.getPages()-1))
        		loadPage(page+1, ((canLeave)?true:doNotReturnToNormal));
        	else if(!wannaTwoPage() && !(realPage>=book.getPages()))
        		loadPage(page+1, ((canLeave)?true:doNotReturnToNormal));
        	else
            	Toast.makeText(this, R.string.warning_lastPage, Toast.LENGTH_SHORT).show();
		}
        
        // Any decrypted music buffer is deleted after each attempt to turn the page; errors are
        // ignored.
        try {
			String tempFile=book.getAudioPath(bufferAudioName);
			File buffer=new File(tempFile);
			if(buffer.exists())
				buffer.delete();
		} catch(Exception e2) {
			
		}
        
	
	}
	
	/**
	 * Moves to the previous page or spread, refusing at the first page with a warning; like
	 * nextPage it leaves zoom mode and deletes the music buffer.
	 */
	public void prevPage(boolean doNotReturnToNormal) {
		Log.v("ImageViewer", "Viewer: prevPage(), current:"+this.page);
		int realPage=page;
		if(wannaTwoPage())
			realPage=book.doublePageToSingle(realPage);
		
        if(realPage-1<1) {
        	Toast.makeText(this, R.string.warning_firstPage, Toast.LENGTH_SHORT).show();
        	return;
        } else if(realPage-1>book.getPages()) {
        	Toast.makeText(this, R.string.warning_lastPage, Toast.LENGTH_SHORT).show();
        	return;
        } else {
			boolean canLeave=this.returnToNormalMode();
        	if(realPage>1)
        		loadPage(page-1, ((canLeave)?true:doNotReturnToNormal));
        	else
            	Toast.makeText(this, R.string.warning_firstPage, Toast.LENGTH_SHORT).show();
        }
        
        try {
			String tempFile=book.getAudioPath(bufferAudioName);
			File buffer=new File(tempFile);
			if(buffer.exists())
				buffer.delete();
		} catch(Exception e2) {
			
		}
        
	}
	
	/**
	 * Asks for a page number, maps it through book.getDisplayPage, rejects values outside 1 to
	 * getPages(), and loads it as a spread index in two-page mode. Input that does not parse is
	 * logged and ignored.
	 */
	public void changePage(View v) {
		Log.v("ImageViewer", "Viewer: changePage()");
		final AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setMessage(R.string.viewer_jumpPage);
		pageTarget=new EditText(this);
		pageTarget.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(pageTarget);
		alert.setPositiveButton(R.string.button_open, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			      try {
			    	  int target=Integer.parseInt(pageTarget.getText().toString());
			    	  target=book.getDisplayPage(target);
			    	  
			    	  if(target<1 || target>book.getPages()) {
			        	Log.w("ImageViewer", "Viewer: changePage() REJECT @ "+target);
			        	Toast.makeText(ScrollViewer.this, R.string.error_wrongPage, Toast.LENGTH_SHORT).show();
			        	return;
			          } else {
			        	  if(wannaTwoPage())
			        		  target=book.singleToDoublePage(target);
			        	  returnToNormalMode();
			        	  loadPage(target);			        	  
			          }
			      } catch(NumberFormatException e) {
			    	  Log.e("ImageViewer", "Viewer: "+e.getMessage());
			      }
			      dialog.dismiss();
			  }
			});
		alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.cancel();
			  }
			});
		alert.create().show();
	}
	
	/**
	 * Turns a tap into a page turn or menu toggle by its position as a fraction of the view; while
	 * zoomed the zoom view's size is used. x values of -9999 and 9999 are negated in right-to-left
	 * mode and, in tap layout 1, replaced by the fixed points (0.4, 0.7) and (0.6, 0.7).
	 */
	@Override
	public void triggerControl(View v, String action, float x, float y) {
		float mi_x=x/im.getWidth(), mi_y=y/im.getHeight();
		
		float v_x, v_y;
		
		if(fim.getVisibility()==View.VISIBLE) {
			if((x==-9999 || x == 9999) && Env.s_flipmode==1)
				x*=-1;
			v_x=x/fim.getWidth();
			v_y=y/fim.getHeight();
			if(x==-9999 && Env.s_tab==1) {
				v_x=0.4f;
				v_y=0.7f;
			} else if(x==9999 && Env.s_tab==1) {
				v_x=0.6f;
				v_y=0.7f;
			}
		} else {
			v_x=mi_x;
			v_y=mi_y;
		}
		
		Log.v("ImageViewer", "Viewer: triggerControl "+Env.s_tab+" x: "+v_x+" y: "+v_y);
		// Tap layouts: 0 turns pages in the outer quarters (x 0.8 calls rightPage) and toggles the
		// menu in the middle; 1 toggles the menu in the top 60 % and turns pages by left or right
		// half below; 2 toggles it in the bottom 60 % and turns pages above.
		switch(Env.s_tab) {
			case 0:
				if(v_x < 0.25) {
	        		this.leftPage(null);
	        	} else if(v_x > 0.75) {
	        		this.rightPage(null);
	        	} else {
	        		this.onCreateOptionsMenu(null);
	        	}
				break;
			
			case 1:
				if(v_y < 0.6)
					this.onCreateOptionsMenu(null);
				else if(v_x<0.5)
					this.leftPage(null);
				else
					this.rightPage(null);
				break;
				
			case 2:
				if(v_y > 0.4)
					this.onCreateOptionsMenu(null);
				else if(v_x<0.5)
					this.leftPage(null);
				else
					this.rightPage(null);
				break;
			default: break;
		}
	}
	
	
	
	/**
	 * Posted by checkHideMenuThread only while the menu is visible, so the toggle here hides it.
	 */
	Handler hideMenuHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onCreateOptionsMenu(null);
		}
	};
	
	/**
	 * Time of the last interaction, set by the menu toggle and gallery touches, read by the
	 * auto-hide thread.
	 */
	long lastTouchTime=new Date().getTime();
	/**
	 * Static so the next instance of this activity restores the same menu and gallery visibility
	 * in onCreate.
	 */
	private static boolean menuVisible=true, quickMenuVisible=true;
	
	/**
	 * Checks once a second; when the menu is visible and 4000 ms have passed since the last
	 * interaction, it asks the UI thread to hide it, so a menu opened at time t closes between t+4
	 * s and t+5 s. An interrupt from onDestroy ends the loop; other errors are ignored.
	 */
	Thread checkHideMenuThread=new Thread() {
		public void run() {
			long now;
			while(true) {
				now=new Date().getTime();
				if(now-lastTouchTime>4000 && menuVisible)
					hideMenuHandler.sendEmptyMessage(1000);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					Log.v("ImageViewer", "Viewer : checkHideMenuThread Interrupted!");
					break;
				} catch(Exception e) {
					
				}
			}
		}
	};
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		RelativeLayout menu=(RelativeLayout) this.findViewById(R.id.viewer_menu);
		if(menu.getVisibility()==View.GONE) {
			
			menu.setVisibility(View.VISIBLE);
			menuVisible=true;
			
			outerShareDocking.setVisibility(View.GONE);
		} else {
			
			menu.setVisibility(View.GONE);
			menuVisible=false;
			
			if(outerShareDocking.getShareDockingPin().isChecked())
			{
				if(Book.getInstance().callback != null && Book.getInstance().callback.shouldDisplayShareDocking())
					outerShareDocking.setVisibility(View.VISIBLE);
			}
		}
		lastTouchTime=new Date().getTime();
		return false;
	}
	
	public void settings(View v) {
		startActivityForResult(new Intent(ScrollViewer.this, Settings.class), 2);
	}
	
	public void share(View v) {
		if(Book.getInstance().callback != null)
			Book.getInstance().callback.startShare(book.getBookID(), this);
	}
	
	public void info(View v) {
		if(Book.getInstance().callback != null)
			Book.getInstance().callback.showBookInfo(book.getBookID(), this);
	}
	
	/**
	 * Bookmarks are passed to the callback as single page numbers, so in two-page mode the spread
	 * index is converted first.
	 */
	public void bookmark(View v) {
		if(wannaTwoPage()){
			int realPage=book.doublePageToSingle(page);
			if(Book.getInstance().callback != null)
				Book.getInstance().callback.bookmark(book.getBookID(),realPage, this);
				
			
		}else{
			if(Book.getInstance().callback != null)
				Book.getInstance().callback.bookmark(book.getBookID(),page, this);
		}
	}
	
	/**
	 * Toggles the thumbnail gallery and remembers the choice in the static flag restored by
	 * onCreate.
	 */
	public void quickMenu(View v) {
		
		if(preview.getVisibility()==View.GONE) {
			preview.setVisibility(View.VISIBLE);
			quickMenuVisible=true;
		} else {
			preview.setVisibility(View.GONE);
			quickMenuVisible=false;
		}
	}
	
	/**
	 * Rotation setting 0 lets the system decide, 1 forces landscape and any other value forces
	 * portrait.
	 */
	public void setScreenOrientation() {
		if(Env.s_rotate==0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if(Env.s_rotate==1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	
	/**
	 * Two pages are shown only in landscape with display setting 1; isTwoPage also needs the book
	 * to have a spread for that page.
	 */
	private boolean wannaTwoPage(){
		return isHorizontal() && (Env.s_display==1);
	}
	
	private boolean isTwoPage(int p){
		return (wannaTwoPage() && book.haveTwoPage(p));
	}

	/**
	 * In auto-rotate mode landscape means the display is wider than tall; otherwise it follows the
	 * forced setting, where 1 is landscape.
	 */
	private boolean isHorizontal(){
		DisplayMetrics m=getResources().getDisplayMetrics();
		if(Env.s_rotate==0) 
			return (m.widthPixels>m.heightPixels);
		else
			return Env.s_rotate==1;
	}
	
	/**
	 * Messages 1000 to 1004 rebuild the strip from scratch: every slot is re-inflated empty at
	 * screen width, indexed in imageViewMap, and the page is loaded 100 ms later through message
	 * 10. loadPage depends on scrollToPage, which needs the strip's measured width.
	 */
	Handler startHandler=new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what>=1000 && msg.what<=1004) {
				loadDocumentPreview();
				
				imContainer.removeAllViews();
				imageViewMap.clear();
				
				int currentWidth = ViewHandler.getCurrentWidth(ScrollViewer.this);
				int currentHeight = ViewHandler.getCurrentHeight(ScrollViewer.this);
			
				// i walks single pages, position counts slots. E.g. 4 pages where only page 2
				// starts a spread: i 0 is slot 0 (page 1), i 1 is slot 1 (pages 2 and 3, then i
				// skips), i 3 is slot 2 (page 4).
				for(int i=0, position = 0; i<book.totalPage; i++, position++) {
					View ll = LayoutInflater.from(ScrollViewer.this).inflate(R.layout.imgviewer_adapter_cover_small, null);
					
					ll.setLayoutParams(new ViewGroup.LayoutParams(currentWidth, ViewGroup.LayoutParams.MATCH_PARENT));
					
					final MyImageView vi=(MyImageView) ll.findViewById(R.id.cover);
					
					vi.setImage(null, 0);
					vi.setEnabled(false);
					
					vi.setPageNum(position);
					
					imContainer.addView(ll);
					
					imageViewMap.put(new Integer(position), ll);
					// a double page covers two single pages
					if(isTwoPage(i+1))
						i++;
				}
				
				startHandler.sendEmptyMessageDelayed(10, 100);
				
			} else if(msg.what == 10) {
				// Every slot was just emptied, so loadPage finds no full-quality view for this
				// page and goes through the full load instead of returning early.
				loadPage(page);
			}
		}
	};
	
	/**
	 * Applies a loaded bitmap on the UI thread: msg.what is the loaded page, msg.obj the bitmap
	 * and msg.arg1 its quality. Quality 0 empties the slot and drops its overview; any other
	 * quality sets the image, and only the current page also gets rmList and may open zoom mode.
	 */
	Handler loadImageHandler=new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			try {
				int whichPage = msg.what;
				Bitmap e = (Bitmap)msg.obj;
				int imageQuality = msg.arg1;

				// mirror the page index for right-to-left flipping
				if(Env.s_flipmode==1){
					if(wannaTwoPage()){
						whichPage = book.singleToDoublePage(book.totalPage) - whichPage +1;
					}else{
						whichPage=book.totalPage-whichPage+1;
					}
				}
				// The mirrored page number is 1-based while imageViewMap keys are 0-based, hence
				// minus one.
				View pageView = imageViewMap.get(whichPage-1);
				MyImageView cover = (MyImageView)pageView.findViewById(R.id.cover);
				if(imageQuality == 0){
					cover.setImage(null, 0);
					cover.setEnabled(false);
					
					ImageView overview = overviewList.get(msg.what);
					if(overview != null) {
						RelativeLayout parent = (RelativeLayout) overview.getParent();
						if(parent != null) {
							overview.clearAnimation();
							parent.removeView(overview);
							overviewList.remove(msg.what);
						}
					}
					
				}else{
					int currentWidth = ViewHandler.getCurrentWidth(ScrollViewer.this);
					int currentHeight = ViewHandler.getCurrentHeight(ScrollViewer.this);
					
					boolean isHorizontal=isHorizontal(); 
					// True for portrait, spreads, and the first or last page shown alone in
					// two-page mode (&& binds tighter than ||); only the remaining case, one page
					// in landscape, can jump into the top-down zoom view below.
					boolean isSinglePage=(!isHorizontal || isTwoPage(page) || (page == 1 || page == book.totalPage) && wannaTwoPage() && !isTwoPage(page));

					cover.setImage(e, currentWidth, currentHeight, imageQuality);
					cover.resetPos(isSinglePage);
					cover.enableZoom = true;
					cover.setEnabled(true);
					
					if(msg.what == page) {
						cover.setList(rmList);
					}
					
					// Pinch zoom is only allowed once the full-quality image is in place; previews
					// stay fixed.
					if(imageQuality == 3) {
						cover.enableZoom = true;
					}else{
						cover.enableZoom = false;
					}
					
					// When the current page's full image arrives in landscape single-page layout
					// and no drag is in progress, the viewer switches to the zoom view at scale 1
					// with its position reset.
					if(!isSinglePage && msg.what == page && imageQuality == 3 && touchingScrollView==false) {
						goIntoMaxZoomMode(e, imageQuality, 1, new PointF(0, 0));
						fim.resetPos(false);
					}
					
					// overview image of the page
					if(imageQuality == 3) {
						Page  targetPage =  book.getPage(msg.what);
						ImageView overview = overviewList.get(msg.what);
						// A page with an overview image gets it laid over its slot once, centred
						// (x and y 0.5) and sized by the page's overview ratios, from the book's
						// images folder; later loads of the same page only make it opaque again.
						// Lower-quality loads remove it.
						if((targetPage == null || targetPage.getOverviewImg() == null || targetPage.getOverviewImg().length() <= 0) == false) {

							RelativeLayout pageLayout = (RelativeLayout) pageView;
							if(overview == null) {
								//entering the page , start to show overview.
								if(pageLayout != null) {
									ImageView curPage = new ImageView(ScrollViewer.this);

									curPage.setImageBitmap(BitmapFactory.decodeFile(Book.getInstance().getFolder()
											+ "images/" +targetPage.getOverviewImg()));
									RichMedia rm = new RichMedia();

									rm.x = 0.5f;
									rm.y = 0.5f;
									rm.scaleX = targetPage.getOverviewWidthRatio();
									rm.scaleY = targetPage.getOverviewHeightRatio();

									rm.iconPath = targetPage.getOverviewImg();
									Rect rect = positionOnScreenWithoutCalRm(rm);
									RelativeLayout.LayoutParams rLParams = new RelativeLayout.LayoutParams(rect.right, rect.bottom);
									rLParams.setMargins(rect.left, rect.top, 0, 0);
									curPage.setLayoutParams(rLParams);
									pageLayout.addView(curPage);

									
									curPage.setOnTouchListener(new View.OnTouchListener() {
										
										@Override
										public boolean onTouch(View v, MotionEvent arg1) {
											return false;
										}
									});
									overviewList.put(msg.what, curPage);
								}

							}else{
								//already finished loading
								overview.clearAnimation();
								overview.setAlpha(1f);
							}
						}
					}else{
						ImageView overview = overviewList.get(msg.what);
						if(overview != null) {
							RelativeLayout parent = (RelativeLayout) overview.getParent();
							if(parent != null) {
								overview.clearAnimation();
								parent.removeView(overview);
								overviewList.remove(msg.what);
							}
						}
					}
					
				}
					Log.v("ImageViewer", "[loadImageHandler] : loading image : loadingPage - "+ msg.what +", imageQuality - "+imageQuality);
					
			} catch(Exception e) {
				Log.e("ImageViewer", e.getMessage(), e);
			}
		}
	};
	
	
	/**
	 * Refreshes the status line every 5 s for as long as the current page is valid; an invalid
	 * page shows an error toast and stops the refresh, since no new message is posted.
	 */
	Handler updateIndicatorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int currentPage = page;
			if(wannaTwoPage()){
				currentPage=book.doublePageToSingle(page);
			}
			
			if (currentPage >= 1 && currentPage <= book.getPages()) {
				String curPage="";
				if (isTwoPage(currentPage))
					curPage = book.getPageTitle(book
							.getLeftPage(currentPage, Env.s_flipmode))
							+ "-"
							+ book.getPageTitle(book.getRightPage(
									currentPage, Env.s_flipmode));
				else
					curPage = book.getPageTitle(currentPage);
				
				ScrollViewer.this.updateIndicator(curPage + "/" + book.getMaxPageTitle());
				ScrollViewer.this.updateIndicatorHandler.sendEmptyMessageDelayed(1000, 5000);
				
			} else {
				Log.w("ImageViewer", "Viewer: loadPage() REJECT @ "
						+ currentPage);
				Toast.makeText(ScrollViewer.this, R.string.error_wrongPage,
						Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	/**
	 * Slots within this distance of the current one get full-quality loads on Honeycomb devices.
	 */
	private int loadCleanRange=1;
	/**
	 * Runs setMyImageView for every slot after a page change. Quality counts are only logged. Any
	 * exception rebuilds the whole strip through startHandler message 1002.
	 */
	Handler updatePageImageHandler=new Handler() {
		public void handleMessage(Message msg) {
			try {
				int currentWidth = ViewHandler.getCurrentWidth(ScrollViewer.this);
				int currentHeight = ViewHandler.getCurrentHeight(ScrollViewer.this);
				fim.clearCurrentBM();
				
				int quality1Count=0, quality2Count=0, quality3Count=0;
				for(int i=0; i<imageViewMap.size(); i++) {
					int whichPage = i;
					// In right-to-left mode slot i reads the view of the mirrored key N - i - 1,
					// where N is the spread count in two-page mode or the page count; e.g. 10
					// pages and i 0 read key 9. setMyImageView is still given i for the distance
					// check.
					if(Env.s_flipmode==1){
						if(wannaTwoPage())
							whichPage = book.singleToDoublePage(book.totalPage)-i-1;
						else
							whichPage = book.totalPage-i-1;
					}
					MyImageView cover = (MyImageView)imageViewMap.get(whichPage).findViewById(R.id.cover);
					
					if(cover.getCurrentImageQuality() == 1) {
						quality1Count++;
					} else if(cover.getCurrentImageQuality() == 2) {
						quality2Count++;
					} else if(cover.getCurrentImageQuality() == 3) {
						quality3Count++;
					} 
					setMyImageView(cover, i, currentWidth, currentHeight);
				}
				Log.v("ImageViewer", "[updatePageImageHandler] quality1("+quality1Count +"), quality2(" + quality2Count + "), quality3(" + quality3Count + ")");
			} catch (Exception e) {
				Log.e("ImageViewer", "Viewer : " + e.getMessage(), e);
				startHandler.sendEmptyMessage(1002);
			}
		}
	};
	
	/**
	 * Logs the quality of each slot's view; slots that cannot be read are skipped.
	 */
	public void printImageViewMapDetails(){
		Log.v("ImageViewer", "[printImageViewMapDetails] ***************** Start ********************");
		for(int i = 0; i < imageViewMap.size(); i++) {
			try{
				MyImageView cover = (MyImageView)imageViewMap.get(i).findViewById(R.id.cover);
				Log.v("ImageViewer", "[printImageViewMapDetails] page(" +(i + 1) +")" + cover.getCurrentImageQuality());
			}catch(Exception e){
				
			}
		}
		Log.v("ImageViewer", "[printImageViewMapDetails] ***************** End ********************");
	}

	/**
	 * Scroll x of the current page's slot, set by scrollToPage.
	 */
	float edgePosition=0;
	
	private int selecting = 0;
	
	private static final int SCROLL_SELECTION = 1000;
	private static final int PAGE_SELECTION = 1001;
    /**
     * SCROLL_SELECTION moves the gallery highlight to msg.arg1 (a 0-based single-page index),
     * creating the gallery adapter first if needed; PAGE_SELECTION re-applies the last index.
     */
    Handler scrollSelectionHandler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
         if (msg.what == SCROLL_SELECTION) {
          if (previewListAdapter == null) {
           loadDocumentPreview();
          }
          selecting = msg.arg1;
          preview.setSelection(selecting);
          if (previewListAdapter != null) {
           previewListAdapter.selectedIndex = selecting;
           previewListAdapter.notifyDataSetChanged();
          }
         } else if (msg.what == PAGE_SELECTION) {
          preview.setSelection(selecting);
          previewListAdapter.selectedIndex = selecting;
          previewListAdapter.notifyDataSetChanged();
         }
        }
       };

	
	/**
	 * Single worker that loads page bitmaps off the UI thread. Every 50 ms it looks at the head
	 * task (the earliest targetTime, since addLoadTask keeps the queue sorted) and runs it once
	 * due. The queue lock is held while the bitmap is built, so addLoadTask and removeLoadTask
	 * wait for it.
	 */
	private class LoadImageQueueThread extends Thread {
		public List<LoadImageTask> queue=new ArrayList<LoadImageTask>();
		private boolean stopThread=false;
		@Override
		public void run() {
			while(true) {
				try {
					synchronized(queue) {
						if(queue.size()>0) {
							LoadImageTask t=queue.get(0);
							
							long now = new Date().getTime();
							
							if(now-t.targetTime >= 0) {
								// loadingPage is 1-based while imageViewMap keys are 0-based view
								// positions. A missing key throws here, and the catch below
								// drops the task.
								MyImageView cover = (MyImageView)imageViewMap.get(t.loadingPage - 1).findViewById(R.id.cover);
								
								// In right-to-left mode a full-quality task first marks the view
								// empty, so the quality check below cannot skip it.
								if(t.imageQuality == 3 && Env.s_flipmode==1)
									cover.setCurrentImageQuality(0);
								
								Log.v("ImageViewer", "[LoadImageQueueThread:run] before loading page: "+t.loadingPage+" ,original quality:"+ cover.getCurrentImageQuality()+", target quality:"+ t.imageQuality);

								// Tasks whose view already holds the requested quality are dropped
								// without loading.
								if(cover.getCurrentImageQuality() != t.imageQuality) {
									int realLoadingPage=t.loadingPage;
									Log.v("ImageViewer", "[LoadImageQueueThread:run] real loading page: "+realLoadingPage+" , quality: "+ t.imageQuality);

									// Tasks carry slot page numbers, spread indexes in two-page
									// mode; bitmaps are loaded by single page number, so the task
									// page is converted.
									if(wannaTwoPage())
										realLoadingPage=book.doublePageToSingle(t.loadingPage);

									Bitmap p=null;
									
									if(t.imageQuality==1)
										p=loadPreview(realLoadingPage);
									else {
										// Full-quality content is built under the rmList lock
										// because getFinalContent may clear and refill the hotspot
										// list other threads read.
										synchronized(rmList){
											p = getFinalContent(realLoadingPage,t.isBur);
										}
										// When the current page finishes loading, its single page
										// and orientation are saved, displaySinglePage records the
										// layout, and textModeHandler rebuilds the page's buttons
										// and overlays.
										if(t.loadingPage==page) {
											int currentOrientation = 1;
											if(Env.s_rotate==0) 
												currentOrientation=ViewHandler.getscrOrientation(ScrollViewer.this);
											else if(Env.s_rotate==1)
												currentOrientation=2;
											getSharedPreferences("24reader", MODE_PRIVATE).edit().putInt(book.getBookID()+"_currentpage", realLoadingPage).commit();
											getSharedPreferences("24reader", MODE_PRIVATE).edit().putInt(book.getBookID()+"_orientation", currentOrientation).commit();
											Log.v("ImageViewer", "[LoadImageQueueThread:run] : save = " + realLoadingPage +", currentOrientation : " + currentOrientation);
										
											
											if(wannaTwoPage()){
												displaySinglePage = false;
											}else{
												displaySinglePage = true;
											}
											textModeHandler.sendEmptyMessage(0);
										}
									}
									if(p != null) {
										Message msg=new Message();
										msg.obj=p;
										msg.what=t.loadingPage;
										msg.arg1=t.imageQuality;
										
										loadImageHandler.sendMessage(msg);
									}
								}
								// The task leaves the queue whether or not a bitmap was posted.
								queue.remove(t);	
							}
						}
					}
					Thread.sleep(50);
					if(stopThread)
						break;
				} catch(Exception e) {
					// Any failure drops the head task so the same error is not retried forever;
					// stopThread is checked here too so the loop can end.
					synchronized(queue) {
						if(queue.size()>0)
							queue.remove(0);
					}
					if(stopThread)
						break;
				}
			}
		}
		
		/**
		 * Keeps at most one task per page: earlier tasks for the same page are collected first and
		 * removed afterwards, which avoids changing the list while it is iterated, then the new
		 * task is added and the queue re-sorted by due time.
		 */
		public void addLoadTask(LoadImageTask t) {
			synchronized(queue) {
				List<LoadImageTask> waitForRemove=new ArrayList<LoadImageTask>();
				Log.v("ImageViewer", "[LoadImageQueueThread:addLoadTask] load quality image: " + t.loadingPage + ", quality : " + t.imageQuality);
				for(LoadImageTask p:queue) {
					if(p.loadingPage==t.loadingPage) {
						waitForRemove.add(p);
						Log.v("ImageViewer", "[LoadImageQueueThread:addLoadTask] remove page: "+p.loadingPage+" , quality: "+ p.imageQuality);
					}
				}
				for(LoadImageTask p:waitForRemove)
					this.queue.remove(p);
				this.queue.add(t);
				Collections.sort(queue, loadImageTaskComparator);
			}
		}
		
		/**
		 * Removes the first task for the page and stops; addLoadTask keeps at most one per page,
		 * so nothing else matches.
		 */
		public void removeLoadTask(int loadingPage) {
			synchronized(queue) {
				for(LoadImageTask p:queue) {
					if(p.loadingPage==loadingPage) {
						this.queue.remove(p);
						Log.v("ImageViewer", "[LoadImageQueueThread:removeLoadTask] remove page: "+p.loadingPage+" , quality: "+ p.imageQuality);
						break;
					}
				}
			}
		}
		
		/**
		 * Only sets a flag; the worker exits after its next 50 ms sleep or after a failed task.
		 */
		public void stopThread() {
			stopThread=true;
		}
	}
	
	/**
	 * One queued load: page number as used for strip slots, isBur passed on as useRate to the
	 * content loaders, target quality, and the earliest time it may run.
	 */
	class LoadImageTask {
		int loadingPage=0;
		boolean isBur=false;
		int imageQuality=0;
		long targetTime=0;
		
		public LoadImageTask(int loadingPage, boolean isBur, int imageQuality, int afterMilli) {
			this.loadingPage=loadingPage;
			this.isBur=isBur;
			this.imageQuality=imageQuality;
			// afterMilli is relative to construction, e.g. a delay of 150 ms made at time T gives
			// targetTime T+150.
			this.targetTime=new Date().getTime()+afterMilli;
		}
	}

	/**
	 * Orders tasks by ascending targetTime, so the head of the queue is the next due load.
	 */
	private static Comparator<LoadImageTask> loadImageTaskComparator=
		new Comparator<LoadImageTask>() {
		@Override
		public int compare(LoadImageTask lhs, LoadImageTask rhs) {
			return (lhs.targetTime > rhs.targetTime)?1:(lhs.targetTime==rhs.targetTime)?0:-1;
		}
	};
	
	LoadImageQueueThread imgQueueThread;
	
	class LoadImageThread extends Thread{
		int loadingPage=0;
		boolean isBur=false;
		int imageQuality=0;
		
		public LoadImageThread(int loadingPage, boolean isBur, int imageQuality) {
			this.loadingPage=loadingPage;
			this.isBur=isBur;
			this.imageQuality=imageQuality;
		}
		
		@Override
		public void run() {
		}
	}
	
	class LoadImageDelayThread extends LoadImageThread{
		public LoadImageDelayThread(int loadingPage, boolean isBur,
				int imageQuality) {
			super(loadingPage, isBur, imageQuality);
		}
		
		@Override
		public void run() {
		}
	}
	
    /**
     * Re-applies the current page's bitmap, which hotspot drawing may have changed, along with
     * rmList, and does the same for the zoom view while zoomed; it does nothing until a
     * full-quality current view exists.
     */
    Handler loadImgHandler = new Handler() {
       public void handleMessage(Message msg) {
        MyImageView currentImageView = findCurrentImageView();
        if(currentImageView != null){
      	  int currentWidth = ViewHandler.getCurrentWidth(ScrollViewer.this);
            int currentHeight = ViewHandler.getCurrentHeight(ScrollViewer.this);
      	  boolean isHorizontal=isHorizontal(); 
      	  boolean newPageSinglePage=(!isHorizontal || isTwoPage(page) || (page == 1 || page == book.totalPage) && wannaTwoPage() && !isTwoPage(page));
      	  currentImageView.setImage(currentImageView.getCurrentBM(), currentWidth, currentHeight, currentImageView.getCurrentImageQuality());
      	  currentImageView.setList(rmList);
      	  
      	  if(!isNormalMode()){
      		  fim.setImage(currentImageView.getCurrentBM(), currentWidth, currentHeight, fim.getCurrentImageQuality());
      	  }
        }
       }
      };
      
	/**
	 * Static guard so only one decrypt writes into the shared music buffer at a time; loadPage
	 * also clears it.
	 */
	private static boolean decryptingBuffer=false;
	
	@SuppressLint("NewApi")
	Handler textModeHandler = new Handler() {
		public void handleMessage(Message msg) {

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 0, 0);
			
			synchronized(rmList){
				// Captured page number; delayed work compares it with page so nothing starts once
				// the user has moved on.
				final int loadingPage = page;
				
				textMode.removeAllViews();
				removeOnTopAnimation();
				boolean addedAnimation=false;
				for(final RichMedia r : rmList) {
					if(r.mediaType.equals("text")) {
						Button vi=new Button(ScrollViewer.this);
						vi.setText(R.string.viewer_textMode);
						vi.setTextColor(getResources().getColor(R.color.black00));
						vi.setBackgroundResource(R.drawable.viewer_mode);
						vi.setPadding(5, 0, 5, 0);
						vi.setTag(r);
						
						if(Device.isLargeScreen()) {
							vi.setTextSize(30);
						}
						
						vi.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								triggerRM(v, null);
							}
						});
						
						textMode.addView(vi, params);
					} 
					if((r.mediaType.equals("embedded_video") || r.mediaType.equals("stream_video")) && r.trigger.equals("display")){
						final View target=new View(ScrollViewer.this);
						target.setTag(r);
						target.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(loadingPage==page)
									triggerRM(target,null);
							}
						}, 1000);
					}
					
					if(r.mediaType.equals("animation") && r.paths != null){
						ImageView v = new ImageView(ScrollViewer.this);
						AnimationDrawable  animation = new AnimationDrawable (); 
						
						// Frame time in milliseconds from the frame rate: 12 frames per second
						// gives (1/12) * 1000, cast to 83 ms per frame.
						int intervalMilisecond = (int)((1f / r.mediaImageAnimation.getFramerate()) * 1000);
						for(int i = 0; i< r.paths.length; i++){
							animation.addFrame(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(Book.getInstance().getFolder()
								+ "images/" + r.paths[i])), intervalMilisecond);
						}
						// The animation plays once unless its settings ask for a loop.
						animation.setOneShot(! r.mediaImageAnimation.isLoop());
						
						// setBackground exists only from Jelly Bean, so older versions use the
						// deprecated setBackgroundDrawable.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						{
							v.setBackgroundDrawable(animation);
						}else{
							v.setBackground(animation);
						}
						
						animation.start();
						addAnimation(v, r, loadingPage);
						addMediaViewOnScreen(v, r, true, loadingPage);
						v.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return false;
							}
						});
						
						mediaImageListOfCurrentPage.add(v);
						addedAnimation=true;
					}
					
					// Runs for each rich-media entry in the list, so a page with no entries starts
					// no overview fade here.
					startOverviewAnimation(5);
				}
				
				// The music button appears only while a bgm_ctrl track is playing; tapping it
				// reopens the controller through triggerPlayBGM when a controller has been
				// created.
				if(player.isPlaying() && player.getPendingPlayRM()!=null && player.getPendingPlayRM().mediaType.equals("bgm_ctrl")) {
					Button vi=new Button(ScrollViewer.this);
					vi.setText(R.string.viewer_playingMusic);
					vi.setTextColor(getResources().getColor(R.color.black00));
					vi.setBackgroundResource(R.drawable.viewer_mode);
					vi.setPadding(5, 0, 5 , 0);

					vi.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(currentPlayingPlayerController!=null)
							{
								RichMedia p = player.getPendingPlayRM();
								triggerPlayBGM(p);
							}
						}
					});
					textMode.addView(vi, params);
				}
				
				// Pages with frame animations get bars above and below the image.
				if(addedAnimation)
					makeTopBottomBlackForNewPage();
				
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Fades the current page's overview image, waiting up to maxRetryCount tries for it to be
	 * created.
	 */
	private void startOverviewAnimation(int maxRetryCount) {
		startOverviewAnimation(page, 0, maxRetryCount);
	}
	
	/**
	 * If the overview view does not exist yet, tries again every 300 ms while the page is
	 * unchanged, up to maxRetryCount times. Once found it fades out in 10 ms after the page's
	 * overview timeout, e.g. 2.5 s gives a 2500 ms offset, and fill-after keeps it hidden.
	 */
	private void startOverviewAnimation(final int loadingPage, final int retryCount, final int maxRetryCount) {
		if(retryCount >= maxRetryCount) {
			return;
		}
		Page  targetPage =  book.getPage(loadingPage);
		if((targetPage == null || targetPage.getOverviewImg() == null || targetPage.getOverviewImg().length() <= 0)){  
			return;
		}
		
		ImageView v = overviewList.get(loadingPage);
		if(v != null) {
			RelativeLayout parent = (RelativeLayout) v.getParent();
			if(parent != null) {
				AlphaAnimation ma = new AlphaAnimation(1.0f, 0.0f);
				ma.setDuration(10);
				ma.setStartOffset((int)(targetPage.getOverviewTimeout() * 1000));
				ma.setFillAfter(true);
				
				v.startAnimation(ma);
			}
		} else {
			textMode.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(loadingPage==page)
						startOverviewAnimation(loadingPage, retryCount + 1, maxRetryCount);
				}
			}, 300);
		}
	}
	
	/**
	 * Two-phase flag for makeTopBottomBlack: the first call with a ready view sets it and waits
	 * 100 ms, the second draws the bars.
	 */
	public boolean shouldMakeBottomBlack = false;
	
	public void makeTopBottomBlackForNewPage() {
		shouldMakeBottomBlack = false;
		makeTopBottomBlack(page);
	}
	
	/**
	 * Adds bars above and below the page image. The shown image height is viewWidth / bitmapWidth
	 * * bitmapHeight: a 1080x1920 view and a 1000x1200 bitmap give 1296 px, so each bar is (1920 -
	 * 1296) / 2 = 312 px, the bottom one starting at 1608. Without a full-quality view it resets
	 * the flag and retries every 300 ms while the page is unchanged.
	 */
	public void makeTopBottomBlack(final int loadingPage) {
		MyImageView currentImageView = findCurrentImageView();
		if(currentImageView != null) {
			
			if(shouldMakeBottomBlack == false) {
				shouldMakeBottomBlack = true;
				textMode.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(loadingPage==page)
							makeTopBottomBlack(loadingPage);
					}
				}, 100);
				
				return;
			}
			
			RelativeLayout parent = (RelativeLayout) currentImageView.getParent();
			int width = currentImageView.getWidth();
			int height = (int)((width/(currentImageView.getCurrentBM().getWidth() * 1.0f)) * currentImageView.getCurrentBM().getHeight());
			int marginTop = (int)((currentImageView.getHeight() - height)/2f);
			
			LinearLayout topLineBlock = new LinearLayout(ScrollViewer.this);
			RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(width, marginTop);
			rParams.setMargins(0, 0, 0, 0);
			topLineBlock.setLayoutParams(rParams);
			topLineBlock.setBackgroundColor(ScrollViewer.this.getResources().getColor(R.color.black99));
			
			LinearLayout bottomLineBlock = new LinearLayout(ScrollViewer.this);
			rParams = new RelativeLayout.LayoutParams(width, marginTop);
			rParams.setMargins(0, marginTop + height, 0, 0);
			bottomLineBlock.setLayoutParams(rParams);
			bottomLineBlock.setBackgroundColor(ScrollViewer.this.getResources().getColor(R.color.black99));
			
			parent.addView(topLineBlock);
			parent.addView(bottomLineBlock);
			// The bars join the overlay list so removeOnTopAnimation removes them on the next page
			// change or zoom.
			mediaImageListOfCurrentPage.add(topLineBlock);
			mediaImageListOfCurrentPage.add(bottomLineBlock);
		}else{
			shouldMakeBottomBlack = false;
			textMode.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(loadingPage==page)
						makeTopBottomBlack(loadingPage);
				}
			}, 300);
			return;
		}
	}
	
	/**
	 * Combines the optional alpha, translation and scale effects of an animated image into one set
	 * sharing an interpolator; without a full-quality current view it retries every 300 ms while
	 * the page is unchanged.
	 */
	public void addAnimation(final ImageView v, final RichMedia r, final int loadingPage) {
		MyImageView currentImageView = findCurrentImageView();
		if(currentImageView != null) {
			//alpha animation
			AlphaAnimation alphaAnimation = null;
			if(r.mediaImageAnimation.getAlphaAnimation() != null){
				alphaAnimation = new AlphaAnimation(r.mediaImageAnimation.getAlphaAnimation().getStartAlpha(), r.mediaImageAnimation.getAlphaAnimation().getEndAlpha());
				alphaAnimation.setDuration((long)(r.mediaImageAnimation.getAlphaAnimation().getDuration() * 1000));
				alphaAnimation.setStartOffset((long)(r.mediaImageAnimation.getAlphaAnimation().getDelay() * 1000));
				
				// Repeat rules, used the same way by all three effects: loop with reverse plays
				// back and forth forever, loop alone repeats forever, reverse alone also repeats
				// forever reversing, and neither plays once and keeps the final state through
				// fill-after.
				if(r.mediaImageAnimation.getAlphaAnimation().isLoop() && r.mediaImageAnimation.getAlphaAnimation().isReverse()){
					alphaAnimation.setRepeatCount(-1);
			        alphaAnimation.setRepeatMode(Animation.REVERSE);
				}else if(r.mediaImageAnimation.getAlphaAnimation().isLoop() && !r.mediaImageAnimation.getAlphaAnimation().isReverse()){
					alphaAnimation.setRepeatCount(-1);
			        alphaAnimation.setRepeatMode(Animation.INFINITE);
				}else if(!r.mediaImageAnimation.getAlphaAnimation().isLoop() && r.mediaImageAnimation.getAlphaAnimation().isReverse()){
					alphaAnimation.setRepeatCount(Animation.INFINITE);
					alphaAnimation.setRepeatMode(Animation.REVERSE);
				}else{
					alphaAnimation.setFillEnabled(true); //Must
					alphaAnimation.setFillAfter(true); //Must
				}
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {  
					}
					
					@SuppressLint("NewApi")
					@Override
					public void onAnimationEnd(Animation arg0) {
						arg0.isFillEnabled();
					}
				});
				v.startAnimation(alphaAnimation);
			}
			TranslateAnimation translationAnimation = null;
			if(r.mediaImageAnimation.getTransitionAnimation() != null){
				translationAnimation = makeTranslationAnimation(v, r, loadingPage);
			}
			ScaleAnimation scaleAnimation = null;
			if(r.mediaImageAnimation.getScaleAnimation() != null){
				scaleAnimation = makeScaleAnimation(v, r, loadingPage);
			}
			
			// The set keeps its final state if any effect added to it has fill enabled, i.e. any
			// effect set to play once.
			AnimationSet animationSet = new AnimationSet(true);
			
			if(alphaAnimation != null){
				animationSet.addAnimation(alphaAnimation);
				if(alphaAnimation.isFillEnabled())
					animationSet.setFillAfter(true);
			}
	        if(translationAnimation != null){
	        	animationSet.addAnimation(translationAnimation);
	        	if(translationAnimation.isFillEnabled())
	        	animationSet.setFillAfter(true);
	        }
	        if(scaleAnimation != null){
	        	animationSet.addAnimation(scaleAnimation);
	        	if(scaleAnimation.isFillEnabled())
	        	animationSet.setFillAfter(true);
	        }
	        
	        if(alphaAnimation != null || translationAnimation != null || scaleAnimation != null)
	        	v.startAnimation(animationSet);
		}else{
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(loadingPage==page)
						addAnimation(v, r, loadingPage);
				}
			}, 300);
		}
	}
	
	/**
	 * Builds the move for an animated image. Start and end are page fractions turned into screen
	 * pixels with the icon centred, and the distance is expressed as a share of the page view's
	 * size: on a 1000 px wide view a move from x 0.2 to 0.6 is 400 px, or 0.4. Returns null when
	 * no full-quality view exists yet.
	 */
	public TranslateAnimation makeTranslationAnimation(final ImageView v, final RichMedia r, final int loadingPage){
		MyImageView currentImageView = findCurrentImageView();
		if(currentImageView != null) {
			//translation animation
			Point p = r.getIconSize(getResources());
			int width = (int)(p.x * r.scaleX);
			int height = (int)(p.y * r.scaleY);
			
			positionOnScreenWithoutCalRm(r);
			PointF startPoint = new PointF(r.mediaImageAnimation.getTransitionAnimation().getStartX(), 
					r.mediaImageAnimation.getTransitionAnimation().getStartY());
			startPoint = positionOnScreenWithoutCalPos(startPoint, width, height);
			PointF endPoint = new PointF(r.mediaImageAnimation.getTransitionAnimation().getEndX(), 
					r.mediaImageAnimation.getTransitionAnimation().getEndY());
			endPoint = positionOnScreenWithoutCalPos(endPoint, width, height);
			TranslateAnimation translationAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, (endPoint.x - startPoint.x)/(1.0f * currentImageView.getWidth()),
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, (endPoint.y - startPoint.y)/(1.0f * currentImageView.getHeight()));
			
			translationAnimation.setDuration((long)(r.mediaImageAnimation.getTransitionAnimation().getDuration() * 1000));
			translationAnimation.setStartOffset((long)(r.mediaImageAnimation.getTransitionAnimation().getDelay() * 1000));
			
			if(r.mediaImageAnimation.getTransitionAnimation().isLoop() && r.mediaImageAnimation.getTransitionAnimation().isReverse()){
				translationAnimation.setRepeatCount(-1);
		        translationAnimation.setRepeatMode(Animation.REVERSE);
			}else if(r.mediaImageAnimation.getTransitionAnimation().isLoop() && !r.mediaImageAnimation.getTransitionAnimation().isReverse()){
				translationAnimation.setRepeatCount(-1);
		        translationAnimation.setRepeatMode(Animation.INFINITE);
			}else if(!r.mediaImageAnimation.getTransitionAnimation().isLoop() && r.mediaImageAnimation.getTransitionAnimation().isReverse()){
				translationAnimation.setRepeatCount(Animation.INFINITE);
				translationAnimation.setRepeatMode(Animation.REVERSE);
			}else{
				translationAnimation.setFillEnabled(true); //Must  
				translationAnimation.setFillAfter(true); //Must 
			}
			translationAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {  
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					arg0.isFillEnabled();
				}
			});
			return translationAnimation;
		}else{
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(loadingPage==page)
						makeTranslationAnimation(v, r, loadingPage);
				}
			}, 300);
		}
		return null;
	}
	/**
	 * Builds a scale from the start to the end sizes around the image's centre, with the same
	 * repeat rules as the other effects; returns null when no full-quality view exists yet.
	 */
	public ScaleAnimation makeScaleAnimation(final ImageView v, final RichMedia r, final int loadingPage){
		MyImageView currentImageView = findCurrentImageView();
		if(currentImageView != null) {
			float startScaleX = r.mediaImageAnimation.getScaleAnimation().getStartWidth();
			float startScaleY = r.mediaImageAnimation.getScaleAnimation().getStartHeight();
			float endScaleX = r.mediaImageAnimation.getScaleAnimation().getEndWidth();
			float endScaleY =r.mediaImageAnimation.getScaleAnimation().getEndHeight();
			ScaleAnimation scaleAnimation = new ScaleAnimation(startScaleX, endScaleX, startScaleY, endScaleY, 
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			
			scaleAnimation.setDuration((long)(r.mediaImageAnimation.getScaleAnimation().getDuration() * 1000));
			scaleAnimation.setStartOffset((long)(r.mediaImageAnimation.getScaleAnimation().getDelay() * 1000));
			
			if(r.mediaImageAnimation.getScaleAnimation().isLoop() && r.mediaImageAnimation.getScaleAnimation().isReverse()){
				scaleAnimation.setRepeatCount(-1);
				scaleAnimation.setRepeatMode(Animation.REVERSE);
			}else if(r.mediaImageAnimation.getScaleAnimation().isLoop() && !r.mediaImageAnimation.getScaleAnimation().isReverse()){
				scaleAnimation.setRepeatCount(-1);
				scaleAnimation.setRepeatMode(Animation.INFINITE);
			}else if(!r.mediaImageAnimation.getScaleAnimation().isLoop() && r.mediaImageAnimation.getScaleAnimation().isReverse()){
				scaleAnimation.setRepeatCount(Animation.INFINITE);
				scaleAnimation.setRepeatMode(Animation.REVERSE);
			}else{
				scaleAnimation.setFillEnabled(true); //Must  
				scaleAnimation.setFillAfter(true); //Must 
			}
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {  
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
				}
			});
			return scaleAnimation;
		}else{
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(loadingPage==page)
						makeScaleAnimation(v, r, loadingPage);
				}
			}, 300);
		}
		return null;
	}
	
	/**
	 * bgm_ctrl entry waiting while the stopped-state controller is shown; playBGM prefers it over
	 * the player's pending entry, and triggerPlayBGM clears it once the track plays.
	 */
	RichMedia tempPendingRM;
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void triggerPlayBGM(RichMedia r) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final String resourcePath=book.getAudioPath(r.path);
		musicControllerLayout = null;
		if(AudioPlayer.sharedInstance().isPlaying(resourcePath)) {
			musicControllerLayout = inflater.inflate(R.layout.imgviewer_music_controller_playing, null);
			((TextView)musicControllerLayout.findViewById(R.id.time_text)).setText(AudioPlayer.sharedInstance().getFormattedCurrentPosition() + "/" + AudioPlayer.sharedInstance().getFormattedDuration());
    		if(AudioPlayer.sharedInstance().isPaused(resourcePath)) {
    			((TextView) musicControllerLayout.findViewById(R.id.title_text)).setText(R.string.video_player_pausing);
    			((ImageView) musicControllerLayout.findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.viewer_touch_trigger_music_on_icon);
    		}else{
    			((TextView) musicControllerLayout.findViewById(R.id.title_text)).setText(R.string.video_player_playing);
    			((ImageView) musicControllerLayout.findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.viewer_touch_trigger_pause_icon);
    		}
    		
    		((SeekBar) musicControllerLayout.findViewById(R.id.time_seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Seek bar progress runs 0 to 100, so the player gets a fraction, e.g. 25
					// seeks to a quarter of the track.
					player.seekToPercentage((float)seekBar.getProgress()/100.0f);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
			});
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);     
			builder.setView(musicControllerLayout);
			
			currentPlayingPlayerController = builder.create();	
			currentPlayingPlayerController.show();
    		
    		player.setPendingPlayRM(r);
    		textModeHandler.sendEmptyMessage(0);
    		tempPendingRM = null;
    		
		} else {
			View view = inflater.inflate(R.layout.imgviewer_music_controller_stop, null);
			tempPlayingPlayerController = new  AlertDialog.Builder(this).setView(view).create();
			tempPlayingPlayerController.show();
			tempPendingRM = r;
		}
	}
	@Override
	@SuppressLint("NewApi")
	public void triggerRM(View v, RichMedia r) {
		if(r==null)
			r=(RichMedia) v.getTag();
		
		MyImageView currentImageView = findCurrentImageView();
		if(currentImageView == null)
			return;
		
		Log.v("ImageViewer", "Viewer: triggerRM @ "+r.path);
		if(r.mediaType.equals("image")) {
			Dialog d=new Dialog(this);
			ImageView img=new ImageView(this);
			img.setImageBitmap(book.getImage(this,r.path));
			d.setContentView(img);
			d.setTitle("Page "+r.page);
			d.show();
		} else if(r.mediaType.equals("sfx")) {
			try {
				// Sound effects reuse the single MediaPlayer: reset, then load and play
				// synchronously; errors are only logged.
				mp.reset();
    			mp.setDataSource(book.getAudioPath(r.path));
    			mp.prepare();
        		mp.start();
			} catch(Exception e) {
				Log.e("ImageViewer", e.toString());
			}
		} else if(r.mediaType.equals("bgm")) {
			try {
				String resourcePath=book.getAudioPath(r.path);
				
				// Tapping a playing bgm stops it and redraws its hotspot unpressed. Otherwise the
				// file is decrypted into the buffer and the buffer is played, or the original file
				// when decryption fails, while the original path identifies the track to the
				// player.
				if(player.isPlaying(resourcePath)) {
					player.stop();
					r.reset(currentImageView.getCurrentBM(), getResources());
					loadImgHandler.sendEmptyMessage(0);
					
        		} else {
        			if(!decryptingBuffer) {
        				decryptingBuffer=true;
            			boolean deResult=false;
            			String deFile=resourcePath;
            			
            			deResult = Encryptors.decrypt(resourcePath, 
        	    				new FileOutputStream(
        	    						new File(book.getAudioPath(bufferAudioName))));
        	    		
	                	if(deResult) {
	                		deFile=book.getAudioPath(bufferAudioName);
	                	}
        	    		
        	    		decryptingBuffer=false;
        	    		player.setPendingPlayRM(null);
        	    		boolean playResult = false;
        	    		playResult = player.playMusic(deFile,r.continuePlay,book.getAudioPath(r.path));
        	    		
        	    		// The hotspot is drawn pressed only if playback actually started.
        	    		if(playResult) {
        	    			r.press();
        	    		}
        	    		
	                	player.setPlaybackCount(r.playbackCount);
	                	
	                	synchronized(rmList) {
	                	for(RichMedia p:rmList) {
	        				p.reset(currentImageView.getCurrentBM(), getResources());
	        				loadImgHandler.sendEmptyMessage(0);
	        			}
	                	}
	                	int pendingP=rmList.size();
	                	player.setPlaybackCount(r.playbackCount);
	                	loadImgHandler.sendEmptyMessage(0);
        			}
        		}	    			
    			currentPlayingPlayerController=null;
			} catch(Exception e) {
				Log.e("ImageViewer", e.toString());
			}
			textModeHandler.sendEmptyMessage(0);
			
		} else if(r.mediaType.equals("bgm_ctrl")) {	
			triggerPlayBGM(r);
		} else if(r.mediaType.equals("text")) {
			Intent i=new Intent(ScrollViewer.this, TextWebView.class);
			i.setAction(book.getTextWebPath(r.path));
			i.putExtra("PAGE", r.page);
			startActivity(i);
		} else if(r.mediaType.equals("link")) {
			if(r.embedUsername){
				Intent a = new Intent(ScrollViewer.this, InAppWebView.class);
				a.setAction(book.getWebPath(r.path));
				a.putExtra("embedUsername", true);
				startActivity(a);
			}else{
				Intent a = new Intent(android.content.Intent.ACTION_VIEW);
				a.setDataAndType(Uri.parse(book.getWebPath(r.path)), "text/html");
				startActivity(a);
			}
			
		} else if(r.mediaType.equals("video") || r.mediaType.equals("youtube")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(r.path));
			startActivity(i);
        } else if(r.mediaType.equalsIgnoreCase("embedded_encrypted_video")) { 
        	Intent i = new Intent(ScrollViewer.this, VideoPlayer.class);
        	i.putExtra("video_path", book.getVideoPath(r.path));
			i.putExtra("should_decrypt", true);
			startActivity(i);
		} else if(r.mediaType.equals("embedded_video")) {
			
			if(r.windowsMode && this.isNormalMode()) {
				Uri uri = Uri.parse(book.getVideoPath(r.path));
				mVideoView.setVideoURI(uri);
				mVideoView.start();
				
				this.addMediaViewOnScreen(mVideoView, r, false, page);
				
				// Display-triggered videos ignore taps and detach themselves on completion;
				// touch-triggered ones toggle pause on tap.
				if(r.trigger.equals("display"))
					setVideoDisplay(true);
				else
					setVideoDisplay(false);
				
				Log.v("ImageViewer", "Viewer embedded_video play on page "+page);
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
        		i.setDataAndType(Uri.parse("file://" + book.getVideoPath(r.path)), "video/mp4");
        		startActivity(i);
			}
		} else if(r.mediaType.equals("stream_video")) {
			if(r.windowsMode && this.isNormalMode()) {
				Uri uri = Uri.parse(book.getVideoPath(r.path));
				mVideoView.setVideoURI(uri);
				mVideoView.start();
				
				this.addMediaViewOnScreen(mVideoView, r, false, page);
				
				if(r.trigger.equals("display"))
					setVideoDisplay(true);
				else
					setVideoDisplay(false);
				
				Log.v("ImageViewer", "Viewer stream_video play on page "+page);
			} else {
				Intent i = new Intent(ScrollViewer.this, VideoPlayer.class);
				i.putExtra("video_path", book.getVideoPath(r.path));
				startActivity(i);
			}
		} 
		
		
	}

	
	/**
	 * Both tables of contents use request code 1 and return a single page number that
	 * onActivityResult loads.
	 */
	public void ttoc(View v) {
		if(book.haveTTOC())
			startActivityForResult(new Intent(ScrollViewer.this, TTOC.class), 1);
		else
			Toast.makeText(this, R.string.warning_no_ttoc, Toast.LENGTH_SHORT).show();
	}
	
	public void gtoc(View v) {
		if(book.haveGTOC() && book.havePreview())
			startActivityForResult(new Intent(ScrollViewer.this, GTOC.class), 1);
		else
			Toast.makeText(this, R.string.warning_no_gtoc, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Maps a hotspot's page fractions to pixels on the displayed image. The returned Rect's right
	 * and bottom hold width and height, not edges, as addMediaViewOnScreen reads them: view width
	 * 1000, image height 1296, margin 312, and x 0.1, y 0.5, w 0.3, h 0.2 give left 100, top 960,
	 * width 300, height 259.
	 */
	public Rect positionOnScreen(RichMedia p) {
		MyImageView currentImageView = findCurrentImageView();
		RelativeLayout parent = (RelativeLayout) currentImageView.getParent();
        float width = currentImageView.getWidth();
        float radio = width / (currentImageView.getCurrentBM().getWidth() * 1.0f);
        int height = (int)(radio * currentImageView.getCurrentBM().getHeight());
        int marginTop = (int)((currentImageView.getHeight() - height)/2f);
        
        return new Rect((int) (p.x * width), (int) (p.y * height) + marginTop, (int)(p.w*width  * 1.0f), (int)(p.h*height* 1.0f));
	}
	
	/**
	 * Like positionOnScreen but sizes the view from the icon times its scale and centres it on (x,
	 * y): a 200x100 icon at scale 1.5 is 300x150, so x 0.5 on a 1000 px view gives left 350.
	 * Returns an empty Rect when no full-quality view exists.
	 */
	public Rect positionOnScreenWithoutCalRm(RichMedia p){
		MyImageView currentImageView = findCurrentImageView();
		if(currentImageView != null) {
			RelativeLayout parent = (RelativeLayout) currentImageView.getParent();
			Point size = p.getIconSize(getResources());
	        float width = currentImageView.getWidth();
	        float radio = width / (currentImageView.getCurrentBM().getWidth() * 1.0f);
	        int height = (int)(radio * currentImageView.getCurrentBM().getHeight());
	        int marginTop = (int)((currentImageView.getHeight() - height)/2f);
	        int scaleWidth = (int)(size.x * p.scaleX);
	        int scaleHeight = (int)(size.y * p.scaleY);
	        
	        return new Rect((int) (p.x * width - scaleWidth / 2), (int) (p.y * height - scaleHeight / 2) + marginTop, scaleWidth, scaleHeight);
		}else{
			return new Rect(0, 0, 0, 0);
		}
        
	}
	
	/**
	 * Same centring for a single point, used for the start and end of moves; returns (0, 0) when
	 * no full-quality view exists.
	 */
	public PointF positionOnScreenWithoutCalPos(PointF p, int scaleWidth, int scaleHeight){
		MyImageView currentImageView = findCurrentImageView();
		if(currentImageView != null) {
	        float width = currentImageView.getWidth();
	        float radio = width / (currentImageView.getCurrentBM().getWidth() * 1.0f);
	        int height = (int)(radio * currentImageView.getCurrentBM().getHeight());
	        int marginTop = (int)((currentImageView.getHeight() - height)/2f);
	        
	        return new PointF((int) (p.x * width - scaleWidth / 2), (int) (p.y * height - scaleHeight / 2) + marginTop);
		}else{
			return new PointF(0, 0);
		}
        
	}
	
	/**
	 * Places v over the current page, sized with the icon-centred rule when selfCal is true or the
	 * hotspot rectangle otherwise. It is detached from any earlier parent first, since a view can
	 * have one parent. It retries every 300 ms until a full-quality view exists and does nothing
	 * once the page has changed.
	 */
	public void addMediaViewOnScreen(final View v, final RichMedia r, final boolean selfCal, final int loadingPage) {
		MyImageView currentImageView = findCurrentImageView();
		if(currentImageView != null) {
			if(loadingPage==page) {
				RelativeLayout parent = (RelativeLayout) currentImageView.getParent();
				
				Rect p;
				
				if(selfCal)
					p = positionOnScreenWithoutCalRm(r);
				else
					p = positionOnScreen(r); 
				
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(p.right, p.bottom);
				rlp.setMargins(p.left, p.top, 0, 0);
				v.setLayoutParams(rlp);
				
				RelativeLayout oldParent = (RelativeLayout) v.getParent();
				if(oldParent != null)
					oldParent.removeView(v);
				
				parent.addView(v);
				
			}
		}else{
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(loadingPage==page)
						addMediaViewOnScreen(v, r, selfCal, loadingPage);
				}
			}, 300);
		}
	}
    
    Thread startUpdatePlayTimeThread = null;
    
    /**
     * Starts a thread that posts a progress refresh every second until it is interrupted.
     */
    public Thread startUpdatePlayTime(){
    	Thread t = new Thread(){
			public void run(){
				try{
					while(true){
						startUpdatePlayTimeHandler.sendEmptyMessage(0);
						try{						
							Thread.sleep(1000);//1 sec update a time
						}catch(InterruptedException e){
							return;
						}
					}
				}catch(Exception e){}
			}
		};
		t.start();
		return t;
    }
    
    /**
     * Updates the controller's time label and seek bar, e.g. 30000 ms of 120000 gives progress 25.
     * On any error the progress thread is interrupted and dropped so refreshes stop.
     */
    android.os.Handler startUpdatePlayTimeHandler = new android.os.Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		try{
				if(musicControllerLayout != null){
					((TextView) musicControllerLayout.findViewById(R.id.time_text)).setText(AudioPlayer.sharedInstance().getFormattedCurrentPosition() + "/" + AudioPlayer.sharedInstance().getFormattedDuration());
					((SeekBar) musicControllerLayout.findViewById(R.id.time_seek_bar)).setProgress((int)(((AudioPlayer.sharedInstance().getCurrentPosition())/(AudioPlayer.sharedInstance().getDuration() * 1.0f)) * 100));
				}
    		}catch(Exception e){
    			Log.e("ImageViewer", "Viewer" + e.getMessage());
    			if(startUpdatePlayTimeThread != null){
    				startUpdatePlayTimeThread.interrupt();
    			}
    			if(startUpdatePlayTimeThread != null)
    				startUpdatePlayTimeThread = null;
    		}
    	}
    };
	
    @SuppressLint("NewApi")
	public void playBGM(View view){
    	MyImageView currentImageView = findCurrentImageView();
		if(currentImageView == null)
			return ;
    	try{
    		
    		RichMedia p;
    		if(tempPendingRM==null)
    			p = player.getPendingPlayRM();
    		else
    			p = tempPendingRM;
			
			final String resourcePath=book.getAudioPath(p.path);

			if(player.isPlaying(resourcePath)) {
				
                    
                    if(player.isPaused(resourcePath)){
                        player.resume(); 
                        if(musicControllerLayout != null){
        					//set the status to playing
                        	((ImageView)musicControllerLayout.findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.viewer_touch_trigger_pause_icon);
                        	((TextView) musicControllerLayout.findViewById(R.id.title_text)).setText(R.string.video_player_playing);
        				}
                    }else{
                        player.pause(); 
                        if(musicControllerLayout != null){
        					//set the status to pause state
                        	((ImageView)musicControllerLayout.findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.viewer_touch_trigger_music_on_icon);
                        	((TextView) musicControllerLayout.findViewById(R.id.title_text)).setText(R.string.video_player_pausing);
        				}
                    }
                } else {
        			if(!decryptingBuffer) {
        				decryptingBuffer=true;
            			boolean deResult=false;
            			String deFile=resourcePath;
            			
            			deResult = Encryptors.decrypt(resourcePath, 
        	    				new FileOutputStream(
        	    						new File(book.getAudioPath(bufferAudioName))));
        	    		
	                	if(deResult) {
	                		deFile=book.getAudioPath(bufferAudioName);
	                	}
        	    		
        	    		decryptingBuffer=false;
        	    		
        	    		boolean playResult = player.playMusic(deFile,p.continuePlay,book.getAudioPath(p.path));
        	    		if(playResult) {
        	    			p.press();
        	    			int pageNumberD=p.page;
        	    			int pageNumbern=page;
        	    		}
	                	player.setPlaybackCount(p.playbackCount);
	                	
	                	synchronized(rmList) {
	                	for(RichMedia x:rmList) {
	        				x.reset(currentImageView.getCurrentBM(), getResources());
	        				loadImgHandler.sendEmptyMessage(0);
	        			}
	                	}
	                	loadImgHandler.sendEmptyMessage(0);
	                	
	                	//close current player if it exists
	                	if(currentPlayingPlayerController != null){
	                		currentPlayingPlayerController.dismiss();
	                		currentPlayingPlayerController = null;
	                	}
	                	if(tempPlayingPlayerController != null){
	                		tempPlayingPlayerController.dismiss();
	                		tempPlayingPlayerController = null;
	                	}
	                	//show the player for the new BGM.
	                	triggerPlayBGM(p);
	                	
	                	if (musicControllerLayout != null) {
							// set the status to playing
							((TextView) musicControllerLayout
									.findViewById(R.id.title_text))
									.setText(R.string.video_player_playing);
						}
	                	
	                	// The old progress thread is interrupted before a new one starts, so only
	                	// one updater runs.
	                	if(startUpdatePlayTimeThread != null){
	                		startUpdatePlayTimeThread.interrupt();
	                		startUpdatePlayTimeThread = null;
	                	}
	                	
	                	//keep update playing progress
	                	startUpdatePlayTimeThread = startUpdatePlayTime();
        			}
				}
    		}catch(Exception e){
    			Log.e("ImageViewer",e.toString() +  e.getMessage());
    		}
    }
    
    /**
     * Stops the pending track and shows the controller as stopped at 00:00; the playback count is
     * reset only when the track belongs to the page on screen. Dropping musicControllerLayout ends
     * further progress updates to it.
     */
    public void stopBGM(View view){
    	try{
    		RichMedia p = player.getPendingPlayRM();

			final String resourcePath=book.getAudioPath(p.path);
			if(musicControllerLayout != null){
				//set the time label to start playing time
				((TextView) musicControllerLayout.findViewById(R.id.time_text)).setText("00:00" + "/" + AudioPlayer.sharedInstance().getFormattedDuration());
				//reset the seek bar
				((SeekBar) musicControllerLayout.findViewById(R.id.time_seek_bar)).setProgress(0);
			}
			player.stop();
			if(p.page==page){
				player.setPlaybackCount(p.playbackCount);
			}
			
			loadImgHandler.sendEmptyMessage(0);
			if(musicControllerLayout != null){
				//set the play button to stopped state
				((ImageView)musicControllerLayout.findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.viewer_touch_trigger_music_on_icon);
				((TextView) musicControllerLayout.findViewById(R.id.title_text)).setText(R.string.video_player_stopped);
			}
			musicControllerLayout= null;
			
			textModeHandler.sendEmptyMessage(0);
    	}catch(Exception e){
    		Log.e("ImageViewer", e.toString());
    	}
    }
    
	@Override
	public void AudioPlayerDidFinished(AudioPlayer player) {
		try{
			RichMedia p =  player.getPendingPlayRM();
			MyImageView currentImageView = findCurrentImageView();
			if(currentImageView == null)
				return ;
			if(p!=null && p.page==page) {
				p.reset(currentImageView.getCurrentBM(), getResources());
				player.setPlaybackCount(p.playbackCount);
			}				

			for(RichMedia r : rmList)
				r.reset(currentImageView.getCurrentBM(), getResources());
			
			loadImgHandler.sendEmptyMessage(0);
			textModeHandler.sendEmptyMessage(0);
			
			if(musicControllerLayout != null){
				//set the time label to start playing time
				((TextView) musicControllerLayout.findViewById(R.id.time_text)).setText("00:00" + "/" + AudioPlayer.sharedInstance().getBufferedDuration());
				//reset the seek bar
				((SeekBar) musicControllerLayout.findViewById(R.id.time_seek_bar)).setProgress(0);
				//set the play button to stopped state
				((ImageView)musicControllerLayout.findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.viewer_touch_trigger_music_on_icon);
				//title
				((TextView) musicControllerLayout.findViewById(R.id.title_text)).setText(R.string.video_player_stopped);
			}
			musicControllerLayout= null;
		}catch(Exception e){
			Log.v("ImageViewer", e.getMessage(), e);
		}
	}

	/**
	 * Re-checks every 100 ms until the strip's shape matches the expected orientation (wider than
	 * tall exactly when isHorizontal is true), then reloads the page with isRotationChanged set so
	 * the audio is not switched.
	 */
	Handler fixLv7BugHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if((im.getWidth() > im.getHeight() == isHorizontal()) == false) {
				fixLv7BugHandler.sendEmptyMessageDelayed(0, 100);
			}else{
				isRotationChanged = true;
				loadPage(page);
				isRotationChanged = false;
			}
		}
	};
	//allow redirect to facebook
	public void postFacebook(View v){
		if(Book.getInstance().callback != null)
			Book.getInstance().callback.postFacebook(book.getBookID(), this);
	}
	//allow redirect to twitter
	public void postTwitter(View v){
		if(Book.getInstance().callback != null)
			Book.getInstance().callback.postTwitter(book.getBookID(), this);
	}
	//allow redirect to email
	public void postEmail(View v){
		if(Book.getInstance().callback != null)
			Book.getInstance().callback.postEmail(book.getBookID(), this);
	}
	//allow posting the current page
	public void postPage(View v){
		if(Book.getInstance().callback != null)
			{
			int realPage=page;
			if(wannaTwoPage())
				realPage=book.doublePageToSingle(page);
			Book.getInstance().callback.postPage(book.getBookID(),realPage, this);
			}
	}
	
	/**
	 * Turns a fast horizontal fling into a one-slot move in the reading direction, clamped to the
	 * strip's slots.
	 */
	class MyGesturListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 5;
		private static final int SWIPE_THRESHOLD_VELOCITY = 300;

		private int mActiveFeature = 0;
		
		public int getmActiveFeature() {
			return mActiveFeature;
		}

		public void setmActiveFeature(int mActiveFeature) {
			this.mActiveFeature = mActiveFeature;
		}
		
		/**
		 * A fling counts only above 300 px/s horizontally. In left-to-right mode a leftward fling
		 * on page 5 gives slot 4, then 5, then page 6; in right-to-left mode it goes back one slot
		 * instead, and rightward flings do the reverse. Slots stay within 0 to imageViewMap.size()
		 * - 1.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// right to left swipe
				if (velocityX < 0
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int width = im.getMeasuredWidth();
					Log.v("ImageViewer", "Flip from page "+page);
					mActiveFeature = page -1;
					
					if(Env.s_flipmode == 1) {
						mActiveFeature = mActiveFeature>0?mActiveFeature-1:0;
					} else {
						mActiveFeature = mActiveFeature<imageViewMap.size()-1?mActiveFeature+1:imageViewMap.size()-1;
					}

					touchingScrollView=false;
					
					int toPage= mActiveFeature + 1;
					Log.v("ImageViewer", "Flip to page "+toPage);
					loadPage(toPage);

					return true;
				}
				// left to right swipe
				else if (velocityX > 0
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int width = im.getMeasuredWidth();
					Log.v("ImageViewer", "Flip from page "+page);
					mActiveFeature = page -1;
					
					if(Env.s_flipmode == 1) {
						mActiveFeature = mActiveFeature<imageViewMap.size()-1?mActiveFeature+1:imageViewMap.size()-1;
					} else {
						mActiveFeature = mActiveFeature>0?mActiveFeature-1:0;
					}

					touchingScrollView=false;
					
					int toPage= mActiveFeature + 1;
					Log.v("ImageViewer", "Flip to page "+toPage);
					loadPage(toPage);

					return true;
				}
			} catch (Exception e) {
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}
	}
}
