/*
 * Drives a running app inside an AndroidHost to check the home-screen widget, the widget's QR-scan
 * entry and the action logger, reading what the launcher would show and what the stub server
 * receives. A shadowed AppWidgetManager turns provider-wide updates into per-id updates, so a test
 * can read each placed widget's views by its id. The app does its network work on its own threads,
 * so waitFor and waitForText step the host until a condition holds, at most 100 steps, and the
 * assertions that follow report the outcome. ActionLogger's queue is a process-wide singleton, and
 * one test swaps the static logger URL and then sets it back.
 */
package com.zenvator.around;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.R;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.widget.ScanQR;
import com.zenvator.widget.UpdateWidget;
import com.zenvator.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J47 home-screen widget and QR scan, J48 action log. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AroundJobsTest.LauncherWidgetManager.class)
public class AroundJobsTest {

    /** The launcher's side of updateAppWidget(provider, views): every placed widget of the provider shows the views. */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgetManager extends ShadowAppWidgetManager {
        /**
         * Replaces the provider-form update. Without it, a provider-wide update would not reach
         * the views the shadow keeps for each widget id, and widget(id) would show stale content.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds(provider) returns the ids placed with createWidget, so all of them
            // receive the same views.
            AppWidgetManager launcher = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
            launcher.updateAppWidget(launcher.getAppWidgetIds(provider), views);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    /** Lets time pass until done holds (the app's network threads finish), at most 100 host steps. */
    static void waitFor(AndroidHost host, BooleanSupplier done) throws Exception {
        // Stops as soon as done holds or after 100 steps, whichever comes first. It never throws
        // on timeout, so each caller asserts the condition afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) host.step();
    }

    /** Lets time pass until the screen shows the text, and returns the texts. */
    static List<String> waitForText(AndroidHost host, String text) throws Exception {
        // Rereads the front activity on each step, so a screen that comes to the front while
        // waiting is also searched.
        waitFor(host, () -> AndroidHost.texts(host.front()).contains(text));
        return AndroidHost.texts(host.front());
    }

    /** The width of the picture a cover slot shows. */
    static int cover(View widget, int slot) {
        // Expects the slot to be an ImageView showing a BitmapDrawable; any other content throws.
        // The width is what tells the 200 px server cover apart from the 40 px placeholder.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(slot)).getDrawable()).getBitmap().getWidth();
    }

    /**
     * Tests call this again after each wait instead of keeping an earlier reference, so they read
     * the views of the latest update.
     */
    View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    @Test
    public void widgetShowsRecommendedBooksAndOpensOne() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // Android starts only a declared service: the one that fills the widget
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, WidgetProvider.UpdateService.class), 0));
        // Places one widget of this provider with the widget layout and returns its id, which is
        // used for every later read.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
        host.steps(1);
        // All three cover slots must reach 200 px, because slots can fill one at a time.
        waitFor(host, () -> cover(widget(id), R.id.book_1) == 200 && cover(widget(id), R.id.book_2) == 200 && cover(widget(id), R.id.book_3) == 200);
        View widget = widget(id);
        for (int book : new int[] {R.id.book_1, R.id.book_2, R.id.book_3}) {
            assertEquals(View.VISIBLE, widget.findViewById(book).getVisibility());
            assertEquals(200, cover(widget, book)); // the server's medium cover, not the 40 px placeholder
        }
        // No scanner package is installed in this test, so the scan button stays hidden. The scan
        // test installs one and expects the button to be VISIBLE.
        assertEquals(View.GONE, widget.findViewById(R.id.widget_scan).getVisibility());
        widget.findViewById(R.id.book_1).performClick();
        Activity details = host.runUntil(BookDetailsV3.class, 20000);
        assertTrue(String.valueOf(details), details instanceof BookDetailsV3);
        List<String> texts = waitForText(host, "Rooftop Gardens");
        assertTrue(texts.toString(), texts.contains("Rooftop Gardens"));

        // More: the next page has one book left, so slots 2 and 3 are hidden
        widget(id).findViewById(R.id.widget_more).performClick();
        // peekNextStartedActivity leaves the intent queued. The host steps below let the started
        // UpdateWidget run and refresh the widget.
        assertEquals(UpdateWidget.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        host.step();
        host.steps(1);
        // Waits on slot 2 leaving VISIBLE, which marks the widget update for the next page.
        waitFor(host, () -> widget(id).findViewById(R.id.book_2).getVisibility() != View.VISIBLE);
        widget = widget(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.book_1).getVisibility());
        // Hidden slots are INVISIBLE, not GONE, so they keep their place in the layout.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.book_2).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.book_3).getVisibility());
    }

    @Test
    public void scanButtonOpensScannerAndItsLink() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        PackageInfo scanner = new PackageInfo();
        // Registering a package under the scanner's package name is what lets the widget find a
        // scanner and show its scan button.
        scanner.packageName = "com.google.zxing.client.android";
        shadowOf(app.getPackageManager()).installPackage(scanner);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
        host.steps(1);
        host.steps(5);
        View scan = widget(id).findViewById(R.id.widget_scan);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        // getNextStartedActivity takes the widget's intent off the queue, and host.start brings
        // that activity up.
        Activity scanQR = host.start(shadowOf(app).getNextStartedActivity());
        assertTrue(String.valueOf(scanQR), scanQR instanceof ScanQR);
        // ScanQR asks for the scan with startActivityForResult, so the request is read from its
        // shadow rather than from the app's started list.
        Intent request = shadowOf(scanQR).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // Answers the scanner's request with a book link for 1004. ScanQR then finishes itself,
        // and the details screen opens from the link.
        shadowOf(scanQR).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "reader24://bookdetail?bookID=1004"));
        assertTrue(scanQR.isFinishing());
        Activity details = host.runUntil(BookDetailsV3.class, 20000);
        assertTrue(String.valueOf(details), details instanceof BookDetailsV3);
    }

    @Test
    public void actionLogOfOpenedBookReachesLogger() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // Reuses the push helper so that tapping the notification opens the details of book 1005
        // along the app's push path.
        PushJobsTest.push("message", "new", "uri", "reader24://message?action=get_book_detail&book_id=1005");
        PushJobsTest.shown().contentIntent.send();
        assertTrue(host.runUntil(BookDetailsV3.class, 20000) instanceof BookDetailsV3);
        // "%2C" is a URL-encoded comma, so the line ends with "1005,7". Entries logged below with
        // Source.CATEGORY end with ",2" instead, so the last number differs with where the book
        // was opened.
        Predicate<String> opened = l -> l.startsWith("get_book_detail:") && l.endsWith(":1005%2C7");
        waitFor(host, () -> AndroidHost.server.actionLog().stream().anyMatch(opened));
        assertTrue(AndroidHost.server.actionLog().toString(), AndroidHost.server.actionLog().stream().anyMatch(opened));
    }

    @Test
    public void failedLogUploadKeepsQueueForNextUpload() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // The current URL is saved so it can be restored once the failed upload has been seen.
        String logger = Constants.actionLoggerAPI;
        // No server answers at this URL, so the upload of the next entry fails.
        Constants.actionLoggerAPI = "https://127.0.0.1:1/logger/";
        ActionLogger.logGetBookDetail("1006", ActionLogger.Source.CATEGORY, host.front());
        host.steps(5);
        // After the failed upload, the entry is still in the queue instead of being dropped.
        assertEquals(1, ActionLogger.getInstance().actionList.size());
        // Restored before the second entry is logged, so the next upload reaches the stub server
        // and carries both queued entries.
        Constants.actionLoggerAPI = logger;
        ActionLogger.logGetBookDetail("1007", ActionLogger.Source.CATEGORY, host.front());
        waitFor(host, () -> ActionLogger.getInstance().actionList.isEmpty());
        assertEquals(0, ActionLogger.getInstance().actionList.size());
        String received = AndroidHost.server.actionLog().toString();
        // Both books arrive with the CATEGORY suffix ",2", which proves that the entry from the
        // failed upload was sent later.
        assertTrue(received, received.contains(":1006%2C2") && received.contains(":1007%2C2"));
    }
}
