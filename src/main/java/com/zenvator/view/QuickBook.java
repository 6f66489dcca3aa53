/*
 * A floating, draggable shortcut to the most recently read book. It shows the book's circular
 * cover and reading progress, and a tap plays a spin and text-size animation and then opens the
 * book. Whether it shows is a static flag kept in shared preferences and applied to the static
 * topQuickBook instance. A long press starts a platform drag; the drop point becomes the new
 * margins, clamped inside the root view, and is saved per orientation. Work runs through
 * uiHandler: refresh posts 5000 after a second, which loads the book, cover and progress and then
 * posts 2000 to restore the position. init must be called before refresh or a tap.
 */
package com.zenvator.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.OpenBookManager;

public class QuickBook extends RelativeLayout {
    
    private static final String classTag = "com.zenvator.view.QuickBook";
    /**
     * The display flag is shared by all instances. topQuickBook is the instance most recently
     * constructed or refreshed while attached, and it is the only one the static visibility calls reach.
     */
    private static boolean quickBookShouldDisplay;
    private static QuickBook topQuickBook;
    
    /**
     * Preference file for saved positions, separate from QUICK_BOOK_PER, which holds the display
     * flag. Portrait and landscape each keep their own key pair, so each orientation remembers its
     * own spot.
     */
    private static final String QUICK_BOOK_POSITION_KEY = "QUICK_BOOK_POSITION_KEY";
    private static final String QUICK_BOOK_POSITION_X_PORTRAIT = "QUICK_BOOK_POSITION_X_PORTRAIT";
    private static final String QUICK_BOOK_POSITION_Y_PORTRAIT = "QUICK_BOOK_POSITION_Y_PORTRAIT";
    private static final String QUICK_BOOK_POSITION_X_LANFSCAPE = "QUICK_BOOK_POSITION_X_LANFSCAPE";
    private static final String QUICK_BOOK_POSITION_Y_LANFSCAPE = "QUICK_BOOK_POSITION_Y_LANFSCAPE";
    
    Context mContext;
    /**
     * Null until init; the orientation lookups in uiHandler and openBook use it.
     */
    BaseActivity mActivity;

    private ImageView bookCoverView;
    private RelativeLayout quickBookWrapper;
    private TextView bookReadView;
    private ProgressBar progressBar;
    private RelativeLayout rootView;
    
    /**
     * A true argument shows the view only if the display flag is also set; false always hides it.
     * Nothing happens when no instance is registered.
     */
    public static void setAllQuickBookVisibility(boolean want) {        
        if (topQuickBook != null) {
            if (want && quickBookShouldDisplay) {
                topQuickBook.setVisibility(View.VISIBLE);
            }else {
                topQuickBook.setVisibility(View.GONE);
            }
        }
    }    
    public static boolean shouldDisplayQuickBook() {
        return quickBookShouldDisplay;
    }
    
    /**
     * Falls back to the current in-memory value when the key is absent. Calling it before any
     * instance is built lets the constructor hide the view correctly.
     */
    public static void initConfig(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("QUICK_BOOK_PER", Context.MODE_MULTI_PROCESS);
        quickBookShouldDisplay = sharedPreferences.getBoolean( "QUICK_BOOK_SHOULD_SHOW", quickBookShouldDisplay );
    }
    
    public QuickBook(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.quick_book, this, true);
        
        // In edit mode the method returns before views are looked up, so no listeners are set and
        // no instance is registered.
        if (isInEditMode()) {
            return;
        }
        
    	bookCoverView = (ImageView) findViewById(R.id.book_cover_view);
        
        quickBookWrapper = (RelativeLayout) findViewById(R.id.quick_book_wrapper);
        quickBookWrapper.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {
                startAnimation();
            }
        });
        
        bookReadView = (TextView) findViewById(R.id.book_read);
        progressBar = (ProgressBar) findViewById(R.id.progress_circle);
        
        quickBookWrapper.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                    // The drag payload is the wrapper's tag as plain text, so the tag must be a
                    // CharSequence or null for the cast to work. The drop handling below reads
                    // only coordinates, not this payload.
                    ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData("QUICK BOOK", clipDescription, item);
                    
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(quickBookWrapper);
                    v.startDrag(dragData, shadowBuilder, null, 0);
                return true;
            }
        });
        
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        // Returning true for every event keeps this listener receiving the drag, including
        // ACTION_DRAG_ENDED.
        rootView.setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch(event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Captured once so setPosition edits the same params object the wrapper
                    // already uses.
                    layoutParams = (LayoutParams) quickBookWrapper.getLayoutParams();
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // The last pointer position is treated as the wrapper's centre, so half its
                    // size is subtracted to get the top-left. Example: pointer at 400,300 with a
                    // 120x120 wrapper gives margins 340,240 before clamping.
                    setPosition(x_cord - quickBookWrapper.getMeasuredWidth()/2, y_cord - quickBookWrapper.getMeasuredHeight()/2, true);
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // ENTERED and LOCATION both record the pointer in rootView coordinates, so
                    // ENDED uses the last position seen.
                    x_cord = (int)event.getX();
                    y_cord = (int)event.getY();
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    x_cord = (int)event.getX();
                    y_cord = (int)event.getY();
                    break;
                default:
                    break;
                }
                return true;
            }
        });
        // Only hides here; showing is left to refresh or the static setters.
        topQuickBook = this;
        
        // quick book visibility
        if(quickBookShouldDisplay == false) {
        	topQuickBook.setVisibility(View.GONE);
        }
    }
    
    public boolean isQuickBookShow(){
        return quickBookShouldDisplay;
    }
    
    /**
     * Updates the flag in memory and on disk (commit writes synchronously), then shows or hides
     * the registered instance if there is one.
     */
    public static void setQuickBookShouldShow(Context context, boolean ifShouldShow){
        quickBookShouldDisplay = ifShouldShow;
        
        SharedPreferences sharedPreferences = context.getSharedPreferences("QUICK_BOOK_PER", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("QUICK_BOOK_SHOULD_SHOW", quickBookShouldDisplay);
        editor.commit();
        
        if (topQuickBook == null) {
            return;
        }
        if(quickBookShouldDisplay == false){
            topQuickBook.setVisibility(View.GONE);
        }else{
            topQuickBook.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Through the overridden clearAnimation this stops only the cover rotation; the text-size
     * animators keep running.
     */
    public void finish() {
        clearAnimation();
    }
    
    public void init(BaseActivity baseActivity) {
        mActivity = baseActivity;
    }
    /**
     * Registers this instance as topQuickBook and applies the flag in both directions; the cover
     * and progress update follows about one second later.
     */
    public void refresh() {
        updateBackgroundImage();
        topQuickBook = this;
        
        // quick book visibility
        if(quickBookShouldDisplay == false) {
        	topQuickBook.setVisibility(View.GONE);
        }else {
            topQuickBook.setVisibility(View.VISIBLE);
        }
    }
    
    public void updateBackgroundImage() {
        
        Message msg = new Message();
        msg.what = 5000;
        uiHandler.sendMessageDelayed(msg, 1*1000);
        
    }
    
    public void openBook() {
        // With no latest book, nothing happens.
        Book book = DB.getLatestBook(mContext);
        if (null != book) {
            OpenBookManager.getInstance().readBook(mActivity, book, -1);
        }
    }
    
    /**
     * Last drag pointer position in rootView coordinates. layoutParams is shared by the drag
     * start, setPosition and the save step.
     */
    int x_cord, y_cord;
    LayoutParams layoutParams;
    /**
     * Clamps the margins so the wrapper stays inside rootView. The right edge is checked before
     * the left, so a wrapper wider than the root ends with margin 0. Example: root width 800,
     * wrapper 120, x 750: 750+120 > 800, so the left margin becomes 680. Measured sizes are 0
     * before the first measure pass.
     */
    private void setPosition(int x_cord, int y_cord, boolean shouldSave) {
        if (layoutParams == null) {
            layoutParams = (LayoutParams) quickBookWrapper.getLayoutParams();
        }
        
        layoutParams.leftMargin = x_cord;
        layoutParams.topMargin = y_cord;
        if (layoutParams.leftMargin + quickBookWrapper.getMeasuredWidth() > rootView.getWidth()) {
            layoutParams.leftMargin = rootView.getWidth() - quickBookWrapper.getMeasuredWidth();
        }
        if (layoutParams.leftMargin < 0) {
            layoutParams.leftMargin = 0;
        }
        if (layoutParams.topMargin + quickBookWrapper.getMeasuredHeight() > rootView.getHeight()) {
            layoutParams.topMargin = rootView.getHeight() - quickBookWrapper.getMeasuredHeight();
        }
        if (layoutParams.topMargin < 0) {
            layoutParams.topMargin = 0;
        }
        quickBookWrapper.setLayoutParams(layoutParams);
        
        if (shouldSave) {
            savePosition();
        }
    }    
    private void loadPosition() {
        // Both helpers post to uiHandler, so loading and saving run on the handler thread in
        // message order.
        uiHandler.sendEmptyMessage(2000);
    }
    private void savePosition() {
        uiHandler.sendEmptyMessage(2001);
    }
    Handler uiHandler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 2000:
                // -1 for both coordinates means nothing has been saved for this orientation.
                int x = -1;
                int y = -1;
                
                SharedPreferences sharedPreferences = mContext.getSharedPreferences(QUICK_BOOK_POSITION_KEY, Context.MODE_MULTI_PROCESS);
                if (Device.getScreenOrientation(mActivity) == Configuration.ORIENTATION_PORTRAIT) {
                    x = sharedPreferences.getInt(QUICK_BOOK_POSITION_X_PORTRAIT, x);
                    y = sharedPreferences.getInt(QUICK_BOOK_POSITION_Y_PORTRAIT, y);
                } else {
                    x = sharedPreferences.getInt(QUICK_BOOK_POSITION_X_LANFSCAPE, x);
                    y = sharedPreferences.getInt(QUICK_BOOK_POSITION_Y_LANFSCAPE, y);
                }
                if (x == -1 && y == -1) {
                    // Default spot is 30 pixels from the right and 80 from the bottom. Example:
                    // root 800x1200 with a 120x120 wrapper gives 650,1000.
                    x = rootView.getWidth() - quickBookWrapper.getMeasuredWidth() - 30;
                    y = rootView.getHeight() - quickBookWrapper.getMeasuredHeight() - 80;
                }
                
                // false, so restoring a position does not write it straight back.
                setPosition(x, y, false);
                
                // Shown only after it has been placed, so it does not appear at a stale spot.
                quickBookWrapper.setVisibility(View.VISIBLE);
                break;
            case 2001:
                // Fallback for a save that comes before any drag start has captured the params.
                if (layoutParams == null) {
                    layoutParams = (LayoutParams) quickBookWrapper.getLayoutParams();
                }
                
                SharedPreferences.Editor editor = mContext.getSharedPreferences(QUICK_BOOK_POSITION_KEY, Context.MODE_MULTI_PROCESS).edit();
                
                if (Device.getScreenOrientation(mActivity) == Configuration.ORIENTATION_PORTRAIT) {
                    editor.putInt(QUICK_BOOK_POSITION_X_PORTRAIT, layoutParams.leftMargin);
                    editor.putInt(QUICK_BOOK_POSITION_Y_PORTRAIT, layoutParams.topMargin);
                    
                } else {
                    editor.putInt(QUICK_BOOK_POSITION_X_LANFSCAPE, layoutParams.leftMargin);
                    editor.putInt(QUICK_BOOK_POSITION_Y_LANFSCAPE, layoutParams.topMargin);
                }
                editor.commit();
                break;
            case 3001:{
                Bitmap bitmap = (Bitmap) msg.obj;
                // The SDK check picks setBackground on Jelly Bean and later and
                // setBackgroundDrawable below it, which is why the method carries the TargetApi
                // annotation.
                BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    bookCoverView.setBackgroundDrawable(bd);
                }
                else {
                    bookCoverView.setBackground(bd);
                }
                break;
            }
            case 5000: 
                // Queried again on each refresh; with no book the wrapper is hidden, not the whole
                // view.
                Book book = DB.getLatestBook(mContext);
                
                if (book != null) {
                    quickBookWrapper.setVisibility(View.VISIBLE);
                    // A throwaway ImageView given to the loader; the result comes back through the
                    // callback, not into this view.
                    ImageView imageview = new ImageView(mContext);
                    book.loadCover(Enumeration.ResourceType.cover_s, imageview, new ImageLoader.ImageLoaderCallback() {
                        @Override
                        public void ImageLoadFailed() {
                        }
                        @Override
                        public void ImageDidLoaded(String url, Bitmap b, ImageView iv) {                            
                            // Scaled to 120x120 pixels, darkened by 100 when ImageUtil reports
                            // brightness above 100, then cut to a circle. It goes back through
                            // message 3001 so the view is updated on the handler thread. A failed
                            // load keeps the previous cover.
                            Bitmap outImage = Bitmap.createScaledBitmap(b, 120, 120, false);
                            float brightness = ImageUtil.getImageBrightness(outImage);
                            if (brightness > 100) {
                                outImage = ImageUtil.adjustBrightness(outImage, -100);
                            }
                            outImage = ImageUtil.getCircleCutBitmap(outImage);
                            Message msg = new Message();
                            msg.what = 3001;
                            msg.obj = outImage;
                            uiHandler.sendMessage(msg);
                        }
                    });
                    
                    // The current page comes from the 24reader preferences under bookID +
                    // "_currentpage", default 0.
                    int readpage = mContext.getSharedPreferences("24reader", Context.MODE_PRIVATE).getInt(book.bookID + "_currentpage", 0);
                    int totalpage = book.getTotalPageNum();
                    // Float division, then truncation. Example: page 45 of 300 gives 15. With
                    // totalpage 0 the result is NaN, cast to 0, when readpage is 0, and infinity,
                    // cast to Integer.MAX_VALUE, otherwise.
                    int percent = (int) ((readpage*100.0f)/(float)totalpage);
                    
                    progressBar.setProgress(percent);
                    
                    // Restore the saved position
                    uiHandler.sendEmptyMessageDelayed(2000, 0);
                    
                } else {
                    quickBookWrapper.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
        }
    };
    
    
    /**
     * Spins the cover ten turns around its centre over 1000 ms, speeding up. At the same time the
     * label grows from small to large over 300 ms, then shrinks back over 300 ms, and openBook
     * runs when the shrink ends. Both the end path and the cancel path start the shrink.
     */
    public void startAnimation() {
        RotateAnimation animation = new RotateAnimation(0, 360 * 10, 
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setStartOffset(0);
        animation.setDuration(1000);
        animation.setInterpolator(new AccelerateInterpolator());

        bookCoverView.startAnimation(animation);
        
        // The dimensions are divided by density because the textSize property setter takes sp, not
        // pixels.
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(bookReadView , "textSize", 
                getResources().getDimension(R.dimen.smallsize)/getResources().getDisplayMetrics().density, getResources().getDimension(R.dimen.largesize)/getResources().getDisplayMetrics().density); 
        scaleAnimator.setDuration(300);
        scaleAnimator.start();
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            private boolean cancelled;
            @Override
            public void onAnimationCancel(Animator arg0) {
                // onAnimationEnd also fires after a cancel; this flag stops it from starting a
                // second shrink and opening the book twice.
                cancelled = true;
                ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(bookReadView , "textSize", 
                        getResources().getDimension(R.dimen.largesize)/getResources().getDisplayMetrics().density, getResources().getDimension(R.dimen.smallsize)/getResources().getDisplayMetrics().density); 
                scaleAnimator.setDuration(300);
                scaleAnimator.start();
                scaleAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator arg0) {                        
                    }
                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        openBook();
                    }
                    @Override
                    public void onAnimationRepeat(Animator arg0) {                        
                    }
                    @Override
                    public void onAnimationStart(Animator arg0) {                        
                    }
                });
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                if (cancelled) {
                    return;
                }
                ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(bookReadView , "textSize", 
                        getResources().getDimension(R.dimen.largesize)/getResources().getDisplayMetrics().density, getResources().getDimension(R.dimen.smallsize)/getResources().getDisplayMetrics().density); 
                scaleAnimator.setDuration(300);
                scaleAnimator.start();
                scaleAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator arg0) {                        
                    }
                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        openBook();
                    }
                    @Override
                    public void onAnimationRepeat(Animator arg0) {                        
                    }
                    @Override
                    public void onAnimationStart(Animator arg0) {                        
                    }
                });
            }
            @Override
            public void onAnimationRepeat(Animator arg0) {                
            }
            @Override
            public void onAnimationStart(Animator arg0) {                
            }
        });
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only when no instance is registered, so it does not take over from a
        // later-refreshed one.
        if (topQuickBook == null && !isInEditMode()) {
            topQuickBook = this;
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Clears the registration only if it is this instance, so another instance's registration
        // survives.
        if (topQuickBook == this) {
            topQuickBook = null;
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    public void clearAnimation() {
        bookCoverView.clearAnimation();
    }
}
