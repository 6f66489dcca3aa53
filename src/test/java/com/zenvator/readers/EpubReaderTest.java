/*
 * Installs EPUB book 1007, opens it in PageView and uses it as a user would. It turns pages with
 * the seek bar and a left-edge tap, jumps from the table of contents, raises the font a step and
 * adds a bookmark, and after each step checks the page counter or the stored state. It then
 * finishes the reader and opens book 1009, which must start at page one with no bookmarks. Every
 * step goes through Readers, whose static host is set by install, so install must run before open.
 */
package com.zenvator.readers;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.imgviewer.R;
import com.zenvator.epub.PageView;
import com.zenvator.epub.TOCActivity;
import com.zenvator.epub.util.DB;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.unit.Book;
import com.zenvator.utilities.OpenBookManager;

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
    /**
     * Searches the whole window tree for the first Button whose label is exactly this text, and
     * returns null when none matches.
     */
    private static View button(View window, String text) {
        return find(window, v -> v instanceof Button && text.equals(((Button) v).getText().toString()));
    }

    @Test
    public void epubBookPagesFontAndToc() throws Exception {
        PageView reader = (PageView) open(install("1007", 2), PageView.class);
        host.steps(5);
        WebView page = reader.findViewById(com.zenvator.epubreader.R.id.webview);
        // The host's WebView measures 0 px, so the page is seen by its place: filling the window under the tap layer
        View front = reader.findViewById(com.zenvator.epubreader.R.id.frontView);
        fillsWindow(reader, front);
        assertEquals(front.getParent(), page.getParent());
        // -1 & x equals x, so the result is -1 only when both values are -1; for example, -1 & 0
        // gives 0.
        assertEquals(-1, page.getLayoutParams().width & page.getLayoutParams().height); // MATCH_PARENT both ways
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("</html>")); // the chapter, decoded
        TextView pageNum = reader.findViewById(com.zenvator.epubreader.R.id.pageNum);
        assertTrue(pageNum.getText().toString(), pageNum.getText().toString().contains("001/005"));
        tap(reader.findViewById(com.zenvator.epubreader.R.id.pageNumSeekBar)); // the middle of the book
        assertTrue(pageNum.getText().toString(), pageNum.getText().toString().contains("003/005"));
        View window = reader.getWindow().getDecorView();
        // A tap on the left tenth of the window turns back one page, from 003 to 002.
        tap(window, window.getWidth() * 0.1f, window.getHeight() / 2f);
        assertTrue(pageNum.getText().toString(), pageNum.getText().toString().contains("002/005"));

        tap(button(window, "Contents"));
        Activity toc = host.runUntil(TOCActivity.class, 5000);
        ListView entries = toc.findViewById(com.zenvator.epubreader.R.id.toc);
        assertEquals(5, entries.getAdapter().getCount());
        // Position 3 is the fourth of the five entries, so the reader should land on page 004.
        entries.performItemClick(null, 3, 3);
        // The TOC's choice reaches the reader only after result replays the TOC activity's result
        // into it.
        result(reader, toc);
        assertTrue(pageNum.getText().toString(), pageNum.getText().toString().contains("004/005"));

        int size = page.getSettings().getDefaultFontSize();
        tap(button(window, "Font"));
        // Child 1 of the ZoomControls is taken as the plus button, and the WebView's default font
        // size must rise by exactly one.
        tap(((android.widget.ZoomControls) reader.findViewById(com.zenvator.epubreader.R.id.fontSizeControl)).getChildAt(1)); // +
        assertEquals(size + 1, page.getSettings().getDefaultFontSize());
        tap(button(window, "Bookmark"));
        assertTrue(com.zenvator.epub.Constants.getBookmarkList(reader).contains(4));
        try (Cursor marks = new DB(reader).getReadableDatabase().rawQuery("SELECT bookID, pagenum FROM bookmark_read", null)) {
            assertTrue(marks.moveToFirst()); // under the book's own id
            // The single row must pair book id 1007 with page 4, the page the TOC jump left open.
            assertEquals("1007/4", marks.getString(0) + "/" + marks.getInt(1));
        }

        // another EPUB book opens at its own first page, without the first book's bookmarks
        reader.finish();
        Book other = install("1009", 2);
        // Opens from the activity now in front, with the same -1 argument that open passes.
        OpenBookManager.getInstance().readBook((BaseActivity) host.front(), other, -1);
        PageView second = (PageView) host.runUntil(PageView.class, 20000);
        host.steps(5);
        pageNum = second.findViewById(com.zenvator.epubreader.R.id.pageNum);
        // Only the leading 001/ is checked, since the second book's page count is not asserted.
        assertTrue(pageNum.getText().toString(), pageNum.getText().toString().contains("001/"));
        assertTrue(com.zenvator.epub.Constants.getBookmarkList(second).isEmpty());
    }
}
