/*
 * Each test passes alternating activity classes and intents to assertAllInflate. That method
 * creates each activity through Robolectric and records a message for each failure instead of
 * stopping at the first. It then asserts that the list is empty, so one run reports every broken
 * screen in the group. Before each test, Env gets a current book and channel and the epub
 * Constants get an empty epublib Book, ready before any screen is built.
 */
package com.zenvator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Each activity of the manifest is created with the extras its callers give and inflates its layout. Screens started
 * only after the app's start are in ScreensStartTest; news and comment screens in news/NewsJobsTest; the bookmark
 * screens (they need the bookmark root folder the start creates) in the library tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesInflateTest {

    /**
     * Returns null on success, otherwise "Name: reason". create() runs the activity only through
     * onCreate. setClass replaces any component on the intent, so the extra helpers need not know
     * the target class.
     */
    private static String inflate(Class<? extends Activity> screen, Intent intent) {
        try {
            Activity activity = Robolectric.buildActivity(screen, intent.setClass(
                    org.robolectric.RuntimeEnvironment.getApplication(), screen)).create().get();
            View content = activity.findViewById(android.R.id.content);
            // A screen that is created without error but sets no layout also fails: the content
            // frame exists but has no children.
            if (content == null || ((ViewGroup) content).getChildCount() == 0) {
                return screen.getSimpleName() + ": no content view";
            }
            return null;
        } catch (Throwable e) {
            // Walking to the innermost cause shows the exception that started the failure rather
            // than the wrappers around it. Catching Throwable also records Errors, so one bad
            // screen cannot end the loop.
            Throwable root = e;
            while (root.getCause() != null) root = root.getCause();
            return screen.getSimpleName() + ": " + root;
        }
    }

    private static void assertAllInflate(Object... screensAndIntents) {
        List<String> failures = new ArrayList<>();
        // Arguments must come in pairs, class then intent, which is why i steps by 2; an odd count
        // makes the last index run past the array.
        for (int i = 0; i < screensAndIntents.length; i += 2) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) screensAndIntents[i];
            String failure = inflate(screen, (Intent) screensAndIntents[i + 1]);
            if (failure != null) failures.add(failure);
        }
        // The list's text becomes the failure message, for example "[Help:
        // java.lang.NullPointerException]".
        assertTrue(failures.toString(), failures.isEmpty());
    }

    private static Intent plain() {
        return new Intent();
    }

    /**
     * Values are sorted by type: Boolean and Integer go in as such, and anything else is cast to
     * String, so other types throw ClassCastException.
     */
    private static Intent extra(String key, Object value) {
        Intent intent = new Intent();
        if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
        else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
        else intent.putExtra(key, (String) value);
        return intent;
    }

    @org.junit.Before
    public void openedBookAndChannel() {
        // These are static fields, so they stay set for every screen built in the test that
        // follows.
        com.zenvator.utilities.Env.book = new com.zenvator.unit.Book("1", "Book");
        com.zenvator.utilities.Env.channel = new com.zenvator.unit.Channel("1");
        com.zenvator.epub.Constants.book = new nl.siegmann.epublib.domain.Book();
    }

    @Test
    public void storeScreensInflate() {
        assertAllInflate(
                com.zenvator.tabletlib.BookDetailsV3.class, plain(),
                com.zenvator.tabletlib.BookIndexBookStore.class, plain(),
                com.zenvator.tabletlib.BookSearch.class, extra("Search", "book"),
                com.zenvator.tabletlib.BookCollection.class, plain(),
                com.zenvator.tabletlib.BookPreview.class, plain(),
                com.zenvator.tabletlib.SearchActivity.class, plain(),
                com.zenvator.tabletlib.ChannelListDetails.class, plain(),
                com.zenvator.tabletlib.Collections.class, plain(),
                com.zenvator.tabletlib.CollectionDetails.class, plain(),
                com.zenvator.tabletlib.LandingPage.class, plain(),
                com.zenvator.tabletlib.LandingBannerList.class, plain(),
                com.zenvator.tabletlib.FullScreenAdv.class, plain(),
                com.zenvator.tabletlib.MyFavoutiteList.class, plain());
    }

    @Test
    public void accountScreensInflate() {
        assertAllInflate(
                com.zenvator.tabletlib.Account.class, plain(),
                com.zenvator.tabletlib.AccountDetails.class, plain(),
                com.zenvator.tabletlib.SocialAccount.class, plain(),
                com.zenvator.tabletlib.FriendList.class, plain(),
                com.zenvator.tabletlib.PurchasedBooks.class, plain(),
                com.zenvator.tabletlib.OtherManagement.class, plain(),
                com.zenvator.tabletlib.Help.class, plain(),
                com.zenvator.tabletlib.AboutUs.class, plain(),
                com.zenvator.tabletlib.OnceAgreeTerms.class, plain(),
                com.zenvator.tabletlib.Tutorial.class, plain(),
                com.zenvator.tabletlib.Sharing.class, plain());
    }

    @Test
    public void libraryScreensInflate() {
        assertAllInflate(
                com.zenvator.tablet.Loading.class, plain(),
                com.zenvator.tabletlib.Loading.class, plain(),
                com.zenvator.tabletlib.MyBooksNew.class, plain(),
                com.zenvator.tabletlib.CloudBooks.class, plain(),
                com.zenvator.tabletlib.ImportBooks.class, plain(),
                com.zenvator.view.cropimg.CropImageUtil.class, plain(),
                com.zenvator.view.components.TextPopupActivity.class, plain());
    }

    @Test
    public void readerScreensInflate() {
        // Loading (no screen of its own), PageView and BookViewer need an opened book: readers/*Test open them.
        com.zenvator.tabletlib.implementation.ImageViewerCallbackImpl.getInstance();
        // The call to ImageViewerCallbackImpl.getInstance above discards its result and runs only
        // for the setup it performs before these reader screens are created.
        assertAllInflate(
                com.zenvator.imgviewer.reader.ScrollViewer.class, plain(),
                com.zenvator.imgviewer.reader.EnchancedScrollViewer.class, plain(),
                com.zenvator.imgviewer.reader.PlugPDFViewer.class, plain(),
                com.zenvator.imgviewer.reader.Settings.class, plain(),
                com.zenvator.imgviewer.reader.GTOC.class, plain(),
                com.zenvator.imgviewer.reader.TTOC.class, plain(),
                com.zenvator.imgviewer.reader.TextWebView.class, extra("PAGE", 0),
                com.zenvator.imgviewer.reader.InAppWebView.class, extra("embedUsername", false),
                com.zenvator.imgviewer.reader.VideoPlayer.class, extra("video_path", "video.mp4"),
                com.zenvator.epub.EpubReaderActivity.class, plain(),
                com.zenvator.epub.SettingActivity.class, plain(),
                com.zenvator.epub.TOCActivity.class, plain(),
                com.zenvator.MCViewer.MCViewer.class, plain());
    }
}
