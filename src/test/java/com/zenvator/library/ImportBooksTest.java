package com.zenvator.library;

import android.app.Activity;

import com.zenvator.imgviewer.reader.ScrollViewer;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;

import host.AndroidHost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J32: import books. Each class runs in its own app process. */
@RunWith(RobolectricTestRunner.class)
public class ImportBooksTest {

    /** J32: a book zip left in import/ is unpacked and registered at the next start, then opens from the shelf. */
    @Test
    public void zipInImportFolderBecomesAShelfBook() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Activity before = host.front();
        File zip = new File(Device.importDir(), "1001.zip");
        FileUtils.writeByteArrayToFile(zip, IOUtils.toByteArray(new URL(AndroidHost.server.baseUrl() + "files/1001/0")));
        host.launch();
        for (int i = 0; i < 150 && (DB.getBook(before, "1001") == null || !(host.front() instanceof BookStoreListV2)); i++) {
            LibraryHost.steps(host, 1);
        }
        assertNotNull(DB.getBook(before, "1001"));
        assertTrue(new File(Device.bookDir() + "1001/content/1001-1").exists() && !zip.exists());
        BaseActivity home = (BaseActivity) host.front();
        assertTrue(String.valueOf(home), home instanceof BookStoreListV2 && home != before);
        android.view.View menu = new android.view.View(home);
        menu.setId(R.id.menu_mybooks);
        home.navMenu(menu);
        MyBooksNew shelf = (MyBooksNew) host.runUntil(MyBooksNew.class, 20000);
        LibraryHost.steps(host, 2);
        LibraryHost.cell(shelf, "1001").performClick();
        Activity reader = host.runUntil(ScrollViewer.class, 20000);
        assertTrue(String.valueOf(reader), reader instanceof ScrollViewer);
    }
}
