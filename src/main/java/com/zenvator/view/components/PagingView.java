/*
 * Builds an endless horizontal pager from a RecyclerView, a horizontal LinearLayoutManager and a
 * PagingViewAdapter that repeats its data three times. iCurrentPage holds an adapter position in
 * the tripled list. Whenever scrolling settles outside the middle copy, the position jumps to the
 * equivalent page inside it. A touch listener handles input: fast flings go through the gesture
 * detector, and otherwise the release point and scroll offset pick the previous page, the next
 * page or a snap back. A Handler message advances a page every 7 seconds while auto-scroll is on.
 * Each move restarts that timer and rebuilds the indicator dots, which read the real count from
 * the adapter.
 */
package com.zenvator.view.components;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;

/**
 * Horizontal endless paging view with a page indicator and optional auto scrolling.
 */
public class PagingView extends RelativeLayout {

    private static String classTag = "PagingView";
    /**
     * Stays null in the layout editor, where the touch and scroll listeners are never installed.
     */
    private GestureDetector gestureDetector = null;

    RecyclerView mRecyclerView;
    Context mContext;

    public PagingView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    LinearLayoutManager layoutMgr;

    private boolean shouldAutoScroll = false;
    /**
     * Position in the tripled adapter list, not a data index. Example: with 4 real items, position
     * 5 is real page 1.
     */
    private int iCurrentPage = 0;
    /**
     * A color resource id. Zero means the indicator uses the default dark_green.
     */
    private int indicatorSelectedColor = 0;

    /**
     * Finger position recorded at ACTION_DOWN. At release it is compared with the current X to
     * tell which way the user dragged.
     */
    float downXValue;
    float downYValue;

    public PagingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    public PagingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    /**
     * The Handler is bound to the looper of the thread that constructs the view. Message 10103 is
     * the auto-scroll tick: it advances one page, then queues the next tick 7000 ms later while
     * auto-scroll is enabled, or clears pending ticks when it is not.
     */
    Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10103) {

                moveRight();
                if (shouldAutoScroll) {
                    updateUI.sendEmptyMessageDelayed(10103, 7000L);
                } else {
                    updateUI.removeMessages(10103);
                }
            }
        }
        ;
    };

    private void init() {

        mRecyclerView = new RecyclerView(mContext);

        // Overrides smooth scrolling so page animations run at 100 ms per inch of travel instead
        // of the default speed.
        layoutMgr = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                final float MILLISECONDS_PER_INCH = 100f;
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return layoutMgr.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // The speed is milliseconds per pixel. Example: at 320 dpi this gives
                        // 0.3125 ms per pixel, so a 1280 px page takes about 400 ms.
                        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        mRecyclerView.setLayoutManager(layoutMgr);

        // The RecyclerView fills the whole view. The indicator is added later by setupIndicator,
        // so it is drawn on top.
        RelativeLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRecyclerView.setLayoutParams(params);
        addView(mRecyclerView);

        if (!isInEditMode()) {


            gestureDetector = new GestureDetector(new MyGestureDetector());

            mRecyclerView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getAction();

                    if (action == MotionEvent.ACTION_DOWN) {

                        downXValue = event.getX();
                        downYValue = event.getY();
                        // Any touch cancels the pending auto step. moveLeft, moveRight and
                        // moveCurrent start the timer again.
                        stopAutoScroll();

                        // MyGestureDetector.onDown returns false, so a down event is not consumed
                        // here. It reaches the RecyclerView, which can then track the drag.
                        if (gestureDetector.onTouchEvent(event)) {
                            // Handle Touch Event Your Self
                            return true;
                        }
                    } else {

                        // A fast fling is handled inside onFling by moveLeft or moveRight, and the
                        // event is consumed, so the offset check below is skipped.
                        if (gestureDetector.onTouchEvent(event)) {
                            // Handle Touch Event Your Self
                            return true;
                        }

                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {


                            // The pixel offset divided by the view width gives a fractional page.
                            // Example: width 1000 and offset 5600 give 5.6. Its fractional part,
                            // 0.6, is above 0.5, so more than half of the next page is showing.
                            float distanceX = mRecyclerView.computeHorizontalScrollOffset();
                            float realPageX = distanceX / getMeasuredWidth() + 0.f; //real page position
                            Boolean shiftToRight = realPageX - (int) realPageX > 0.5;

                            float currentXValue = event.getX();
                            float currentYValue = event.getY();

                            // Worked cases from page 5. Dragging right to 4.3 calls moveLeft,
                            // while stopping at 4.7 snaps back to 5. Dragging left to 5.6 calls
                            // moveRight, while stopping at 5.3 snaps back.
                            if (currentXValue > downXValue) {
                                //towards the previous page
                                if (!shiftToRight)
                                    moveLeft();
                                else
                                    moveCurrent();
                            } else {

                                if (shiftToRight)
                                    moveRight();
                                else
                                    moveCurrent();
                            }
                            // Returning true keeps the release from reaching the RecyclerView's
                            // own touch handling, so the page picked here is final.
                            return true;
                        }
                    }
                    return false;
                }
            });




        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once scrolling stops, a page outside size..2*size jumps, without animation, to
                // the same page in the middle copy. Example with 4 items: page 9 becomes 5, and
                // page 2 becomes 6. This leaves room to keep swiping either way.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // keep the current page inside the middle copy of the data
                    int size = ((PagingViewAdapter) mRecyclerView.getAdapter()).getItemCountR();
                    if (iCurrentPage < size || iCurrentPage > 2 * size) {
                        scrollToPosition(iCurrentPage, false);
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        }
    }

    private LinearLayout indicatorLayout;

    /**
     * Creates the indicator container once, then clears it and rebuilds one 30×30 px dot per real
     * item on every call. Without an adapter, only the empty container is created.
     */
    public void setupIndicator() {
        if (indicatorLayout == null) {
            RelativeLayout.LayoutParams indicatorLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            indicatorLayoutParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            indicatorLayoutParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
            indicatorLayoutParams.setMargins(20, 20, 20, 20);
            indicatorLayout = new LinearLayout(mContext);
            indicatorLayout.setLayoutParams(indicatorLayoutParams);
            indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
            indicatorLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent50));
            addView(indicatorLayout);
        }

        if (mRecyclerView.getAdapter() != null) {
            int nCount = ((PagingViewAdapter) (mRecyclerView.getAdapter())).getItemCountR();
            indicatorLayout.removeAllViews();

            LinearLayout.LayoutParams indicatorParam = new LinearLayout.LayoutParams(30, 30);
            indicatorParam.setMargins(10, 10, 10, 10);
            for (int i = 0; i < nCount; i++) {
                View indicatorSmallItem = new View(mContext);
                indicatorSmallItem.setLayoutParams(indicatorParam);
                indicatorSmallItem.setPadding(5, 5, 5, 5);
                // getRealCurrentPage() is evaluated for every dot, so the highlighted dot always
                // matches iCurrentPage at the time of the call.
                if (getRealCurrentPage() == i) {
                    if(indicatorSelectedColor > 0) {
                        indicatorSmallItem.setBackgroundColor(ContextCompat.getColor(mContext, indicatorSelectedColor));
                    }
                    else
                        indicatorSmallItem.setBackgroundColor(ContextCompat.getColor(mContext, R.color.dark_green));
                } else
                    indicatorSmallItem.setBackgroundColor(ContextCompat.getColor(mContext, R.color.black00));
                indicatorLayout.addView(indicatorSmallItem);
            }
        }
    }

    public int getCurrentPage() {
        return iCurrentPage;
    }

    public int getRealCurrentPage() {
        int nCount = ((PagingViewAdapter) mRecyclerView.getAdapter()).getItemCountR();
        // Example with 4 real items: position 6 is real page 2. This needs at least one real item,
        // because a count of zero makes the modulo throw ArithmeticException.
        return iCurrentPage % nCount;
    }

    /**
     * Horizontal offset of the current page when the view is at rest.
     */
    public int currentStaticPosition() {
        // Example: width 1000 at position 5 gives 5000 px, the offset where that page sits at
        // rest.
        return getMeasuredWidth() * iCurrentPage;
    }

    /**
     * Re-settles on the current position without animation and restarts the timer. The indicator
     * is not rebuilt, because the page does not change.
     */
    public void moveCurrent() {
        scrollToPosition(iCurrentPage, false);
        refreshAutoScroll();
    }

    public void moveRight() {

        int current = getCurrentPage();
        int total = mRecyclerView.getAdapter().getItemCount();
        // At the last adapter position, the pager jumps to position 0 without animation. Example
        // with 4 real items: 12 positions, so position 11 goes to 0.
        if (current + 1 == total) {
            Log.v(Constants.logTag, classTag + " :moveRight() - current page[" + iCurrentPage + "] => to page[" + 0 + "]");

            mRecyclerView.scrollToPosition(0);
            iCurrentPage = 0;
        } else {
            int nextPage = current + 1;
            if (current >= (mRecyclerView.getAdapter() == null ? 1 : total) - 1)
                nextPage = (mRecyclerView.getAdapter() == null ? 1 : total) - 1;

            mRecyclerView.smoothScrollToPosition(nextPage);
            Log.v(Constants.logTag, classTag + " :moveRight() - current page[" + iCurrentPage + "] => to page[" + nextPage + "]");

            iCurrentPage = nextPage;
        }
        // These run after iCurrentPage is updated, so the restarted timer and the highlighted dot
        // both follow the new page.
        refreshAutoScroll();
        setupIndicator();
    }

    public void moveLeft() {
        int current = getCurrentPage();
        int total = mRecyclerView.getAdapter().getItemCount();

        // From position 0, the pager jumps without animation to the last position, total - 1.
        if (current == 0) {
            // jump without animation to the last page
            Log.v(Constants.logTag, PagingView.classTag + " :moveLeft() - current page[" + iCurrentPage + "] => to page[" + (total - 1) + "]");
            mRecyclerView.scrollToPosition(total - 1);
            iCurrentPage = total - 1;
        } else {
            int nextPage = 0;
            if (current > 0)
                nextPage = current - 1;

            mRecyclerView.smoothScrollToPosition(nextPage);
            Log.v(Constants.logTag, PagingView.classTag + " :moveLeft() - current page[" + iCurrentPage + "] => to page[" + nextPage + "]");
            iCurrentPage = nextPage;

        }
        refreshAutoScroll();
        setupIndicator();
    }

    /***
     * Getter for {@code shouldAutoScroll}
     *
     * @return boolean
     */
    public boolean isShouldAutoScroll() {
        return shouldAutoScroll;
    }

    /***
     * Setter for {@code shouldAutoScroll}
     *
     * @param shouldAutoScroll
     */
    public void setShouldAutoScroll(boolean shouldAutoScroll) {
        // Takes effect immediately: enabling schedules a tick 7 s from now, and disabling cancels
        // any pending tick.
        this.shouldAutoScroll = shouldAutoScroll;
        refreshAutoScroll();
    }

    /**
     * Cancels only the pending tick and leaves shouldAutoScroll unchanged, so the next move or
     * window attach schedules a new tick.
     */
    public void stopAutoScroll() {
        updateUI.removeMessages(10103);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the countdown each time the view returns to a window.
        refreshAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before detaching, so no tick moves the pager while it is off-window.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    public void refreshAutoScroll() {
        if (shouldAutoScroll) {
            // Pending ticks are cleared before a new one is queued, so repeated calls restart the
            // 7-second countdown instead of adding ticks.
            updateUI.removeMessages(10103);
            updateUI.sendEmptyMessageDelayed(10103, 7000L);
        } else {
            updateUI.removeMessages(10103);
        }
    }

    public void refresh() {
        if (mRecyclerView.getAdapter() != null)
            mRecyclerView.getAdapter().notifyDataSetChanged();
        // Rebuilds the dots after the data change, so their count follows the adapter's new real
        // count.
        setupIndicator();
    }

    public void setAdapter(PagingViewAdapter adapter) {
        // iCurrentPage is not reset here.
        mRecyclerView.setAdapter(adapter);
    }

    public void setItemViewCacheSize(int size) {
        mRecyclerView.setItemViewCacheSize(size);
    }

    public int getIndicatorSelectedColor() {
        return indicatorSelectedColor;
    }

    public void setIndicatorSelectedColor(int indicatorSelectedColor) {
        // Expects a color resource id, because setupIndicator passes it to ContextCompat.getColor.
        this.indicatorSelectedColor = indicatorSelectedColor;
    }

    /**
     * @param index adapter position; shifted into the middle copy of the data set when outside it.
     */
    public void scrollToPosition(int index, boolean animation) {
        // The index is shifted at most once. Example with 4 items: 1 becomes 5, 10 becomes 6, and
        // anything from 4 to 8 stays as it is.
        int size = ((PagingViewAdapter)mRecyclerView.getAdapter()).getItemCountR();
        if (index < size) {
            index = index + size;
        } else if (index > 2*size) {
            index = index - size;
        }

        Log.v(Constants.logTag, classTag + " :scrollToPosition() - current page[" + iCurrentPage + "] => to page[" + index + "]");

        if (animation) {
            mRecyclerView.smoothScrollToPosition(index);
        } else {
            mRecyclerView.scrollToPosition(index);
        }
        // The shifted index is stored, so later moves and getRealCurrentPage() start from the
        // middle copy.
        iCurrentPage = index;
    }

    /**
     * Counts a horizontal fling faster than 300 px per second as a page turn. A finger moving left
     * (negative velocity) goes to the next page, and a finger moving right goes to the previous
     * one.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener{

        private static final int SWIPE_MIN_DISTANCE = 5;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (velocityX < 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    moveRight();
                    return true;
                } else if (velocityX > 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    moveLeft();
                    return true;
                }
            } catch (Exception e) {
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };

}
