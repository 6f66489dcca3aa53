package com.zenvator.library;

import android.app.Activity;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.tabletlib.adapter.MyBookHeaderGridAdapter;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.utilities.Env;
import android.content.Intent;

import host.AndroidHost;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the library tests. */
public final class LibraryHost {
    private LibraryHost() {
    }

    /** Host steps (the host runs the services the app starts). */
    public static void steps(AndroidHost host, int count) throws Exception {
        host.steps(count);
    }

    /** Opens a book's details as the store does and taps its Download button; returns what comes to the front. */
    public static Activity download(AndroidHost host, String bookID) throws Exception {
        return download(host, details(host, bookID));
    }

    static BookDetailsV3 details(AndroidHost host, String bookID) throws Exception {
        Env.book = new Book(bookID, "");
        host.start(new Intent(host.front(), BookDetailsV3.class));
        BookDetailsV3 details = (BookDetailsV3) host.front();
        for (int i = 0; i < 100 && !details.book.downloadable; i++) {
            steps(host, 1);
        }
        steps(host, 2);
        return details;
    }

    static Activity download(AndroidHost host, BookDetailsV3 details) throws Exception {
        tap(host, details.findViewById(com.zenvator.tabletlib.R.id.details_download));
        return host.runUntil(MyBooksNew.class, 20000);
    }

    /** Taps a tab of the screen's tab strip (My books, Cloud books, Personal bookmark). */
    static void tab(AndroidHost host, Activity screen, int index) throws Exception {
        tap(host, ((android.view.ViewGroup) screen.findViewById(com.zenvator.tabletlib.R.id.baselayout)).getChildAt(index));
    }

    /** A user's tap at the view's centre, through its window, once a list has scrolled it into view: the view is
     *  shown, not 0 px, inside the window and under no dialog of its screen. */
    public static void tap(AndroidHost host, android.view.View v) throws Exception {
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        AndroidHost.run(2 * AndroidHost.FRAME);
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            org.junit.Assert.assertFalse("covered by " + d, d.isShowing() && owner(d.getContext()) == owner(v.getContext()) && d.getWindow().getDecorView() != v.getRootView());
        }
        com.zenvator.Tap.tap(v);
        steps(host, 1);
    }

    private static android.content.Context owner(android.content.Context c) {
        return c instanceof android.content.ContextWrapper && !(c instanceof Activity) ? owner(((android.content.ContextWrapper) c).getBaseContext()) : c;
    }

    /** The reader of the class once in front; the in-book tutorial that comes over it goes by "don't show" and OK. */
    static Activity reader(AndroidHost host, Class<?> reader) throws Exception {
        host.runUntil(reader, 20000);
        // the opening thread asks for the tutorial once the reader is started, until "don't show" is checked
        if (!host.front().getSharedPreferences("Tutorial_LOG", 0).getBoolean("Tutorial_InBook", false)) host.runUntil(com.zenvator.tabletlib.Tutorial.class, 20000);
        steps(host, 5);
        for (int i = 0; i < 3 && host.front() instanceof com.zenvator.tabletlib.Tutorial; i++) {
            tap(host, host.front().findViewById(com.zenvator.tabletlib.R.id.tutorial_dont_display));
            tap(host, com.zenvator.Tap.withText(host.front().getWindow().getDecorView(), "OK"));
            host.runUntil(reader, 20000);
            steps(host, 5);
        }
        return host.front();
    }

    public static void waitDownloaded(AndroidHost host, String bookID) throws Exception {
        for (int i = 0; i < 500 && DB.getBook(host.front(), bookID) == null; i++) {
            steps(host, 1);
        }
        steps(host, 2);
    }

    /** Leaves the screens above the first one of the class, as the back key would. */
    public static Activity backTo(AndroidHost host, Class<?> screen) throws Exception {
        steps(host, 5);
        for (int i = 0; i < 10 && !screen.isInstance(host.front()); i++) {
            host.front().finish();
            steps(host, 2);
            android.app.AlertDialog closing = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (closing != null && closing.isShowing()) {
                closing.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
                steps(host, 2);
            }
        }
        return host.front();
    }

    /** The latest dialog, its text field (if any) filled in, after the item or button is pressed. */
    static android.app.AlertDialog dialog() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(android.app.AlertDialog d, String text) {
        ((android.widget.EditText) find(d.getWindow().getDecorView(), android.widget.EditText.class)).setText(text);
    }

    static android.view.View find(android.view.View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void ok(AndroidHost host, android.app.AlertDialog d) throws Exception {
        com.zenvator.Tap.tap(d.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        steps(host, 2);
    }

    static void item(AndroidHost host, android.app.AlertDialog d, int which) throws Exception {
        org.robolectric.Shadows.shadowOf(d).clickOnItem(which);
        steps(host, 2);
    }

    /** The shelf cell of a book or folder, scrolled into view as the user would. */
    public static android.view.View cell(MyBooksNew shelf, String id) {
        android.support.v7.widget.RecyclerView list = shelf.findViewById(com.zenvator.tabletlib.R.id.mybooks_bookList);
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            AndroidHost.run(2 * AndroidHost.FRAME);
            for (int i = 0; i < list.getChildCount(); i++) {
                android.support.v7.widget.RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
                android.widget.TextView title = h.itemView.findViewById(com.zenvator.tabletlib.R.id.book_title);
                if (h instanceof MyBookHeaderGridAdapter.BookViewHolder ? id.equals(((MyBookHeaderGridAdapter.BookViewHolder) h).bookID)
                        : h instanceof MyBookHeaderGridAdapter.FolderViewHolder && id.equals(title.getText().toString())) {
                    return h.itemView;
                }
            }
        }
        throw new AssertionError("no cell " + id + " in " + AndroidHost.texts(shelf));
    }
}
