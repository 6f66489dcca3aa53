/*
 * Gallery that records each fling's time in lastMovingTIme, which holds Long.MAX_VALUE until the
 * first fling, and tames horizontal fling speed before passing it to Gallery.
 */
package com.zenvator.imgviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import java.util.Date;

public class FullGallery extends Gallery{

	public FullGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public long lastMovingTIme = Long.MAX_VALUE;
	public long lastKeyUpTime = 0;
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		lastMovingTIme = (new Date()).getTime();
		
		float finalVelocityX = velocityX;
		if (velocityX > 2000)
			finalVelocityX = 2000;
		
		if (velocityX < -2000)
			finalVelocityX = -2000;
		
		if (Math.abs(velocityX) < 200)
			finalVelocityX = 0;
		
		// Example: 3000 clamps to 2000 and halves to 1000, while 150 is zeroed; velocityY passes
		// through unchanged.
		finalVelocityX = finalVelocityX / 2;
	    return super.onFling(e1, e2, finalVelocityX, velocityY);
	}
}
