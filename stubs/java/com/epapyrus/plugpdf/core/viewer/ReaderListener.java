// Stand-in for the PlugPDF SDK's ReaderListener: the events of a ReaderView.
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {
    void onLoadFinish(DocumentState.OPEN state);

    void onSearchFinish(boolean state);

    /** present is 1-based. */
    void onGoToPage(int present, int total);

    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode displayMode, int currentPage);

    void onChangeZoom(double zoomLevel);

    void onSingleTapUp(MotionEvent event);

    void onDoubleTapUp(MotionEvent event);

    void onLongPress(MotionEvent event);

    void onScroll(int x, int y);
}
