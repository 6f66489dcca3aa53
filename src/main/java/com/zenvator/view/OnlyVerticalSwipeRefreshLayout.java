/*
 * A SwipeRefreshLayout that stops intercepting a gesture once its horizontal travel passes the
 * system touch slop, which leaves sideways scrolling to its children. It also keeps its own
 * enabled flag. While that flag is false it skips layout and only records the bounds, which
 * redoLayout applies later.
 */
package com.zenvator.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class OnlyVerticalSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Scaled touch slop in pixels, taken from ViewConfiguration; it is the horizontal distance a
     * gesture may travel before interception is dropped.
     */
    private int touchSlop;
    
    private float prevX;
    /**
     * Set on a horizontal move and left true for the rest of the gesture; only the next
     * ACTION_DOWN resets it.
     */
    private boolean declined;
    
    public OnlyVerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {          
            case MotionEvent.ACTION_DOWN:
                prevX = MotionEvent.obtain(ev).getX();
                declined = false;
                break;
                
            case MotionEvent.ACTION_MOVE: 
                // Distance is measured from the down point, not the last move, so it builds up
                // over the gesture. Example: slop 16, down at x=100, move to x=117 gives dX 17, so
                // the gesture is declined.
                float dX = Math.abs(ev.getX() - prevX);
                
                // once the horizontal movement exceeds the touch slop, stop intercepting for this gesture
                if (declined || dX > touchSlop) {  
                    declined = true;
                    return false;
                }
        }
        
        // Down events, vertical moves within the slop and all other actions go to
        // SwipeRefreshLayout's own logic.
        return super.onInterceptTouchEvent(ev);
        
    }
    
    /**
     * Shadows the View enabled state: setEnabled stores only this field and does not call super,
     * and isEnabled returns it, so base-class code that asks isEnabled sees this value.
     */
    private boolean enabled = true;
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Bounds recorded by onLayout while disabled; they stay 0 until the first skipped pass.
     */
    int lastLeft=0, lastTop=0, lastRight=0, lastBottom=0;
    boolean lastChanged=false;
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // When disabled, super.onLayout is not called, so the children keep their previous
        // positions.
        if (enabled) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            // do nothing, simply record the layout bounds
            lastChanged = changed;
            lastLeft = left;
            lastTop = top;
            lastRight = right;
            lastBottom = bottom;
        }
    }
    
    /**
     * Re-applies the bounds from the last skipped pass. It only helps after setEnabled(true),
     * since while disabled any resulting onLayout just records them again.
     */
    public void redoLayout() {
        this.layout(lastLeft, lastTop, lastRight, lastBottom);
    }
    
    
}
