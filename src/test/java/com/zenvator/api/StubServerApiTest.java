/*
 * Runs the app's static API and User calls against a loopback stub server and checks how the
 * answers are parsed: paged book lists, login with a right and a wrong password, a search with no
 * hits, and error results for a paid book and a bad redeem code. One server is started for the
 * whole class and stopped after the last test. Before each test, the device identifier is seeded,
 * Device is set up, and the static API.apiLink is pointed at the server's "ws/" path, so every
 * call made by a test reaches that server.
 */
package com.zenvator.api;

import android.provider.Settings;

import com.zenvator.config.Enumeration.Status;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's API calls reach the loopback server and parse its answers. */
@RunWith(RobolectricTestRunner.class)
public class StubServerApiTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // Robolectric leaves ANDROID_ID unset; a device (and the host) has one, and every call sends it as identifier
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
        // Runs after ANDROID_ID is written, so the identifier is already present when the device
        // setup runs.
        Device.init(RuntimeEnvironment.getApplication(), true);
        // apiLink is static, so this assignment redirects every later API and User call in the
        // process, not only this test's calls.
        API.apiLink = server.baseUrl() + "ws/";
    }

    @Test
    public void bookListIsPaged() {
        List<Book> books = new ArrayList<Book>();
        APIResult result = new APIResult();
        // Both paging arguments are 2, and books is filled in place. The server reports 5 entries
        // in all in result.listCnt, but only 2 come back. The first has ID 1003, which means the
        // returned page does not start at the first entry.
        Status status = API.getBookList("1", "1", "0", 2, 2, books, null, result,
                new HashMap<String, String>(), false);
        assertEquals(Status.Success, status);
        assertEquals(5, result.listCnt);
        assertEquals(2, books.size());
        assertEquals("1003", books.get(0).bookID);
        assertEquals("Night Market Detective", books.get(1).title);
    }

    @Test
    public void registeredUserLogsInAndWrongPasswordFails() {
        assertTrue(User.register("amy@example.com", "secret1", false));
        assertTrue(User.login("amy@example.com", "secret1", "0"));
        String amy = User.getUserID();
        // A successful login leaves a non-empty user ID, which the refused login below must not
        // change.
        assertFalse(amy.isEmpty());
        assertFalse(User.login("amy@example.com", "wrong", "0"));
        assertEquals(amy, User.getUserID()); // a refused login leaves the session as it was
        assertTrue(User.emailLoggedin());
    }

    @Test
    public void searchWithoutHitGivesEmptyList() {
        List<Book> books = new ArrayList<Book>();
        APIResult result = new APIResult();
        assertEquals(Status.Success, API.searchBook("no such title", 1, 10, books, false, result));
        assertTrue(books.isEmpty());
        assertEquals(0, result.listCnt);
    }

    @Test
    public void paidBookIsNotReadableAndBadCodeIsRefused() {
        Book book = new Book();
        book.bookID = "1006";
        APIResult result = new APIResult();
        // checkStatus writes the server's answer into result instead of returning it. The test
        // expects resultID "999" for book 1006.
        API.checkStatus(book, result);
        assertEquals("999", result.resultID);
        // Success_wError means the call itself went through but the server refused the code. Its
        // message is kept in the static API.lastErrMsg.
        assertEquals(Status.Success_wError, API.sendRedeemRequest("NO-SUCH-CODE"));
        assertEquals("This code is not valid.", API.lastErrMsg);
    }
}
