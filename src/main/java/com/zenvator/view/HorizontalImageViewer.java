/*
 * Shows a list of images as horizontally paged, zoomable pages inside a scroll view, with a title,
 * a "page n / total" label, left and right arrows and a row of page dots. The caller sets any
 * click listener, passes paths through init, then calls loadImage to rebuild the pages. Arrow
 * taps, flings, touch release, scrollTo and the auto-scroll tick all move between pages and share
 * one current index held by the gesture listener. Image bitmaps are loaded lazily: a delayed
 * message checks which pages are on screen, loads those plus a neighbour on each side, and clears
 * the rest.
 */
package com.zenvator.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.Device;
import com.zenvator.utilities.ViewHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each page is a ZoomView wrapping a RelativeLayout wrapping one ImageView, and all pages sit side
 * by side in horizontalScrollViewLayout, so page width is taken as that layout's measured width
 * divided by its child count.
 */
public class HorizontalImageViewer extends LinearLayout {
	/**********************************************************************************/
	/**************************   private variable   **********************************/
    /********************************************************************************/
	private static final String classTag = HorizontalImageViewer.class.getSimpleName();
	
	/**********************************************************************************/
	/**************************   component variable   ********************************/
    /********************************************************************************/
	Context context;
	Activity activity;
	View mainView;			
	TextView bookPreviewTitle; 
	TextView bookPreviewPageNum; 
	CustomHorizontalScrollView scrollView;
	LinearLayout horizontalScrollViewLayout;
	ImageView arrowLeft;
	ImageView arrowRight;
	/**
	 * Parallel to previewImageLayoutList: entry i of both lists belongs to page i and to
	 * imagePathList entry i, and loadImage clears and refills them together.
	 */
	List<ImageView> previewImageViewList = new ArrayList<ImageView>();
	List<ZoomView> previewImageLayoutList = new ArrayList<ZoomView>();
	LinearLayout bookDotNumLayout;
	
	
	
	/**********************************************************************************/
	/**************************   data variable   **********************************/
    /********************************************************************************/
	Enumeration.ResourceType resType;
	/**
	 * Used both as the image loader key prefix and as the name of the cache subfolder that
	 * downloaded images go into.
	 */
	String resID = "";
	List<String> imagePathList = new ArrayList<String>();
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Read by loadImage when it builds pages: when false each new ZoomView gets a max zoom of 1,
	 * which stops zooming.
	 */
	boolean zoomable = false; 
	/**
	 * Page width in pixels; zero or less means fall back to the measured width (single page mode)
	 * or the dimension resource.
	 */
	int imageWidth = 0;
	/**
	 * Left and right padding in pixels applied to every page image.
	 */
	int imagePadding = 10;
	/**
	 * When true, loadImage first tries to size each page to the viewer's own measured width, so
	 * one page fills the view.
	 */
	boolean singlePage = true;
	
	/**********************************************************************************/
	/**************************   auto scroll variable   *******************************/
    /********************************************************************************/
	boolean shouldAutoScroll = false;
	/**
	 * Milliseconds between auto-scroll steps, and also the pause after any user move before
	 * auto-scroll resumes.
	 */
	int AUTO_SCROLL_PERIOD = 5000;
	/**
	 * Number of extra pages on each side of the visible range that checkPreviewShow keeps loaded.
	 */
	int PRE_LOAD_IMAGE = 1;
	

	/**********************************************************************************/
	/**************************   object   **********************************/
    /********************************************************************************/
    View.OnClickListener listener;
    private HorizontalImageViewerCallback callback;
	
	private GestureDetector mGestureDetector;
    private MyGestureDetectorListener mGestureDetectorListener;
    
    /**********************************************************************************/
    /*******************************  public interface define ****************************/
    /**********************************************************************************/
    public interface HorizontalImageViewerCallback {
        void HorizontalImageViewerDidClick(int index);
    }
    
	/**
	 * Points every current page image's click at the callback with that page's index; this
	 * replaces any listener set through setOnClickListener on those images. A null callback leaves
	 * the images' listeners as they were.
	 */
	public void setCallback(HorizontalImageViewerCallback callback) {
		this.callback = callback;
		if(callback != null){
			for(ImageView v: previewImageViewList){
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = getIndexOfPreviewImageView((ImageView)v);
						// The field is read again at click time, so setting the callback to null
						// later turns these clicks into no-ops.
						if(HorizontalImageViewer.this.callback != null)
							HorizontalImageViewer.this.callback.HorizontalImageViewerDidClick(index);
					}
				});
			}
		}
	}
	
	/**
	 * Matches by identity; a view not in the list yields 0, the same as the first page.
	 */
	private int getIndexOfPreviewImageView(ImageView imgView){
		int index = 0;
		for(int i=0;i<previewImageViewList.size();i++){
			ImageView localImgView = previewImageViewList.get(i);
			if(localImgView == imgView){
				index = i;
				break;
			}
		}
		return index;
	}
	
	/*
	 * set on click listener
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) 
	{
		// The listener is also kept so that loadImage can give it to page images it creates later;
		// call this before loadImage for the new pages to get it.
		super.setOnClickListener(listener);
		this.listener = listener;
		
		for(ImageView iv: previewImageViewList) {
			iv.setOnClickListener(listener);
		}
	}

	/**********************************************************************************/
	/*******************************  Constructor ****************************/
	/**********************************************************************************/
	public HorizontalImageViewer(Context context) {
		// The two-argument constructor already stores the context and builds the view tree.
		this(context,null);
		this.context = context;
	}
	
	
	/********************************************************************************
	 * default constructor
	 *******************************************************************************/
	public HorizontalImageViewer(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		// Inflating with attachToRoot true returns the root, so mainView is this viewer itself,
		// and its measured width is used by loadImage.
		mainView = LayoutInflater.from(context).inflate(R.layout.horizontal_imgviewer, this, true);
		
		// In the layout editor only the inflated layout is shown; child lookup and listeners are
		// skipped.
		if(isInEditMode())
			return;
		
		bookPreviewTitle = (TextView)findViewById(R.id.bookpreivew_title);
		bookPreviewPageNum = (TextView)findViewById(R.id.bookpreivew_pagenum);
		horizontalScrollViewLayout = (LinearLayout)findViewById(R.id.bookpreivew_horizontalScrollViewLayout);
		scrollView = (CustomHorizontalScrollView)findViewById(R.id.bookpreivew_horizontalScrollView);
		arrowLeft = (ImageView)findViewById(R.id.arrow_left);
		arrowRight = (ImageView)findViewById(R.id.arrow_right);
		bookDotNumLayout = (LinearLayout)findViewById(R.id.bookpreivew_dotnum);
		
		arrowLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toLeft();
				checkAutoScroll();
			}
		});
		
		arrowRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toRight();
				checkAutoScroll();
			}
		});
		
		scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A fling is handled inside the gesture listener (it moves one page); only when no
				// fling is reported does a release snap to the nearest page below.
				if (mGestureDetector.onTouchEvent(event)) {
	                return true;
	            }
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					// Snap example: layout width 3000 with 3 pages gives an item width of 1000;
					// scrollX 1600 gives 1.6, the fraction 0.6 exceeds 0.5 so it snaps to page 2
					// at 2000, while scrollX 1400 stays on page 1 at 1000.
					int scrollX = scrollView.getScrollX();
					int childCount = horizontalScrollViewLayout.getChildCount();
					float mItemWidth = horizontalScrollViewLayout.getMeasuredWidth() / (float) childCount;
					float mItemIndex = scrollX / mItemWidth;
					int itemIndex = (int) mItemIndex;
					boolean shouldScrollToNext = (mItemIndex - itemIndex) > 0.5;
	                if (shouldScrollToNext) {
	                    itemIndex = (int) (mItemIndex + 1);
	                    scrollX = (int) (itemIndex * mItemWidth);
	                } else {
	                    scrollX = (int) (itemIndex * mItemWidth);
	                }
	                
	                scrollView.scrollTo(scrollX, 0);
					// The snapped page becomes the shared current index, which the dots, arrows
					// and the auto-scroll tick all read.
					mGestureDetectorListener.setmActiveFeature(itemIndex);
					makeDotPager();
					checkAutoScroll();
					
					// Loads images for the page now on screen once the scroll has settled.
					checkPreviewHandler.sendEmptyMessageDelayed(1000, 500);
					
					if(imagePathList.size() > 1){
		        		// Adding 1.5 rounds to the nearest page and converts to a 1-based number:
		        		// 1.6 gives 3 and 1.4 gives 2, matching the snapped page.
		        		int currentPageNum = (int)(mItemIndex + 1.5);
		        		bookPreviewPageNum.setText(context.getString(R.string.details_preview_pages) + ": " + currentPageNum + " / " + imagePathList.size());
		        		arrowLeft.setVisibility(View.GONE);
		    			arrowRight.setVisibility(View.GONE);
		    			if (itemIndex > 0) 
		    				arrowLeft.setVisibility(View.VISIBLE);
		    			if (itemIndex < imagePathList.size() - 1) {
		    				arrowRight.setVisibility(View.VISIBLE);
		    			}
		        	}
					
					return true;
				}
				return false;
			}
		});
		
		// The touch listener above reads these fields only when an event arrives, after the
		// constructor has finished.
		mGestureDetectorListener = new MyGestureDetectorListener();
        mGestureDetector = new GestureDetector(mGestureDetectorListener);
	}
	
	
	/**
	 * Message codes: 1000 loads visible images, 1001 reapplies the click callback to freshly built
	 * pages, 1002 refreshes label and arrows, 2000 is the auto-scroll step.
	 */
	Handler checkPreviewHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				checkPreviewShow();
				break;
			case 1001:
				setCallback(callback);
				break;
			case 1002:
				updateArrow();
				break;
			case 2000:
				// Steps right until the last page, then jumps back to the first page with a smooth
				// scroll, so auto-scroll loops.
				if(mGestureDetectorListener.getmActiveFeature() < imagePathList.size() - 1){
					toRight();
				}
				else{
					scrollTo(0);
				}
				
				// The step schedules the next one itself; the loop ends only when stopAutoScroll
				// or detaching removes pending 2000 messages.
				checkPreviewHandler.sendEmptyMessageDelayed(2000, AUTO_SCROLL_PERIOD);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Posts arrow fade pulses; loadImage queues three of them, one second apart.
	 */
	Handler imgViewerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				doArrowAnimation();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Fades both arrows out and back in once; the listener is cleared before the fade-in so the
	 * end of the fade-in does not start another fade-out.
	 */
	protected void doArrowAnimation() {
		arrowLeft.animate().alpha(0).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				arrowLeft.animate().setListener(null).alpha(1).start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		}).start();
		
		arrowRight.animate().alpha(0).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				arrowRight.animate().setListener(null).alpha(1).start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		}).start();
	}
	
	/********************************************************************************
	 * make dot pager
	 *******************************************************************************/
	public void makeDotPager()
	{
		// The dots are rebuilt from scratch on every page change, one per path, with the current
		// page's dot drawn as selected.
		bookDotNumLayout.removeAllViews();
		if(imagePathList.size() > 1) {
			bookDotNumLayout.setVisibility(View.VISIBLE);
			
			// Sizes are in dp: at a density of 2.0 each dot is 20 px wide with a 6 px gap to its
			// right.
			int dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context.getResources().getDisplayMetrics());
			for(int i=0; i<imagePathList.size(); i++) {
				View v = new View(context);
				LayoutParams lp = new LayoutParams(dotSize, dotSize);
				lp.setMargins(0, 0, padding, 0);
				v.setLayoutParams(lp);
				
				if(i == mGestureDetectorListener.getmActiveFeature()){
					v.setBackgroundResource(R.drawable.selected_dot);
				}
				else{
					v.setBackgroundResource(R.drawable.default_dot);
				}
				bookDotNumLayout.addView(v);
			}
		}
		else{
			bookDotNumLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Removing all pending messages stops the self-repeating auto-scroll step and keeps
		// delayed loads and animations from touching views after the viewer leaves the window.
		stopAutoScroll();
		imgViewerHandler.removeCallbacksAndMessages(null);
		checkPreviewHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
	
	public void startAutoScroll()
	{
		// Turns on auto-scroll and schedules the first step one period from now.
		shouldAutoScroll = true;
		checkAutoScroll();
	}
	
	public void checkAutoScroll()
	{
		// Any pending step is dropped first, so at most one step is queued and each user move
		// restarts the full period.
		checkPreviewHandler.removeMessages(2000);
		if(shouldAutoScroll)
			checkPreviewHandler.sendEmptyMessageDelayed(2000, AUTO_SCROLL_PERIOD);
	}
	
	public void stopAutoScroll()
	{
		checkPreviewHandler.removeMessages(2000);
		shouldAutoScroll = false;
	}
	
	
	/**
	 * Changes only pages that already exist; pages built later by loadImage read the flag
	 * themselves, and with zooming on they keep the ZoomView's own max zoom rather than 2.
	 */
	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
		if(zoomable) {
			for (ZoomView layout : previewImageLayoutList) {
				layout.setMaxZoom(2.f);
			}
		}
		else {
			for (ZoomView layout : previewImageLayoutList) {
				layout.setMaxZoom(1.f);
			}
		}
	}
	
	// set page number display. 
	public void setPageNumDisplay(boolean displayPageNum) {
		if(displayPageNum) {
			bookPreviewPageNum.setVisibility(View.VISIBLE);
		}
		else {
			bookPreviewPageNum.setVisibility(View.GONE);
		}
	}
	
	// set title display
	public void setTitleDisplay(boolean displayTitle) {
		if(displayTitle) {
			bookPreviewTitle.setVisibility(View.VISIBLE);
		}
		else {
			bookPreviewTitle.setVisibility(View.GONE);
		}
	}
	
	// set title 
	public void setTitle(String title) {
		bookPreviewTitle.setText(title);
	}
	
	
	public boolean isSinglePage() {
		return singlePage;
	}


	public void setSinglePage(boolean singlePage) {
		this.singlePage = singlePage;
	}


	public int getImageWidth() {
		return imageWidth;
	}


	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}


	public int getImagePadding() {
		return imagePadding;
	}


	public void setImagePadding(int imagePadding) {
		this.imagePadding = imagePadding;
	}

	/**********************************************************************************/
	/**********************************   Initialize   ********************************/
	/**********************************************************************************/
	public HorizontalImageViewer init(Activity activity, List<String> imagePathListTmp,Enumeration.ResourceType resType, String resID){
		// Copies the paths into the viewer's own list; a null list keeps the previous paths.
		// Nothing is rebuilt until loadImage is called, and the return value allows chaining.
		if(imagePathListTmp != null){
			imagePathList.clear();
			imagePathList.addAll(imagePathListTmp);
		}
		this.activity = activity;	
		this.resType = resType;
		this.resID = resID;
		
		return this;
	}
	
	
	/********************************************************************************
	 * load a set of images
	 *******************************************************************************/
	public void loadImage()
	{
		// Resets to the first page and drops all old pages before building, so calling this again
		// with new paths starts clean.
		horizontalScrollViewLayout.removeAllViews();
		scrollView.scrollTo(0, 0);
		mGestureDetectorListener.setmActiveFeature(0);
		previewImageViewList.clear();
		previewImageLayoutList.clear();
		
		if(imagePathList == null || imagePathList.size() == 0)
			return;
		
		if(singlePage){
			// Before the first measure pass the width is 0, so it falls back to imageWidth and
			// then to the dimension resource.
			int width = mainView.getMeasuredWidth();
			if(width <= 0){
				width = imageWidth;
				if(width <= 0){
					width = (int)context.getResources().getDimension(R.dimen.horizontal_imgviewer_width);
				}
			}
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
		
			//start to add view 
			if(imagePathList.size() > 1){
				// With several pages no image is set here; images appear when the delayed preview
				// check loads the visible ones.
				for(int index = 1; index <= imagePathList.size(); index++) {
					//ZoomView
					ZoomView zoomView = new ZoomView(context);
					
					//layout
					RelativeLayout layout = new RelativeLayout(context);
					ImageView imageView = new ImageView(context);
					
					layout.addView(imageView);
					zoomView.addView(layout);
					
					// if disable zooming, add max zoom ratio to 1
					if(!zoomable) {
						zoomView.setMaxZoom(1.f);
					}
					
					// Uses whatever listener setOnClickListener stored; the 1001 message later
					// replaces it with the callback when one is set.
					imageView.setOnClickListener(listener);
					
					// Each page turns off pager scrolling while it is zoomed in.
					setHorizontalScrollViewState(zoomView);
					
					imageView.setAdjustViewBounds(true);
					imageView.setLayoutParams(rlp);
					imageView.setPadding(imagePadding, 0, imagePadding, 0);
					imageView.setTag(resID);
					previewImageViewList.add(imageView);
					previewImageLayoutList.add(zoomView);
					
					horizontalScrollViewLayout.addView(zoomView);
				}
				
				bookPreviewPageNum.setText(context.getString(R.string.details_preview_pages) + ": 1 / " + imagePathList.size());
				// The first page is showing, so only the right arrow is made visible.
				arrowRight.setVisibility(View.VISIBLE);
			}
			else{
				//ZoomView
				ZoomView zoomView = new ZoomView(context);
				
				//layout
				RelativeLayout layout = new RelativeLayout(context);
				ImageView imageView = new ImageView(context);
				
				layout.addView(imageView);
				zoomView.addView(layout);
				
				// if disable zooming, add max zoom ratio to 1
				if(!zoomable) {
					zoomView.setMaxZoom(1.f);
				}
				
				imageView.setOnClickListener(listener);
				
				setHorizontalScrollViewState(zoomView);
				
				imageView.setAdjustViewBounds(true);
				imageView.setLayoutParams(rlp);
				imageView.setPadding(imagePadding, 0, imagePadding, 0);
				imageView.setTag(resID);
				
				//set image
	    		String cachePath = Device.cacheDir(resType) + resID + "/";
				new File(cachePath).mkdirs();
				// Cache file path is the resource type's cache folder, then resID, then the file
				// name from the image path; the folder is created first.
				cachePath += new File(imagePathList.get(0)).getName();
				imageLoader.displayImage(resID, imagePathList.get(0), cachePath, imageView);
				
				previewImageViewList.add(imageView);
				previewImageLayoutList.add(zoomView);
				
				horizontalScrollViewLayout.addView(zoomView);
				bookPreviewPageNum.setText(context.getString(R.string.details_preview_pages) + ": 1 / 1");
			}
		}
		else{
			// In this mode the measured width is not used; pages take imageWidth or the dimension
			// resource.
			int width = imageWidth;
			if(width <= 0){
				width = (int)context.getResources().getDimension(R.dimen.horizontal_imgviewer_width);
			}
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
		
			//start to add view 
			if(imagePathList.size() > 1){
				for(int index = 1; index <= imagePathList.size(); index++) {
					//ZoomView
					ZoomView zoomView = new ZoomView(context);
					
					//layout
					RelativeLayout layout = new RelativeLayout(context);
					ImageView imageView = new ImageView(context);
					
					layout.addView(imageView);
					zoomView.addView(layout);
					
					// if disable zooming, add max zoom ratio to 1
					if(!zoomable) {
						zoomView.setMaxZoom(1.f);
					}
					
					imageView.setOnClickListener(listener);
					
					setHorizontalScrollViewState(zoomView);
					
					imageView.setAdjustViewBounds(true);
					imageView.setLayoutParams(rlp);
					imageView.setPadding(imagePadding, 0, imagePadding, 0);
					imageView.setTag(resID);
					previewImageViewList.add(imageView);
					previewImageLayoutList.add(zoomView);
					
					horizontalScrollViewLayout.addView(zoomView);
				}
				bookPreviewPageNum.setText(context.getString(R.string.details_preview_pages) + ": 1 / " + imagePathList.size());
			}
			else{
				//ZoomView
				ZoomView zoomView = new ZoomView(context);
				
				//layout
				RelativeLayout layout = new RelativeLayout(context);
				ImageView imageView = new ImageView(context);
				
				layout.addView(imageView);
				zoomView.addView(layout);
				
				// if disable zooming, add max zoom ratio to 1
				if(!zoomable) {
					zoomView.setMaxZoom(1.f);
				}
				
				imageView.setOnClickListener(listener);
				
				setHorizontalScrollViewState(zoomView);
				
				imageView.setAdjustViewBounds(true);
				imageView.setLayoutParams(rlp);
				imageView.setPadding(imagePadding, 0, imagePadding, 0);
				imageView.setTag(resID);
				
				//set image
	    		String cachePath = Device.cacheDir(resType) + resID + "/";
				new File(cachePath).mkdirs();
				cachePath += new File(imagePathList.get(0)).getName();
				imageLoader.displayImage(resID, imagePathList.get(0), cachePath, imageView);
				
				previewImageViewList.add(imageView);
				previewImageLayoutList.add(zoomView);
				
				horizontalScrollViewLayout.addView(zoomView);
				bookPreviewPageNum.setText(context.getString(R.string.details_preview_pages) + ": 1 / 1");
			}
		}
		
		// Delays order the follow-up work after the new pages have been laid out: images at 500
		// ms, click callback at 600 ms, label and arrows at 700 ms.
		checkPreviewHandler.sendEmptyMessageDelayed(1000, 500);
		checkPreviewHandler.sendEmptyMessageDelayed(1001, 600);
		checkPreviewHandler.sendEmptyMessageDelayed(1002, 700);
		
		// Three arrow fade pulses at 1, 2 and 3 seconds draw attention to the arrows.
		imgViewerHandler.sendEmptyMessageDelayed(1000, 1000);
		imgViewerHandler.sendEmptyMessageDelayed(1000, 2000);
		imgViewerHandler.sendEmptyMessageDelayed(1000, 3000);
		
		makeDotPager();
	}
	
	/**
	 * A page zoomed away from 1 disables the parent scroll view so dragging pans the zoomed image
	 * instead of changing page.
	 */
	private void setHorizontalScrollViewState(ZoomView zoomView){
		zoomView.setListener(new ZoomView.ZoomViewListener() {
            @Override
            public void onZoomStarted(float zoom, float zoomx, float zoomy) {
                if (zoom == 1.f) {
                    // Enable the parent scrollview
                	scrollView.setScrollEnabled(true);
                } else {
                    // Disable the parent scrollview
                	scrollView.setScrollEnabled(false);
                }
            }

            @Override
            public void onZoomEnded(float zoom, float zoomx, float zoomy) {
            }

			@Override
			public void onZooming(float scale, float focusX, float focusY) {	
			}
        });
	}

	/********************************************************************************
	 * images show on screen
	 *******************************************************************************/
	private void checkPreviewShow()
	{
		//get the range to show
		if(activity == null)
			return;
		
		// Finds the first and last pages that ViewHandler reports on screen; -1 means none found
		// yet.
		int startIndex = -1;
		int endIndex = -1;
		
		for(int i=0; i<previewImageViewList.size(); i++) {
			ImageView imageView = previewImageViewList.get(i);
			ZoomView zoomView = previewImageLayoutList.get(i);
			
			if(ViewHandler.isOnScreen(zoomView, activity, 0,0,0,0)) { 
				if(startIndex == -1) {
					startIndex = i;
				}
						
				endIndex = i;
			}
		}
		
		// Example with 5 pages and only page 2 visible: the range widens to 1..3, pages 1 to 3 get
		// images, and pages 0 and 4 are cleared. With no page visible, -2..0 clamps to 0..0.
		startIndex -= PRE_LOAD_IMAGE;
		endIndex += PRE_LOAD_IMAGE;
		
		//validate index based on image count
		if(startIndex < 0){
			startIndex = 0;
		}
		else if(startIndex >= previewImageViewList.size()){
			startIndex = previewImageViewList.size() - 1;
		}
		
		if(endIndex < 0){
			endIndex = 0;
		}
		else if(endIndex >= previewImageViewList.size()){
			endIndex = previewImageViewList.size() - 1;
		}
		
		for(int i=0; i<previewImageViewList.size(); i++) {
			ImageView imageView = previewImageViewList.get(i);
			ZoomView zoomView = previewImageLayoutList.get(i);
			if(i >= startIndex && i <= endIndex)
			{
				// Pages that already hold a drawable are not reloaded; the tag resID_i names the
				// page for the loader.
				if(imageView.getDrawable() == null){
					//set image
		    		String cachePath = Device.cacheDir(resType) + resID + "/";
					new File(cachePath).mkdirs();
					cachePath += new File(imagePathList.get(i)).getName();
					imageView.setTag(resID + "_" + i);
					imageLoader.displayImage(resID + "_" + i, imagePathList.get(i), cachePath, imageView);
				}
			}
			else{
				// Clearing drawables outside the range limits how many page images are held at
				// once.
				imageView.setImageDrawable(null);
			}
		}
	}
	
	/**
	 * Scrolls to the given image item (by index).
	 */
	public void scrollTo(int index)
	{
		// Out-of-range indexes are clamped to the first or last page.
		if(index < 0){
			index = 0;
		}
		
		if(index >= imagePathList.size()){
			index = imagePathList.size() - 1;
		}
		
		int childCount = horizontalScrollViewLayout.getChildCount();
		// Example: layout width 3000 over 3 pages gives 1000 px per page, so index 2 scrolls to x
		// = 2000.
		int mItemWidth = (int)(horizontalScrollViewLayout.getMeasuredWidth() / (float) childCount);
		
		scrollView.smoothScrollTo(mItemWidth * index, 0);
		updateArrow(index);
		mGestureDetectorListener.setmActiveFeature(index);
		checkPreviewHandler.sendEmptyMessageDelayed(1000, 500);
		makeDotPager();
	}
	
	/**
	 * Moves one page right from the shared index, staying on the last page when already there,
	 * then updates arrows, dots and the index.
	 */
	public void toRight(){
		int mItemWidth = (int)(horizontalScrollViewLayout.getMeasuredWidth() / (float) horizontalScrollViewLayout.getChildCount());
		int activeIndex = mGestureDetectorListener.getmActiveFeature();
		if(activeIndex < previewImageLayoutList.size() - 1){
			++activeIndex;
		}
		else{
			activeIndex = previewImageLayoutList.size() - 1;
		}
		scrollView.smoothScrollTo(mItemWidth * activeIndex, 0);
		updateArrow(activeIndex);
		mGestureDetectorListener.setmActiveFeature(activeIndex);
		// The image check waits 1000 ms, giving the smooth scroll time to bring the new page on
		// screen.
		checkPreviewHandler.sendEmptyMessageDelayed(1000, 1000);
		makeDotPager();
	}
	
	/**
	 * Moves one page left from the shared index, staying on the first page when already there.
	 */
	public void toLeft(){
		int mItemWidth = (int)(horizontalScrollViewLayout.getMeasuredWidth() / (float) horizontalScrollViewLayout.getChildCount());
		
		int activeIndex = mGestureDetectorListener.getmActiveFeature();
		if(activeIndex > 0){
			--activeIndex;
		}
		else{
			activeIndex = 0;
		}
		scrollView.smoothScrollTo(mItemWidth * activeIndex, 0);
		updateArrow(activeIndex);
		mGestureDetectorListener.setmActiveFeature(activeIndex);
		checkPreviewHandler.sendEmptyMessageDelayed(1000, 1000);
		makeDotPager();
	}
	
	public void updateArrow(){
		updateArrow(mGestureDetectorListener.getmActiveFeature());
	}
	
	/**
	 * With two or more pages, sets the "n / total" label and shows the left arrow unless on the
	 * first page and the right arrow unless on the last; with one page nothing changes.
	 */
	public void updateArrow(int currentPageIndex){
		if(imagePathList.size() > 1){
    		int currentPageNum = currentPageIndex + 1;
    		bookPreviewPageNum.setText(context.getString(R.string.details_preview_pages) + ": " + currentPageNum + " / " + imagePathList.size());
    		arrowLeft.setVisibility(View.GONE);
			arrowRight.setVisibility(View.GONE);
			if (currentPageIndex > 0) arrowLeft.setVisibility(View.VISIBLE);
			if (currentPageIndex < imagePathList.size() - 1) {
				arrowRight.setVisibility(View.VISIBLE);
			}
    	}
	}
	
	/**
	 * Besides detecting flings, this listener holds the current page index that every navigation
	 * path reads and writes.
	 */
	class MyGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 5;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;

        /**
         * Zero-based index of the current page; loadImage resets it to 0.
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
            // A negative horizontal velocity means the finger moved left, which goes to the next
            // page; speeds of 300 px/s or less are not treated as flings.
            try {
                //right to left swipe .. go to next
                if (velocityX < 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    toRight();
                    checkAutoScroll();
                    return true;
                }
                //left to right swipe .. go to prev
                else if (velocityX > 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    toLeft();
                    checkAutoScroll();
                    return true;
                }
            } catch (Exception e) {
                // Errors during the page move are logged and the event is reported as not handled.
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }
	
	
}
