package com.zenvator;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenvator.tabletlib.MyBooksNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 offline: with no network the start opens My Books. */
@RunWith(RobolectricTestRunner.class)
public class StartOfflineTest {
    @Test
    public void startWithoutNetworkOpensMyBooks() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AndroidHost host = new AndroidHost();
        host.launch();
        Activity front = host.runUntil(MyBooksNew.class, 30000);
        assertTrue(String.valueOf(front), front instanceof MyBooksNew);
    }
}
