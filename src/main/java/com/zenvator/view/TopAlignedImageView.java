/*
 * While shouldAlign is true, the MATRIX scale type and a computed matrix are applied each time the
 * frame changes and whenever the image is replaced; with it false, ImageView's own behavior is
 * left alone.
 */
package com.zenvator.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopAlignedImageView extends ImageView {
	
	private boolean shouldAlign = true;
	/**
	 * False until the first applied frame, so image changes before layout skip building a matrix
	 * from zero sizes.
	 */
	private boolean mHasFrame = false;
	private Matrix mMatrix = new Matrix();
	
	public TopAlignedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TopAlignedImageView(Context context) {
		this(context, null, 0);
	}

	public TopAlignedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public boolean isShouldAlign() {
		return shouldAlign;
	}

	public void setShouldAlign(boolean shouldAlign) {
		this.shouldAlign = shouldAlign;
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		if (shouldAlign) {
			// The matrix is rebuilt only when the superclass reports that the frame was changed.
			boolean isFinished = super.setFrame(l, t, r, b);
			if (isFinished) {
				mHasFrame = true;
				setupScaleMatrix(r-l, b-t);
			}
			return isFinished;
		}
		return super.setFrame(l, t, r, b);
	}
	
	// Scales the drawable to fill the view, centered horizontally and aligned to the top
	private void setupScaleMatrix(int imageViewWidth, int imageViewHeight) {
		if (!mHasFrame)
			return;

		final Drawable drawable = getDrawable();
		if (drawable == null)
			return;

		Matrix matrix = mMatrix;

		final int drawableWidth = drawable.getIntrinsicWidth();
		final int drawableHeight = drawable.getIntrinsicHeight();
		// The larger ratio covers both sides: a 200x300 view and a 100x100 drawable give max(3, 2)
		// = 3, a 300x300 image spanning x from -50 to 250, so 50 px is cropped on each side.
		final float scale = Math.max((float) imageViewHeight / (float) drawableHeight,
        		(float) imageViewWidth / (float) drawableWidth);
		
		// Puts the drawable's horizontal center at x = 0 so scaling keeps it centered; the later
		// translate moves that center to the view's middle, with the top staying at y = 0.
		matrix.setTranslate(-drawableWidth/2f, 0);

		matrix.postScale(scale, scale, 0, 0);
		matrix.postTranslate((float) imageViewWidth / 2F, 0);
		// The image matrix is used only under the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (shouldAlign) {
			setupScaleMatrix(getWidth(), getHeight());
		}
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (shouldAlign) {
			setupScaleMatrix(getWidth(), getHeight());
		}
	}
	
	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (shouldAlign) {
			setupScaleMatrix(getWidth(), getHeight());
		}
	}

}
