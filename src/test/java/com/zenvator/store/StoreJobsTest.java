package com.zenvator.store;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import com.zenvator.tabletlib.ChannelListDetails;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.widget.GridView;
import android.widget.ImageView;
import com.zenvator.tabletlib.BookCollection;
import com.zenvator.view.CustomImageView;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.BookPreview;
import com.zenvator.tabletlib.CollectionDetails;
import com.zenvator.tabletlib.Collections;
import com.zenvator.api.API;
import com.zenvator.unit.Book;
import com.zenvator.utilities.Env;
import com.zenvator.tabletlib.BookSearch;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.SearchActivity;
import com.zenvator.tabletlib.adapter.CategorySelectorListAdapter;
import com.zenvator.tabletlib.adapter.MenuSetting;
import com.zenvator.Tap;
import com.zenvator.view.components.PagingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Store jobs J8-J14: store home, search, details, preview, series, traced collections, channels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a control sized by its text has its real size
public class StoreJobsTest {

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static List<String> texts(AndroidHost host) {
        return AndroidHost.texts(host.front());
    }

    /** J8: the store home shows the notice, hot tags and a banner; tabs, category selector and pull-to-refresh work. */
    @Test
    public void storeHome() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        host.steps(20);
        Activity store = host.front();
        List<String> t = texts(host);
        assertTrue(t.toString(), t.contains("Harbour Tales 1 is free this week."));
        assertTrue(t.toString(), t.contains("Detective"));
        PagingView banner = find(store.getWindow().getDecorView(), PagingView.class);
        RecyclerView pages = find(banner, RecyclerView.class);
        assertTrue(pages.getAdapter().getItemCount() > 0 && pages.getChildAt(0).isShown());

        ListView rows = store.findViewById(R.id.bookstore_categoryList_listview);
        // the feature tab "Books" switches the rows to that feature's categories
        Tap.withText(store.getWindow().getDecorView(), "Books").performClick();
        host.steps(10);
        t = texts(host);
        assertTrue(t.toString(), t.contains("Typhoon Season") && !t.contains("Night Market Detective"));

        // a pull on the rows fetches the features again (once the spinner is in place) and rebuilds the open feature's rows
        Tap.pastTutorial(store);
        Tap.pull(rows);
        for (int i = 0; i < 40 && rows.isShown(); i++) AndroidHost.run(AndroidHost.FRAME);
        assertTrue(!rows.isShown());
        host.steps(15);
        t = texts(host);
        assertTrue(rows.isShown());
        assertTrue(t.toString(), t.contains("Typhoon Season") && !t.contains("Night Market Detective"));

        // the category selector lists the feature's categories and moves the list to the one tapped (row 0: banner)
        store.findViewById(R.id.bookstore_showCategories).performClick();
        ListView selector = store.findViewById(R.id.bookstore_categoryList_text);
        assertTrue(selector.isShown());
        assertEquals(2, selector.getAdapter().getCount());
        selector.performItemClick(null, 0, 0);
        host.steps(10);
        assertEquals("21", ((CategorySelectorListAdapter) selector.getAdapter()).getSelectedCategoryID());
        assertEquals(1, rows.getFirstVisiblePosition());

        // the notice strip opens its channel
        Tap.tap(Tap.withText(store.getWindow().getDecorView(), "Harbour Tales 1 is free this week."));
        host.runUntil(ChannelListDetails.class, 20000);
        host.steps(10);
        assertTrue(texts(host).toString(), texts(host).contains("Basic Channel"));
    }

    /** J9: Enter in the store home's search box opens the search screen (hot tags, history); a search opens the results; the history clears. */
    @Test
    public void searchShowsResultsAndHistory() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        host.steps(10);
        SearchActivity search = enterInSearchBox(host);
        assertTrue(texts(host).contains("Lantern"));
        ((EditText) search.findViewById(R.id.book_search)).setText("detective");
        Tap.tap(Tap.withText(search.getWindow().getDecorView(), "Search"));
        BookSearch results = (BookSearch) host.runUntil(BookSearch.class, 20000);
        host.steps(10);
        List<String> t = texts(host);
        assertTrue(t.toString(), t.contains("Night Market Detective"));
        assertTrue(t.toString(), !t.contains("Kite Cat"));

        results.finish();
        host.steps(2);
        search = enterInSearchBox(host);
        assertTrue(texts(host).toString(), texts(host).contains("detective"));
        Tap.tap(search.findViewById(R.id.searchhints_group_remove));
        Tap.tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)); // OK
        host.steps(3);
        assertTrue(texts(host).toString(), !texts(host).contains("detective"));
    }

    /** A tap on the store home's search box and the Enter key, as a user's keyboard gives it; the box stays one line. */
    static SearchActivity enterInSearchBox(AndroidHost host) throws Exception {
        Tap.pastTutorial(host.front());
        EditText box = host.front().findViewById(R.id.main_searchBox);
        Tap.tap(box);
        assertTrue(box.hasFocus());
        for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            box.getRootView().dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_ENTER));
        }
        SearchActivity search = (SearchActivity) host.runUntil(SearchActivity.class, 20000);
        host.steps(5);
        assertTrue("[" + box.getText() + "]", box.getText().toString().indexOf('\n') < 0);
        return search;
    }

    /** A search with no hit says so. */
    @Test
    public void searchWithoutHitShowsNoResult() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        host.steps(10);
        ((BookStoreListV2) host.front()).searchBar(new View(host.front()), "zzzq");
        host.runUntil(BookSearch.class, 20000);
        host.steps(10);
        assertEquals(host.front().getString(R.string.search_no_book), ShadowToast.getTextOfLatestToast());
    }

    /** Failed calls show the network error (store tab, search results); with all hits on one page no next page loads. */
    @Test
    public void failedCallsShowErrorAndPagingStopsAtTotal() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        host.steps(10);
        String link = API.apiLink;
        API.apiLink = "https://127.0.0.1:1/ws/";
        String networkError = host.front().getString(R.string.error_network);
        Tap.withText(host.front().getWindow().getDecorView(), "Books").performClick();
        host.steps(10);
        assertEquals(networkError, ShadowToast.getTextOfLatestToast());
        // the spinner ends and pull-to-refresh can try again
        assertTrue(!host.front().findViewById(R.id.bookstore_loading_layout).isShown());
        assertTrue(host.front().findViewById(R.id.bookstore_categoryList_listview).isShown());
        assertTrue(host.front().findViewById(R.id.swipe_container).isEnabled());

        ((BookStoreListV2) host.front()).searchBar(new View(host.front()), "lantern");
        host.runUntil(BookSearch.class, 20000);
        host.steps(10);
        assertTrue(texts(host).toString(), texts(host).contains(networkError));
        API.apiLink = link;

        host.front().finish();
        host.steps(2);
        ((BookStoreListV2) host.front()).searchBar(new View(host.front()), "e");
        BookSearch results = (BookSearch) host.runUntil(BookSearch.class, 20000);
        GridView grid = find(results.getWindow().getDecorView(), GridView.class);
        // a cell keeps its height, frame by frame, while its cover loads (else the grid's rows lie over each other)
        java.util.Map<Integer, Integer> heights = new java.util.HashMap<>();
        boolean loaded = false;
        for (int frame = 0, after = 0; frame < 600 && after < 3; frame++, after += loaded ? 1 : 0) {
            AndroidHost.run(AndroidHost.FRAME);
            Thread.sleep(loaded ? 0 : 4); // the covers come from the loader's own thread, which needs real time as on a device
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                Integer before = heights.put(grid.getFirstVisiblePosition() + i, cell.getHeight());
                assertTrue("frame " + frame, before == null || before == cell.getHeight());
                loaded |= ((CustomImageView) cell.findViewById(R.id.cover)).isUsingImageBitmap();
            }
        }
        assertTrue(loaded);
        int count = grid.getAdapter().getCount();
        assertTrue(count > 5);
        grid.setSelection(count - 1);
        host.steps(10);
        assertEquals(count, grid.getAdapter().getCount());
        assertTrue(!host.front().getString(R.string.bookstore_loading).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens a book's details as the store lists do: the book in Env.book, then the details screen. */
    static BookDetailsV3 details(AndroidHost host, String bookID) throws Exception {
        Env.book = new Book(bookID, "");
        host.front().startActivity(new Intent(host.front(), BookDetailsV3.class));
        BookDetailsV3 details = (BookDetailsV3) host.runUntil(BookDetailsV3.class, 20000);
        TextView title = details.findViewById(R.id.details_title);
        for (int i = 0; i < 100 && title.getText().length() == 0; i++) host.step();
        host.steps(3);
        return details;
    }

    /** J10-J12: details show the book and comments, a comment posts, preview pages and the series open. */
    @Test
    public void bookDetailsPreviewAndSeries() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        BookDetailsV3 details = details(host, "1001");
        List<String> t = texts(host);
        assertTrue(t.toString(), t.contains("Harbour Tales 1") && t.contains("Mei Lam"));

        ((EditText) details.findViewById(R.id.details_comment_edittext)).setText("Lovely map story");
        ScrollView page = details.findViewById(R.id.details);
        page.scrollTo(0, page.getChildAt(0).getHeight());
        Tap.tap(Tap.withText(page, "Send"));
        host.steps(10);
        assertTrue(ShadowToast.showedToast(details.getString(R.string.details_comment_sent)));
        assertTrue(texts(host).toString(), texts(host).contains("Lovely map story"));

        details.addToCloud(null);
        host.steps(5);
        assertEquals(details.getString(R.string.details_added_cloud), ShadowToast.getTextOfLatestToast());

        // the preview opens from a page of the strip, scrolled into view
        ImageView strip = find(details.findViewById(R.id.horizontal_imgviewer), ImageView.class);
        strip.requestRectangleOnScreen(new android.graphics.Rect(0, 0, strip.getWidth(), strip.getHeight()), true);
        Tap.tap(strip);
        BookPreview preview = (BookPreview) host.runUntil(BookPreview.class, 20000);
        host.steps(5);
        assertTrue(find(preview.getWindow().getDecorView(), ImageView.class) != null);
        preview.finish();
        host.steps(3);

        View seriesButton = details.findViewById(R.id.bookdetails_collections);
        seriesButton.requestRectangleOnScreen(new android.graphics.Rect(0, 0, seriesButton.getWidth(), seriesButton.getHeight()), true);
        Tap.tap(seriesButton);
        BookCollection series = (BookCollection) host.runUntil(BookCollection.class, 20000);
        host.steps(10);
        assertTrue(texts(host).contains("Harbour Tales 1"));
        // the series' title above its books, the books side by side in the grid's columns
        GridView grid = find(series.getWindow().getDecorView(), GridView.class);
        assertEquals(2, grid.getAdapter().getCount());
        View title = series.findViewById(R.id.bookcollection_keywordtext);
        int[] titleAt = new int[2], gridAt = new int[2];
        title.getLocationInWindow(titleAt);
        grid.getLocationInWindow(gridAt);
        assertTrue(titleAt[1] + title.getHeight() <= gridAt[1]);
        assertTrue(grid.getNumColumns() > 1);
        Tap.tap(grid.getChildAt(1)); // the second book, beside the first, opens its details
        assertTrue(texts(host).toString(), host.runUntil(BookDetailsV3.class, 20000) != details);
        host.front().finish();
        host.steps(2);

        // the series link opens the same series
        series.finish();
        host.steps(2);
        URIHandler.setFromSource(ActionLogger.Source.BANNER);
        URIHandler.handleURI("reader24://message?action=get_collection_detail&collection_id=301", host.front());
        series = (BookCollection) host.runUntil(BookCollection.class, 20000);
        host.steps(10);
        assertEquals(2, find(series.getWindow().getDecorView(), GridView.class).getAdapter().getCount());
    }

    /** J13: a traced series is listed in the traced collections and opens its books; it can be removed. */
    @Test
    public void tracedCollections() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        BookDetailsV3 details = details(host, "1002");
        details.addCollection(null);
        String traced = details.getString(R.string.details_traced);
        for (int i = 0; i < 50 && !traced.equals(ShadowToast.getTextOfLatestToast()); i++) host.step();
        details.collections(null);
        Collections list = (Collections) host.runUntil(Collections.class, 20000);
        host.steps(10);
        assertTrue(texts(host).toString(), texts(host).contains("Harbour Tales"));
        ListView view = find(list.getWindow().getDecorView(), ListView.class);
        view.performItemClick(view.getChildAt(0), 0, 0);
        CollectionDetails books = (CollectionDetails) host.runUntil(CollectionDetails.class, 20000);
        host.steps(10);
        assertTrue(texts(host).toString(), texts(host).contains("Harbour Tales 1"));

        books.finish();
        host.steps(2);
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.steps(10);
        assertEquals(0, view.getAdapter().getCount());
    }

    /** J14: the side menu opens the channels; subscribing shows the terms, then the purchase panel; a category narrows the books, a book opens. */
    @Test
    public void channelPageAndSubscribe() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        host.steps(5);
        Activity store = host.front();
        Tap.pastTutorial(store);
        Tap.tap(Tap.withText(store.findViewById(R.id.bookstore_topmenu), "Menu"));
        Tap.tap(((MenuSetting) store.findViewById(R.id.bookstore_menusetting)).channel);
        ChannelListDetails channel = (ChannelListDetails) host.runUntil(ChannelListDetails.class, 20000);
        host.steps(15);
        List<String> t = texts(host);
        assertTrue(t.toString(), t.contains("Reading Club"));
        GridView books = find(channel.getWindow().getDecorView(), GridView.class);
        assertEquals(3, books.getAdapter().getCount());

        Tap.tap(channel.findViewById(R.id.channeldetails_purchase));
        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Tap.tap(terms.getButton(AlertDialog.BUTTON_POSITIVE));
        host.steps(3);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel != terms && panel.isShowing());
        List<String> p = new java.util.ArrayList<String>();
        collectTexts(panel.getWindow().getDecorView(), p);
        assertTrue(p.toString(), p.contains("30 days") && p.contains("380.00"));

        // the billing stand-in answers unpaid: the channel stays unsubscribed
        Tap.tap(panel.findViewById(R.id.channel_purchase1));
        host.steps(10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertTrue(texts(host).contains("Not subscribed"));

        // the category drawer lists the channel's categories; one narrows the grid to its book, which opens
        Tap.tap(channel.findViewById(R.id.channeldetails_sel_handle));
        host.steps(5);
        Tap.tap(Tap.withText(channel.findViewById(R.id.channeldetails_cateList), "Learning ( 1 )"));
        host.steps(10);
        assertEquals(1, books.getAdapter().getCount());
        Tap.tap(channel.findViewById(R.id.channeldetails_sel_handle));
        host.steps(5);
        Tap.tap(books.getChildAt(0).findViewById(R.id.cover));
        BookDetailsV3 details = (BookDetailsV3) host.runUntil(BookDetailsV3.class, 20000);
        assertEquals("Quick Maths Quiz", details.book.title);
    }

    static void collectTexts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }
}
