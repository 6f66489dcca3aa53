/*
 * Row view for the news list that inflates its layout into itself when constructed; it also
 * exposes the constants 170 and 90 under ratio names, which it does not use itself.
 */
package com.zenvator.hotlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zenvator.tabletlib.R;

public class NewsListItem extends LinearLayout {
	
	public static final int ratioWidth  = 170;
	public static final int ratioHeight = 90;
	
	public NewsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.adapter_news_list_item, this, true);
	}
}
