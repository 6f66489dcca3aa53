package com.zenvator.imgviewer.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page zoom container named by the image viewer's layouts (id zoomview). Same as the app's
 * ZoomView.
 */
public class ZoomView extends com.zenvator.view.ZoomView {

    public ZoomView(Context context) {
        super(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
