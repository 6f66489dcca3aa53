package com.zenvator.around;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zenvator.Tap;
import com.zenvator.config.Enumeration;
import com.zenvator.imgviewer.reader.PlugPDFViewer;
import com.zenvator.imgviewer.reader.ScrollViewer;
import com.zenvator.library.LibraryHost;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.OtherManagement;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.Tutorial;
import com.zenvator.unit.Device;
import com.zenvator.utilities.TutorialManager;

import org.apache.commons.io.FileUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J49: the guided tutorial of the store home and the in-book tutorial (own process: the tutorial state is app-wide). */
// Fixed order: the guided tutorial runs first: a showcase left open keeps the app from showing another in the same process.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class TutorialJobsTest {

    static ShowcaseView showcase(Activity a) {
        View content = a.findViewById(android.R.id.content);
        for (int i = 0; i < ((ViewGroup) content).getChildCount(); i++) {
            View child = ((ViewGroup) content).getChildAt(i);
            if (child instanceof ShowcaseView) return (ShowcaseView) child;
        }
        return null;
    }

    @Test
    public void guidedTutorialShownAtFirstRunHiddenOnTouchNotShownAgain() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        host.steps(5);
        ShowcaseView showcase = showcase(host.front());
        for (int i = 0; i < 100 && showcase.getVisibility() != View.VISIBLE; i++) host.step();
        assertEquals(View.VISIBLE, showcase.getVisibility());
        assertTrue(AndroidHost.texts(host.front()).contains(RuntimeEnvironment.getApplication().getString(R.string.tutorial_actionbtn_title)));
        long now = SystemClock.uptimeMillis();
        showcase.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        showcase.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.GONE, showcase.getVisibility());
        String saved = FileUtils.readFileToString(new File(Device.cacheDir(Enumeration.ResourceType.tutorial), "info.dat"));
        assertTrue(saved, saved.contains("\"finished\":true"));

        // the store home opened again (pushed to front anew) shows no tutorial; a new process reads it back from file
        host.start(new Intent(RuntimeEnvironment.getApplication(), BookStoreListV2.class));
        host.steps(5);
        ShowcaseView again = showcase(host.front());
        assertTrue(again == null || again.getVisibility() != View.VISIBLE);
        TutorialManager.loadData(true);
        assertTrue(new TutorialManager().isTutorialFinished(BookStoreListV2.class.getCanonicalName()));

        // settings: reset tutorial forgets it, so the store home shows it again
        ((BaseActivity) host.front()).cacheManagement(null);
        OtherManagement settings = (OtherManagement) host.runUntil(OtherManagement.class, 20000);
        settings.resetTutorial(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.steps(5);
        assertFalse(new TutorialManager().isTutorialFinished(BookStoreListV2.class.getCanonicalName()));
        // the settings screen is free again: its spinner has gone
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** J49: the first open of a book from the shelf (image, PDF) brings the in-book tutorial over its reader; OK
     *  leaves the reader in front; "don't show" and OK keep it away on later opens. */
    @Test
    public void inBookTutorialShownOverTheReaderUntilDontShowIsTicked() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        for (String id : new String[] {"1001", "1005"}) {
            LibraryHost.download(host, id);
            LibraryHost.waitDownloaded(host, id);
        }
        Activity reader = openFromShelf(host, "1001", ScrollViewer.class);
        tutorialOverReader(host, ScrollViewer.class, false);
        assertSame(reader, host.front());
        openFromShelf(host, "1005", PlugPDFViewer.class);
        tutorialOverReader(host, PlugPDFViewer.class, true);
        reader = openFromShelf(host, "1001", ScrollViewer.class);
        host.steps(10);
        assertSame(reader, host.front());
    }

    private static Activity openFromShelf(AndroidHost host, String id, Class<?> readerClass) throws Exception {
        MyBooksNew shelf = (MyBooksNew) LibraryHost.backTo(host, MyBooksNew.class);
        LibraryHost.steps(host, 3);
        LibraryHost.tap(host, LibraryHost.cell(shelf, id));
        Activity reader = host.runUntil(readerClass, 20000);
        assertTrue(String.valueOf(reader), readerClass.isInstance(reader));
        return reader;
    }

    /** The tutorial comes to the front over the reader and stays there (the PDF reader's first-load restart comes
     *  meanwhile) until its OK, "don't show" ticked or not, leaves the reader in front. */
    private static void tutorialOverReader(AndroidHost host, Class<?> readerClass, boolean dontShow) throws Exception {
        Activity tutorial = host.runUntil(Tutorial.class, 20000);
        assertTrue(String.valueOf(tutorial), tutorial instanceof Tutorial);
        host.steps(10);
        assertSame(tutorial, host.front());
        if (dontShow) LibraryHost.tap(host, tutorial.findViewById(R.id.tutorial_dont_display));
        LibraryHost.tap(host, Tap.withText(tutorial.getWindow().getDecorView(), "OK"));
        host.steps(2);
        assertTrue(String.valueOf(host.front()), readerClass.isInstance(host.front()) && !host.front().isFinishing());
    }
}
