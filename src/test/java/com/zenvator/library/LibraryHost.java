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
final class LibraryHost {
    private LibraryHost() {
    }

    /** Host steps (the host runs the services the app starts). */
    static void steps(AndroidHost host, int count) throws Exception {
        host.steps(count);
    }

    /** Opens a book's details as the store does and presses its download button; returns what comes to the front. */
    static Activity download(AndroidHost host, String bookID) throws Exception {
        Env.book = new Book(bookID, "");
        host.start(new Intent(host.front(), BookDetailsV3.class));
        BookDetailsV3 details = (BookDetailsV3) host.front();
        for (int i = 0; i < 100 && !details.book.downloadable; i++) {
            steps(host, 1);
        }
        details.downloadBook(details.findViewById(com.zenvator.tabletlib.R.id.details_download));
        return host.runUntil(MyBooksNew.class, 20000);
    }

    static void waitDownloaded(AndroidHost host, String bookID) throws Exception {
        for (int i = 0; i < 150 && DB.getBook(host.front(), bookID) == null; i++) {
            steps(host, 1);
        }
        steps(host, 2);
    }

    /** Leaves the screens above the first one of the class, as the back key would. */
    static Activity backTo(AndroidHost host, Class<?> screen) throws Exception {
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
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        steps(host, 2);
    }

    static void item(AndroidHost host, android.app.AlertDialog d, int which) throws Exception {
        org.robolectric.Shadows.shadowOf(d).clickOnItem(which);
        steps(host, 2);
    }

    /** The shelf cell of a book or folder, scrolled into view as the user would. */
    static android.view.View cell(MyBooksNew shelf, String id) {
        android.support.v7.widget.RecyclerView list = shelf.findViewById(com.zenvator.tabletlib.R.id.mybooks_bookList);
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            shadowOf(android.os.Looper.getMainLooper()).idle();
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
