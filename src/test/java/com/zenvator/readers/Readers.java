package com.zenvator.readers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zenvator.imgviewer.unit.RichMedia;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.Tutorial;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.utilities.BookUtil;
import com.zenvator.utilities.OpenBookManager;

import java.io.File;
import java.io.FileOutputStream;

import com.zenvator.Tap;

import host.AndroidHost;
import stubserver.BookFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader tests' user: a book unpacked as DownloadService unpacks it, opened as the shelf opens it. */
final class Readers {
    static AndroidHost host;

    private Readers() {
    }

    /** Starts the app and puts the book where downloads go: the download detail, the unzip, the book row. */
    static Book install(String id, int viewerType) throws Exception {
        AndroidHost.startServer();
        host = AndroidHost.startApp();
        // the viewer Settings' choice "single page", so page numbers are pages on any screen
        host.front().getSharedPreferences("24reader", 0).edit().putInt("display", 0).commit();
        Book book = new Book(id, "");
        assertTrue(book.getDownloadInfo());
        Book.Fragment fragment = book.fragment.get(book.fragment.size() - 1); // the zipped book (an EPUB's tree)
        new File(Device.bookDir()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(Device.bookDir() + id + "_" + fragment.fragmentID)) {
            out.write(BookFiles.zip(id, viewerType, BookFiles.keyFor(id), AndroidHost.server.baseUrl() + "course/" + id));
        }
        BookUtil.getInstance().extractFragment(id, fragment);
        if (viewerType == 2) {
            try (FileOutputStream out = new FileOutputStream(Device.bookDir() + id + "/" + id + ".epub")) {
                out.write(BookFiles.epub(id));
            }
        }
        DB.insertBook(host.front(), book);
        return book;
    }

    /** Opens the book from the store as the shelf does; the in-book tutorial that comes with it, the first time, is dismissed. */
    static Activity open(Book book, Class<?> reader) throws Exception {
        OpenBookManager.getInstance().readBook((BaseActivity) host.front(), book, -1);
        host.runUntil(reader, 20000);
        // the opening thread asks for it 500 ms after it started the reader; the PDF reader's first-load restart may come over it
        for (int i = 0; i < 100 && Tutorial.currentDisplayingTutorial == null; i++) host.steps(1);
        Tutorial tutorial = Tutorial.currentDisplayingTutorial;
        assertTrue("no in-book tutorial over " + host.front(), tutorial != null);
        ((CheckBox) tutorial.findViewById(com.zenvator.tabletlib.R.id.tutorial_dont_display)).setChecked(true);
        tutorial.understand(null);
        return host.runUntil(reader, 20000);
    }

    /** Hands a finished screen's result back to the screen that started it, as Android does. */
    static void result(Activity caller, Activity callee) throws Exception {
        host.steps(2);
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        host.steps(3);
    }

    /** The icon of a rich-media trigger of this type on the reader's pages. */
    static View mediaIcon(View v, String mediaType) {
        return find(v, x -> x.getTag() instanceof RichMedia && ((RichMedia) x.getTag()).mediaType.equals(mediaType));
    }

    /** The first view under v (v included) of the class, or that is wanted. */
    static View find(View v, Class<?> type) {
        return find(v, type::isInstance);
    }

    static View find(View v, java.util.function.Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shows the reader's menu (it hides itself after 4 s) by taps in the page's middle, as a user does. */
    static void menu(Activity reader, int menuId) throws Exception {
        View window = reader.getWindow().getDecorView();
        // the menu hides itself 4 s (wall clock) after it was shown: one shown earlier is tapped away and shown afresh
        if (reader.findViewById(menuId).isShown()) tap(window, window.getWidth() / 2f, window.getHeight() / 2f);
        for (int i = 0; i < 3 && !reader.findViewById(menuId).isShown(); i++) tap(window, window.getWidth() / 2f, window.getHeight() / 2f);
        assertTrue("menu not shown", reader.findViewById(menuId).isShown());
    }

    /** A jump by the page-number dialog, as a user does: the reader's menu, its page number, the page typed, Open. */
    static void jumpTo(Activity reader, String page) throws Exception {
        menu(reader, com.zenvator.imgviewer.R.id.viewer_menu);
        tap(reader.findViewById(com.zenvator.imgviewer.R.id.viewer_pageNum)); // the jump dialog
        android.app.AlertDialog jump = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) find(jump.getWindow().getDecorView(), android.widget.EditText.class)).setText(page);
        tap(jump.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
    }

    /** The strip's cells stand side by side, none over the next. */
    static void sideBySide(ViewGroup strip) {
        for (int i = 1; i < strip.getChildCount(); i++) {
            assertTrue(strip.getChildAt(i - 1).getRight() + " > " + strip.getChildAt(i).getLeft(), strip.getChildAt(i - 1).getRight() <= strip.getChildAt(i).getLeft());
        }
    }

    /** The reader's page view fills its window (the controls lie over it). */
    static void fillsWindow(Activity reader, View page) {
        View content = reader.findViewById(android.R.id.content);
        assertEquals(content.getWidth() + "x" + content.getHeight(), page.getWidth() + "x" + page.getHeight());
    }

    /** A user's tap on a control (com.zenvator.Tap), then time for the screen to answer. */
    static void tap(View control) throws Exception {
        Tap.tap(control);
        Thread.sleep(250);
        host.steps(3);
    }

    /** A tap at a point of the window, then time for the screen to answer (taps under 200 ms apart make a double tap). */
    static void tap(View window, float x, float y) throws Exception {
        Tap.at(window, x, y);
        Thread.sleep(250);
        host.steps(3);
    }
}
