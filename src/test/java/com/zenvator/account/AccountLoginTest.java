/*
 * Registers an e-mail user through AccountJobsTest's helpers, then imitates the next start and
 * logs out. The next start is imitated by replacing User's info with an empty SocialUserInfo and
 * reloading the saved data. All of this goes through User's static state, so the steps must run in
 * this order: registering saves the login, the reload reads it back, and login() uses it.
 */
package com.zenvator.account;

import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.SocialAccount;
import com.zenvator.unit.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J21: register, the saved login restored on the next start, logout (its own process: it needs a fresh login state). */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    @Test
    public void registerLogsInSavedLoginRestoredAndLogoutReturnsToDeviceLogin() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // The device user id is kept so the test can check that logout returns to it.
        String deviceUser = User.getUserIDWithoutAutoGet();
        AccountJobsTest.register(host, AccountJobsTest.openEmailScreen(host), "reader1@example.com", "secret1");
        assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() instanceof SocialAccount);
        String emailUser = User.getUserIDWithoutAutoGet();
        assertFalse(deviceUser.equals(emailUser));

        // the next start: a new process reads the saved login and logs in with it
        User.setInfo(new User.SocialUserInfo());
        User.loadData(RuntimeEnvironment.getApplication());
        assertTrue(User.login());
        assertEquals("reader1@example.com", User.getUsername());
        assertEquals(emailUser, User.getUserIDWithoutAutoGet());

        // Logout is clicked on the hub that is still in front after registering.
        host.front().findViewById(R.id.account_logout).performClick();
        AccountJobsTest.stepUntil(host, () -> "Logged out".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        assertFalse(User.emailLoggedin());
        assertEquals(deviceUser, User.getUserIDWithoutAutoGet());
    }
}
