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

import host.AndroidHost;
import stubserver.BookFiles;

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
        Book.Fragment fragment = book.fragment.get(0);
        new File(Device.bookDir()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(Device.bookDir() + id + "_" + fragment.fragmentID)) {
            out.write(BookFiles.zip(id, viewerType, BookFiles.keyFor(id)));
        }
        BookUtil.getInstance().extractFragment(id, fragment);
        DB.insertBook(host.front(), book);
        return book;
    }

    /** Opens the book from the store as the shelf does; the in-book tutorial in front of it, the first time, is dismissed. */
    static Activity open(Book book, Class<?> reader) throws Exception {
        OpenBookManager.getInstance().readBook((BaseActivity) host.front(), book, -1);
        host.runUntil(reader, 20000);
        host.steps(5);
        assertTrue(String.valueOf(host.front()), host.front() instanceof Tutorial);
        ((CheckBox) host.front().findViewById(com.zenvator.tabletlib.R.id.tutorial_dont_display)).setChecked(true);
        ((Tutorial) host.front()).understand(null);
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
        if (v.getTag() instanceof RichMedia && ((RichMedia) v.getTag()).mediaType.equals(mediaType)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = mediaIcon(((ViewGroup) v).getChildAt(i), mediaType);
                if (found != null) return found;
            }
        }
        return null;
    }
}
