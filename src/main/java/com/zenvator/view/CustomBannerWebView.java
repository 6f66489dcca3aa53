package com.zenvator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that keeps its parent from taking over drags, but gives a mostly vertical drag back to
 * the parent.
 */
public class CustomBannerWebView  extends WebView
{
	
	public CustomBannerWebView(Context context)
	{
		super(context);
	}

	public CustomBannerWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomBannerWebView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private float xDistance, yDistance, lastX, lastY;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch(ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// Blocks parent interception from the first touch, so an enclosing scroll container
			// cannot claim a horizontal drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			xDistance = yDistance = 0;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			xDistance += Math.abs(curX - lastX);
			yDistance += Math.abs(curY - lastY);
			lastX = curX;
			lastY = curY;
			// Vertical and horizontal travel are summed since the touch went down. Once vertical
			// travel is larger, the gesture is not intercepted here and the parent may take it.
			if (yDistance > xDistance)
			{
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		}

		return super.onInterceptTouchEvent(ev);
	}
}
