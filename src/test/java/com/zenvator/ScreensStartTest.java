/*
 * Starts the whole app through AndroidHost, lets it run, and then opens each listed screen with
 * its extras. Each screen must come to the front without finishing and with a content view, and
 * failures are collected so all of them are reported together. The test then checks two
 * interactions on the started app. One is that a BookStoreList row shows its cover unclipped and
 * its More button leads to BookSearch. The other is that tapping the Channels ticker leads to a
 * book or channel details screen.
 */
package com.zenvator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.BookSearch;
import com.zenvator.tabletlib.BookStoreList;
import com.zenvator.tabletlib.ChannelListDetails;
import com.zenvator.tabletlib.Channels;
import com.zenvator.tabletlib.R;

import com.zenvator.unit.Book;
import com.zenvator.unit.Channel;
import com.zenvator.utilities.Env;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.AndroidHost;

import static org.junit.Assert.assertTrue;

/** J50: screens the tablet settings do not reach still open, once the app has started, with their callers' extras. */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    private static Intent open(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void unreachedScreensOpen() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        host.steps(10); // the store home's features are loaded (its thread fills Env.features, which BookStoreList empties)
        Env.book = new Book("1001", "Harbour Tales");
        // This uses the first channel the start loaded, or a fixed id when the list is empty.
        Env.channel = Env.getChannelList().isEmpty() ? new Channel("501") : Env.getChannelList().get(0);
        Intent[] intents = {
                open(com.zenvator.tabletlib.BookStoreList.class),
                open(com.zenvator.tabletlib.BookIndex.class),
                open(com.zenvator.tabletlib.BookIndexNew.class),
                open(com.zenvator.tabletlib.Channels.class),
                open(com.zenvator.tabletlib.ChannelDetails.class),
                open(com.zenvator.tabletlib.SubscriptionDetails.class).putExtra("LOAD_CHANNEL", true),
                open(com.zenvator.tabletlib.SubscriptionWebview.class).putExtra("NO_CANCEL", true)
                        .putExtra("IS_SUBSCRIPTION_MODE", false),
                open(com.zenvator.tabletlib.CrosssellHistory.class),
                open(com.zenvator.tabletlib.MyBooks.class),
                open(com.zenvator.hotlib.NewsDetail.class).putExtra("LOAD_FROM_NETWORK_KEY", true).putExtra("NEWS_ID_KEY", 1),
                open(com.zenvator.tabletlib.Purchase.class).putExtra("book", true),
                open(com.zenvator.tabletlib.Settings.class)};
        List<String> failures = new ArrayList<String>();
        for (Intent intent : intents) {
            // The short class name labels each failure message.
            String name = intent.getComponent().getShortClassName();
            try {
                host.start(intent);
                host.steps(3);
                Activity front = host.front();
                ViewGroup content = (ViewGroup) front.findViewById(android.R.id.content);
                // A screen that finishes itself at once, or starts another screen in its place,
                // fails here, and the message names the activity actually in front.
                if (!front.getClass().getName().equals(intent.getComponent().getClassName()) || front.isFinishing()) {
                    failures.add(name + ": " + front + " in front");
                } else if (content.getChildCount() == 0) {
                    failures.add(name + ": no content view");
                } else if (front instanceof BookStoreList && front.findViewById(R.id.bookstore_categoryList_listview).getHeight() == 0) {
                    failures.add(name + ": no room for the lists");
                }
            } catch (Throwable e) {
                // As in the inflate test, the innermost cause is reported, and catching Throwable
                // keeps one failing screen from stopping the rest.
                Throwable root = e;
                while (root.getCause() != null) root = root.getCause();
                failures.add(name + ": " + root);
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());

        // the V1 store's rows show their books' covers; a row's More opens its list
        host.start(open(BookStoreList.class));
        host.steps(10);
        android.widget.ListView rows = (android.widget.ListView) host.front().findViewById(R.id.bookstore_categoryList_listview);
        // getChildAt counts only rows currently laid out, so this is the last row visible on
        // screen, not the adapter's last item.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        View cover = row.findViewById(R.id.cover);
        android.graphics.Rect seen = new android.graphics.Rect();
        // Requiring the visible height to equal the cover's own height fails a cover that is
        // clipped at the top or bottom.
        assertTrue(seen + " of " + cover.getWidth() + "x" + cover.getHeight(), cover.isShown() && cover.getGlobalVisibleRect(seen)
                && seen.width() > 0 && seen.height() > 0 && seen.height() == cover.getHeight());
        Tap.tap(row.findViewById(R.id.more_button));
        // The value runUntil returns is shown as the message if BookSearch is not in front.
        assertTrue(String.valueOf(host.runUntil(BookSearch.class, 20000)), host.front() instanceof BookSearch);

        // Channels' cross-sell ticker cycles the server's messages; a tap opens the one shown
        host.start(open(Channels.class));
        TextView ticker = (TextView) host.front().findViewById(R.id.main_textmessage);
        // This steps up to 50 times until the ticker has text; the tap happens even if it is still
        // empty, and the final assertion then reports whatever is in front.
        for (int i = 0; i < 50 && ticker.getText().length() == 0; i++) host.step();
        Tap.tap(ticker);
        Activity target = host.front();
        // This steps up to 50 more times until one of the two details screens comes to the front.
        for (int i = 0; i < 50 && !(target instanceof BookDetailsV3 || target instanceof ChannelListDetails); i++) {
            host.step();
            target = host.front();
        }
        assertTrue(String.valueOf(target), target instanceof BookDetailsV3 || target instanceof ChannelListDetails);
    }
}
