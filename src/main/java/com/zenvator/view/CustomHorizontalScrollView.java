/*
 * A horizontal scroll view that can be switched off, gives up touch streams that move more
 * vertically than horizontally, and can report when scrolling has come to rest. Enable changes
 * made while a finger is down are held as pending and applied at the next single-pointer down or
 * cancel, so a gesture is not cut off midway. After startScrollerTask, a runnable checks scrollX
 * every 100 ms until two readings match, then calls the stop listener.
 */
package com.zenvator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView
{
	private OnScrollStoppedListener onScrollStoppedListener;
	private Runnable scrollerTask;
	private int initialPosition;
	/**
	 * Milliseconds between two position checks of the stop-detection poll.
	 */
	private int newCheck = 100;
	/**
	 * True while a poll runnable is posted; guards against starting a second poll chain.
	 */
	boolean running = false;
	private boolean scrollEnabled = true;
	private boolean scrollEnableIsPending = false;
	private boolean pendingScrollEnable = true;
	/**
	 * Only updated while scrolling is enabled, so while disabled any setScrollEnabled call takes
	 * effect at once.
	 */
	private boolean touching = false;

	public interface OnScrollStoppedListener
	{
		void onScrollStopped(CustomHorizontalScrollView scrollView);
	}

	public CustomHorizontalScrollView(Context context)
	{
		this(context, null);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Stopped means scrollX equals the reading from one interval earlier; e.g. readings 120
		// then 180 repost the check, 180 then 180 clear running and notify the listener.
		scrollerTask = new Runnable()
		{
			public void run()
			{
				int newPosition = getScrollX();
				if (initialPosition - newPosition == 0)
				{// has stopped

					running = false;
					if (onScrollStoppedListener != null)
					{
						onScrollStoppedListener
								.onScrollStopped(CustomHorizontalScrollView.this);
					}
				}
				else
				{
					initialPosition = CustomHorizontalScrollView.this.getScrollX();
					CustomHorizontalScrollView.this.postDelayed(scrollerTask,
							newCheck);
				}
			}
		};
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnScrollStoppedListener(
			OnScrollStoppedListener onScrollStoppedListener)
	{
		this.onScrollStoppedListener = onScrollStoppedListener;
	}

	/**
	 * A call while a poll is already running does nothing, so the listener fires once per started
	 * poll.
	 */
	public void startScrollerTask()
	{
		if (!running)
		{

			running = true;
			initialPosition = getScrollX();
			CustomHorizontalScrollView.this.postDelayed(scrollerTask, newCheck);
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

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (scrollEnabled)
		{
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN :
					xDistance = yDistance = 0;
					lastX = ev.getX();
					lastY = ev.getY();
					touching = true;
					break;
				case MotionEvent.ACTION_CANCEL :
				case MotionEvent.ACTION_UP :
					if (ev.getPointerCount() <= 1){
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
					// Distances add up from the down event; e.g. moves of (3,10) then (4,2) give x
					// 7 and y 12, so the stream is not intercepted and the child keeps it.
					if (yDistance > xDistance)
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
			// With more than one pointer the event is rewritten as a cancel so the superclass ends
			// any drag it started.
			if (ev.getPointerCount() > 1)
			{
				ev.setAction(MotionEvent.ACTION_CANCEL);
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

}
