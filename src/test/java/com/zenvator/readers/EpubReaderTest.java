package com.zenvator.readers;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.imgviewer.R;
import com.zenvator.epub.PageView;
import com.zenvator.epub.TOCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvator.readers.Readers.*;

/** J37 EPUB books: the book opened as the shelf opens it. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {
    @Test
    public void epubBookPagesFontAndToc() throws Exception {
        PageView reader = (PageView) open(install("1007", 2), PageView.class);
        host.steps(5);
        TextView pageNum = reader.findViewById(com.zenvator.epubreader.R.id.pageNum);
        assertTrue(pageNum.getText().toString(), pageNum.getText().toString().contains("001/005"));
        reader.nextPage(null);
        assertTrue(pageNum.getText().toString(), pageNum.getText().toString().contains("002/005"));

        reader.toc(null);
        Activity toc = host.runUntil(TOCActivity.class, 5000);
        ListView entries = toc.findViewById(com.zenvator.epubreader.R.id.toc);
        assertEquals(5, entries.getAdapter().getCount());
        entries.performItemClick(null, 3, 3);
        result(reader, toc);
        assertTrue(pageNum.getText().toString(), pageNum.getText().toString().contains("004/005"));

        WebView page = reader.findViewById(com.zenvator.epubreader.R.id.webview);
        int size = page.getSettings().getDefaultFontSize();
        reader.fontPlus(null);
        assertEquals(size + 1, page.getSettings().getDefaultFontSize());
        reader.bookmark(null);
        assertTrue(com.zenvator.epub.Constants.getBookmarkList(reader).contains(4));
    }
}
