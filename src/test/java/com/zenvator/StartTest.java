package com.zenvator;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.MyBooksNew;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.AndroidHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher, run as Android runs it, reaches the store home filled from the server, or My Books offline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void server() throws Exception {
        AndroidHost.startServer();
    }

    @Test
    public void startReachesStoreHomeWithCatalogue() throws Exception {
        AndroidHost host = new AndroidHost();
        host.launch();
        Activity front = host.runUntil(BookStoreListV2.class, 60000);
        assertTrue(String.valueOf(front), front instanceof BookStoreListV2);
        for (int i = 0; i < 20; i++) {
            host.step();
        }
        List<String> texts = AndroidHost.texts(host.front());
        assertTrue(texts.toString(), texts.contains("Comics"));
        assertTrue(texts.toString(), texts.contains("Harbour Tales 1"));
    }

    @Test
    public void startOfflineOpensMyBooks() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AndroidHost host = new AndroidHost();
        host.launch();
        Activity front = host.runUntil(MyBooksNew.class, 30000);
        assertTrue(String.valueOf(front), front instanceof MyBooksNew);
    }
}
