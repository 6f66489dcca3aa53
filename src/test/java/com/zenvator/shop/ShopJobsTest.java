/*
 * Robolectric tests that drive the whole app through AndroidHost: each test starts the app at the
 * store home with AndroidHost.startApp and reaches a screen through the side menu with drawer.
 * Time then passes through host.steps or host.runUntil, and the assertions check the texts
 * AndroidHost.texts reads from the front activity. The redeem helpers work on dialogs listed by
 * ShadowAlertDialog, and cellState walks the view tree to read a store cell's state label. Server
 * data, the logged-in user and inserted comments are shared static state, so each test starts its
 * own host and sets up what it needs.
 */
package com.zenvator.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.Tap;
import com.zenvator.api.CommentAPI;
import com.zenvator.tabletlib.AboutUs;
import com.zenvator.store.StoreJobsTest;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.BookCollection;
import com.zenvator.tabletlib.Help;
import com.zenvator.tabletlib.LandingBannerList;
import com.zenvator.tabletlib.LandingPage;
import com.zenvator.tabletlib.PurchasedBooks;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.User;
import com.zenvator.view.CustomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store jobs reached from the side menu and the landing page, run from the app's start against the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a control sized by its text has its real size
public class ShopJobsTest {
    /** Opens the side menu and taps one of its entries, as a user does. */
    static Activity drawer(AndroidHost host, int id, Class<?> target) throws Exception {
        Activity from = host.front();
        Tap.pastTutorial(from);
        // The same Menu button opens and closes the side menu, so it is tapped only when the menu
        // panel is not already visible; tapping it while open would close the menu before the
        // entry is reached.
        if (from.findViewById(R.id.bookstore_menusetting).getVisibility() != View.VISIBLE) {
            Tap.tap(Tap.withText(from.findViewById(R.id.bookstore_topmenu), "Menu"));
        }
        Tap.tap(from.findViewById(id));
        // With no target class the front activity is returned at once, as the redeem entry opens a
        // dialog rather than an activity. Otherwise the host runs for up to 20 s of real time
        // until that class is in front, and returns whatever is in front if it never comes.
        return target == null ? host.front() : host.runUntil(target, 20000);
    }

    /**
     * The match is exact against each trimmed, non-blank text of a visible view, so a substring of
     * a longer text does not count.
     */
    static boolean shows(Activity a, String text) {
        return AndroidHost.texts(a).contains(text);
    }

    /** The redeem dialog in front (the store home may also show its notice dialog). */
    static AlertDialog redeemDialog() {
        List<android.app.Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // The scan runs from the newest dialog back, so when the store home's notice and earlier
        // redeem dialogs are still listed, the latest redeem dialog that is showing wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing() && shadowOf((AlertDialog) shown.get(i))
                    .getTitle().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.menu_redeem))) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** The message of the dialog the redeem menu ends with, after entering the code in its input dialog if it asks. */
    static String redeem(AndroidHost host, String code) throws Exception {
        drawer(host, R.id.setting_redeem, null);
        // A null code covers the case where the menu answers at once with a message, such as when
        // no one is logged in, so there is no input dialog to fill.
        if (code != null) {
            AlertDialog input = redeemDialog();
            ((EditText) shadowOf(input).getView()).setText(code);
            Tap.tap(input.getButton(DialogInterface.BUTTON_POSITIVE));
        }
        // Ten steps are 2000 ms of looper time (10 × 200 ms), enough for the redeem call to reach
        // the server and for its answer dialog to show. It then becomes the newest redeem dialog.
        host.steps(10);
        AlertDialog answer = redeemDialog();
        // The answer is dismissed before its message is read, so the next redeem call starts with
        // no answer dialog showing.
        Tap.tap(answer.getButton(DialogInterface.BUTTON_POSITIVE));
        return shadowOf(answer).getMessage().toString();
    }

    @Test
    public void landingPageShowsBlocksAndFeaturedComments() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // The comment is inserted before the landing page opens, so the featured tab's first fetch
        // already includes it.
        CommentAPI.insertComment("1004", "A clever little mystery.", new ArrayList<>(), new APIResult());
        Activity landing = drawer(host, R.id.menu_bookindex, LandingPage.class);
        host.steps(10);
        assertTrue(AndroidHost.texts(landing).toString(), shows(landing, "Today") && shows(landing, "Kite Cat"));
        ViewGroup tabs = landing.findViewById(R.id.baselayout);
        Tap.tap(tabs.getChildAt(1)); // the featured comments tab
        host.steps(10);
        assertTrue(AndroidHost.texts(landing).toString(), shows(landing, "A clever little mystery."));
        // a pull on the feed fetches it again
        CommentAPI.insertComment("1003", "Kite Cat made me smile.", new ArrayList<>(), new APIResult());
        Tap.pull(landing.findViewById(R.id.comment_list));
        host.steps(10);
        assertTrue(AndroidHost.texts(landing).toString(), shows(landing, "Kite Cat made me smile."));
        // back on the first tab, its Today item opens its series
        Tap.tap(tabs.getChildAt(0));
        host.steps(3);
        // StoreJobsTest.find returns the first shown ImageView, depth-first, inside the first
        // visible block row, which is the Today item's picture.
        Tap.tap(StoreJobsTest.find(((ListView) landing.findViewById(R.id.landing_grid)).getChildAt(0), android.widget.ImageView.class));
        // The message is whatever runUntil returned, so a failure shows which activity came to the
        // front instead.
        assertTrue(String.valueOf(host.runUntil(BookCollection.class, 20000)), host.front() instanceof BookCollection);
    }

    @Test
    public void blockListPagesToItsTotal() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Activity landing = drawer(host, R.id.menu_bookindex, LandingPage.class);
        host.steps(10);
        ListView blocks = landing.findViewById(R.id.landing_grid);
        // Selecting the last position scrolls the list so the final block, the one with the More
        // control, is laid out as the last child.
        blocks.setSelection(blocks.getCount() - 1);
        host.steps(2);
        Tap.tap(blocks.getChildAt(blocks.getChildCount() - 1).findViewById(R.id.more));
        Activity list = host.runUntil(LandingBannerList.class, 20000);
        host.steps(10);
        assertTrue(shows(list, "A book a week") && shows(list, "Week 1"));
        ListView rows = list.findViewById(R.id.landing_grid);
        // Three scrolls to the end, each followed by 1 s of steps, give the list more than one
        // chance to ask for another page. The row count below then shows that the extra page was
        // appended once only.
        for (int i = 0; i < 3; i++) {
            rows.setSelection(rows.getCount() - 1);
            host.steps(5);
        }
        assertTrue(AndroidHost.texts(list).toString(), shows(list, "Week 27"));
        assertEquals(9, rows.getCount()); // 27 items in rows of 3: the second page was added once only
    }

    @Test
    public void redeemedCodeAddsBookToPurchasedBooks() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        host.steps(10);
        // the store home's cell of a priced book nobody bought shows its buy state
        assertEquals(host.front().getString(R.string.booklist_buy), cellState(host.front().getWindow().getDecorView(), "1002"));
        // Before any login the redeem menu answers with a message dialog alone, hence the null
        // code.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_before_redeem), redeem(host, null));
        assertTrue(User.register("reader@example.com", "secret1", false));
        assertTrue(User.login("reader@example.com", "secret1", "0"));
        // Codes are matched without regard to case: harbour2 redeems Harbour Tales 2, and HARBOUR2
        // is then reported as already used.
        assertEquals("This code is not valid.", redeem(host, "NO-SUCH-CODE"));
        assertEquals("Harbour Tales 2 has been added to your books.", redeem(host, "harbour2"));
        assertEquals("This code has already been used.", redeem(host, "HARBOUR2"));
        // the store home's feature tab loads its rows again: the redeemed book's cell shows it bought
        Activity store = host.front();
        Tap.tap(Tap.withText(store.findViewById(R.id.bookstore_topmenu), "Menu")); // the side menu closes
        // Tapping a feature tab reloads the rows, so the cells are rebuilt with the purchase state
        // the server now reports.
        Tap.tap(Tap.withText(store.getWindow().getDecorView(), "Comics"));
        host.steps(10);
        assertEquals(store.getString(R.string.booklist_bought), cellState(store.getWindow().getDecorView(), "1002"));
        // Book 1004 was not redeemed and keeps its buy label, which shows the bought state is per
        // book.
        assertEquals(store.getString(R.string.booklist_buy), cellState(store.getWindow().getDecorView(), "1004"));
        Activity purchased = drawer(host, R.id.setting_purchased, PurchasedBooks.class);
        host.steps(10);
        assertTrue(AndroidHost.texts(purchased).toString(), shows(purchased, "Harbour Tales 2"));
    }

    /** The state label of the shown store home cell of the book. */
    static String cellState(View v, String bookID) {
        // A cell is recognised by the all_wrapper id, and its book is read from the cover image
        // view inside it.
        Book book = v.getId() == R.id.all_wrapper ? ((CustomImageView) v.findViewById(R.id.cover)).getBook() : null;
        // Only a shown cell counts, so a hidden cell holding the same book is skipped.
        if (book != null && bookID.equals(book.bookID) && v.isShown()) {
            return ((TextView) v.findViewById(R.id.state)).getText().toString();
        }
        // The search is depth-first, so the first matching cell in view order is returned; the
        // result is null if no shown cell holds the book.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String state = cellState(((ViewGroup) v).getChildAt(i), bookID);
            if (state != null) return state;
        }
        return null;
    }

    @Test
    public void helpListsServerFaqAndFeedbackSendsPaymentLog() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Activity help = drawer(host, R.id.setting_faq, Help.class);
        host.steps(10);
        assertTrue(AndroidHost.texts(help).toString(), shows(help, "How do I use a redeem code?")
                && shows(help, "Settings, Redeem, then enter the code."));
        Activity about = drawer(host, R.id.setting_aboutus, AboutUs.class);
        assertTrue(AndroidHost.texts(about).toString(), shows(about, com.zenvator.config.Constants.email));
        // About us is finished so that feedback runs on the activity beneath it, which after two
        // steps is back in front.
        about.finish();
        host.steps(2);
        ((BaseActivity) host.front()).feedback(null);
        // The chooser is read before any host step, because the host's settle takes each started
        // activity off this same list.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped mail intent's data URI must carry the contact address as its scheme-specific
        // part.
        assertEquals(com.zenvator.config.Constants.email, mail.getData().getSchemeSpecificPart());
        host.steps(5);
        // Five steps let the feedback's payment log reach the server, which must hold exactly one.
        assertEquals(1, AndroidHost.server.paymentLogs().size());
    }
}
