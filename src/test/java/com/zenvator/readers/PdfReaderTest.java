package com.zenvator.readers;

import android.app.Activity;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.reader.PlugPDFViewer;
import com.epapyrus.plugpdf.core.viewer.ReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvator.readers.Readers.*;

/** J36 PDF books: the book opened as the shelf opens it. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    @Test
    public void pdfBookOpensWithItsPagesAndTurns() throws Exception {
        Activity reader = open(install("1005", 1), PlugPDFViewer.class);
        host.steps(10);
        reader = host.front();
        assertTrue(String.valueOf(reader), reader instanceof PlugPDFViewer);
        ReaderView pdf = reader.findViewById(R.id.viewer_im);
        assertEquals(6, pdf.getPageCount());
        assertEquals(0, pdf.getPageIdx());
        pdf.goToPage(2);
        host.steps(2);
        assertEquals(3, reader.getSharedPreferences("24reader", 0).getInt("1005_currentpage", 0));
    }
}
