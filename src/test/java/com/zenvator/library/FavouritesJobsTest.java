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
     *  again. */
    @Test
    public void starredSearchListedAndReopened() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        BookSearch.getBookListParameter.clear();
        host.start(new Intent(host.front(), BookSearch.class).putExtra("Search", "tea").putExtra("IS_SEARCH", true));
        BookSearch search = (BookSearch) host.front();
        LibraryHost.steps(host, 10);
        search.findViewById(R.id.booksearch_keywordtext).performClick();
        assertEquals(1, MyFavouriteManager.getInstance().getFavouriteCount());
        com.zenvator.tabletlib.BaseActivity home = (com.zenvator.tabletlib.BaseActivity)
                LibraryHost.backTo(host, com.zenvator.tabletlib.BookStoreListV2.class);
        android.view.View menu = new android.view.View(home);
        menu.setId(R.id.menu_favourite);
        home.navMenu(menu);
        MyFavoutiteList list = (MyFavoutiteList) host.runUntil(MyFavoutiteList.class, 20000);
        LibraryHost.steps(host, 2);
        String title = MyFavouriteManager.getInstance().getFavouriteList().get(0).title;
        assertTrue(AndroidHost.texts(list).toString(), AndroidHost.texts(list).contains(title));
        RecyclerView items = list.findViewById(R.id.myfav_listview);
        items.getChildAt(0).performClick();
        Activity again = host.runUntil(BookSearch.class, 20000);
        LibraryHost.steps(host, 5);
        assertTrue(String.valueOf(again), again instanceof BookSearch && again != search);
    }
}
