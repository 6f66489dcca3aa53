/*
 * Drives the app's navigation on Robolectric through `AndroidHost`: side menu and top bar entries,
 * deep links, the region and language selectors, and the floating action button panel. Each test
 * starts the app, taps views, and waits for a wanted screen with `host.runUntil(class, 20000)`.
 * Links arrive either as a `NOTIFICATION_URI` extra on a store screen or as an `ACTION_VIEW`
 * intent sent to whichever activity the package manager resolves for it. Statics such as
 * `Env.book`, `BookSearch.getBookListParameter`, `RegionSelector` and `LanguageSelector` are read
 * afterwards to see what the app parsed or saved.
 */
package com.zenvator.navigation;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zenvator.Tap;
import com.zenvator.hotlib.NewsPage;
import com.zenvator.tabletlib.AboutUs;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.BookSearch;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.ChannelListDetails;
import com.zenvator.tabletlib.Collections;
import com.zenvator.tabletlib.Help;
import com.zenvator.tabletlib.LandingPage;
import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.tabletlib.MyFavoutiteList;
import com.zenvator.tabletlib.NewsCenter;
import com.zenvator.tabletlib.PurchasedBooks;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.SocialAccount;
import com.zenvator.tabletlib.adapter.MenuSetting;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LanguageSelector;
import com.zenvator.utilities.RegionSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2-J6: side menu and top bar, deep links, region and language selectors, floating action button. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /** The store home as the user sees it: a first-run tutorial over it goes on a tap. */
    private static Activity storeHome(AndroidHost host) throws Exception {
        // Gives the store time to show any tutorial before trying to tap past it; the front is
        // read again afterwards because of that tap.
        host.steps(5);
        Tap.pastTutorial(host.front());
        return host.front();
    }

    /** Opens the screen's inline side menu with the top bar's menu button when it is closed. */
    private static MenuSetting openMenu(Activity store) {
        // The side menu is looked up by id, so this works on any screen whose layout holds it,
        // including Help and the details drawer.
        MenuSetting menu = (MenuSetting) store.findViewById(R.id.bookstore_menusetting);
        if (menu.getVisibility() != View.VISIBLE) {
            // The button is found by its text inside the top bar. The tap happens only when the
            // menu is hidden, because a second tap on an open menu could close it again.
            Tap.tap(Tap.withText(store.findViewById(R.id.bookstore_topmenu), "Menu"));
        }
        // Fails here, not later, if the tap did not show the menu.
        assertEquals(View.VISIBLE, menu.getVisibility());
        return menu;
    }

    /** Taps the view, runs until the wanted screen is in front, then goes back to the store. */
    private static void opens(AndroidHost host, View tap, Class<?> wanted) throws Exception {
        // Kept so the return can be checked by identity, proving the earlier screen was resumed
        // rather than started anew.
        Activity from = host.front();
        Tap.tap(tap);
        Activity front = host.runUntil(wanted, 20000);
        assertTrue(wanted.getSimpleName() + " != " + front, wanted.isInstance(front));
        // Finishing the opened screen returns to the same store, so the next entry starts from a
        // known screen.
        front.finish();
        assertTrue(host.runUntil(from.getClass(), 20000) == from);
    }

    @Test
    public void sideMenuAndTopBarOpenTheirScreens() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Activity store = storeHome(host);
        // Each pair is a public field name of `MenuSetting` and the screen that entry must open.
        // The field is looked up reflectively, so renaming a field makes `getField` throw at run
        // time rather than fail to compile.
        Object[][] entries = {{"myBook", MyBooksNew.class}, {"channel", ChannelListDetails.class},
                {"index", LandingPage.class}, {"newsCenter", NewsPage.class}, {"account", SocialAccount.class},
                {"collection", Collections.class}, {"purchased", PurchasedBooks.class}, {"faq", Help.class},
                {"message", NewsCenter.class}, {"aboutUs", AboutUs.class}};
        // The menu is reopened for every entry because the opened screen was finished and the
        // store's menu state is not assumed.
        for (Object[] entry : entries) {
            MenuSetting menu = openMenu(store);
            opens(host, (View) MenuSetting.class.getField((String) entry[0]).get(menu), (Class<?>) entry[1]);
        }
        // the store entry from another screen brings a store screen back
        openMenu(store).faq.performClick();
        Activity help = host.runUntil(Help.class, 20000);
        host.steps(1);
        // Steps one frame first so that layout has given the views their positions and heights.
        View bar = help.findViewById(R.id.bookstore_topmenu); // the top bar at the top, above the questions
        assertTrue(bar.getTop() == 0 && bar.getHeight() > 0 && help.findViewById(R.id.help_faqList).getTop() >= bar.getBottom());
        // Here `openMenu` runs on the Help screen, whose layout carries its own top bar and menu.
        openMenu(help).bookStore.performClick();
        Activity front = host.runUntil(BookStoreListV2.class, 20000);
        // The store entry starts a fresh store screen, not a return to the first one.
        assertTrue(front != store && front instanceof BookStoreListV2);
        // top bar: My Books, and from there the store
        front.findViewById(R.id.menu_top_mybooks).performClick();
        Activity books = host.runUntil(MyBooksNew.class, 20000);
        assertTrue(String.valueOf(books), books instanceof MyBooksNew);
        books.findViewById(R.id.menu_top_bookstore).performClick();
        front = host.runUntil(BookStoreListV2.class, 20000);
        assertTrue(String.valueOf(front), front instanceof BookStoreListV2);
        // refresh reloads the store and closes the menu
        openMenu(front).refreshBtn.performClick();
        assertEquals(View.GONE, front.findViewById(R.id.bookstore_menusetting).getVisibility());
        host.steps(10);
        assertTrue(AndroidHost.texts(front).contains("Comics"));
        // redeem needs a logged-in user first
        openMenu(front).redeem.performClick();
        host.steps(1);
        assertEquals(front.getString(R.string.login_before_redeem),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void searchLinkKeepsOnlyWellFormedParameters() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // The query has `action` and `keyword` (with `%20` for a space), then `TITLE_TEXT=a=b`,
        // and finally `book_type` with no value at all.
        String uri = "reader24://message?action=search_book_list&keyword=Kite%20Cat&TITLE_TEXT=a=b&book_type";
        // The store screen receives the link as an extra and forwards to `BookSearch`; the
        // `IS_SEARCH` flag and the decoded keyword checked below are what it passes on.
        host.start(new Intent(host.front(), BookStoreListV2.class).putExtra("NOTIFICATION_URI", uri));
        Activity search = host.runUntil(BookSearch.class, 20000);
        assertTrue(String.valueOf(search), search instanceof BookSearch);
        assertTrue(search.getIntent().getBooleanExtra("IS_SEARCH", false));
        assertEquals("Kite Cat", search.getIntent().getStringExtra("Search"));
        // "TITLE_TEXT=a=b" has two '=' and is dropped, so no list title is carried over
        assertFalse(BookSearch.getBookListParameter.containsKey("TITLE_TEXT"));
    }

    @Test
    public void favouriteChosenFromTheListOpensItsUri() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Activity store = host.front();
        // no favourites yet: the favourite button says so instead of opening the empty list
        store.findViewById(R.id.menu_favourite).performClick();
        assertEquals(store.getString(R.string.bookstore_favourite_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        host.start(new Intent(store, BookStoreListV2.class)
                .putExtra("NOTIFICATION_URI", "reader24://message?action=search_book_list&keyword=Harbour"));
        Activity search = host.runUntil(BookSearch.class, 20000);
        // After this tap on the keyword, the favourite list has an entry at position 0 that leads
        // back to the Harbour search; the end of the test relies on that.
        search.findViewById(R.id.booksearch_keywordtext).performClick();
        search.finish();
        Activity pushed = host.runUntil(BookStoreListV2.class, 20000);
        pushed.findViewById(R.id.menu_favourite).performClick();
        Activity list = host.runUntil(MyFavoutiteList.class, 20000);
        host.steps(2);
        RecyclerView favourites = (RecyclerView) list.findViewById(R.id.myfav_listview);
        // `RecyclerView` makes view holders only after it has been measured and laid out; without
        // this, `findViewHolderForAdapterPosition(0)` returns null.
        favourites.measure(0, 0);
        favourites.layout(0, 0, 800, 1200);
        favourites.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The list returns `RESULT_CODE_OK_CLICK` as its result; the intent it carries is handed
        // on below.
        assertEquals(MyFavoutiteList.RESULT_CODE_OK_CLICK, shadowOf(list).getResultCode());
        host.runUntil(BookStoreListV2.class, 20000);
        // Android hands the list's result back to the screen that asked for it
        shadowOf(pushed).receiveResult(new Intent(pushed, MyFavoutiteList.class), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        Activity again = host.runUntil(BookSearch.class, 20000);
        // The result starts a new search screen rather than bringing back the finished one.
        assertTrue(again != search && again instanceof BookSearch);
        assertEquals("Harbour", again.getIntent().getStringExtra("Search"));
    }

    @Test
    public void deepLinksThroughTheLauncherReachTheirTargets() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("reader24://bookdetail?bookID=1004"));
        // Asks the manifest which activity handles the `reader24` scheme; `get(0)` expects at
        // least one match.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
        // The resolved class makes the intent explicit, so `host.start` launches that launcher
        // activity directly.
        view.setClassName(app, found.get(0).activityInfo.name);
        host.start(view);
        Activity details = host.runUntil(BookDetailsV3.class, 20000);
        assertTrue(String.valueOf(details), details instanceof BookDetailsV3);
        // The launcher parsed `bookID` from the query and placed the book in `Env.book` before the
        // details opened.
        assertEquals("1004", Env.book.bookID);
        // its side menu is a drawer: the top bar's menu slides it open, and an entry opens its screen
        host.steps(3);
        Tap.tap(Tap.withText(details.findViewById(R.id.bookstore_topmenu), "Menu"));
        host.steps(3);
        opens(host, ((MenuSetting) details.findViewById(R.id.bookstore_menusetting)).faq, Help.class);
        // a browser link goes to the web browser, with http:// put in front of a bare address
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("reader24://browser?url=www.example.org"))
                .setClassName(app, found.get(0).activityInfo.name));
        host.step();
        // Intents for activities outside the app collect in `otherApps`; the newest is last.
        Intent browser = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org", browser.getDataString());
    }

    @Test
    public void pushedWebShareLinkOpensTheListOnce() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Activity store = host.front();
        // An https web link rather than `reader24`: its `listby`, `cate_id` and `cate_name`
        // parameters must still reach the list screen.
        String link = "https://www.bookshop.example/search?listby=feature&request_id=1&cate_id=12&cate_name=Everyday";
        host.start(new Intent(store, BookStoreListV2.class).putExtra("NOTIFICATION_URI", link));
        // Read right after `start`, this is the store screen that took the push, before it
        // forwards to the list.
        Activity pushed = host.front();
        Activity list = host.runUntil(BookSearch.class, 20000);
        assertTrue(String.valueOf(list), list instanceof BookSearch);
        // get_book_list has no route of its own: the whole parameter map goes to the list screen
        assertEquals("12", BookSearch.getBookListParameter.get("cate_id"));
        assertEquals("get_book_list", BookSearch.getBookListParameter.get("action"));
        host.steps(10);
        List<String> texts = AndroidHost.texts(list);
        assertTrue(texts.toString(), texts.contains("Kite Cat"));
        // Only the category's books appear; a title from elsewhere in the catalogue must not.
        assertFalse(texts.toString(), texts.contains("Night Market Detective"));
        // back on the screen the push opened, the link is not handled a second time
        list.finish();
        // Finishing the list resumes the same pushed screen instance.
        assertTrue(host.runUntil(BookStoreListV2.class, 20000) == pushed);
        // Steps on a resumed screen would reopen the list if the link were still pending; the
        // front staying `pushed` shows it was consumed.
        host.steps(5);
        assertTrue(host.front() == pushed);
    }

    @Test
    public void regionChangeSavesAndRestartsTheApp() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Activity store = storeHome(host);
        // confirming the shown region changes nothing and asks nothing
        openMenu(store).region.performClick();
        // Recorded so that confirming the unchanged region can be shown to raise no restart
        // question.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // "hk" is the region already shown, so confirming it leaves the setting as it was.
        assertEquals("hk", RegionSelector.getRegionString());
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        openMenu(store).region.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.checkBox_tw).performClick();
        popup.findViewById(R.id.confirm_btn).performClick();
        assertEquals("tw", RegionSelector.getRegionString());
        // The choice is saved as the user's own, not only held in memory.
        assertTrue(RegionSelector.isUserSelected(store));
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.region_restart_app), shadowOf(restart).getMessage().toString());
        // Agreeing to restart schedules a relaunch with `AlarmManager`; the `PendingIntent` saved
        // in the next alarm names the activity it will start.
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.steps(1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) store.getSystemService(Context.ALARM_SERVICE));
        Intent relaunch = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.zenvator.tablet.Loading", relaunch.getComponent().getClassName());
    }

    @Test
    public void actionButtonPanelOffersItsChoices() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Activity store = host.front();
        // The action button appears only after the store has loaded, hence the steps before it is
        // checked.
        host.steps(10);
        View wrapper = store.findViewById(R.id.action_btn_wrapper);
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        wrapper.performClick();
        host.steps(1);
        assertEquals(View.VISIBLE, store.findViewById(R.id.main_bg).getVisibility());
        // no book read yet: no continue-reading entry; a suggested book from the store's rows
        assertEquals(View.GONE, store.findViewById(R.id.read_current_book).getVisibility());
        View suggested = store.findViewById(R.id.suggest_book_imgview);
        assertEquals(View.VISIBLE, suggested.getVisibility());
        // tell a friend: the system share chooser
        store.findViewById(R.id.tell_your_friend).performClick();
        // `getNextStartedActivity` takes the oldest started intent off the application's queue;
        // the share tap is the only start since launch.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
        // basic-channel mode
        ((CheckBox) store.findViewById(R.id.bookstore_basicchannel_only)).performClick();
        assertTrue(Env.isBasicChannelMode());
        ((CheckBox) store.findViewById(R.id.bookstore_basicchannel_only)).performClick();
        assertFalse(Env.isBasicChannelMode());
        // language: pick simplified Chinese, the app asks to restart
        store.findViewById(R.id.language_panel).performClick();
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the language list is the one that sets "CN", as asserted just after.
        shadowOf(languages).clickOnItem(2);
        assertEquals("CN", LanguageSelector.getLanguage());
        // Picking a language raises a second dialog, the restart question, which is now the
        // latest.
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.language_restart_app), shadowOf(restart).getMessage().toString());
        // the suggested book opens in its details
        suggested.performClick();
        Activity details = host.runUntil(BookDetailsV3.class, 20000);
        assertTrue(String.valueOf(details), details instanceof BookDetailsV3);
        assertNotNull(Env.book.bookID);
    }
}
