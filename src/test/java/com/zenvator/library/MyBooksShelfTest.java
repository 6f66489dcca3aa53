package com.zenvator.library;

import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J29: the My Books shelf. Each class runs in its own app process. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksShelfTest {

    /** J29, with the folder rules: a new folder takes the books picked for it, a short name is refused, rename and
     *  move back to the shelf's root keep the books; the selection panel's animation ends; a book deleted from the
     *  shelf leaves the DB and its files. */
    @Test
    public void shelfFoldersAndDelete() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        for (String id : new String[] {"1001", "1005"}) {
            LibraryHost.download(host, id);
            LibraryHost.waitDownloaded(host, id);
        }
        MyBooksNew shelf = (MyBooksNew) host.front();
        // the storage bar is as high as its four lines (Total, Others, Books, Free)
        android.widget.TextView free = shelf.findViewById(com.zenvator.tabletlib.R.id.device_storge_all_desc);
        assertTrue(free.getHeight() > 0 && free.getBottom() <= shelf.findViewById(com.zenvator.tabletlib.R.id.device_storge_info).getHeight());
        // its figures are the device's storage: the total as the file system gives it, some space free
        android.widget.TextView totalView = shelf.findViewById(com.zenvator.tabletlib.R.id.device_storge_desc);
        for (int i = 0; i < 25 && totalView.getText().toString().endsWith(" 0B"); i++) host.step(); // measured off the main thread
        String total = totalView.getText().toString();
        assertEquals(shelf.getString(com.zenvator.tabletlib.R.string.storage_total) + Device.formatSize(shelf.getDataDir().getTotalSpace()), total);
        String left = free.getText().toString();
        assertTrue(left, !left.endsWith(" 0B"));
        shelf.operateFolder(shelf.findViewById(com.zenvator.tabletlib.R.id.mybooks_folder));
        LibraryHost.type(LibraryHost.dialog(), "Te");
        LibraryHost.ok(host, LibraryHost.dialog());
        assertEquals(shelf.getString(com.zenvator.tabletlib.R.string.mybooks_folder_requirment), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shelf.operateFolder(null);
        LibraryHost.type(LibraryHost.dialog(), "Tea");
        LibraryHost.ok(host, LibraryHost.dialog());
        int tea = java.util.Arrays.asList(org.robolectric.Shadows.shadowOf(LibraryHost.dialog()).getItems()).indexOf("Tea Garden Guide");
        LibraryHost.item(host, LibraryHost.dialog(), tea);
        LibraryHost.ok(host, LibraryHost.dialog());
        assertEquals("1005", DB.getBooks(shelf, "Tea").get(0).bookID);

        LibraryHost.cell(shelf, "Tea").performLongClick();
        LibraryHost.steps(host, 1);
        LibraryHost.item(host, LibraryHost.dialog(), 0);
        LibraryHost.type(LibraryHost.dialog(), "Garden");
        LibraryHost.ok(host, LibraryHost.dialog());
        assertEquals("1005", DB.getBooks(shelf, "Garden").get(0).bookID);
        assertEquals(0, DB.getBooks(shelf, "Tea").size());

        LibraryHost.tap(host, LibraryHost.cell(shelf, "Garden"));
        LibraryHost.steps(host, 1);
        LibraryHost.cell(shelf, "1005").performLongClick();
        // the selection panel pops to 1.5x and back, 100 ms each way, frame by frame
        AndroidHost.run(300);
        assertEquals(1f, shelf.findViewById(com.zenvator.tabletlib.R.id.mybooks_control_panel).getScaleX(), 0f);
        LibraryHost.tap(host, shelf.findViewById(com.zenvator.tabletlib.R.id.mybooks_move));
        LibraryHost.item(host, LibraryHost.dialog(), 0);
        assertEquals(0, DB.getFolders(shelf, "_NONE").size());

        shelf.onBackPressed();
        LibraryHost.steps(host, 1);
        LibraryHost.cell(shelf, "1001").performLongClick();
        AndroidHost.run(300);
        LibraryHost.tap(host, shelf.findViewById(com.zenvator.tabletlib.R.id.mybooks_delete));
        LibraryHost.ok(host, LibraryHost.dialog());
        LibraryHost.steps(host, 3);
        assertEquals(null, DB.getBook(shelf, "1001"));
        assertTrue(!new File(Device.bookDir() + "1001").exists());
        assertNotNull(DB.getBook(shelf, "1005"));
    }

}
