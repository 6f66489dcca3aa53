// Stand-in for the PlugPDF SDK's BasePlugPDFDisplay, the page area inside a ReaderView. Pages are
// not rendered here: each shown page is a white sheet with its number. This base class is the
// vertical (one page) display.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class BasePlugPDFDisplay extends View {

    public enum PageDisplayMode {
        HORIZONTAL, VERTICAL, BILATERAL_HORIZONTAL
    }

    private final ReaderView reader;
    private final int pagesShown;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BasePlugPDFDisplay(Context context, ReaderView reader, int pagesShown) {
        super(context);
        this.reader = reader;
        this.pagesShown = pagesShown;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(48);
    }

    /** Turns pagesShown pages: forward for a negative velocity, back for a positive one. */
    boolean turn(float velocity) {
        if (velocity == 0) {
            return false;
        }
        reader.goToPage(reader.getPageIdx() + (velocity < 0 ? pagesShown : -pagesShown));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pageWidth = getWidth() / pagesShown;
        for (int i = 0; i < pagesShown; i++) {
            int page = reader.getPageIdx() + i;
            if (page >= reader.getPageCount()) {
                break;
            }
            paint.setColor(Color.WHITE);
            canvas.drawRect(i * pageWidth + 4, 4, (i + 1) * pageWidth - 4, getHeight() - 4, paint);
            paint.setColor(Color.GRAY);
            canvas.drawText((page + 1) + " / " + reader.getPageCount(), i * pageWidth + pageWidth / 2f, getHeight() / 2f, paint);
        }
    }
}
