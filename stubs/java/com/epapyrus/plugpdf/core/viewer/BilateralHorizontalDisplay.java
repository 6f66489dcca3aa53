// Stand-in for the PlugPDF SDK's BilateralHorizontalDisplay: two pages side by side, turned two at a
// time by a sideways fling.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.view.MotionEvent;

public class BilateralHorizontalDisplay extends BasePlugPDFDisplay {

    BilateralHorizontalDisplay(Context context, ReaderView reader) {
        super(context, reader, 2);
    }

    public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
        return turn(velocityX);
    }
}
