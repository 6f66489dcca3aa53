// Stand-in for the PlugPDF SDK's ReaderView. It opens a PDF file (checking the password, see
// PdfFile), knows its page count and the current page, goes to a page and shows
// one display child for the page display mode. Pages are not rendered (see BasePlugPDFDisplay).
// onLoadFinish is posted to the main thread; onGoToPage and onChangeDisplayMode come at once.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

public class ReaderView extends FrameLayout {
    private ReaderListener listener;
    private File document;
    private int pageCount;
    private int pageIdx;
    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
    private BasePlugPDFDisplay display;
    private final GestureDetector gestureDetector;

    public ReaderView(Context context) {
        this(context, null);
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (listener != null) {
                    listener.onSingleTapUp(event);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                return display != null && display.turn(
                        displayMode == BasePlugPDFDisplay.PageDisplayMode.VERTICAL ? velocityY : velocityX);
            }
        });
    }

    public void setReaderListener(ReaderListener listener) {
        this.listener = listener;
    }

    public void openFile(String path, String password) {
        DocumentState.OPEN state;
        try {
            PdfFile pdf = new PdfFile(path);
            if (!pdf.open(password)) {
                state = DocumentState.OPEN.WRONG_PASSWD;
            } else {
                pageCount = pdf.pageCount();
                state = pageCount > 0 ? DocumentState.OPEN.SUCCESS : DocumentState.OPEN.FAILED;
            }
        } catch (IOException e) {
            state = DocumentState.OPEN.FAILED;
        }
        if (state == DocumentState.OPEN.SUCCESS) {
            document = new File(path);
            pageIdx = 0;
            showDisplay();
        }
        final DocumentState.OPEN result = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadFinish(result);
                }
            }
        });
    }

    /** The open file, or null when no document is open. */
    public Object getDocument() {
        return document;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** The 0-based index of the current page. */
    public int getPageIdx() {
        return pageIdx;
    }

    /** Goes to a 0-based page index, kept within the document (in two-page mode, its spread's left page). */
    public void goToPage(int page) {
        if (document == null) {
            return;
        }
        pageIdx = Math.max(0, Math.min(page, pageCount - 1));
        standOnSpread();
        display.invalidate();
        if (listener != null) {
            listener.onGoToPage(pageIdx + 1, pageCount);
        }
    }

    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        displayMode = mode;
        if (document != null) {
            standOnSpread();
            showDisplay();
            if (listener != null) {
                listener.onChangeDisplayMode(mode, pageIdx);
            }
        }
    }

    /** Nothing is changed in the document here, so there is nothing to write. */
    public void save() {
    }

    public void clear() {
        document = null;
        pageCount = 0;
        pageIdx = 0;
        display = null;
        removeAllViews();
    }

    /** The two-page display stands on the left page of the spread that holds the current page (pairs 1-2, 3-4, ...). */
    private void standOnSpread() {
        if (displayMode == BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL) {
            pageIdx -= pageIdx % 2;
        }
    }

    private void showDisplay() {
        removeAllViews();
        if (displayMode == BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL) {
            display = new HorizontalDisplay(getContext(), this);
        } else if (displayMode == BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL) {
            display = new BilateralHorizontalDisplay(getContext(), this);
        } else {
            display = new BasePlugPDFDisplay(getContext(), this, 1);
        }
        addView(display, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
