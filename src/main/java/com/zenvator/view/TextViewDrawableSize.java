/*
 * Shrinks the compound drawables present at construction to the compoundDrawableWidth and
 * compoundDrawableHeight styled attributes, editing each drawable's bounds while keeping its
 * aspect ratio.
 */
package com.zenvator.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenvator.tabletlib.R;

/**
 * TextView that sets the compound drawable(s) size(s) to a limit
 */
public class TextViewDrawableSize extends TextView {
	private int mDrawableWidth;
	private int mDrawableHeight;

	public TextViewDrawableSize(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public TextViewDrawableSize(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public TextViewDrawableSize(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TextViewDrawableSize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TextViewDrawableSize, defStyleAttr, defStyleRes);
		try {
			// A missing attribute reads as -1, and only positive limits are applied below.
			mDrawableWidth = a.getDimensionPixelSize(R.styleable.TextViewDrawableSize_compoundDrawableWidth, -1);
			mDrawableHeight = a.getDimensionPixelSize(R.styleable.TextViewDrawableSize_compoundDrawableHeight, -1);
			
		} finally {
			a.recycle();
		}
		// Resizing happens only here, during construction, so drawables set later keep their own
		// bounds.
		if (mDrawableWidth>0 || mDrawableHeight>0) {
			initCompoundDrawableSize();
		}
	}

	private void initCompoundDrawableSize() {
		final Drawable[] compoundDrawables = getCompoundDrawables();
		for (Drawable d:compoundDrawables) {
			if (d != null) {
				Rect realBounds = d.getBounds();
				float heightWidthRatio = (float) realBounds.height()/realBounds.width();
				float width = realBounds.width();
				float height = realBounds.height();
				// The width cap applies first, then the height cap on the result, so both limits
				// hold: 100x50 bounds with limits 40 and 10 become 40x20, then 20x10.
				if (mDrawableWidth>0 && width>mDrawableWidth) {
					width = mDrawableWidth;
					height = width*heightWidthRatio;
				}
				if (mDrawableHeight>0 && height>mDrawableHeight) {
					height = mDrawableHeight;
					width = height/heightWidthRatio;
				}
				// Only right and bottom move, so each drawable keeps its top-left corner.
				realBounds.right = realBounds.left + Math.round(width);
				realBounds.bottom = realBounds.top + Math.round(height);
				d.setBounds(realBounds);
			}
		}
		// The array order is left, top, right, bottom; setCompoundDrawables uses the bounds just
		// set rather than intrinsic sizes.
		setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
	}
}
