/*
 * A vertical scroll view that can be switched off, yields touch streams that move more
 * horizontally than vertically, and reports scrolling progress and rest. startScrollerTask begins
 * polling scrollY every 100 ms: while the position keeps changing each poll calls onScrolling, and
 * the first unchanged reading calls onScrollStopped and ends the poll. Enable changes requested
 * while a finger is down wait as pending until the next single-pointer down or cancel. Outside
 * edit mode initialize also builds a gesture detector with a vertical-scroll test and removes
 * fading edges.
 */
package com.zenvator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView
{
	private OnScrollStoppedListener onScrollStoppedListener;
	private Runnable scrollerTask;
	private int initialPosition;
	/**
	 * Milliseconds between two scrollY checks in the poll.
	 */
	private int newCheck = 100;
	boolean running = false;
	private boolean scrollEnabled = true;
	private boolean scrollEnableIsPending = false;
	private boolean pendingScrollEnable = true;
	/**
	 * Only updated while scrolling is enabled, so while disabled setScrollEnabled applies
	 * immediately.
	 */
	private boolean touching = false;
	private GestureDetector mGestureDetector;

	public interface OnScrollStoppedListener
	{
		void onScrollStopped(CustomScrollView scrollView);

		void onScrolling(CustomScrollView scrollView);
	}

	public CustomScrollView(Context context)
	{
		super(context);
		initialize(context);

	}

	/**
	 * Creates the poll runnable; startScrollerTask posts it, so this must run first.
	 */
	public void initialize(Context context)
	{
		if (!isInEditMode())
		{
			mGestureDetector = new GestureDetector(context,
					new YScrollDetector());
			setFadingEdgeLength(0);
		}
		scrollerTask = new Runnable()
		{
			public void run()
			{
				int newPosition = getScrollY();

				if (initialPosition - newPosition == 0)
				{// has stopped
					running = false;
					if (onScrollStoppedListener != null)
					{
						onScrollStoppedListener
								.onScrollStopped(CustomScrollView.this);
					}

				}
				else
				{
					// The next check is posted before notifying, so onScrolling fires once per
					// interval while the view moves, e.g. readings 0, 40, 90, 90 give two
					// onScrolling calls and then one onScrollStopped.
					initialPosition = CustomScrollView.this.getScrollY();
					CustomScrollView.this.postDelayed(scrollerTask, newCheck);
					if (onScrollStoppedListener != null)
					{
						onScrollStoppedListener
								.onScrolling(CustomScrollView.this);
					}
				}
			}
		};
	}

	public CustomScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnScrollStoppedListener(
			OnScrollStoppedListener onScrollStoppedListener)
	{
		this.onScrollStoppedListener = onScrollStoppedListener;
	}

	/**
	 * Ignored while a poll is already running, so only one chain of checks exists at a time.
	 */
	public void startScrollerTask()
	{
		if (!running)
		{

			running = true;
			initialPosition = getScrollY();
			CustomScrollView.this.postDelayed(scrollerTask, newCheck);
		}
	}

	/**
	 * Returning false while disabled means this view consumes no touches itself.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (scrollEnabled)
		{
			return super.onTouchEvent(ev);
		}
		else
		{
			return false;
		}
	}

	private float xDistance, yDistance, lastX, lastY;

	// Return false if we're scrolling in the x direction
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (scrollEnabled)
		{
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN :
					touching = true;
					xDistance = yDistance = 0;
					lastX = ev.getX();
					lastY = ev.getY();
					break;
				case MotionEvent.ACTION_CANCEL :
				case MotionEvent.ACTION_UP :
					if (ev.getPointerCount() <= 1)
					{
						touching = false;
					}
					break;
				case MotionEvent.ACTION_MOVE :
					final float curX = ev.getX();
					final float curY = ev.getY();
					xDistance += Math.abs(curX - lastX);
					yDistance += Math.abs(curY - lastY);
					lastX = curX;
					lastY = curY;
					// Travel adds up from the down event; e.g. moves of (8,2) then (5,3) give x 13
					// and y 5, so the stream is left to the child.
					if (xDistance > yDistance)
					{
						return false;
					}
			}
			// A pending enable change is applied only at the start or cancel of a single-pointer
			// gesture, never mid-drag.
			if (scrollEnableIsPending
					&& ev.getPointerCount() <= 1
					&& (ev.getAction() == MotionEvent.ACTION_DOWN || ev
							.getAction() == MotionEvent.ACTION_CANCEL))
			{
				scrollEnabled = pendingScrollEnable;
				scrollEnableIsPending = false;
			}
			return super.onInterceptTouchEvent(ev);
		}
		else
		{
			if (scrollEnableIsPending
					&& ev.getPointerCount() <= 1
					&& (ev.getAction() == MotionEvent.ACTION_DOWN || ev
							.getAction() == MotionEvent.ACTION_CANCEL))
			{
				scrollEnabled = pendingScrollEnable;
				scrollEnableIsPending = false;
			}
			return false;
		}
	}

	/**
	 * While a touch is in progress the value is stored as pending and applied by
	 * onInterceptTouchEvent later.
	 */
	public void setScrollEnabled(boolean scrollEnabled)
	{
		if (!touching)
		{
			this.scrollEnabled = scrollEnabled;
		}
		else
		{
			this.scrollEnableIsPending = true;
			this.pendingScrollEnable = scrollEnabled;
		}

	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			// A scroll counts as vertical only when vertical movement is more than twice the
			// horizontal, e.g. dy 10 and dx 4 give true (10 > 8) but dy 7 and dx 4 give false.
			return Math.abs(distanceY) > 2 * Math.abs(distanceX);
		}
	}
}
