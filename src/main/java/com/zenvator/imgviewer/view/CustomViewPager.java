package com.zenvator.imgviewer.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reader's page pager, named by the image viewer's layouts. Same as the app's CustomViewPager.
 */
public class CustomViewPager extends com.zenvator.view.CustomViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
