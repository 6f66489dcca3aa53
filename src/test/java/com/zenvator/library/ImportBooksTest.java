/*
 * Copies the zips of books 1001 and 1003 from the test server into the import folder and
 * relaunches the app. The test waits for the ImportBooks screen and checks that its progress bar
 * is determinate. It then steps until 1001 is registered and the store home is in front. Both
 * books must be in the DB, unpacked and with their zips deleted. Finally the shelf is opened from
 * the nav menu, 1003's cell is found, and 1001 is opened in the reader.
 */
package com.zenvator.library;

import android.app.Activity;

import com.zenvator.imgviewer.reader.ScrollViewer;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.ImportBooks;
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

    /** J32: book zips left in import/ are unpacked and registered at the next start, each then on the shelf. */
    @Test
    public void zipsInImportFolderBecomeShelfBooks() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // The first home screen serves as the context for DB queries and to show later that a new
        // home came up.
        Activity before = host.front();
        File zip = new File(Device.importDir(), "1001.zip"), zip2 = new File(Device.importDir(), "1003.zip");
        FileUtils.writeByteArrayToFile(zip, IOUtils.toByteArray(new URL(AndroidHost.server.baseUrl() + "files/1001/0")));
        FileUtils.writeByteArrayToFile(zip2, IOUtils.toByteArray(new URL(AndroidHost.server.baseUrl() + "files/1003/0")));
        // The relaunch makes the app scan the import folder at start.
        host.launch();
        // Up to 500 frames are allowed for the import screen to come up.
        for (int i = 0; i < 500 && !(host.front() instanceof ImportBooks); i++) AndroidHost.run(AndroidHost.FRAME);
        android.widget.ProgressBar status = host.front().findViewById(R.id.import_status); // the import screen's bar shows the files done
        assertTrue(String.valueOf(host.front()), host.front() instanceof ImportBooks && !status.isIndeterminate());
        // Up to 150 steps; the loop ends early only once 1001 is registered and the store home is
        // in front.
        for (int i = 0; i < 150 && (DB.getBook(before, "1001") == null || !(host.front() instanceof BookStoreListV2)); i++) {
            LibraryHost.steps(host, 1);
        }
        assertNotNull(DB.getBook(before, "1001"));
        assertNotNull(DB.getBook(before, "1003"));
        // Each zip is deleted once its book is unpacked.
        assertTrue(new File(Device.bookDir() + "1001/content/1001-1").exists() && !zip.exists());
        assertTrue(new File(Device.bookDir() + "1003/content/1003-1").exists() && !zip2.exists());
        BaseActivity home = (BaseActivity) host.front();
        // A home different from the first shows that the import led to a fresh store home.
        assertTrue(String.valueOf(home), home instanceof BookStoreListV2 && home != before);
        android.view.View menu = new android.view.View(home);
        menu.setId(R.id.menu_mybooks);
        home.navMenu(menu);
        MyBooksNew shelf = (MyBooksNew) host.runUntil(MyBooksNew.class, 20000);
        LibraryHost.steps(host, 2);
        assertNotNull(LibraryHost.cell(shelf, "1003"));
        // The cell is clicked directly, and the reader coming up shows that the imported book
        // opens.
        LibraryHost.cell(shelf, "1001").performClick();
        Activity reader = host.runUntil(ScrollViewer.class, 20000);
        assertTrue(String.valueOf(reader), reader instanceof ScrollViewer);
    }
}
