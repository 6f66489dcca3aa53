/*
 * Stars two searches as favourites and checks how the favourites list shows and orders them. star
 * runs a keyword search by intent and taps the keyword title above the results. favourites returns
 * to the store home and opens the list through its side-menu entry. title reads a row's first
 * TextView, and sortBy picks an order from the sort spinner's drop-down. The test stars "tea" and
 * then "map", re-runs "tea" from the list, and checks its row under both sort orders.
 */
package com.zenvator.library;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.zenvator.tabletlib.BookSearch;
import com.zenvator.tabletlib.MyFavoutiteList;
import com.zenvator.tabletlib.R;
import com.zenvator.utilities.MyFavouriteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J33: favourites. Each class runs in its own app process. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobsTest {

    /** J33: a search starred as a favourite is listed from the store's side menu, and a tap on it runs the search
     *  again; the list sorts by update (the search run again first) and by time added (the newest first). */
    @Test
    public void starredSearchListedAndReopened() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        BookSearch search = star(host, "tea");
        // Right after the first starring, entry 0 of the manager is the "tea" favourite, whose
        // stored title is used below.
        String tea = MyFavouriteManager.getInstance().getFavouriteList().get(0).title;
        star(host, "map");
        assertEquals(2, MyFavouriteManager.getInstance().getFavouriteCount());
        MyFavoutiteList list = favourites(host);
        assertTrue(AndroidHost.texts(list).toString(), AndroidHost.texts(list).contains(tea));
        RecyclerView items = list.findViewById(R.id.myfav_listview);
        // Row 1, because "map" was added later and the newest comes first.
        assertEquals(tea, title(items, 1));
        LibraryHost.tap(host, items.getChildAt(1));
        Activity again = host.runUntil(BookSearch.class, 20000);
        LibraryHost.steps(host, 5);
        // A new BookSearch instance shows that the search ran again rather than returning to the
        // old screen.
        assertTrue(String.valueOf(again), again instanceof BookSearch && again != search);

        list = favourites(host);
        items = list.findViewById(R.id.myfav_listview);
        // After the re-run, "tea" was updated last, so it leads.
        assertEquals(tea, title(items, 0));
        sortBy(host, list, MyFavouriteManager.MY_FAV_SORTING.MY_FAV_TIME);
        assertEquals(tea, title(items, 1));
        sortBy(host, list, MyFavouriteManager.MY_FAV_SORTING.MY_FAV_UPDATE);
        assertEquals(tea, title(items, 0));
    }

    /** A search for the keyword, starred by a tap on its keyword. */
    private static BookSearch star(AndroidHost host, String keyword) throws Exception {
        // The search parameters are static, so they are cleared to keep each search from starting
        // with the last one's.
        BookSearch.getBookListParameter.clear();
        host.start(new Intent(host.front(), BookSearch.class).putExtra("Search", keyword).putExtra("IS_SEARCH", true));
        BookSearch search = (BookSearch) host.front();
        LibraryHost.steps(host, 10);
        android.widget.GridView grid = search.findViewById(R.id.booksearch_bookList); // the title above the books' columns
        // The grid must show more than one column, with the keyword title ending above the grid's
        // top.
        assertTrue(grid.getNumColumns() > 1 && search.findViewById(R.id.booksearch_keywordtext).getBottom() <= grid.getTop());
        // The tap on the keyword title is what stars the search.
        LibraryHost.tap(host, search.findViewById(R.id.booksearch_keywordtext));
        return search;
    }

    private static MyFavoutiteList favourites(AndroidHost host) throws Exception {
        com.zenvator.tabletlib.BaseActivity home = (com.zenvator.tabletlib.BaseActivity)
                LibraryHost.backTo(host, com.zenvator.tabletlib.BookStoreListV2.class);
        // navMenu receives a plain view whose only setting is the menu_favourite id, the id the
        // side menu's item carries.
        android.view.View menu = new android.view.View(home);
        menu.setId(R.id.menu_favourite);
        home.navMenu(menu);
        MyFavoutiteList list = (MyFavoutiteList) host.runUntil(MyFavoutiteList.class, 20000);
        LibraryHost.steps(host, 2);
        return list;
    }

    private static String title(android.view.ViewGroup items, int row) {
        // The first TextView found depth-first in the row holds the favourite's title.
        return ((android.widget.TextView) LibraryHost.find(items.getChildAt(row), android.widget.TextView.class)).getText().toString();
    }

    /** Taps the sort spinner, then the order's entry in its drop-down. */
    private static void sortBy(AndroidHost host, Activity list, MyFavouriteManager.MY_FAV_SORTING order) throws Exception {
        LibraryHost.tap(host, list.findViewById(R.id.myfav_sorting));
        // The private list of root views is read from WindowManagerGlobal by reflection; the last
        // one added is the spinner's drop-down.
        java.util.List<android.view.View> windows = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        android.widget.ListView entries = (android.widget.ListView) LibraryHost.find(windows.get(windows.size() - 1), android.widget.ListView.class);
        // This relies on the drop-down listing the orders in the enum's declared order, so that
        // the ordinal is the row.
        LibraryHost.tap(host, entries.getChildAt(order.ordinal()));
        LibraryHost.steps(host, 2);
    }
}
