// Stand-in for the PlugPDF SDK's HorizontalDisplay: one page at a time, turned by a sideways fling.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.view.MotionEvent;

public class HorizontalDisplay extends BasePlugPDFDisplay {

    HorizontalDisplay(Context context, ReaderView reader) {
        super(context, reader, 1);
    }

    public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
        return turn(velocityX);
    }
}
