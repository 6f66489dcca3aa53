/*
 * An image view that remembers the last resource ID and bitmap it was given, which of the two is
 * current, and a Book attached by its user.
 */
package com.zenvator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvator.unit.Book;

public class CustomImageView extends ImageView
{

	Bitmap bm;
	Book book;
	private int prevResID = 0;
	private boolean usingImageBitmap = false;
	
	public CustomImageView(Context context)
	{
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CustomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(resId);
		// setImageBitmap leaves this untouched, so it still reports the last resource even while a
		// bitmap is shown.
		prevResID = resId;
		usingImageBitmap = false;
		// Dropping the bitmap reference makes getImageBitmap return null once a resource is shown.
		bm = null;
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		usingImageBitmap = true;
		this.bm = bm;
	}

	public Bitmap getImageBitmap()
	{
		return bm;
	}

	public int getPrevResID()
	{
		return prevResID;
	}

	public boolean isUsingImageBitmap()
	{
		return usingImageBitmap;
	}

	public Book getBook()
	{
		return book;
	}

	public void setBook(Book book)
	{
		this.book = book;
	}
}
