package com.zenvator.library;

import android.app.Activity;

import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31: open a downloaded book. Each class runs in its own app process. */
@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

    /** J31: from the shelf, a tap on each downloaded book brings the reader of its type to the front (the EPUB one
     *  with its book loaded), and the shelf takes taps again when it is back; a book on the device that the user may
     *  not read (server answer 999) is refused with the access toast. */
    @Test
    public void downloadedBookOpensInTheReaderOfItsType() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Object[][] books = {{"1001", com.zenvator.imgviewer.reader.ScrollViewer.class}, {"1005", com.zenvator.imgviewer.reader.PlugPDFViewer.class},
                {"1007", com.zenvator.epub.PageView.class}, {"1010", com.zenvator.MCViewer.MCViewer.class}};
        for (Object[] b : books) {
            LibraryHost.download(host, (String) b[0]);
            LibraryHost.waitDownloaded(host, (String) b[0]);
        }
        for (Object[] b : books) {
            MyBooksNew shelf = (MyBooksNew) host.runUntil(MyBooksNew.class, 20000);
            LibraryHost.steps(host, 3);
            LibraryHost.tap(host, LibraryHost.cell(shelf, (String) b[0]));
            Activity reader = LibraryHost.reader(host, (Class<?>) b[1]);
            assertTrue(b[0] + " " + reader, ((Class<?>) b[1]).isInstance(reader));
            if (reader instanceof com.zenvator.epub.PageView) {
                assertEquals(5, com.zenvator.epub.EpubReaderActivity.totalPageNum());
                android.webkit.WebView page = reader.findViewById(com.zenvator.epubreader.R.id.webview);
                assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("</html>")); // its chapter, decoded
            }
            LibraryHost.backTo(host, MyBooksNew.class);
        }
        MyBooksNew shelf = (MyBooksNew) host.front();
        Book paid = DB.getBook(shelf, "1001");
        paid.bookID = "1002";
        DB.insertBook(shelf, paid);
        shelf.loadBookList(com.zenvator.config.Constants.ROOT_FOLDER);
        LibraryHost.tap(host, LibraryHost.cell(shelf, "1002"));
        LibraryHost.steps(host, 10);
        assertEquals(shelf.getString(com.zenvator.tabletlib.R.string.error_access_right), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(host.front()), host.front() == shelf);
    }

}
