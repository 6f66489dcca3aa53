/*
 * Touch handling for a page image scaled through a matrix. A first finger down either starts a
 * rich-media press or records start for a drag; a second finger records spacing and midpoint for
 * pinch zoom. Moves pan the page inside viewRect or, at fit zoom, turn long swipes into queued
 * page actions, while pinches rescale within limits. On release, short taps are queued and later
 * delivered to callBack as "click" points by the triggerControl Handler. zoomTo and zoomMax
 * rescale from the reset position about mid.
 */
package com.zenvator.imgviewer.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenvator.imgviewer.reader.ScrollViewer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FullImageView extends MyImageView implements View.OnTouchListener{

	private static final String classTag = "ImageViewer";
	
	public FullImageView(Context context) {
		super(context);
	}
	
	private boolean topDownView = false;

	/**
	 * Points waiting for triggerControl; swipe branches add only while the list is empty, so one
	 * swipe queues one action until the handler clears it.
	 */
	public List<PointF> triggerControlActionList = new ArrayList<PointF>();

	// Reports queued taps and page swipes to the callback as "click" actions
	Handler triggerControl = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The message code is ignored; every queued point is sent, then the list is cleared so
			// none is reported twice.
			for (PointF point : triggerControlActionList) {
				callBack.triggerControl(FullImageView.this, "click", point.x, point.y);
			}
			triggerControlActionList.clear();
		}
	};

	public long lastTapTime = 0;
	
	public boolean isTopDownView() {
		return topDownView;
	}

	public void setTopDownView(boolean topDownView) {
		this.topDownView = topDownView;
	}

	public FullImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Only this constructor switches to matrix scaling and installs the touch listener; a context
	 * that is not a CallBack leaves callBack unset here, because the failed cast is swallowed.
	 */
	public FullImageView(Context context, AttributeSet attrs){
		super(context,attrs);
		this.setScaleType(ImageView.ScaleType.MATRIX);
		setOnTouchListener(this);
		try{
			 callBack = (CallBack) context;
		}catch(Exception e){
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		float []f = new float[9];
		savedMatrix.getValues(f);
		// Index 0 is the matrix's X scale; because it is read from savedMatrix, during a pinch it
		// is the scale when the second finger went down.
		float currentScale = f[0];
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			
			case MotionEvent.ACTION_UP:

				if (mode == DRAG)
				{
					this.setMode(0);
					
					Date currentTime = new Date();
					// Two releases under 200 ms apart, with zoom enabled in fullImg, leave that
					// mode and drop the pending tap.
					if ( ((currentTime.getTime() - lastTapTime) < 200) && enableZoom && fullImg)
					{
						ScrollViewer.sharedInstance().returnToNormalMode();
						triggerControlActionList.clear();
					}
					else
					{
						savedMatrix.getValues(f);
						
						float absX = Math.abs(event.getX() - start.x);
						float absY = Math.abs(event.getY() - start.y);
						
						// Movement under 30 px on both axes counts as a tap; sending after 400 ms
						// leaves room for a second tap to clear it first.
						if (absX < 30 && absY < 30)
						{
							triggerControlActionList.add(new PointF(start.x,start.y));
							triggerControl.sendEmptyMessageDelayed(1000,400);
						}
						else
						{				
							// A real drag at exactly fit zoom snaps the page back.
							if ( f[0] == fitZoom ) 
							{
								this.resetPos(); 
							}
						}
					}
					lastTapTime = currentTime.getTime();
					
				}

				if ( mode == RM )
				{
					matrix.getValues(f);
					// The press fires triggerRM only if the release still hits the rich-media
					// area.
					if (onRM(f, event, richmedia))
					{
						callBack.triggerRM(this,richmedia);
					}
					setMode(0);
				}

				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				dist = spacing(event);

				// Fingers under 10 px apart are ignored, which keeps the later newDist / dist
				// ratio from blowing up.
				if (dist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					setMode(2);
				}
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				setMode(0);
				break;
				
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				matrix.getValues(f);

				// A rich-media hit takes precedence and skips recording start.
				if(onRM(f,event)){
					setMode(3);
					break;
				}

				start.set(event.getX(), event.getY());
				this.setMode(1);
				break;
				
			case MotionEvent.ACTION_MOVE:

				savedMatrix.getValues(f);
				if (mode == DRAG) {

					matrix.set(savedMatrix);

					float tempXdiff = event.getX() - start.x;
					float tempYdiff = event.getY() - start.y;

					float zoomScale = 0;
					float shiftRight = 0;
					float shiftLeft = 0;
						
					if (bookRect != null && viewRect != null)
					{
						float viewScale = f[0];	

						// A page swipe needs the scale within 0.2% of fitZoom: with fitZoom 1.5
						// and scale 1.502, |-0.002 / 1.5| ≈ 0.0013 passes. The drag must also
						// exceed 300 px; a rightward drag queues x = -9999 and a leftward one x =
						// 9999.
						if ((!this.topDownView) && (!this.fullImg) && Math.abs((fitZoom - viewScale) / fitZoom) <= 0.002f && tempXdiff > 300 && triggerControlActionList.size() < 1)
						{
							triggerControlActionList.add(new PointF(-9999,0));
							triggerControl.sendEmptyMessage(1000);
						}
						else if ((!this.topDownView) && (!this.fullImg) && Math.abs((fitZoom - viewScale) / fitZoom) <= 0.002f && tempXdiff < -300 && triggerControlActionList.size() < 1)
						{
							triggerControlActionList.add(new PointF(9999,0));
							triggerControl.sendEmptyMessage(1000);
						}
						else // mode = MOVE
						{	
							// Initial Position
							float left = f[2] + tempXdiff;
							float top = f[5] + tempYdiff;
							float right = left + viewScale*bookRect.right;
							float bottom = top + viewScale*bookRect.bottom;
							
							RectF tempRect = new RectF(left,top,right,bottom);
							zoomScale = viewScale;
							
							// Keep the page inside the view
							float shiftDown;
							float shiftUp;
							
							// Clamp example: viewRect top 0 and bottom 800 with tempRect top 50
							// and bottom 1250 give shiftDown -450 and shiftUp -50, so tempYdiff
							// drops by 50 and the top edge lands on 0.
							shiftDown = Math.min(viewRect.bottom - tempRect.bottom, viewRect.top - tempRect.top);
							shiftUp = Math.max(viewRect.bottom - tempRect.bottom, viewRect.top - tempRect.top);
							
							shiftRight = Math.min(viewRect.left - tempRect.left, viewRect.right - tempRect.right);
							shiftLeft = Math.max(viewRect.left - tempRect.left, viewRect.right - tempRect.right);
							
							if ( shiftDown > 0 ) tempYdiff += shiftDown;
							if ( shiftUp < 0 ) tempYdiff += shiftUp;
							if ( shiftRight > 0 ) tempXdiff += shiftRight;
							if ( shiftLeft < 0 ) tempXdiff += shiftLeft;
							
							// Vetical Scroll
							if ( this.topDownView && (Math.abs(tempYdiff) <= 0.01f) )
							{
								if ((!this.fullImg) && Math.abs((fitZoom - viewScale) / fitZoom) <= 0.002f && f[5] >= 0 && event.getY() - start.y > 200 && triggerControlActionList.size() < 1)
								{
									triggerControlActionList.add(new PointF(-9999,0));
									triggerControl.sendEmptyMessage(1000);
								}
								else if ((!this.fullImg) && Math.abs((fitZoom - viewScale) / fitZoom) <= 0.002f && f[5] < -100 && event.getY() - start.y < -200 && triggerControlActionList.size() < 1)
								{
									triggerControlActionList.add(new PointF(9999,0));
									triggerControl.sendEmptyMessage(1000);
								}
								else
								{
									if (zoomScale >fitZoom)
										matrix.postTranslate(tempXdiff, tempYdiff);
								}
							}
							else
							{
								// At or below fitZoom the page does not pan.
								if ( zoomScale > fitZoom ) {
									matrix.postTranslate(tempXdiff, tempYdiff);
								}
							}	
						} // End Mode = MOVE
					}
				
				} else if (mode == ZOOM && enableZoom) {
					float newDist = spacing(event);

					if (newDist > 10f) {

						matrix.set(savedMatrix);
						// Scale is relative to the pinch start, and the matrix is reset on each
						// move so steps don't compound: dist 100, newDist 150 and currentScale 2
						// give 3, which a maximum of 2.5 cuts to scale 1.25.
						float scale = newDist / dist;
						float resultScale = scale * currentScale;	
						
						if ( resultScale > this.getMaxZoom() ){
							scale = this.getMaxZoom() / currentScale;
						}
						else if ( this.fullImg && (resultScale < zoomS) ){
							resetPos();
							ScrollViewer.sharedInstance().returnToNormalMode();
							return true;
						}
						else if ( !this.fullImg && (resultScale < zoomL) ){
							this.resetPos();
							return true;
						}
						
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
		}
		
		// Every other path applies the matrix and consumes the event.
		setImageMatrix(matrix);
		return true;
	}
	
	/**
	 * Sets the pivot that zoomMax and zoomTo scale about.
	 */
	public void setMidPoint( PointF m ){
		mid = m;
	}
	
	/**
	 * Scales from the reset position to exactly getMaxZoom().
	 */
	public void zoomMax(float to, boolean toTop){

		this.resetPos(toTop);
		savedMatrix.set(matrix);

		float[] f = new float[9];
		savedMatrix.getValues(f);
		float currentScale = f[0];

		float scale = this.getMaxZoom() / currentScale;
		matrix.postScale(scale, scale, mid.x, mid.y);

		setImageMatrix(matrix);
	}
	
	/**
	 * Multiplies the reset scale by to, capped at getMaxZoom(); a result below zoomS in fullImg,
	 * or below zoomL otherwise, returns to normal mode and keeps scale 1.
	 */
	public void zoomTo(float to, float pointY, boolean scrollTop) {

		this.resetPos(scrollTop);
		savedMatrix.set(matrix);
		 
		float[] f = new float[9];
		savedMatrix.getValues(f);
		float currentScale = f[0];

		float scale = to;
		float resultScale = scale * currentScale;
		
		if ( resultScale > this.getMaxZoom() ){
			scale = this.getMaxZoom() / currentScale;
		}
		else if ( this.fullImg && (resultScale < zoomS) ){
			resetPos();
			ScrollViewer.sharedInstance().returnToNormalMode();
			scale = 1f;
		}
		else if ( !this.fullImg && (resultScale < zoomL) ){
			this.resetPos();
			ScrollViewer.sharedInstance().returnToNormalMode();
			scale = 1f;
		}
		matrix.postScale(scale, scale, mid.x, mid.y);

		setImageMatrix(matrix);
	}

}
