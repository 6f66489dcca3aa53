/*
 * Checks, in one app process, that the back key on the first store screen closes whatever is open
 * over it before asking to quit. It also checks that back on other screens simply finishes them.
 * Each step opens something, sends back, and asserts that nothing else changed.
 * `ShadowAlertDialog.getLatestAlertDialog()` is compared by identity with the dialog recorded at
 * the start, which proves that no quit dialog was raised before the final step. Host steps between
 * actions let posted work run before the next assertion.
 */
package com.zenvator.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.utilities.Env;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 (own process: only the first store screen of a process asks before quitting). */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    /**
     * Sends a full press, down then up, because the default `Activity` handling starts tracking
     * the back key on the down event and acts on it only on the matching up event.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backClosesMenusThenAsksBeforeQuitting() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Activity store = host.front();
        host.steps(10);
        // The latest dialog before any back press; later `assertSame` checks use it to prove that
        // back opened no new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // the open side menu closes first
        store.findViewById(R.id.menu_top_setting).performClick();
        back(store);
        assertEquals(View.GONE, store.findViewById(R.id.bookstore_menusetting).getVisibility());
        // then the expanded action button
        store.findViewById(R.id.action_btn_wrapper).performClick();
        back(store);
        assertEquals(View.GONE, store.findViewById(R.id.main_bg).getVisibility());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // another screen just goes back, without asking
        store.findViewById(R.id.menu_top_mybooks).performClick();
        Activity books = host.runUntil(MyBooksNew.class, 20000);
        back(books);
        assertTrue(books.isFinishing());
        // `runUntil` must return the very same store instance, so the store was resumed under My
        // Books and not recreated.
        assertSame(store, host.runUntil(store.getClass(), 20000));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // a book's details (its side menu a drawer) go back too
        Env.book = new Book("1001", "");
        store.startActivity(new Intent(store, BookDetailsV3.class));
        Activity details = host.runUntil(BookDetailsV3.class, 20000);
        // Lets the details screen and its drawer set up before back reaches them.
        host.steps(5);
        back(details);
        assertTrue(details.isFinishing());
        assertSame(store, host.runUntil(store.getClass(), 20000));
        // on the first store screen: asks, and quits on agree
        back(store);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.confirm_quit), shadowOf(quit).getMessage().toString());
        // The dialog alone does not finish the store; only the positive button does.
        assertFalse(store.isFinishing());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.steps(1);
        // After one host step the store may already be past finishing, so either state counts.
        assertTrue(store.isFinishing() || store.isDestroyed());
    }
}
