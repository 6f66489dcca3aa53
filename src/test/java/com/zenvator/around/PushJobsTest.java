/*
 * Checks how the app handles push messages: its push token reaches the server at start and again
 * on a refresh, and a push becomes one notification whose tap opens the pushed link or the store
 * home. The push helper starts MyGcmListenerService directly with the message as extras, as the
 * push service would, and shown reads back the single notification it posts. AroundJobsTest also
 * uses both helpers. One test clears static settings to act as a process that has died, and checks
 * that tapping a push then starts the app's launcher before the link.
 */
package com.zenvator.around;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.BookStoreList;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.MyGcmListenerService;
import com.zenvator.tabletlib.MyInstanceIDListenerService;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J46: push token registration at start, pushes shown as a notification that opens its URI (own process). */
// Fixed order: the token test runs first: the app sends its token once per process.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * The Robolectric application, used as the Context for the token, service and settings calls.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push as the push service does: the listener service started with the message as extras. */
    static void push(String... keysAndValues) {
        // Every message carries the project's sender id in "from", as a delivered push would.
        Intent message = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class).putExtra("from", Constants.PUSH_NOTIFICATION_PROJECT_ID);
        // Reads the arguments as key, value pairs. For example, push("message", "first") adds one
        // extra. An odd count throws when it reads the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // create and startCommand run the service on the test thread, so any notification is
        // already posted when push returns.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    static Notification shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push uses the same notification number, so a later push replaces the earlier
        // notification. The result is null when nothing is shown.
        return shadowOf(nm).getNotification(MyGcmListenerService.NOTIFICATION_NUMBER);
    }

    @Test
    public void pushTokenIsSentAtStartAndPushOpensItsUri() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // Gets the token the same way the app does, so it can be compared with what the app stored
        // and what the server received.
        String token = InstanceID.getInstance(app).getToken(Constants.PUSH_NOTIFICATION_PROJECT_ID, "GCM", null);
        AroundJobsTest.waitFor(host, () -> AndroidHost.server.deviceTokens().contains(token));
        assertEquals(token, User.getDeviceToken());
        assertTrue(AndroidHost.server.deviceTokens().contains(token));
        // a token refresh registers the device
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        host.step();
        // A step lets the refresh service finish its registration before the check.
        assertTrue(MyInstanceIDListenerService.registered(app));

        push("subject", "A new mystery", "message", "Night Market Detective is out", "uri", "reader24://bookdetail?bookID=1004");
        // The push's subject becomes the notification title.
        assertEquals("A new mystery", shown().extras.getString(Notification.EXTRA_TITLE));
        shown().contentIntent.send();
        Activity details = host.runUntil(BookDetailsV3.class, 20000);
        assertTrue(String.valueOf(details), details instanceof BookDetailsV3);
        assertTrue(AroundJobsTest.waitForText(host, "Night Market Detective").contains("Night Market Detective"));
    }

    @Test
    public void pushWithoutUriOpensStoreHomeAndPushesAreCounted() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // With multiple_subject "xxx news", two unread pushes give the title "2 news" and a number
        // of 2, as asserted below.
        push("subject", "Hello", "multiple_subject", "xxx news", "message", "first");
        push("subject", "Hello", "multiple_subject", "xxx news", "message", "second");
        Notification n = shown();
        assertEquals("2 news", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, n.number);
        Activity home = host.front();
        n.contentIntent.send();
        host.steps(10);
        // A push without a uri opens the store home.
        assertTrue(String.valueOf(host.front()), host.front() instanceof BookStoreListV2);
        // the store home opened: the unread pushes are cleared; with push display off none is shown
        assertNull(shown());
        // Push display is turned off only for the push below and turned back on afterwards, so
        // later tests see the default.
        Env.setIsReceivePush(app, false);
        push("message", "third");
        assertNull(shown());
        Env.setIsReceivePush(app, true);
    }

    /** A push tapped after the process died (the library's settings back to their first values) starts the app's launcher first. */
    @Test
    public void pushedLinkAfterTheProcessDiedStartsTheAppFirst() throws Exception {
        AndroidHost.startApp();
        // Clearing these statics puts the library's settings back to their first values, as in a
        // new process.
        Constants.loadingClass = null;
        Constants.baseAPI = "";
        push("subject", "Out now", "message", "Harbour Tales 2", "uri", "reader24://bookdetail?bookID=1002");
        // A fresh host, not started through the launcher, receives what the tapped notification
        // opens.
        AndroidHost after = new AndroidHost();
        shown().contentIntent.send();
        // Waits longer than the other tests because the launcher runs before the details screen.
        Activity details = after.runUntil(BookDetailsV3.class, 60000);
        assertTrue(String.valueOf(details), details instanceof BookDetailsV3);
        assertTrue(AroundJobsTest.waitForText(after, "Harbour Tales 2").contains("Harbour Tales 2"));
        // the old store home does the same
        Constants.loadingClass = null;
        // With loadingClass cleared again, opening the old store home has to start the launcher
        // first.
        after.start(new Intent(app, BookStoreList.class));
        assertEquals("com.zenvator.tablet.Loading", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
