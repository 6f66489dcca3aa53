package com.zenvator.readers;

import android.app.Activity;
import android.view.View;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.reader.PlugPDFViewer;
import com.epapyrus.plugpdf.core.viewer.ReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvator.readers.Readers.*;

/** J36 PDF books: the book opened as the shelf opens it. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    @Test
    @Config(qualifiers = "+port") // in portrait the reader shows one page at a time and taps turn it
    public void pdfBookOpensWithItsPagesAndTurns() throws Exception {
        Activity reader = open(install("1005", 1), PlugPDFViewer.class);
        host.steps(10);
        reader = host.front();
        assertTrue(String.valueOf(reader), reader instanceof PlugPDFViewer);
        ReaderView pdf = reader.findViewById(R.id.viewer_im);
        assertEquals(6, pdf.getPageCount());
        assertEquals(0, pdf.getPageIdx());
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) { // the first load's restart shows no closing message
            assertTrue(!shown.isShowing() || shown.findViewById(R.id.terms_webview) == null);
        }
        fillsWindow(reader, pdf);
        View window = reader.getWindow().getDecorView();
        tap(window, window.getWidth() * 0.9f, window.getHeight() / 2f);
        assertEquals(1, pdf.getPageIdx());
        tap(window, window.getWidth() * 0.1f, window.getHeight() / 2f);
        assertEquals(0, pdf.getPageIdx());
        jumpTo(reader, "4");
        assertEquals(3, pdf.getPageIdx()); // page 4
        menu(reader, R.id.viewer_menu);
        android.widget.Gallery strip = reader.findViewById(R.id.viewer_preview);
        sideBySide(strip); // its thumbnails, each over its page number
        tap(reader.findViewById(R.id.viewer_quickMenu)); // the preview strip closes
        assertEquals(View.GONE, reader.findViewById(R.id.viewer_preview).getVisibility());
        tap(reader.findViewById(R.id.viewer_quickMenu)); // and opens; a tap on a page of the strip turns to it
        int i = strip.getChildAt(0).getLeft() < 0 ? 1 : 0; // the first page wholly in view
        int page = strip.getFirstVisiblePosition() + i;
        tap(strip.getChildAt(i));
        assertEquals(page, pdf.getPageIdx());
        pdf.goToPage(2);
        host.steps(2);
        assertEquals(3, reader.getSharedPreferences("24reader", 0).getInt("1005_currentpage", 0));
    }
}
