/*
 * Downloads books 1001 and 1005, opens the cloud shelf by the front screen's tab 1, and checks
 * that its count line reads 2 and no price is shown. It then removes 1005 through the grid's
 * long-press menu and its confirm dialog. The count should drop to 1, leaving 1001 as the grid's
 * first item.
 */
package com.zenvator.library;

import com.zenvator.unit.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J30: the cloud shelf. Each class runs in its own app process. */
@RunWith(RobolectricTestRunner.class)
public class CloudShelfTest {

    /** J30: the cloud shelf lists the downloaded books from the server, and a book removed there leaves the history. */
    @Test
    public void cloudShelfListsAndRemovesDownloads() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        for (String id : new String[] {"1001", "1005"}) {
            LibraryHost.download(host, id);
            LibraryHost.waitDownloaded(host, id);
        }
        // Tab 1 of the shelf's strip is Cloud books.
        LibraryHost.tab(host, host.front(), 1);
        com.zenvator.tabletlib.CloudBooks cloud = (com.zenvator.tabletlib.CloudBooks) host.runUntil(com.zenvator.tabletlib.CloudBooks.class, 20000);
        LibraryHost.steps(host, 10);
        // The count is a format string, so the expected text is built from it rather than from
        // fixed wording.
        String count = cloud.getString(com.zenvator.tabletlib.R.string.account_mycloud_count);
        assertTrue(AndroidHost.texts(cloud).toString(), AndroidHost.texts(cloud).contains(String.format(count, 2))
                && !AndroidHost.texts(cloud).contains("Book price"));
        android.widget.GridView grid = cloud.findViewById(com.zenvator.tabletlib.R.id.mybooks_bookList);
        // The grid's order is not relied on: if item 0 is not 1005, 1005 is taken to be at
        // position 1.
        int pos = "1005".equals(((Book) grid.getAdapter().getItem(0)).bookID) ? 0 : 1;
        // The listener is called directly, with the position also passed as the item id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
        // Item 1 of the long-press menu is the removal; the next dialog asks for confirmation.
        LibraryHost.item(host, LibraryHost.dialog(), 1);
        LibraryHost.ok(host, LibraryHost.dialog());
        LibraryHost.steps(host, 10);
        assertTrue(AndroidHost.texts(cloud).toString(), AndroidHost.texts(cloud).contains(String.format(count, 1)));
        // With 1005 gone, 1001 is the only book, so it sits at position 0.
        assertEquals("1001", ((Book) grid.getAdapter().getItem(0)).bookID);
    }

}
