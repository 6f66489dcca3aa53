/*
 * Walks one bookmark from the reader through the bookmark manager and the server. Book 1001 is
 * downloaded and opened from the shelf into the scroll reader, and a named bookmark is added from
 * the reader's menu. The test then goes back to the shelf and opens the manager by its tab.
 * LibraryHost does the taps, dialog presses, view lookups and host steps, and AndroidHost starts
 * the app and reports the texts on screen. The order matters: the bookmark must exist before the
 * manager opens, and it must be saved before it is deleted so that restore has a server copy to
 * bring back.
 */
package com.zenvator.library;

import android.app.Activity;

import com.zenvator.tabletlib.MyBooksNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J34: bookmarks. Each class runs in its own app process. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest {

    /** J34: a bookmark added from the reader shows in the bookmark manager (opened by its tab on the shelf);
     *  saved to the server, deleted, then restored from the server's copy. */
    @Test
    public void bookmarkFromReaderSavedDeletedAndRestored() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        LibraryHost.download(host, "1001");
        LibraryHost.waitDownloaded(host, "1001");
        // The download helpers return once MyBooksNew is in front, so the front screen here is the
        // shelf.
        MyBooksNew shelf = (MyBooksNew) host.front();
        LibraryHost.tap(host, LibraryHost.cell(shelf, "1001"));
        com.zenvator.imgviewer.reader.ScrollViewer reader = (com.zenvator.imgviewer.reader.ScrollViewer)
                LibraryHost.reader(host, com.zenvator.imgviewer.reader.ScrollViewer.class);
        android.view.View window = reader.getWindow().getDecorView();
        // the reader's menu, shown afresh: it hides itself 4 s (wall clock) after it was shown, so a shown one is tapped away first
        for (int i = 0; i < 4 && (i == 0 || !reader.findViewById(com.zenvator.imgviewer.R.id.viewer_menu).isShown()); i++) {
            com.zenvator.Tap.at(window, window.getWidth() / 2f, window.getHeight() / 2f);
            Thread.sleep(250);
            LibraryHost.steps(host, 3);
        }
        LibraryHost.tap(host, reader.findViewById(com.zenvator.imgviewer.R.id.viewer_bookmark));
        Activity add = host.runUntil(com.zenvator.bookmark.AddBookmarkView.class, 20000);
        ((android.widget.EditText) add.findViewById(com.zenvator.tabletlib.R.id.bookmarkname)).setText("Harbour map");
        LibraryHost.tap(host, add.findViewById(com.zenvator.tabletlib.R.id.confirm_btn));
        // backTo finishes the screens above the shelf, including the reader, so the shelf's tab
        // strip can be reached.
        LibraryHost.backTo(host, MyBooksNew.class);
        // Index 2 of the tab strip is the Personal bookmark tab, which opens the bookmark manager.
        LibraryHost.tab(host, shelf, 2);
        Activity manager = host.runUntil(com.zenvator.bookmark.BookmarkManager.class, 20000);
        LibraryHost.steps(host, 2);
        // The message lists every text on screen, so a failure shows what the manager held
        // instead.
        assertTrue(AndroidHost.texts(manager).toString(), AndroidHost.texts(manager).contains("Harbour map"));
        // the bookmark's row shows its name readably on the row's colour
        android.view.View row = ((android.view.ViewGroup) manager.findViewById(com.zenvator.tabletlib.R.id.bookmark_record_listview)).getChildAt(0);
        // Luminance runs from 0 to 1, and the check needs the two to differ by more than 0.5:
        // white 1.0 against black 0.0 passes, while mid grey 0.5 on white fails. The cast requires
        // the row's background to be a plain colour.
        float bg = android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
        // The row shows the name on its CheckBox, found depth-first; a CheckBox is a TextView, so
        // its text colour can be read.
        float text = android.graphics.Color.luminance(((android.widget.TextView) LibraryHost.find(row, android.widget.CheckBox.class)).getCurrentTextColor());
        assertTrue(bg + " " + text, Math.abs(bg - text) > 0.5f);
        LibraryHost.tap(host, manager.findViewById(com.zenvator.tabletlib.R.id.bookmark_save));
        LibraryHost.ok(host, LibraryHost.dialog());
        // The steps give the upload time to answer before the latest toast is read.
        LibraryHost.steps(host, 5);
        assertEquals(manager.getString(com.zenvator.tabletlib.R.string.bookmark_save_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Checking the row's box selects the bookmark, which the remove button needs.
        LibraryHost.tap(host, LibraryHost.find(manager.findViewById(com.zenvator.tabletlib.R.id.bookmark_record_listview), android.widget.CheckBox.class));
        LibraryHost.tap(host, manager.findViewById(com.zenvator.tabletlib.R.id.remove_bookmark));
        LibraryHost.ok(host, LibraryHost.dialog());
        // Deletion shows at once after OK, with no host steps.
        assertTrue(AndroidHost.texts(manager).toString(), !AndroidHost.texts(manager).contains("Harbour map"));
        // Restore brings back the copy saved above, so the name returns after the server's answer.
        LibraryHost.tap(host, manager.findViewById(com.zenvator.tabletlib.R.id.bookmark_restore));
        LibraryHost.ok(host, LibraryHost.dialog());
        LibraryHost.steps(host, 5);
        assertEquals(manager.getString(com.zenvator.tabletlib.R.string.bookmark_restore_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(AndroidHost.texts(manager).toString(), AndroidHost.texts(manager).contains("Harbour map"));
    }

}
