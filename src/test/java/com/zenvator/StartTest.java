/*
 * Starts the test server once for the whole class, launches the app through AndroidHost and waits
 * up to 60 s of app time for the store home. It then checks that the catalogue texts served by the
 * server are on screen.
 */
package com.zenvator;

import android.app.Activity;
import com.zenvator.tabletlib.BookStoreListV2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.AndroidHost;

import static org.junit.Assert.assertTrue;

/** J1: the launcher, run as Android runs it, reaches the store home filled from the server. */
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
        // The extra steps let the catalogue replies arrive and be laid out before the visible
        // texts are collected from the front activity.
        host.steps(20);
        List<String> texts = AndroidHost.texts(host.front());
        assertTrue(texts.toString(), texts.contains("Comics"));
        assertTrue(texts.toString(), texts.contains("Night Market Detective"));
    }
}
