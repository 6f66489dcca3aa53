/*
 * Runs a full-screen PDF reader activity, built on the PlugPDF library, for the book held by the
 * Book singleton. It adds page navigation, a toggling menu, a thumbnail strip, a status line and
 * per-page rich media. onCreate wires the layout, registers the library and opens the file. It
 * also starts a delayed indicator refresh and a background thread that hides the menu after
 * inactivity. The reader listener then restores the saved page and sends every page change through
 * pageChangedAction. Pages are 1-based in the UI and preferences but 0-based in ReaderView, and
 * static fields such as the book, menu flags, jump target, first-load flag and open dates outlive
 * a single activity instance.
 */
package com.zenvator.imgviewer.reader;

import android.animation.Animator;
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
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.BilateralHorizontalDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.HorizontalDisplay;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.reader.adapter.MediaListAdapter;
import com.zenvator.imgviewer.reader.adapter.PreviewListAdapter;
import com.zenvator.imgviewer.reader.adapter.ShareDocking;
import com.zenvator.imgviewer.unit.AudioPlayer;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.Device;
import com.zenvator.imgviewer.unit.RichMedia;
import com.zenvator.imgviewer.utilities.Encryptors;
import com.zenvator.imgviewer.utilities.ViewHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 使用 PlugPDF SDK 的 Viewer。
 */
public class PlugPDFViewer extends Activity implements AudioPlayer.AudioPlayerCallback
{
  /**
   * Request codes for startActivityForResult; onActivityResult dispatches on them, and both
   * table-of-contents screens share TOC_RESULT.
   */
  public static final int TOC_RESULT = 1;
  public static final int SETTING_RESULT = 2;
  public static final int TEXT_WEBVIEW = 3;

  static final String classTag = "PlugPDFViewer";

  /**
   * Static reference set from Book.getInstance() in onCreate; the other methods read the book
   * through it.
   */
  public static Book book;

  /**
   * Assigned in onCreate, so sharedInstance returns the most recently created viewer, or null
   * before the first one is created.
   */
  private static PlugPDFViewer _instance; // singleton

  boolean isRotationChanged = false;

  /**
   * Static so that the menu and thumbnail-strip states carry over to the next viewer instance;
   * onCreate compares them with the layout's initial visibility and toggles where they differ.
   */
  private static boolean menuVisible = true;
  private static boolean quickMenuVisible = true;

  public static PlugPDFViewer sharedInstance()
  {
    return _instance;
  }

  /**
   * Static map from book ID to the time a view count was last added; onResume uses it to limit
   * counts to one per callback interval.
   */
  private static Map<String, Date> lastOpenDate = new HashMap<String, Date>();

  public static final int bookmarkResult = 1122;
  /**
   * Set while an audio file is being decrypted into the buffer file, so a second bgm trigger
   * during that time does not start another decryption.
   */
  private static boolean decryptingBuffer = false;
  /**
   * Name of the audio file that decrypted background music is written to; it is resolved through
   * book.getAudioPath like any other audio path.
   */
  private static String bufferAudioName = "buffering.dat";
  /**
   * Static, so it holds for the whole process: only the first successful document load takes the
   * restart path in onLoadFinish.
   */
  private static boolean firstTime = true;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // 設全螢幕
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // The Env flags are static settings that enable rich media and select tab 0 for this viewer;
    // _instance is set before any listener can call sharedInstance.
    Env.s_richmedia = true;
    Env.s_tab = 0;
    _instance = this;
    Log.v("ImageViewer", classTag + ": onCreate");

    // 初始化
    book = Book.getInstance();

    // Tablets get the full layout; other devices get the small layout, and further down their menu
    // labels are blanked so that only icons show.
    if (Device.isTablet(PlugPDFViewer.this)) {
      setContentView(R.layout.pdfviewer_viewer);
    } else {
      setContentView(R.layout.pdfviewer_viewer_small);
    }

    content = (FrameLayout) findViewById(R.id.content);

    mReader = (ReaderView) findViewById(R.id.viewer_im);

    preview = (Gallery) findViewById(R.id.viewer_preview);
    quickMenu = (TextView) findViewById(R.id.viewer_quickMenu);
    textMode = (LinearLayout) findViewById(R.id.viewer_textMode2);
    pageNum = (TextView) findViewById(R.id.viewer_pageNum);
    indicatorText = (TextView) findViewById(R.id.viewer_indicator_text);

    outerShareDocking = (ShareDocking) findViewById(R.id.outer_sharedocking);
    innerShareDocking = (ShareDocking) findViewById(R.id.inner_sharedocking);
    // Both share-docking pins start from the same saved preference, default unchecked, so they
    // agree when the listeners below are attached.
    outerShareDocking.getShareDockingPin()
            .setChecked(getSharedPreferences("24reader", MODE_PRIVATE).getBoolean("sharedocking", false));
    innerShareDocking.getShareDockingPin()
            .setChecked(getSharedPreferences("24reader", MODE_PRIVATE).getBoolean("sharedocking", false));
    // Each pin mirrors its state to the other. The preference is written only when the two differ,
    // so the mirrored callback finds them equal and does not write again. Unchecking the outer pin
    // also hides the outer docking.
    outerShareDocking.getShareDockingPin().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (innerShareDocking.getShareDockingPin().isChecked() != isChecked) {
          innerShareDocking.getShareDockingPin().setChecked(isChecked);
          getSharedPreferences("24reader", MODE_PRIVATE).edit().putBoolean("sharedocking", isChecked).commit();
        }

        if (!isChecked) {
          outerShareDocking.setVisibility(View.GONE);
        }
      }
    });

    // Counterpart of the outer listener; it syncs the outer pin and saves the preference, but
    // leaves visibility to onCreateOptionsMenu.
    innerShareDocking.getShareDockingPin().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (outerShareDocking.getShareDockingPin().isChecked() != isChecked) {
          outerShareDocking.getShareDockingPin().setChecked(isChecked);
          getSharedPreferences("24reader", MODE_PRIVATE).edit().putBoolean("sharedocking", isChecked).commit();
        }
      }
    });

    // 阅读器事件
    mReader.setReaderListener(new ReaderListener()
    {
      // Only SUCCESS is acted on; WRONG_PASSWD and any other state leave the screen as it is.
      @Override
      public void onLoadFinish(DocumentState.OPEN state)
      {
        if (state == DocumentState.OPEN.WRONG_PASSWD) {
        } else if (state == DocumentState.OPEN.SUCCESS) {
          // On the first successful load in this process, the callback is asked to relaunch this
          // activity with the same show_ttoc extra, and this instance ends through the superclass
          // finish, so no close message appears. If no callback is set there is no relaunch, but
          // the flag is still cleared, and this pass sets up no page count, previews or saved
          // page.
          if(firstTime){
            if(Book.getInstance().callback != null){
              Intent intent = new Intent(PlugPDFViewer.this, PlugPDFViewer.class);
              intent.putExtra("show_ttoc", getIntent().getBooleanExtra("show_ttoc", true));
              Book.getInstance().callback.restartViewer(intent, PlugPDFViewer.this);
              PlugPDFViewer.super.finish();
            }
            Log.v("ImageViewer", classTag + " - restart Activity for first time!");
            firstTime = false;
          }else{
            // The page count must be stored in the book before the preview strip and the range
            // checks in the navigation methods use it.
            book.setPages(mReader.getPageCount());

            loadDocumentPreview();
            // The saved value is a 1-based page under "<bookID>_currentpage"; a missing entry
            // gives 1 and zero or negative is raised to 1. For a saved 5, goToPage(4) is called
            // because the reader counts from 0.
            int initialPageNum = getSharedPreferences("24reader", MODE_PRIVATE)
                    .getInt(book.getBookID() + "_currentpage", 1); // 起始頁一律從1開始起算
            initialPageNum = initialPageNum <= 0 ? 1 : initialPageNum;
            mReader.goToPage(initialPageNum - 1);

            // The orientation is applied only after the document has loaded, so the delayed
            // configAutoRotation call finds a reader with pages to lay out.
            setScreenOrientation();
          }
        }
      }

      @Override
      public void onSearchFinish(boolean state)
      {

      }

      // present is used as 1-based: present 3 highlights thumbnail index 2. If the preview strip
      // has not been set up, the change is only logged and pageChangedAction, with its saving and
      // rich-media work, is skipped.
      @Override
      public void onGoToPage(int present, int total)
      {
        if (preview != null && previewListAdapter != null) {
          preview.setSelection(present - 1);
          previewListAdapter.selectedIndex = present - 1;
          previewListAdapter.notifyDataSetChanged();

          pageChangedAction();
        } else {
          Log.e("ImageViewer", classTag + " - Error, onGoToPage(), reference not initialized");
        }
      }

      @Override
      public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode displayMode, int currentPage)
      {

      }

      @Override
      public void onChangeZoom(double v)
      {

      }

      // The width comes from Device each time, so the tap zones follow the current orientation.
      @Override
      public void onSingleTapUp(MotionEvent event)
      {
        int width = Device.getUpdateWidth(PlugPDFViewer.this);
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_MOVE:
          case MotionEvent.ACTION_UP:
            // Example with width 1080: x up to 270 goes back, x from 810 goes forward, and
            // anything between toggles the menu.
            if (x <= (width / 4.0f)) { // 左邊1/4
              prevPage(true);
            } else if (x >= (width / 4.0f * 3.0f)) { // 右邊1/4
              nextPage(true);
            } else { // 中間1/2 會顯示選單
              onCreateOptionsMenu(null);
            }
            break;
        }
      }

      @Override
      public void onDoubleTapUp(MotionEvent event)
      {

      }

      @Override
      public void onLongPress(MotionEvent event)
      {

      }

      @Override
      public void onScroll(int i, int i1)
      {

      }
    });

    // 呼叫 PlugPDF 註冊方法
    try {
      // Registers the library before openPDF further down; an invalid key is only logged, and the
      // code goes on to open the file anyway.
      PlugPDF.init(getApplicationContext(), Env.PLUG_PDF_KEY);

      // 更新檢查設為 false
      PlugPDF.setUpdateCheckEnabled(false);
    } catch (PlugPDFException.InvalidLicense invalidLicense) {
      // 金鑰有誤
      Log.e("KS", "error ", invalidLicense);
    }

    // Display properties are set before the document is opened: at most 5x zoom, no gap between
    // pages, and the cover shown on its own in two-page display.
    PropertyManager.setMaximumZoomLevel(5.0);
    PropertyManager.setPageGap(0);
    PropertyManager.setUseBilateralCoverDisplay(true);

    // File setup.
    openPDF(book.getFolder() + book.getBookID(), book.getPassword(this));

    // Menu setup from saved state
    RelativeLayout menu = (RelativeLayout) findViewById(R.id.viewer_menu);
    // onCreateOptionsMenu and quickMenu are toggles, so each is called only when the layout's
    // initial visibility differs from the saved static flag; calling them otherwise would invert
    // the restored state.
    if ((menu.getVisibility() != View.VISIBLE) && menuVisible) {
      onCreateOptionsMenu(null);
    } else if ((menu.getVisibility() == View.VISIBLE) && !menuVisible) {
      onCreateOptionsMenu(null);
    }

    // Drawer setup from saved state
    if ((preview.getVisibility() != View.VISIBLE) && quickMenuVisible) {
      quickMenu(null);
    } else if ((preview.getVisibility() == View.VISIBLE) && !quickMenuVisible) {
      quickMenu(null);
    }

    // large device setup
    if (Device.isLargeScreen()) {
      // Larger text for the page number on large screens.
      pageNum.setTextSize(30.0f);
    }
    if (!Device.isTablet(PlugPDFViewer.this)) {
      ((TextView) findViewById(R.id.viewer_gtoc)).setText("");
      ((TextView) findViewById(R.id.viewer_ttoc)).setText("");
      ((TextView) findViewById(R.id.viewer_settings)).setText("");
      ((TextView) findViewById(R.id.viewer_share)).setText("");
      ((TextView) findViewById(R.id.viewer_info)).setText("");
      ((TextView) findViewById(R.id.viewer_bookmark)).setText("");
      ((TextView) findViewById(R.id.viewer_quickMenu)).setText("");
    }

    //ttoc check
    TextView ttoc = (TextView) findViewById(R.id.viewer_ttoc);
    View seperator_ttoc = findViewById(R.id.seperator_ttoc);
    // The launching intent decides whether the text table of contents button and its separator are
    // shown; the default is to show them.
    if (getIntent().getBooleanExtra("show_ttoc", true)) {
      ttoc.setVisibility(View.VISIBLE);
      seperator_ttoc.setVisibility(View.VISIBLE);
    } else {
      ttoc.setVisibility(View.GONE);
      seperator_ttoc.setVisibility(View.GONE);
    }

    // Each optional feature is hidden only when a callback exists and declines it; with no
    // callback, all these buttons stay visible.
    if (Book.getInstance().callback != null) {
      if (!Book.getInstance().callback.canShare()) {
        ((TextView) findViewById(R.id.viewer_share)).setVisibility(View.GONE);
      }
    }

    if (Book.getInstance().callback != null) {
      if (!Book.getInstance().callback.canShowBookInfo()) {
        ((TextView) findViewById(R.id.viewer_info)).setVisibility(View.GONE);
      }
    }

    if (Book.getInstance().callback != null) {
      if (!Book.getInstance().callback.canShowBookmark()) {
        ((TextView) findViewById(R.id.viewer_bookmark)).setVisibility(View.GONE);
      }
    }

    if (Book.getInstance().callback != null) {
      if (!Book.getInstance().callback.shouldDisplayShareDocking()) {
        outerShareDocking.setVisibility(View.GONE);
        innerShareDocking.setVisibility(View.GONE);
      }
    }

    // Both bars consume every touch, so taps on them are not passed on to the reader underneath,
    // where they would turn pages.
    LinearLayout mode = (LinearLayout) findViewById(R.id.viewer_mode);
    RelativeLayout controller = (RelativeLayout) findViewById(R.id.viewer_controller);
    mode.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        return true;
      }
    });
    controller.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        return true;
      }
    });

    // For a light theme, the controller background and the four button icons switch to their
    // dark-on-light drawables.
    if (Book.getInstance().callback != null) {
      if (!Book.getInstance().callback.isDeepColor()) {
        controller.setBackgroundColor(getResources().getColor(R.color.black00));
        TextView bookmark = (TextView) findViewById(R.id.viewer_bookmark);
        TextView info = (TextView) findViewById(R.id.viewer_info);
        TextView share = (TextView) findViewById(R.id.viewer_share);
        TextView settings = (TextView) findViewById(R.id.viewer_settings);
        bookmark.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                R.drawable.viewer_controller_bookmark_b), null, null, null);
        settings.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                R.drawable.viewer_controller_settings_b), null, null, null);
        share.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                R.drawable.viewer_controller_share_b), null, null, null);
        info.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                R.drawable.viewer_controller_info_b), null, null, null);
      }
    }

    // A non-empty open message is HTML rendered in a WebView inside a dialog whose OK button only
    // closes it.
    if (book.getOpenMsg() != null && book.getOpenMsg().length() > 0) {
      AlertDialog.Builder openMsg = new AlertDialog.Builder(this);
      LayoutInflater inflater = LayoutInflater.from(getBaseContext());
      View view = inflater.inflate(R.layout.open_close_msg, null);
      WebView web = (WebView) view.findViewById(R.id.terms_webview);
      web.getSettings().setJavaScriptEnabled(true);
      web.getSettings().setSupportZoom(false);
      web.getSettings().setBuiltInZoomControls(false);
      web.loadDataWithBaseURL(null, book.getOpenMsg(), "text/html", "UTF-8", null);
      openMsg.setView(view);
      openMsg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
        }
      });
      openMsg.create().show();
    }

    if (Book.getInstance().callback != null) {
      // A resource ID of 0 means no logo, so the layout's own image is kept.
      if (Book.getInstance().callback.getViewerLogoResID() != 0) {
        ImageView logo = (ImageView) findViewById(R.id.viewer_logo);
        logo.setImageResource(Book.getInstance().callback.getViewerLogoResID());
      }
    }

    // The first indicator update runs after one second; the handler then reschedules itself every
    // five seconds.
    updateIndicatorHandler.sendEmptyMessageDelayed(1000, 1000);

    // Started once per instance and stopped by interrupt in onDestroy.
    checkHideMenuThread.start();

    // Rich Media setup
    setupRichMedia();
  }

  FrameLayout content;

  RecyclerView mediaList;

  /**
   * pageRichMediaList holds all rich media for the current page; pageTouchRichMediaList holds the
   * touch-triggered subset and is the same list object the media adapter displays.
   */
  List<RichMedia> pageRichMediaList = new ArrayList<>();
  List<RichMedia> pageTouchRichMediaList = new ArrayList<>();
  RelativeLayout mediaPanelMain;
  RelativeLayout mediaPanelBtn;
  RelativeLayout mediaPanel;

  MediaListAdapter adapter;

  /**
   * Called at the end of onCreate; it needs the layout to be set already, and it creates the
   * adapter and player that pageChangedAction uses.
   */
  public void setupRichMedia()
  {
    mediaList = (RecyclerView) findViewById(R.id.media_listview);
    mediaPanelMain = (RelativeLayout) findViewById(R.id.media_panel_main);
    mediaPanelBtn = (RelativeLayout) findViewById(R.id.media_panel_btn);
    mediaPanelBtn.setClickable(true);
    mediaPanelBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showHideMediaPanel(view);
      }
    });
    mediaPanel = (RelativeLayout) findViewById(R.id.media_panel);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mediaPanelMain.getLayoutParams();
    // The media panel takes 70% of the screen width, for example 756 px on a 1080 px wide screen.
    params.width = (int) (Device.getUpdateWidth(this) * 0.7f);
    mediaPanelMain.setLayoutParams(params);
    LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    mediaList.setLayoutManager(llm);
    mediaList.setHasFixedSize(true);
    // A tap on a list row goes straight to PageCallbackTriggerRM, which acts according to the
    // item's media type.
    adapter = new MediaListAdapter(this, pageTouchRichMediaList, new MediaListAdapter.MediaListAdapterCallback()
    {
      @Override
      public void MediaListAdapterCallbackDidClicked(RichMedia rm)
      {
        PageCallbackTriggerRM(rm);
      }
    });
    mediaList.setAdapter(adapter);

    // The sound-effect player belongs to this activity and is released in onDestroy. The audio
    // player is shared: if it is already really playing this same book it is resumed, and it is
    // then bound to this book and reports back to this activity.
    mp = new MediaPlayer();
    player = AudioPlayer.sharedInstance();
    mVideoView = new VideoView(this);
    setVideoDisplay(false);
    //target play
    if (player.getBook() == book && player.isRealPlaying()) {
      player.resume();
    }
    player.setBook(book);
    player.setCallback(this);
    // After one second, the rich media for the page the reader is then on is loaded, which covers
    // the start page before any page change arrives.
    otherHandler.sendEmptyMessageDelayed(1000, 1000);
  }

  /**
   * onStartTime is shared with onConfigurationChanged. The gap since the last recorded call is
   * measured and the time reset under a lock, and the start is logged only when at least one
   * second has passed.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    long currentMillis;
    synchronized (this) {
      currentMillis = new Date().getTime() - onStartTime;
      onStartTime = new Date().getTime();
    }
    if (currentMillis >= 1000) {
      Log.v("ImageViewer", classTag + ": onStart");
    }

    // Books that do not allow rotation are held in portrait, following the sensor.
    if (!Book.getInstance().canOrientation) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
  }

  /**
   * A null or empty path leaves the reader without a document, so onLoadFinish is not expected to
   * fire.
   */
  private void openPDF(String filePath, String password)
  {
    // 開啟檔案
    if (filePath != null && filePath.length() > 0) {
      mReader.openFile(filePath, password);
    }
  }


  @Override
  public void onPause()
  {
    super.onPause();
    Log.v("ImageViewer", classTag + ": onPause");
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Log.v("ImageViewer", classTag + ": onResume");

    // A jump requested through the static fields is applied on resume: the requested number is
    // mapped with getDisplayPage and shifted to 0-based. The finally block clears the request even
    // when the mapping throws NumberFormatException.
    if (shouldJump) {
      try {
        int newTarget = book.getDisplayPage(shouldJumpTo);
        mReader.goToPage(newTarget - 1);
      } catch (NumberFormatException e) {
        Log.e("ImageViewer", classTag + ": " + e.getMessage());
      } finally {
        shouldJump = false;
        shouldJumpTo = 0;
      }
    }

    // Check or add counts if needed.
    if (Book.getInstance().callback != null) {
      // Statistics through the callback: pending counts are sent, then the counters for this book
      // are reset and a new session is started.
      Book.getInstance().callback.viewStatSendCounts();
      Book.getInstance().callback.viewStatResetCurrentBookStatistic(book.getBookID());
      Book.getInstance().callback.viewStatStartBookStatisic(book.getBookID());
    }

    // A count is added on the first resume of a book in this process, or when more milliseconds
    // than the callback's interval have passed. Example: with an interval of 1,800,000 ms,
    // resuming 1,200,000 ms after the last count adds nothing.
    Date lastClose = PlugPDFViewer.lastOpenDate.get(book.getBookID());
    if (Book.getInstance().callback != null && (
            lastClose == null ||
                    (new Date().getTime() - lastClose.getTime()) > Book.getInstance().callback.viewStatCountInterval())
            ) {
      Book.getInstance().callback.viewStatAddCount(book.getBookID());
      PlugPDFViewer.lastOpenDate.put(book.getBookID(), new Date());
    }
  }

  @Override
  public void finish()
  {
    // When a close message exists, super.finish is held back until OK is pressed. Every finish()
    // call in this class shows the message first; the first-load restart bypasses it.
    if (book.getCloseMsg() != null && book.getCloseMsg().length() > 0) {
      AlertDialog.Builder closeMsg = new AlertDialog.Builder(this);
      LayoutInflater inflater = LayoutInflater.from(getBaseContext());
      View view = inflater.inflate(R.layout.open_close_msg, null);
      WebView web = (WebView) view.findViewById(R.id.terms_webview);
      web.getSettings().setJavaScriptEnabled(true);
      web.getSettings().setSupportZoom(false);
      web.getSettings().setBuiltInZoomControls(false);
      web.loadDataWithBaseURL(null, book.getCloseMsg(), "text/html", "UTF-8", null);
      closeMsg.setView(view);
      closeMsg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          PlugPDFViewer.super.finish();
        }
      });
      closeMsg.create().show();
    } else {
      // On the direct path the pending indicator refresh is removed before finishing; on the
      // dialog path that happens in onDestroy.
      updateIndicatorHandler.removeMessages(1000);
      super.finish();
    }
  }

  /**
   * The document is saved and cleared only if one was opened; the indicator loop, the menu thread
   * and the sound-effect player are then stopped.
   */
  @Override
  public void onDestroy()
  {
    // Clear Reader
    if (mReader.getDocument() != null) {
      mReader.save();
      mReader.clear();
    }

    updateIndicatorHandler.removeMessages(1000);
    // Interrupting wakes the thread from its sleep, and the InterruptedException branch leaves its
    // loop.
    checkHideMenuThread.interrupt();
    if (mp != null) {
      mp.release();
    }

    System.gc();
    super.onDestroy();
  }

  /**
   * Each branch handles the result of the screen started with that request code.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    Log.i("ImageViewer", "onActivityResult");
    if (requestCode == TOC_RESULT) {
      if (resultCode == RESULT_OK) {
        // The TOC screens return a 1-based page; when the extra is missing, the current page is
        // used, which becomes a goToPage to where the reader already is.
        int returnPage = intent.getIntExtra("page", mReader.getPageIdx() + 1);
        int newTarget = returnPage - 1;
        mReader.goToPage(newTarget);
      }
    } else if (requestCode == SETTING_RESULT) {
      // The orientation is reapplied only when the settings screen reports a change in either of
      // its two flags.
      if (resultCode == RESULT_OK &&
              ((intent.getBooleanExtra("settings0", false)) ||
                      (intent.getBooleanExtra("settings1", false)))) {
        setScreenOrientation();
      }
    } else if (requestCode == bookmarkResult) {
      if (resultCode == RESULT_OK && intent.getBooleanExtra("addedBookmark", false)) {
        Toast.makeText(this, R.string.already_added_bookmark, Toast.LENGTH_SHORT).show();
      } else if (resultCode == RESULT_OK && intent.getBooleanExtra("editBookmark", false)) {
        Toast.makeText(this, R.string.already_editeded_bookmark, Toast.LENGTH_SHORT).show();
      }
      // The bookmark icon is refreshed for the current page whatever the result code, because the
      // bookmark screen may have added or removed a bookmark.
      TextView bookmark = (TextView) findViewById(R.id.viewer_bookmark);
      int currentPage = mReader.getPageIdx() + 1;

      if (Book.getInstance().callback != null &&
              Book.getInstance().callback.isBookmarked(this, book.getBookID(), currentPage)) {
        bookmark.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                R.drawable.viewer_controller_bookmarked), null, null, null);
      } else {
        bookmark.setCompoundDrawablesWithIntrinsicBounds(Book.getInstance().callback != null &&
                !Book.getInstance().callback.isDeepColor() ?
                getResources().getDrawable(R.drawable.viewer_controller_bookmark_b) :
                getResources().getDrawable(R.drawable.viewer_controller_bookmark), null, null, null);
      }
    } else if (requestCode == TEXT_WEBVIEW) {
      // The intent is null-checked because this screen can return without data; page_num is
      // 1-based and goes through changeToRealPage.
      if (intent != null && intent.getBooleanExtra("change_page", false)){
        int target = intent.getIntExtra("page_num", 0);
        changeToRealPage(target);
      }
      // The scroll viewer's static jump request is cleared here as well, so a jump meant for this
      // screen is not repeated there.
      ScrollViewer.shouldJump = false;
      ScrollViewer.shouldJumpTo = -1;
    }
  }

  /**
   * The change is logged every time, but the display mode is reapplied only when at least 500 ms
   * have passed since the last onStart or configuration change.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    Log.v("ImageViewer", classTag + ": onConfigurationChanged");

    long currentMillis;
    synchronized (this) {
      currentMillis = new Date().getTime() - onStartTime;
      onStartTime = new Date().getTime();
    }
    if (currentMillis >= 500) {
      Log.v("ImageViewer", classTag + ": onConfigurationChanged processing");
      configAutoRotation();
    }

    // Blocks the calling thread for 600 ms after every configuration change; an interruption is
    // ignored.
    try {
      Thread.sleep(600);
    } catch (Exception e) {
    }
  }

  /**
   * Static jump request read and cleared by onResume; shouldJumpTo is a number that
   * book.getDisplayPage maps to a page.
   */
  static boolean shouldJump = false;
  static int shouldJumpTo = 0;

  private static boolean loading2Pages = false;

  ReaderView mReader;
  TextView pageNum;
  TextView indicatorText; // 在最頂顯示文字
  EditText pageTarget;

  Gallery preview;
  /**
   * Stays null until loadDocumentPreview creates it for a book with previews; onGoToPage and
   * scrollSelectionHandler depend on it.
   */
  PreviewListAdapter previewListAdapter = null;

  TextView quickMenu;
  LinearLayout textMode;

  public boolean touchingScrollView = false;

  ShareDocking innerShareDocking;
  ShareDocking outerShareDocking;

  /********************************************************************
   * Rich Media
   ********************************************************************/
  AudioPlayer player;
  MediaPlayer mp;
  boolean playingBeforePause = false;
  VideoView mVideoView;
  View musicControllerLayout;
  RichMedia tempPendingRM;
  AlertDialog currentPlayingPlayerController, tempPlayingPlayerController;
  /********************************************************************/



  /********************************************************************
   * Handler or Thread Methods
   ********************************************************************/

  Handler hideMenuHandler = new Handler()
  {
    // onCreateOptionsMenu toggles, so this handler hides the menu only when it is visible; its
    // senders check that first.
    @Override
    public void handleMessage(Message msg)
    {
      onCreateOptionsMenu(null);
    }
  };

  /**
   * Time of the last user interaction, written on the UI thread and read by checkHideMenuThread.
   */
  long lastTouchTime = new Date().getTime();

  /**
   * Polls every second and asks the UI thread to hide the menu once more than four seconds have
   * passed without interaction. The message is sent again each second until the hide has taken
   * effect.
   */
  Thread checkHideMenuThread = new Thread()
  {
    @Override
    public void run()
    {
      //noinspection InfiniteLoopStatement
      while (true) {
        // Example: lastTouchTime 10,000 ms and now 14,500 ms gives a gap of 4,500, which is over
        // 4,000, so the hide message is sent if the menu is visible.
        if (new Date().getTime() - lastTouchTime > 4000) {
          if (menuVisible) {
            hideMenuHandler.sendEmptyMessage(1000);
          }
        }

        try {
          Thread.sleep(1000);
        } catch (InterruptedException systemCrash) {
          // This thread is shut down by interrupting it manually.
          Log.v("ImageViewer", classTag + " : checkHideMenuThread Interrupted!");
          break;
        } catch (Exception normalException) {
          // Other exceptions are ignored.
        }
      }
    }
  };

  /**
   * Shows the current page in the top indicator; the five-second reschedule happens only while the
   * page is in range, so an out-of-range page ends the loop after one warning toast.
   */
  Handler updateIndicatorHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      int page = mReader.getPageIdx() + 1;
      // Only pages within the book range are shown.
      if (page >= 1 && page <= book.getPages()) {
        // On a two-page spread the title joins the left and right page titles with a dash, for
        // example "3-4"; the order follows Env.s_flipmode.
        String pageStr = isTwoPage(page) ?
                book.getPageTitle(book.getLeftPage(page, Env.s_flipmode)) +
                        "-" + book.getPageTitle(book.getRightPage(page, Env.s_flipmode)) :
                book.getPageTitle(page);
        updateIndicator(pageStr + "/" + book.getMaxPageTitle());

        updateIndicatorHandler.sendEmptyMessageDelayed(1000, 5000);
      } else {
        Log.w("ImageViewer", classTag + ": loadPage() REJECT @ " + page);
        Toast.makeText(PlugPDFViewer.this, R.string.error_wrongPage, Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * Used by setScreenOrientation to apply the display mode one second after the requested
   * orientation.
   */
  Handler configRotationHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.what == 1000)
        configAutoRotation();
    }
  };

  /**
   * Code 1000 loads the rich media for the current page; code 2000 opens a new viewer with the
   * same show_ttoc extra and then finishes this one, showing any close message.
   */
  Handler otherHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.what == 1000) {
        loadPageRM(mReader.getPageIdx()+1);
      } else if (msg.what == 2000) {
        Intent it = new Intent(PlugPDFViewer.this, PlugPDFViewer.class);
        it.putExtra("show_ttoc", getIntent().getBooleanExtra("show_ttoc", true));
        startActivity(it);
        finish();
      }
    }
  };

  private int selecting = 0;
  /**
   * Code 1000 stores arg1 as the thumbnail to select; code 1001 selects the stored index again.
   * Both require previewListAdapter to exist.
   */
  Handler scrollSelectionHandler = new Handler()
  {
    @Override
    public void handleMessage(Message aMsg)
    {
      if (aMsg.what == 1000) {
        selecting = aMsg.arg1;
        preview.setSelection(selecting);
        previewListAdapter.selectedIndex = selecting;

        previewListAdapter.notifyDataSetChanged();
      } else if (aMsg.what == 1001) {
        preview.setSelection(selecting);
        previewListAdapter.selectedIndex = selecting;

        previewListAdapter.notifyDataSetChanged();
      }
    }
  };

  @SuppressLint("NewApi")
  Handler textModeHandler = new Handler()
  {
    @Override
    public void handleMessage(Message aMsg)
    {

    }
  };


  /**
   * Time of the last onStart or accepted configuration change, used to filter out bursts of these
   * calls.
   */
  public long onStartTime;

  /**
   * 聲光組件
   */
  Handler startUpdatePlayTimeHandler = new Handler()
  {
    // Refreshes the time text and seek bar of the open music controller from the shared audio
    // player; if musicControllerLayout is null, nothing changes.
    @Override
    public void handleMessage(Message aMsg)
    {
      try {
        if (musicControllerLayout != null) {
          TextView time_text = (TextView) musicControllerLayout.findViewById(R.id.time_text);
          time_text.setText(AudioPlayer.sharedInstance().getFormattedCurrentPosition() + "/"
                  + AudioPlayer.sharedInstance().getFormattedDuration());
          SeekBar bar = (SeekBar) musicControllerLayout.findViewById(R.id.time_seek_bar);
          // Progress is a percentage of the duration: 30,000 ms played of 120,000 ms gives 25.
          bar.setProgress((int) (AudioPlayer.sharedInstance().getCurrentPosition() / (AudioPlayer.sharedInstance().getDuration() * 1F) * 100));
        }
      } catch (Exception e) {
        Log.e("ImageViewer", classTag + e.getMessage(), e);
        // Any failure while updating stops and drops the play-time thread, so the updates end.
        if (startUpdatePlayTimeThread != null)
          startUpdatePlayTimeThread.interrupt();
        if (startUpdatePlayTimeThread != null)
          startUpdatePlayTimeThread = null;
      }
    }
  };

  Thread startUpdatePlayTimeThread;

  /********************************************************************
   * Public Methods
   ********************************************************************/

  public void configAutoRotation()
  {
    // 自動模式
    if (Env.s_rotate == 0) {

      // Mode table: automatic rotation in landscape uses VERTICAL for single-page setting 0 and
      // BILATERAL_HORIZONTAL otherwise, and portrait uses HORIZONTAL. Locked landscape uses the
      // landscape choice, and any other rotation setting uses HORIZONTAL.
      int scrOrientation = Device.getScreenOrientation(PlugPDFViewer.this);

      // Landscape
      if (scrOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        if (mReader != null) {
          if (Env.s_display == 0) { // 單頁模式
            mReader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
          } else { // 雙頁模式
            mReader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL);
          }
        }
        // Portrait
      } else if (scrOrientation == Configuration.ORIENTATION_PORTRAIT) {
        if (mReader != null) {
          mReader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL);
        }
      }

      // 鎖定橫螢
    } else if (Env.s_rotate == 1) {
      if (mReader != null) {
        // Landscape
        if (Env.s_display == 0) { // 單頁模式
          mReader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
        } else { // 雙頁模式
          mReader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL);
        }
      }

      // 鎖定直螢
    } else {
      if (mReader != null) {
        mReader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL);
      }
    }

  }

  /**
   * Requests the orientation for the rotation setting: 0 unspecified, 1 landscape, anything else
   * portrait. It then schedules configAutoRotation one second later, so the display mode matches
   * the orientation once it has been applied.
   */
  public void setScreenOrientation()
  {
    // Set ViewerOrientation or update Rotation.
    if (Env.s_rotate == 0) { // 自動模式
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else if (Env.s_rotate == 1) { // 鎖定横螢
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else { // 鎖定直螢
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // due to force 鎖定
    configRotationHandler.sendEmptyMessageDelayed(1000, 1000);
  }

  /**
   * Runs for every page change reported by the reader: it updates the labels, counts a view,
   * refreshes the bookmark icon, saves the page and orientation, and reloads and starts rich media
   * for the new page.
   */
  public void pageChangedAction()
  {
    int page = mReader.getPageIdx() + 1;
    int currentOrientation = Configuration.ORIENTATION_PORTRAIT;

    // A page change counts as interaction, so it delays the automatic menu hide.
    lastTouchTime = new Date().getTime();

    // pageNum numbering
    String pageStr = isTwoPage(page) ?
            book.getPageTitle(book.getLeftPage(page, Env.s_flipmode)) +
                    "-" + book.getPageTitle(book.getRightPage(page, Env.s_flipmode)) :
            book.getPageTitle(page);
    // Example: on spread pages 3 and 4 of a 20-page book, the label reads "3-4 / 20", and the
    // indicator gets the same text without spaces around the slash.
    pageNum.setText(pageStr + " / " + book.getMaxPageTitle());

    updateIndicator(pageStr + "/" + book.getMaxPageTitle());

    // Unlike onResume, a view count is added on every page change, with no interval check.
    if (Book.getInstance().callback != null) {
      Book.getInstance().callback.viewStatAddCount(book.getBookID());
    }

    TextView bookmark = (TextView) findViewById(R.id.viewer_bookmark);

    if (Book.getInstance().callback != null &&
            Book.getInstance().callback.isBookmarked(this, book.getBookID(), page)) {
      bookmark.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
              R.drawable.viewer_controller_bookmarked), null, null, null);
    } else {
      bookmark.setCompoundDrawablesWithIntrinsicBounds(Book.getInstance().callback != null &&
              !Book.getInstance().callback.isDeepColor() ?
              getResources().getDrawable(R.drawable.viewer_controller_bookmark_b) :
              getResources().getDrawable(R.drawable.viewer_controller_bookmark), null, null, null);
    }

    //判斷是否鎖定直橫螢
    if (Env.s_rotate == 0) {
      // In automatic mode the saved orientation is the actual screen orientation; locked landscape
      // saves landscape, and any other setting keeps the portrait default.
      currentOrientation = ViewHandler.getscrOrientation(PlugPDFViewer.this);
    } else if (Env.s_rotate == 1) {
      currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
    }

    // save page status
    getSharedPreferences("24reader", MODE_PRIVATE)
            .edit()
            .putInt(book.getBookID() + "_currentpage", page)
            .commit();
    // The saved page is the 1-based index that onLoadFinish restores; both values are keyed by
    // book ID.
    getSharedPreferences("24reader", MODE_PRIVATE)
            .edit()
            .putInt(book.getBookID() + "_orientation", currentOrientation)
            .commit();
    Log.v("ImageViewer", "[loadPage()] : save = currentOrientation : "
            + currentOrientation + ", real page: " + page);

    // Rich media must be loaded for the new page before the display-triggered music is started,
    // and the adapter is refreshed because its list was just refilled.
    loadPageRM(page);
    playPreLoadRichMedia(player);
    adapter.notifyDataSetChanged();
  }

  /**
   * The indicator reads the page-number prefix, the page text, the network type and the time in
   * 24-hour HH:mm form, for example prefix + "5/20  WIFI  14:05".
   */
  public void updateIndicator(String message)
  {
    if (indicatorText != null) {
      message = getString(R.string.viewer_pagenum) + message;

      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      // The first connected Wi-Fi or mobile network in the list decides the label; with none
      // connected, no network text is added.
      for (NetworkInfo info : cm.getAllNetworkInfo()) {
        if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
          message += "  " + "WIFI";
          break;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected()) {
          message += "  " + "MOBILE";
          break;
        }
      }

      SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm", Locale.US);
      Date now = new Date();
      String strDate = sdfDate.format(now);
      message += "  " + strDate;

      indicatorText.setText(message);
    }
  }

  /********************************************************************
   * Private Methods
   ********************************************************************/

  private void loadDocumentPreview()
  {
    // Called after each successful load; the highlighted row is the reader's current page.
    Log.v("ImageViewer", classTag + ": loadDocumentPreview()");
    // Highlight the selected row
    int highlightRow = mReader.getPageIdx() + 1;
    if (book.havePreview()) {
      // The adapter is created once and reused on later loads; only its reading direction and the
      // listeners are set again.
      if (previewListAdapter == null) {
        previewListAdapter = new PreviewListAdapter(PlugPDFViewer.this, book);
      }
      // Flip mode 1 orders the thumbnails right to left.
      previewListAdapter.setFromRightToLeft(Env.s_flipmode == 1);
      preview.setAdapter(previewListAdapter);
      preview.setOnItemClickListener(new Gallery.OnItemClickListener()
      {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id)
        {
          // The gallery position is used directly as the reader's 0-based page, so thumbnail
          // position and page index must match.
          mReader.goToPage(position);
        }
      });
      preview.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
          // Touching the strip counts as interaction, and returning false lets the gallery still
          // handle the scroll or tap.
          lastTouchTime = new Date().getTime();
          return false;
        }
      });
    } else {
      // Books without previews hide both the quick-menu button and the strip.
      quickMenu.setVisibility(View.GONE);
      preview.setVisibility(View.INVISIBLE);
    }
    // The selection is applied only when an adapter exists, which is the case only for books with
    // previews.
    if (previewListAdapter != null) {
      preview.setSelection(highlightRow - 1);
      previewListAdapter.selectedIndex = (highlightRow - 1);
    }
  }

  /**
   * For a two-page spread, the left and right previews are joined side by side; otherwise the
   * single page preview is returned.
   */
  private Bitmap loadPreview(int page)
  {
    Log.v("ImageViewer", classTag + ": loadPreview() @ " + page);

    return isTwoPage(page) ?
            combine(book.getPreview(this.getApplicationContext(),
                            book.getLeftPage(page, Env.s_flipmode)),
                    book.getPreview(this.getApplicationContext(),
                            book.getRightPage(page, Env.s_flipmode))) :
            book.getPreview(this.getApplicationContext(), page);
  }

  /**
   * The result is as wide as both images together and as tall as the taller one, with each image
   * centred vertically; the ARGB_4444 format uses less memory than ARGB_8888 at lower colour
   * depth.
   */
  private Bitmap combine(Bitmap left, Bitmap right)
  {
    Bitmap merged = Bitmap.createBitmap(left.getWidth() + right.getWidth(),
            Math.max(left.getHeight(), right.getHeight()),
            Bitmap.Config.ARGB_4444);
    Canvas canvas = new Canvas(merged);
    // Example: left 100x200 and right 120x160 give a 220x200 bitmap; left is drawn at y 0 and
    // right at x 100, y 20.
    canvas.drawBitmap(left, 0, (merged.getHeight() - left.getHeight()) / 2, null);
    canvas.drawBitmap(right, left.getWidth(), (merged.getHeight() - right.getHeight()) / 2, null);
    return merged;
  }

  public void nextPage(boolean animate)
  {
    // page is the reader's 0-based index. It is made a 1-based single page (in two-page mode by
    // converting the spread), so the range checks below work in single pages.
    int page = mReader.getPageIdx();
    Log.v("ImageViewer", classTag + ": nextPage(), current:" + page);

    // Single-page example: index 4 becomes page 5, and in a 10-page book 6 is within range and 5
    // is below 10, so the page turns.
    page = wannaTwoPage() ? book.doublePageToSingle(page) : page + 1;

    if ((page + 1) < 1) { // Target page is before the first page.
      Toast.makeText(this, R.string.warning_firstPage, Toast.LENGTH_SHORT).show();
      return;
    }

    // Single-page example: index 9 becomes page 10 of 10, and 11 is over the count, so the
    // last-page toast is shown.
    if ((page + 1) > book.getPages()) {
      Toast.makeText(this, R.string.warning_lastPage, Toast.LENGTH_SHORT).show();
      return;
    }

    // 只有在 Horizontal 模式和 BilateralHorizontalDisplay 模式會調用 fling
    if ((wannaTwoPage() && (page <= book.getPages() - 1)) ||
            (!wannaTwoPage() && (page < book.getPages()))) {
      // In two-page mode the converted page must be at most pages minus 1; in single-page mode it
      // must be below the page count.
      smoothToRight();
    } else {
      Toast.makeText(this, R.string.warning_lastPage, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Uses the same conversion as nextPage; a page turn needs a converted page of at least 2.
   */
  public void prevPage(boolean animate)
  {
    int page = mReader.getPageIdx();
    Log.v("ImageViewer", classTag + ": prevPage(), current:" + page);

    page = wannaTwoPage() ? book.doublePageToSingle(page) : page + 1;

    // Moving back is allowed only from page 2 or more. Any lower page shows the first-page
    // warning.
    if ((page + 1 - 2) < 1) { // Current page is the first page.
      Toast.makeText(this, R.string.warning_firstPage, Toast.LENGTH_SHORT).show();
      return;
    }

    // The upper check compares page minus 1 with the count, so only a converted page more than one
    // past the last page fails here.
    if ((page + 1 - 2) > book.getPages()) {
      Toast.makeText(this, R.string.warning_lastPage, Toast.LENGTH_SHORT).show();
      return;
    }

    // 只有在 Horizontal 模式和 BilateralHorizontalDisplay 模式會調用 fling
    if (page > 1) {
      // Reached only for a converted page of 2 or more, since lower values returned at the first
      // check.
      smoothToLeft();
    } else {
      Toast.makeText(this, R.string.warning_firstPage, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 向右側翻頁
   */
  public void smoothToRight()
  {
    // Fakes a leftward fling on the first child that is a horizontal or two-page horizontal
    // display: down 10 px from the right edge, up a quarter screen width further left 100 ms
    // later, with velocity -20. If no child has one of these types, nothing happens.
    for (int i = 0; i < mReader.getChildCount(); i++) {
      View view = mReader.getChildAt(i);
      if (view instanceof HorizontalDisplay || view instanceof BilateralHorizontalDisplay) {
        long spaceDown = SystemClock.uptimeMillis();
        // Example on a 1080 px wide screen: down at x 1070 and up at x 800, both at half the
        // screen height.
        MotionEvent eventSpaceDown = MotionEvent.obtain(spaceDown, spaceDown, MotionEvent.ACTION_DOWN, Device.getWidth() - 10, (float) (Device.getHeight() / 2), 0);
        MotionEvent eventSpaceUp = MotionEvent.obtain(spaceDown, spaceDown + 100, MotionEvent.ACTION_UP, Device.getWidth() - 10 - Device.getWidth() / 4.0f, (float) (Device.getHeight() / 2), 0);
        if (view instanceof HorizontalDisplay) {
          ((HorizontalDisplay) view).onFling(eventSpaceDown, eventSpaceUp, -20f, 0f);
        } else {
          ((BilateralHorizontalDisplay) view).onFling(eventSpaceDown, eventSpaceUp, -20f, 0f);
        }
        break;
      }
    }
  }

  /**
   * 向左側翻頁
   */
  public void smoothToLeft()
  {
    // Mirror of smoothToRight: down 10 px from the left edge, up a quarter width further right,
    // with velocity +20, which moves to the previous page.
    for (int i = 0; i < mReader.getChildCount(); i++) {
      View view = mReader.getChildAt(i);
      if (view instanceof HorizontalDisplay || view instanceof BilateralHorizontalDisplay) {
        long spaceDown = SystemClock.uptimeMillis();
        MotionEvent eventSpaceDown = MotionEvent.obtain(spaceDown, spaceDown, MotionEvent.ACTION_DOWN, 10, (float) (Device.getHeight() / 2), 0);
        MotionEvent eventSpaceUp = MotionEvent.obtain(spaceDown, spaceDown + 100, MotionEvent.ACTION_UP, 10 + Device.getWidth() / 4.0f, (float) (Device.getHeight() / 2), 0);
        if (view instanceof HorizontalDisplay) {
          ((HorizontalDisplay) view).onFling(eventSpaceDown, eventSpaceUp, 20f, 0f);
        } else {
          ((BilateralHorizontalDisplay) view).onFling(eventSpaceDown, eventSpaceUp, 20f, 0f);
        }
        break;
      }
    }
  }

  /**
   * Asks for a page number and maps it through getDisplayPage before checking it against the page
   * count. A valid result goes to that page, shifted to 0-based.
   */
  public void changePage(View view)
  {
    Log.v("ImageViewer", classTag + ": changePage()");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.viewer_jumpPage);

    pageTarget = new EditText(this);
    pageTarget.setInputType(InputType.TYPE_CLASS_NUMBER);

    builder.setView(pageTarget);
    builder.setPositiveButton(R.string.button_open, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int whichButton)
      {
        try {
          // Empty or non-numeric input throws NumberFormatException, which is logged, and the
          // dialog is then dismissed with no page change.
          int targetPage = book.getDisplayPage(Integer.parseInt(pageTarget.getText().toString()));
          if (targetPage >= 1 && targetPage <= book.getPages()) {
            mReader.goToPage(targetPage - 1);
          } else {
            Log.w("ImageViewer", classTag + ": changePage() REJECT @ " + targetPage);
            Toast.makeText(PlugPDFViewer.this, R.string.error_wrongPage, Toast.LENGTH_SHORT).show();
            return;
          }
        } catch (NumberFormatException e) {
          Log.e("ImageViewer", classTag + ": " + e.getMessage());
        }
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.cancel();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Takes a 1-based page, makes it 0-based, converts it to a spread index in two-page mode, and
   * accepts it only within 0 to pages minus 1.
   */
  public void changeToRealPage(int page)
  {
    page--;
    if (wannaTwoPage()) {
      page = book.doublePageToSingle(page);
    }

    if (page >= 0 && page < book.getPages()) {
      mReader.goToPage(page);
    } else {
      Log.w("ImageViewer", classTag + ": changePage() REJECT @ " + page);
      Toast.makeText(this, R.string.error_wrongPage, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Also used as the menu toggle by taps, the hide thread and onCreate, which pass null. Showing
   * the menu hides the outer share docking.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.viewer_menu);
    if (menuLayout.getVisibility() == View.GONE) {
      menuLayout.setVisibility(View.VISIBLE);
      menuVisible = true;

      outerShareDocking.setVisibility(View.GONE);
    } else {
      menuLayout.setVisibility(View.GONE);
      menuVisible = false;

      // When the menu is hidden, the outer share docking reappears only if its pin is checked and
      // the callback allows docking.
      if (outerShareDocking.getShareDockingPin().isChecked() &&
              Book.getInstance().callback != null &&
              Book.getInstance().callback.shouldDisplayShareDocking()) {
        outerShareDocking.setVisibility(View.VISIBLE);
      }
    }

    lastTouchTime = new Date().getTime();
    // Any toggle counts as interaction; returning false tells the platform not to show an options
    // menu.
    return false;
  }

  /**
   * The settings screen reports changes back through SETTING_RESULT.
   */
  public void settings(View view)
  {
    Intent settings = new Intent(this, Settings.class);
    startActivityForResult(settings, SETTING_RESULT);
  }

  /**
   * Share, info, bookmark and the post actions each take a View so they fit a layout click
   * handler, and each does nothing when no callback is set.
   */
  public void share(View view)
  {
    if (Book.getInstance().callback != null) {
      Book.getInstance().callback.startShare(book.getBookID(), this);
    }
  }

  public void info(View view)
  {
    if (Book.getInstance().callback != null) {
      Book.getInstance().callback.showBookInfo(book.getBookID(), this);
    }
  }

  public void bookmark(View view)
  {
    if (Book.getInstance().callback != null) {
      Book.getInstance().callback.bookmark(book.getBookID(), mReader.getPageIdx() + 1, this);
    }
  }

  /**
   * Toggles the thumbnail strip and saves the state in the static flag for the next instance.
   */
  public void quickMenu(View view)
  {
    if (preview.getVisibility() == View.GONE) {
      preview.setVisibility(View.VISIBLE);
      quickMenuVisible = true;
    } else {
      preview.setVisibility(View.GONE);
      quickMenuVisible = false;
    }
  }

  /**
   * Two-page display applies only in horizontal orientation with display setting 1.
   */
  private boolean wannaTwoPage()
  {
    return (isHorizontal() && Env.s_display == 1);
  }

  /**
   * True only when two-page display is in effect and the book has a spread at this page.
   */
  private boolean isTwoPage(int page)
  {
    return wannaTwoPage() && book.haveTwoPage(page);
  }

  /**
   * In automatic mode the current screen proportions decide; setting 1 counts as horizontal and
   * any other setting as vertical.
   */
  private boolean isHorizontal()
  {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    return (Env.s_rotate == 0 ? (metrics.widthPixels > metrics.heightPixels) :
            (Env.s_rotate == 1));
  }

  /**
   * The text table of contents needs the book to have one; a page chosen there returns through
   * TOC_RESULT.
   */
  public void ttoc(View view)
  {
    if (book.haveTTOC()) {
      Intent ttoc = new Intent(this, TTOC.class);
      startActivityForResult(ttoc, TOC_RESULT);
    } else {
      Toast.makeText(this, R.string.warning_no_ttoc, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The graphical table of contents needs both its data and page previews.
   */
  public void gtoc(View view)
  {
    if (book.haveGTOC() && book.havePreview()) {
      Intent gtoc = new Intent(this, GTOC.class);
      startActivityForResult(gtoc, TOC_RESULT);
    } else {
      Toast.makeText(this, R.string.warning_no_gtoc, Toast.LENGTH_SHORT).show();
    }
  }

  public void postFacebook(View view)
  {
    if (Book.getInstance().callback != null) {
      Book.getInstance().callback.postFacebook(book.getBookID(), this);
    }
  }

  public void postTwitter(View view)
  {
    if (Book.getInstance().callback != null) {
      Book.getInstance().callback.postTwitter(book.getBookID(), this);
    }
  }

  public void postEmail(View view)
  {
    if (Book.getInstance().callback != null) {
      Book.getInstance().callback.postEmail(book.getBookID(), this);
    }
  }

  public void postPage(View view)
  {
    if (Book.getInstance().callback != null) {
      Book.getInstance().callback.postPage(book.getBookID(), mReader.getPageIdx() + 1, this);
    }
  }

  /**
   * Reports the expanded media list, not the small button panel, which loadPageRM shows or hides
   * separately.
   */
  public boolean isMediaPanelShown()
  {
    return mediaPanelMain.getVisibility() == View.VISIBLE;
  }

  /**
   * Opening the media list also hides the main menu if it is visible, by the same toggle message
   * the hide thread uses.
   */
  public void showHideMediaPanel(View view)
  {
    if (mediaPanelMain.getVisibility() == View.VISIBLE) {
      mediaPanelMain.setVisibility(View.GONE);
    } else {
      mediaPanelMain.setVisibility(View.VISIBLE);
      if (((RelativeLayout) findViewById(R.id.viewer_menu)).getVisibility() != View.GONE)
        hideMenuHandler.sendEmptyMessage(1000);
    }
  }

  /**
   * The audio player calls this when a track ends. If the pending controlled item belongs to the
   * current page, its playback count is restored so it can play again.
   */
  @Override
  public void AudioPlayerDidFinished(AudioPlayer player)
  {
    try {
      if (player.getPendingPlayRM() != null && player.getPendingPlayRM().page == (mReader.getPageIdx() + 1)) {
        player.setPlaybackCount(player.getPendingPlayRM().playbackCount);
      }
      adapter.updateRichMedia();

      if (musicControllerLayout != null) {
        TextView time_text = (TextView) musicControllerLayout.findViewById(R.id.time_text);
        time_text.setText("00:00/" + AudioPlayer.sharedInstance().getBufferedDuration());
        SeekBar bar = (SeekBar) musicControllerLayout.findViewById(R.id.time_seek_bar);
        bar.setProgress(0);
        ImageView playPauseButton = (ImageView) musicControllerLayout.findViewById(R.id.play_pause_btn);
        playPauseButton.setImageResource(R.drawable.viewer_touch_trigger_music_on_icon);
        TextView title_text = (TextView) musicControllerLayout.findViewById(R.id.title_text);
        title_text.setText(R.string.video_player_stopped);
      }
      // The reference is cleared so the play-time handler and later finish callbacks no longer
      // touch the closed controller.
      musicControllerLayout = null;
    } catch (Exception ex) {
      Log.v("ImageViewer", ex.getMessage(), ex);
    }
  }

  /**
   * Rebuilds both page lists from the book's rich media, so the media adapter, which shares the
   * touch list, shows the new page's items. With rich media disabled or absent, both lists end up
   * empty.
   */
  public void loadPageRM(int pageNum)
  {
    pageTouchRichMediaList.clear();
    pageRichMediaList.clear();
    Book book = Book.getInstance();
    if (book.haveRM() && Env.s_richmedia) {
      for (RichMedia rm : book.getRmContent()) {
        if (rm.page == pageNum) {
          pageRichMediaList.add(rm);
          //touch media
          if (rm.trigger.equals("touch")) {
            pageTouchRichMediaList.add(rm);
          }
        }
      }
    }
    //如果有touch trigger么出現按钮
    if (pageTouchRichMediaList.size() > 0) {
      mediaPanel.setVisibility(View.VISIBLE);
      mediaPanel.setAlpha(0.0f);
      // With touch items, the button panel fades in while stretching to 1.8 times its width, then
      // shrinks back to its normal width when the first animation ends.
      mediaPanel.animate().alpha(1.0f).scaleX(1.8f).setListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animator)
        {

        }

        @Override
        public void onAnimationEnd(Animator animator)
        {
          mediaPanel.animate().scaleX(1.0f).start();
        }

        @Override
        public void onAnimationCancel(Animator animator)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animator)
        {

        }
      }).start();
    } else {
      // Without touch items, the panel fades out and is set to GONE when the fade ends.
      mediaPanel.animate().alpha(0.0f).setListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animator)
        {

        }

        @Override
        public void onAnimationEnd(Animator animator)
        {
          mediaPanel.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animator)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animator)
        {

        }
      }).start();
    }
    // An open media list is closed on every page load, so it never stays open showing another
    // page's items.
    if (isMediaPanelShown()) {
      showHideMediaPanel(null);
    }
  }

  /**
   * false makes a tap (finger up) pause the video or resume it from its current position; true
   * makes the view take touches without acting on them and, on completion, jump to the end and
   * remove itself from its parent.
   */
  public void setVideoDisplay(boolean isDone)
  {
    if (isDone) {
      mVideoView.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
          return true;
        }
      });
      mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
      {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
          RelativeLayout parent = (RelativeLayout) mVideoView.getParent();
          // Seeking to the duration leaves the last frame shown before the view is removed.
          mVideoView.seekTo(mVideoView.getDuration());
          if (parent != null) {
            parent.removeView(mVideoView);
          }
        }
      });
    } else {
      mVideoView.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
          if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (mVideoView.isPlaying()) {
              mVideoView.pause();
            } else {
              int position = mVideoView.getCurrentPosition();
              mVideoView.seekTo(position);
              mVideoView.start();
            }
          }
          return true;
        }
      });
    }
  }

  /**
   * Opens a controller dialog for a controlled background track. If that track is playing or
   * paused, the live controller is shown and the item becomes the player's pending one; otherwise
   * a stop-state dialog is shown and the item is kept in tempPendingRM.
   */
  public void triggerPlayBGM(RichMedia richMedia)
  {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    String richMediaPath = book.getAudioPath(richMedia.path);
    musicControllerLayout = null;
    // The check uses the audio path resolved from the book, the same form PageCallbackTriggerRM
    // passes to the player.
    if (AudioPlayer.sharedInstance().isPlaying(richMediaPath)) {
      musicControllerLayout = inflater.inflate(R.layout.imgviewer_music_controller_playing, null);
      TextView time_text = (TextView) musicControllerLayout.findViewById(R.id.time_text);
      time_text.setText(AudioPlayer.sharedInstance().getFormattedCurrentPosition()
              + "/" + AudioPlayer.sharedInstance().getFormattedDuration());

      if (AudioPlayer.sharedInstance().isPaused(richMediaPath)) {
        TextView title_text = (TextView) musicControllerLayout.findViewById(R.id.title_text);
        title_text.setText(R.string.video_player_pausing);
        ImageView playPauseButton = (ImageView) musicControllerLayout.findViewById(R.id.play_pause_btn);
        playPauseButton.setImageResource(R.drawable.viewer_touch_trigger_music_on_icon);
      } else {
        TextView title_text = (TextView) musicControllerLayout.findViewById(R.id.title_text);
        title_text.setText(R.string.video_player_playing);
        ImageView playPauseButton = (ImageView) musicControllerLayout.findViewById(R.id.play_pause_btn);
        playPauseButton.setImageResource(R.drawable.viewer_touch_trigger_pause_icon);
      }


      SeekBar bar = (SeekBar) musicControllerLayout.findViewById(R.id.time_seek_bar);
      bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b)
        {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
          // The seek bar runs from 0 to 100, so progress 40 seeks to 0.4 of the track when the
          // drag ends.
          player.seekToPercentage((float) seekBar.getProgress() / 100.0f);
        }
      });

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setView(musicControllerLayout);
      currentPlayingPlayerController = alertDialogBuilder.create();
      currentPlayingPlayerController.show();
      // Marks this item as pending so AudioPlayerDidFinished can restore its playback count when
      // the track ends on the same page.
      AudioPlayer.sharedInstance().setPendingPlayRM(richMedia);
      tempPendingRM = null;
    } else {
      // The stop layout has its own dialog field, so the playing controller reference is left as
      // it was.
      View stopLayout = inflater.inflate(R.layout.imgviewer_music_controller_stop, null);
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setView(stopLayout);
      tempPlayingPlayerController = alertDialogBuilder.create();
      tempPlayingPlayerController.show();
      tempPendingRM = richMedia;
    }
  }

  /**
   * Starts background music for every display-triggered item of type bgm or bgm_ctrl on the
   * current page, in list order; both types are handled the same way here.
   */
  public void playPreLoadRichMedia(AudioPlayer player)
  {
    Book book = Book.getInstance();
    if (pageRichMediaList.size() > 0) {
      for (RichMedia rm : pageRichMediaList) {
        if (rm.trigger.equals("display")) {
          if (rm.mediaType.equals("bgm")) {
            player.playBGM(book.getAudioPath(rm.path), rm.continuePlay);
            player.setPlaybackCount(rm.playbackCount);
          } else if (rm.mediaType.equals("bgm_ctrl")) {
            player.playBGM(book.getAudioPath(rm.path), rm.continuePlay);
            player.setPlaybackCount(rm.playbackCount);

          }
        }
      }
    }
  }

  /**
   * Runs the action for one rich-media item by its type string; a type that matches no branch does
   * nothing.
   */
  public void PageCallbackTriggerRM(RichMedia rm)
  {
    Log.v("ImageViewer", classTag + ": triggerRM @ " + rm.path);

    if (rm.mediaType.equals("image")) {
      Dialog imageDialog = new Dialog(this);
      ImageView imageView = new ImageView(this);
      imageView.setImageBitmap(book.getImage(this, rm.path));
      imageDialog.setContentView(imageView);
      imageDialog.setTitle("Page " + rm.page);
      imageDialog.show();
    } else if (rm.mediaType.equals("sfx")) {
      try {
        // The sound-effect player is reset before each use so it can take a new source; errors
        // while loading or playing are only logged.
        mp.reset();
        mp.setDataSource(book.getAudioPath(rm.path));
        mp.prepare();
        mp.start();
      } catch (Exception ex) {
        Log.e("ImageViewer", ex.toString());
      }
    } else if (rm.mediaType.equals("bgm")) {
      try {
        String path = book.getAudioPath(rm.path);

        // A bgm item toggles: if its track is playing, it is stopped; otherwise it is decrypted
        // and started, unless a decryption is already running.
        if (player.isPlaying(path)) {
          player.stop();
          adapter.updateRichMedia();
        } else if (! decryptingBuffer) {
          // Decrypting the input audio_path to publishing one first, start to play after decrypted.
          decryptingBuffer = true;
          String temp_path;
          try {
            // The file is decrypted into the buffer file, which is played when decrypt reports
            // success; otherwise the original path is played. The finally block clears the guard
            // even when decryption throws.
            temp_path = (Encryptors.decrypt(path,
                    new FileOutputStream(new File(book.getAudioPath(bufferAudioName))))) ?
                    book.getAudioPath(bufferAudioName) : path;
          } finally {
            decryptingBuffer = false;
          }

          // The pending item is cleared because the track is started directly here, and the
          // original path is passed along with the path actually played.
          player.setPendingPlayRM(null);
          if (player.playMusic(temp_path, rm.continuePlay, book.getAudioPath(rm.path))) {
            rm.press();
          }
          player.setPlaybackCount(rm.playbackCount);
          adapter.updateRichMedia();
          player.setPlaybackCount(rm.playbackCount);
        }
        // After any bgm action, the playing-controller reference is dropped.
        currentPlayingPlayerController = null;
      } catch (Exception ex) {
        Log.e("ImageViewer", ex.toString());
      }
    } else if (rm.mediaType.equals("bgm_ctrl")) {
      triggerPlayBGM(rm);
    } else if (rm.mediaType.equals("text")) {
      // The text page opens for a result, so a page jump chosen there comes back through
      // TEXT_WEBVIEW; the content path travels as the intent action.
      Intent textActivity = new Intent(PlugPDFViewer.this, TextWebView.class);
      textActivity.setAction(book.getTextWebPath(rm.path));
      textActivity.putExtra("PAGE", rm.page);
      startActivityForResult(textActivity, TEXT_WEBVIEW);
    } else if (rm.mediaType.equals("link")) {
      // Links that need the username open in the in-app web view; other links go to any app that
      // can view HTML.
      if (rm.embedUsername) {
        Intent intent = new Intent(PlugPDFViewer.this, InAppWebView.class);
        intent.setAction(book.getWebPath(rm.path));
        intent.putExtra("embedUsername", true);
        startActivity(intent);
      } else {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(book.getWebPath(rm.path)), "text/html");
        startActivity(intent);
      }
    } else if (rm.mediaType.equals("video") || rm.mediaType.equals("youtube")) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(rm.path));
      startActivity(intent);
    } else if (rm.mediaType.equalsIgnoreCase("embedded_encrypted_video")) {
      // Encrypted embedded video goes to the built-in player with a decrypt flag; only this type
      // string is matched without regard to case.
      Intent intent = new Intent(PlugPDFViewer.this, VideoPlayer.class);
      intent.putExtra("video_path", book.getVideoPath(rm.path));
      intent.putExtra("should_decrypt", true);
      startActivity(intent);
    } else if (rm.mediaType.equals("embedded_video")) {
      Intent it = new Intent(Intent.ACTION_VIEW);
      // Plain embedded video is handed to an external player as a local file URI with the MP4
      // type.
      it.setDataAndType(Uri.parse("file://" + book.getVideoPath(rm.path)), "video/mp4");
      startActivity(it);
    } else if (rm.mediaType.equals("stream_video")) {
      // Stream video in window mode only logs; otherwise it opens the built-in player without the
      // decrypt flag.
      if (rm.windowsMode) {
        Log.v("ImageViewer", classTag + " stream_video play on page " + mReader.getPageIdx() + "1");
      } else {
        Intent intent = new Intent(PlugPDFViewer.this, VideoPlayer.class);
        intent.putExtra("video_path", book.getVideoPath(rm.path));
        startActivity(intent);
      }
    }
  }
}
