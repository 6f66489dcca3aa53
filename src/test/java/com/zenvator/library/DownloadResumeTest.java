/*
 * Checks two download behaviours. First, the first 100000 bytes of fragment 0 of book 1001,
 * fetched straight from the test server, are written where a partial fragment is kept. A receiver
 * records each progress broadcast's curLen, and the first one must show the download continuing
 * from that length. Second, another thread holds the lock on the server's ws field so the server
 * cannot answer. Book 1005's download is started and paused by a tap on its cover overlay before
 * the lock is released. The test then checks the paused state, resumes by a second tap and waits
 * for the book.
 */
package com.zenvator.library;

import android.content.Intent;

import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AndroidHost;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J28 rule: resume of a partly downloaded fragment; pause and resume by tap. Each class runs in its own app process. */
@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest {

    /** J28 rule: a fragment left partly downloaded resumes from its length (the first progress counts those bytes). */
    @Test
    public void partialDownloadResumesFromItsLength() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(AndroidHost.server.baseUrl() + "files/1001/0").openConnection();
        byte[] whole = org.apache.commons.io.IOUtils.toByteArray(con.getInputStream());
        // Only the first 100000 bytes are kept, so the service must continue from this length
        // rather than from zero.
        org.apache.commons.io.FileUtils.writeByteArrayToFile(new File(Device.bookDir() + "_1001_0"), java.util.Arrays.copyOf(whole, 100000));
        final java.util.List<Long> progress = new java.util.ArrayList<>();
        host.front().getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                // -1 marks a broadcast that carries no curLen.
                progress.add(i.getLongExtra("curLen", -1));
            }
        }, new android.content.IntentFilter(com.zenvator.config.Constants.DOWNLOAD_SERVICE_KEY));
        LibraryHost.download(host, "1001");
        LibraryHost.waitDownloaded(host, "1001");
        // The first progress must count the 100000 bytes already on disk plus at most 1420 new
        // ones: 101420 passes, while a restart reporting 1420 fails.
        assertTrue(progress.toString(), progress.get(0) > 100000 && progress.get(0) <= 100000 + 1420);
        assertTrue(new File(Device.bookDir() + "1001/content/1001-3").exists());

        // J28: a download pauses and resumes by taps on its cover overlay (the server answers once it is paused)
        final Object ws = org.robolectric.util.ReflectionHelpers.getField(AndroidHost.server, "ws");
        // held tells the test that the lock is taken; go lets the thread release it.
        final java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1), go = new java.util.concurrent.CountDownLatch(1);
        // The details are opened before the lock is held, so loading them still gets answers from
        // the server.
        com.zenvator.tabletlib.BookDetailsV3 details = LibraryHost.details(host, "1005");
        new Thread(() -> {
            synchronized (ws) {
                held.countDown();
                try {
                    // The wait is capped at 20 s, so the server is not blocked forever if the test
                    // fails before go is counted down.
                    go.await(20, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }).start();
        // The download is started only once the server is blocked.
        held.await();
        MyBooksNew shelf = (MyBooksNew) LibraryHost.download(host, details);
        LibraryHost.tap(host, LibraryHost.cell(shelf, "1005").findViewById(com.zenvator.tabletlib.R.id.cover_overlay));
        // The lock is released only after the pause tap, so the server answers a paused download.
        go.countDown();
        LibraryHost.steps(host, 20);
        assertTrue(DownloadService.isPaused("1005"));
        // A paused book is not yet registered in the DB.
        assertNull(DB.getBook(shelf, "1005"));
        // A second tap on the same overlay resumes the download.
        LibraryHost.tap(host, LibraryHost.cell(shelf, "1005").findViewById(com.zenvator.tabletlib.R.id.cover_overlay));
        LibraryHost.waitDownloaded(host, "1005");
        assertTrue(new File(Device.bookDir() + "1005/1005").exists());
    }

}
