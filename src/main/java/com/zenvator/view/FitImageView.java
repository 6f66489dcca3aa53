package com.zenvator.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that, when one measured dimension is zero, derives it from the
 * other one using the drawable's aspect ratio.
 */
public class FitImageView extends ImageView
{
	public FitImageView(Context context)
	{
		super(context);
	}

	public FitImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FitImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try{
			Drawable d = getDrawable();
	
			if (d == null)
			{
				// With no drawable, the view takes no space.
				setMeasuredDimension(0, 0);
			}
			else
			{
				// The spec's size is used whatever its mode, so a size of 0 is what starts the
				// aspect-ratio fill.
				int widthSize  = MeasureSpec.getSize(widthMeasureSpec);;
				int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
				// scale the image to visible from the width, or from the height, or apply original scale 
				if (heightSize == 0 && widthSize == 0)
				{
					setMeasuredDimension(widthSize, heightSize);
				}
				else if (heightSize == 0)
				{
					// For example, width 300 with a 400x200 drawable gives height 300 * 200 / 400
					// = 150. Integer division truncates the result.
					heightSize = (widthSize * d.getIntrinsicHeight()) / d.getIntrinsicWidth();
					setMeasuredDimension(widthSize, heightSize);
				}
				else if (widthSize == 0)
				{
					widthSize = (heightSize * d.getIntrinsicWidth()) / d.getIntrinsicHeight();
					setMeasuredDimension(widthSize, heightSize);
				}
				else
				{
					setMeasuredDimension(widthSize, heightSize);
				}
			}
			
		} catch(Exception e){
			// Any failure, e.g. division by zero when the drawable reports an intrinsic size of 0,
			// falls back to the standard ImageView measurement.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
