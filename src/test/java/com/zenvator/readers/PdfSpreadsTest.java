package com.zenvator.readers;

import android.app.Activity;
import android.view.View;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.reader.PlugPDFViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static com.zenvator.readers.Readers.*;

/** J36 PDF books in landscape with the viewer Settings' choice "two pages": the reader turns spreads. */
@RunWith(RobolectricTestRunner.class)
public class PdfSpreadsTest {
    /** After a jump to page 4 (spread 3-4) a tap on the right quarter turns to 5-6 and the next finds the last page;
     *  after the same jump a tap on the left quarter turns to 1-2 and the next finds the first page. */
    @Test
    @Config(qualifiers = "+land")
    public void twoPagesTurnBySpreadsAfterAJump() throws Exception {
        com.zenvator.unit.Book book = install("1012", 1);
        host.front().getSharedPreferences("24reader", 0).edit().putInt("display", 1).commit(); // the Settings' choice
        open(book, PlugPDFViewer.class);
        host.steps(10);
        Activity reader = host.front();
        android.widget.TextView label = reader.findViewById(R.id.viewer_pageNum);
        View window = reader.getWindow().getDecorView();
        for (float side : new float[] {0.9f, 0.1f}) {
            jumpTo(reader, "4");
            assertEquals("3-4/6", label.getText().toString().replace(" ", ""));
            tap(window, window.getWidth() * side, window.getHeight() / 2f);
            assertEquals(side > 0.5f ? "5-6/6" : "1-2/6", label.getText().toString().replace(" ", ""));
            tap(window, window.getWidth() * side, window.getHeight() / 2f);
            assertEquals(reader.getString(side > 0.5f ? R.string.warning_lastPage : R.string.warning_firstPage), ShadowToast.getTextOfLatestToast());
        }
    }
}
