/*
 * Launches the app through AndroidHost under two failure conditions and checks which screen ends
 * up in front. The first test removes the active network through the ConnectivityManager shadow.
 * The second rewrites the static server URLs in Constants. In both tests the change is made before
 * host.launch(), so the start-up code sees it from the first request.
 */
package com.zenvator;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenvator.tablet.config.Constants;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.MyBooksNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 offline: with no network the start opens My Books; with the server unreachable the store home says so. */
@RunWith(RobolectricTestRunner.class)
public class StartOfflineTest {
    @Test
    public void startWithoutNetworkOpensMyBooks() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the app find no connection at all when it starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        AndroidHost host = new AndroidHost();
        host.launch();
        Activity front = host.runUntil(MyBooksNew.class, 30000);
        assertTrue(String.valueOf(front), front instanceof MyBooksNew);
    }

    /** No banners came: the store home keeps running past the banner pager's 7 s auto-scroll. */
    @Test
    public void unreachableServerLeavesStoreHomeRunning() throws Exception {
        // The chained assignment points the base, web, logger and download URLs at one loopback
        // address on port 1, and the news URL then copies the base URL, so every server request
        // goes to the same address.
        Constants.baseAPI = Constants.baseWeb = Constants.actionLoggerAPI = Constants.baseDownload = "https://127.0.0.1:1/";
        Constants.newsAPI = Constants.baseAPI;
        AndroidHost host = new AndroidHost();
        host.launch();
        Activity store = host.runUntil(BookStoreListV2.class, 60000);
        assertTrue(String.valueOf(store), store instanceof BookStoreListV2);
        // Sixty steps run the store home well past the banner auto-scroll, and the same activity
        // must still be in front afterwards.
        host.steps(60);
        assertTrue(host.front() == store);
        assertTrue(AndroidHost.texts(store).toString(), AndroidHost.texts(store).contains("Connection Failed"));
    }
}
