package com.zenvator.library;

import android.app.Activity;

import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The reader's library, J28: download a book of each type. Each class runs in its own app process. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /** J28: a book of each type downloads from the details' button and unpacks into the form its reader reads. */
    @Test
    public void downloadsEachTypeIntoItsReaderForm() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        String[][] books = {{"1001", "content/1001-1"}, {"1005", "1005"}, {"1007", "1007.epub"}, {"1010", "questionnaire.html"}};
        for (String[] b : books) {
            Activity shelf = LibraryHost.download(host, b[0]);
            assertTrue(String.valueOf(shelf), shelf instanceof MyBooksNew);
            LibraryHost.waitDownloaded(host, b[0]);
            assertNotNull(b[0], DB.getBook(shelf, b[0]));
            assertTrue(b[0], new File(Device.bookDir() + b[0] + "/" + b[1]).exists());
        }
        assertEquals(4, DB.getBooks(host.front(), "_ALL", Env.myBookSorting.getName()).size());
    }

}
