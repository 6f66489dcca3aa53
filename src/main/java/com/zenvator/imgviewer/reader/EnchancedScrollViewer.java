/*
 * Shows a book's pages as a horizontal strip of full-width image views inside a
 * HorizontalScrollView, one view per slot, where a slot holds one page or a two-page spread.
 * onStart sends a message to startHandler, which rebuilds the strip and then, after a short delay,
 * calls _loadPage for the page restored in onCreate. _loadPage decodes the target slot and its two
 * neighbours on background threads, empties every other slot, and scrolls to the target. The
 * decoded bitmaps come back to the UI thread through updatePageImageHandler. Releasing a drag
 * snaps to the nearest slot and a fling steps one slot, both through _loadPage, and Env.s_flipmode
 * == 1 mirrors the target index.
 */
package com.zenvator.imgviewer.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.unit.AudioPlayer;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.Device;
import com.zenvator.imgviewer.unit.RichMedia;
import com.zenvator.imgviewer.utilities.ViewHandler;
import com.zenvator.imgviewer.view.FullImageView;
import com.zenvator.imgviewer.view.MyImageView;

import java.util.HashMap;
import java.util.Map;

public class EnchancedScrollViewer extends Activity implements MyImageView.CallBack,
        AudioPlayer.AudioPlayerCallback {
    HorizontalScrollView scrollView;
    LinearLayout imContainer;
    FullImageView fim;
    Book book;

    Gallery preview;
    TextView quickMenu;
    LinearLayout textMode;
    TextView pageNum;
    EditText pageTarget;

    /**
     * Current 1-based slot number; restored from preferences in onCreate and overwritten by every
     * _loadPage call.
     */
    int page = 0;

    /**
     * Listener for many gestures
     */
    private GestureDetector mGestureDetector;
    /**
     * Handles flings for the scroll view; _loadPage also writes the current page into it through
     * setmActiveFeature.
     */
    private MyGesturListener mGestureListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen with no title bar; requestWindowFeature has to run before setContentView or
        // Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        book = Book.getInstance();

        // Get last page view
        SharedPreferences prefs = getSharedPreferences("24reader", Context.MODE_PRIVATE);
        // The stored page defaults to 1, and Loading writes the same key when a preset page is
        // given.
        page = prefs.getInt(this.book.getBookID() + "_currentpage", 1);

        // Tablets get the imgviewer_viewer layout and other devices the small variant; both must
        // contain every view ID looked up below.
        if (Device.isTablet(this))
            setContentView(R.layout.imgviewer_viewer);
        else
            setContentView(R.layout.imgviewer_viewer_small);

        scrollView = (HorizontalScrollView) this.findViewById(R.id.viewer_im);
        preview = (Gallery) this.findViewById(R.id.viewer_preview);
        quickMenu = (TextView) this.findViewById(R.id.viewer_quickMenu);
        textMode = (LinearLayout) this.findViewById(R.id.viewer_textMode2);
        pageNum = (TextView) this.findViewById(R.id.viewer_pageNum);
        this.imContainer = (LinearLayout) this.findViewById(R.id.viewer_im_container);
        this.fim = (FullImageView) this.findViewById(R.id.viewer_im_full);

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Marks a drag in progress; it is cleared again on release or when a fling is
                // handled.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                    touchingScrollView = true;

                // The gesture detector sees every event first; when it reports a handled fling,
                // the snap logic below is skipped because onFling has already chosen the page.
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    float scrollX = scrollView.getScrollX();
                    float pageCount = imContainer.getChildCount();
                    // Converts the scroll offset to a fractional 0-based slot index. Example: a
                    // 3000 px container with 3 slots gives 1000 px per slot, so scrollX 1600
                    // yields 1.6.
                    float currentView_f = scrollX / (imContainer.getMeasuredWidth() / pageCount);
                    Log.v("ImageViewer", "currentPage: " + currentView_f);
                    int currentView_i = (int) currentView_f;
                    // Snaps to the next slot when more than half of it is showing: 1.6 has
                    // fraction 0.6, so the 1-based target is 1 + 2 = 3, while 1.4 gives 1 + 1 = 2.
                    Boolean currentPageMostlyVisible = (currentView_f - (int) (currentView_f)) > 0.5;
                    touchingScrollView = false;
                    float nextView_f;
                    if (currentPageMostlyVisible)
                        nextView_f = currentView_i + 2;
                    else
                        nextView_f = currentView_i + 1;

                    // In flip mode 1 the target is mirrored across the book. Example: 10 pages in
                    // single-page display turn target 3 into 10 - 3 + 1 = 8. In two-page display
                    // the count from book.singleToDoublePage replaces totalPage.
                    if (Env.s_flipmode == 1) {
                        if (wannaTwoPage())
                            nextView_f = book.singleToDoublePage(book.totalPage) - nextView_f + 1;
                        else
                            nextView_f = book.totalPage - nextView_f + 1;
                    }
                    _loadPage((int) nextView_f);
                    return true;
                }

                // Other events are left unconsumed so the HorizontalScrollView still follows the
                // finger.
                return false;
            }
        });


        mGestureListener = new MyGesturListener();
        // Created after the listener above is attached; this works because touch events are only
        // delivered after onCreate has returned.
        mGestureDetector = new GestureDetector(mGestureListener);

        if (Device.isLargeScreen()) {
            pageNum.setTextSize(30f);
        }
        // On phones the text labels of the toolbar buttons are blanked.
        if (!Device.isTablet(this)) {
            ((TextView) findViewById(R.id.viewer_gtoc)).setText("");
            ((TextView) findViewById(R.id.viewer_ttoc)).setText("");
            ((TextView) findViewById(R.id.viewer_settings)).setText("");
            ((TextView) findViewById(R.id.viewer_share)).setText("");
            ((TextView) findViewById(R.id.viewer_info)).setText("");
            ((TextView) findViewById(R.id.viewer_bookmark)).setText("");
            ((TextView) findViewById(R.id.viewer_quickMenu)).setText("");
        }
        // Hide share, info and bookmark buttons if needed
        if (Book.getInstance().callback != null) {
            // Each button stays visible unless the book's callback is set and refuses that
            // feature.
            if (!Book.getInstance().callback.canShare())
                ((TextView) findViewById(R.id.viewer_share)).setVisibility(View.GONE);
            if (!Book.getInstance().callback.canShowBookInfo())
                ((TextView) findViewById(R.id.viewer_info)).setVisibility(View.GONE);
            if (!Book.getInstance().callback.canShowBookmark())
                ((TextView) findViewById(R.id.viewer_bookmark)).setVisibility(View.GONE);
        }

        LinearLayout lv = (LinearLayout) findViewById(R.id.viewer_mode);
        RelativeLayout rv = (RelativeLayout) findViewById(R.id.viewer_controller);
        // Both panels return true for every touch, which consumes it so it does not reach the
        // views underneath.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });

        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });

        // A non-empty opening message from the book is shown in a dialog whose OK button only
        // closes it.
        if (this.book.getOpenMsg() != null && this.book.getOpenMsg().length() > 0) {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
            localBuilder.setMessage(this.book.getOpenMsg());
            localBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                }
            });
            localBuilder.create().show();
        }
        // Custom Logo
        if (Book.getInstance().callback != null && Book.getInstance().callback.getViewerLogoResID() != 0)
            ((ImageView) findViewById(R.id.viewer_logo)).setImageResource(Book.getInstance().callback.getViewerLogoResID());
    }

    // Load the images after UI ready
    @Override
    public void onStart() {
        super.onStart();
        // Code 1004 falls in startHandler's 1000–1004 rebuild range, so every return to the
        // foreground rebuilds the strip and reloads the current page.
        startHandler.sendEmptyMessage(1004);
    }

    // Read the amounts of page from book and generate the UI. After views are generated, it will load the current page
    Handler startHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any code from 1000 to 1004 rebuilds the strip from scratch; old views and map
            // entries are dropped first so slot keys restart at 0.
            if (msg.what >= 1000 && msg.what <= 1004) {
                imContainer.removeAllViews();
                imageViewMap.clear();
                int imWidth = ViewHandler.getCurrentWidth(EnchancedScrollViewer.this);
                int imHeight = ViewHandler.getCurrentHeight(EnchancedScrollViewer.this);
                int l = 0;

                // l counts slots while i walks pages. Example: 4 pages in two-page mode where
                // book.haveTwoPage(2) is true: i=0 makes slot 0, i=1 makes slot 1 and skips page
                // 3, and i=3 makes slot 2, for 3 slots.
                for (int i = 0; i < book.totalPage; i++) {
                    View v = LayoutInflater.from(EnchancedScrollViewer.this).inflate(R.layout.imgviewer_adapter_cover_small, null);
                    v.setLayoutParams(new ViewGroup.LayoutParams(imWidth, ViewGroup.LayoutParams.FILL_PARENT));

                    MyImageView mim = (MyImageView) v.findViewById(R.id.cover);
                    // Each slot starts with no image and disabled until _loadPage fills it.
                    mim.setImage(null, 0);
                    mim.setEnabled(false);
                    mim.setPageNum(l);

                    imContainer.addView(v);
                    // The slot index is the map key, which matches the 0-based indices _loadPage
                    // iterates over.
                    imageViewMap.put(new Integer(l), v);

                    l++;
                    if (isTwoPage(i + 1))
                        i++;
                }

                // Loading waits 100 ms because _loadPage reads the container's measured width, and
                // new child views only get one after a layout pass.
                startHandler.sendEmptyMessageDelayed(10, 100);
            } else if (msg.what == 10) {
                // page holds the 1-based slot restored from preferences or the last one shown.
                _loadPage(page);
            }
        }
    };

    /**
     * Jumps without animation; touch release, flings and the initial load all use this.
     */
    private void _loadPage(int pageNum) {
        _loadPage(pageNum, false);
    }

    /**
     * Makes pageNum, a 1-based slot, current. Example: pageNum 5 decodes slot 4 and refreshes
     * slots 3 and 5 unless they are already at quality 2. It empties every other slot that holds
     * an image, so only the target and its two neighbours stay loaded.
     */
    private void _loadPage(int pageNum, boolean anime) {
        int imWidth = ViewHandler.getCurrentWidth(EnchancedScrollViewer.this);
        int imHeight = ViewHandler.getCurrentHeight(EnchancedScrollViewer.this);

        // loading the correct imageview
        for (int i = 0; i < imageViewMap.size(); i++) {
            // Keys run from 0 to size-1 as startHandler built them, so get(i) finds every slot.
            MyImageView mim = (MyImageView) imageViewMap.get(i).findViewById(R.id.cover);

            if (pageNum - 1 == i) { // the page we want
                final int counter = i;
                // The current slot is always decoded again, off the UI thread and after a 200 ms
                // pause; the result reaches the view as message 1001.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (Exception ExceIgnored) {
                        }
                        Bitmap largeImage = book.getContent(getApplicationContext(), counter + 1, false);
                        Message msg = new Message();
                        msg.what = 1001;
                        msg.arg1 = counter;
                        msg.obj = largeImage;
                        updatePageImageHandler.sendMessageDelayed(msg, 0);
                    }
                }.start();
            } else if (i != pageNum - 2 && i != pageNum) { // unloading no used pages
                // Only slots whose quality is not 0 are cleared, and their zoom and touch are
                // switched off.
                if (mim.getCurrentImageQuality() != 0) {
                    mim.setImage(null, imWidth, imHeight, 0);
                    mim.resetPos(true);
                    mim.enableZoom = false;
                    mim.setEnabled(false);
                }
            } else { // reload the neighbouring pages if needed
                // Neighbours already at quality 2, the level message 1001 sets, are left alone;
                // others are decoded with true instead of false as the last getContent argument.
                if (mim.getCurrentImageQuality() != 2) {
                    final int counter = i;
                    new Thread() {
                        @Override
                        public void run() {
                            Bitmap largeImage = book.getContent(getApplicationContext(), counter + 1, true);
                            Message msg = new Message();
                            msg.what = 1001;
                            msg.arg1 = counter;
                            msg.obj = largeImage;
                            updatePageImageHandler.sendMessageDelayed(msg, 0);
                        }
                    }.start();
                }
            }
        }
        // scroll to correct position
        float pageCount = imContainer.getChildCount();
        // Slot width comes from the measured container; before the first layout that width is 0,
        // so the screen width from ViewHandler is used instead.
        float pageWidth = imContainer.getMeasuredWidth() / pageCount;
        if (pageWidth <= 0)
            pageWidth = ViewHandler.getCurrentWidth(this);
        mGestureListener.setmActiveFeature((pageNum));
        // Example: pageNum 3 with 800 px slots scrolls to x = 1600.
        float targetPos = (pageNum - 1) * pageWidth;
        if (anime)
            scrollView.smoothScrollTo((int) targetPos, 0);
        else
            scrollView.scrollTo((int) targetPos, 0);

        // Recorded as the base for the next fling.
        this.page = pageNum;
    }

    /**
     * Created on the activity's thread, so bitmaps decoded by the worker threads are applied to
     * the views here.
     */
    Handler updatePageImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int imWidth = ViewHandler.getCurrentWidth(EnchancedScrollViewer.this);
            int imHeight = ViewHandler.getCurrentHeight(EnchancedScrollViewer.this);

            // Code 1000 decodes the page synchronously on this thread and sets quality 3. Code
            // 1001 uses the bitmap already decoded in msg.obj and sets quality 2. In both cases
            // msg.arg1 is the 0-based slot key.
            if (msg.what == 1000) {
                View v = imageViewMap.get(msg.arg1);
                MyImageView mim = (MyImageView) v.findViewById(R.id.cover);
                mim.setImage(book.getContent(EnchancedScrollViewer.this.getApplicationContext(), msg.arg1 + 1, false), imWidth, imHeight, 3);
                mim.resetPos(true);
                mim.enableZoom = true;
                mim.setEnabled(true);
            } else if (msg.what == 1001) {
                View v = imageViewMap.get(msg.arg1);
                MyImageView mim = (MyImageView) v.findViewById(R.id.cover);
                mim.setImage((Bitmap) msg.obj, imWidth, imHeight, 2);
                mim.resetPos(true);
                mim.enableZoom = true;
                mim.setEnabled(true);
            }
        }
    };

    /**
     * Maps the 0-based slot index to its inflated view; startHandler rebuilds it, and _loadPage,
     * the fling handler and updatePageImageHandler read it.
     */
    public Map<Integer, View> imageViewMap = new HashMap<Integer, View>();

    /**
     * Determines if screen shows two pages or one
     */
    private boolean wannaTwoPage() {
        // If in portrait always show one page
        if (!isHorizontal())
            return false;

        // If reader set to two pages
        if (Env.s_display == 1)
            return true;

        return false;
    }

    /**
     * True only in landscape two-page display when the book marks pageNum (1-based) as part of a
     * two-page spread.
     */
    private boolean isTwoPage(int pageNum) {
        if (!wannaTwoPage())
            return false;

        if (book.haveTwoPage(pageNum))
            return true;
        else
            return false;
    }

    /**
     * Landscape means strictly wider than tall, so a square screen counts as portrait and forces
     * single-page display.
     */
    private boolean isHorizontal() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean horizontal = metrics.widthPixels > metrics.heightPixels;
        return horizontal;
    }

    /**
     * Set while a finger is down or dragging; reset on release and on every handled fling.
     */
    boolean touchingScrollView;

    /**
     * Turns a horizontal fling faster than 300 px/s into a one-slot step. Returning false for
     * slower flings or on error lets the scroll view's touch listener fall through to its
     * snap-on-release logic.
     */
    class MyGesturListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 5;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;

        /**
         * Last 1-based page given to _loadPage; onFling overwrites it with a 0-based index.
         */
        private int mActiveFeature = 0;

        public int getmActiveFeature() {
            return mActiveFeature;
        }

        public void setmActiveFeature(int mActiveFeature) {
            this.mActiveFeature = mActiveFeature;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Which direction to fling to: prev page or next page

            int displayWidth = scrollView.getMeasuredWidth();
            try {
                // right to left swipe
                if ((velocityX < 0) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                    Log.v("ImageViewer", "Flip from page " + page);
                    // A leftward fling moves forward one slot, clamped to the last slot. Example:
                    // page 3 with 10 slots gives index 2, then 3, and calls _loadPage(4).
                    mActiveFeature = page - 1;
                    mActiveFeature = mActiveFeature < imageViewMap.size() - 1 ? mActiveFeature + 1 : imageViewMap.size() - 1;
                    touchingScrollView = false;
                    int nextView_f = mActiveFeature;
                    // Flip mode 1 mirrors the 0-based index: with 10 pages in single-page display,
                    // index 3 becomes 10 - 3 - 1 = 6 and page 7 is loaded.
                    if (Env.s_flipmode == 1) {
                        if (wannaTwoPage())
                            nextView_f = book.singleToDoublePage(book.totalPage) - nextView_f - 1;
                        else
                            nextView_f = book.totalPage - nextView_f - 1;
                    }
                    Log.v("ImageViewer", "Flip to page " + (mActiveFeature + 1));
                    _loadPage(nextView_f + 1);
                    return true;
                } else if ((velocityX > 0) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                    Log.v("ImageViewer", "Flip from page " + page);
                    mActiveFeature = page - 1;
                    // A rightward fling moves back one slot and stops at slot 0.
                    mActiveFeature = mActiveFeature > 0 ? mActiveFeature - 1 : 0;
                    touchingScrollView = false;
                    int nextView_f = mActiveFeature;
                    if (Env.s_flipmode == 1) {
                        if (wannaTwoPage())
                            nextView_f = book.singleToDoublePage(book.totalPage) - nextView_f - 1;
                        else
                            nextView_f = book.totalPage - nextView_f - 1;
                    }
                    Log.v("ImageViewer", "Flip from page " + (mActiveFeature + 1));
                    _loadPage(nextView_f + 1);
                    return true;
                }
            } catch (Exception e) {
                // Errors are logged and the fling is reported as unhandled.
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }

    /**
     * The MyImageView and AudioPlayer callbacks have empty bodies, so this viewer takes no action
     * on what those views report.
     */
    @Override
    public void rightPage(View previewPage) {

    }

    @Override
    public void leftPage(View previewPage) {

    }

    @Override
    public void triggerControl(View dialog, String ctrlID, float x, float y) {

    }

    @Override
    public void triggerRM(View previewPage, RichMedia rm) {

    }

    @Override
    public void AudioPlayerDidFinished(AudioPlayer audioPlayer) {

    }


}
