package com.zenvator.news;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.zenvator.Tap;
import com.zenvator.hotlib.NewsDetailActivity;
import com.zenvator.hotlib.NewsPage;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.InnerCommentPage;
import com.zenvator.tabletlib.LandingPage;
import com.zenvator.tabletlib.MoreComments;
import com.zenvator.tabletlib.NewsCenter;
import com.zenvator.tabletlib.NewsDetail;
import com.zenvator.tabletlib.R;
import com.zenvator.api.CommentAPI;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Comment;
import com.zenvator.utilities.URIHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J42-J45: news centre, news by link, comments, message centre. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a control sized by its text has its real size
public class NewsJobsTest {

    private static AndroidHost host;

    private static AndroidHost app() throws Exception {
        host = AndroidHost.startApp();
        return host;
    }

    private static Activity tap(int viewId, Class<?> target) throws Exception {
        Activity front = host.front();
        View menu = front.findViewById(viewId);
        assertTrue(menu.performClick());
        return host.runUntil(target, 20000);
    }

    /** The screen's texts once all the wanted ones show (the app's threads talk to the server meanwhile). */
    private static List<String> textsWith(String... wanted) throws Exception {
        List<String> texts = AndroidHost.texts(host.front());
        for (int i = 0; i < 100 && !texts.containsAll(java.util.Arrays.asList(wanted)); i++) {
            host.step();
            texts = AndroidHost.texts(host.front());
        }
        return texts;
    }

    /** Where the view stands in its window. */
    private static int[] at(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at;
    }

    private static WebView webView(View root) {
        if (root instanceof WebView) return (WebView) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = webView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** J42: the menu opens the news centre: one tab per group with its news; a tap opens the article pager; text size. */
    @Test
    public void newsCentreShowsGroupsAndOpensArticles() throws Exception {
        app();
        Activity page = tap(R.id.menu_newscenter, NewsPage.class);
        assertTrue(String.valueOf(page), page instanceof NewsPage);
        List<String> texts = textsWith("Shop news", "Authors", "Free course");
        assertTrue(texts.toString(), texts.contains("Shop news") && texts.contains("Authors"));
        assertTrue(texts.toString(), texts.contains("Free course") && texts.contains("Reading Club opens"));

        View tabs = page.findViewById(R.id.sliding_tabs);
        ArrayList<View> authors = new ArrayList<View>();
        tabs.findViewsWithText(authors, "Authors", View.FIND_VIEWS_WITH_TEXT);
        Tap.tap(authors.get(0));
        texts = textsWith("Meet Mei Lam");
        assertTrue(texts.toString(), texts.contains("Meet Mei Lam"));
        authors.clear();
        tabs.findViewsWithText(authors, "Shop news", View.FIND_VIEWS_WITH_TEXT);
        Tap.tap(authors.get(0));
        host.steps(2);

        // a row holds its news side by side; a tap on a news title opens that article
        ListView list = (ListView) page.findViewById(R.id.news_list);
        View left = list.getChildAt(0).findViewById(R.id.left_book), middle = list.getChildAt(0).findViewById(R.id.middle_book);
        assertTrue(middle.getLeft() >= left.getRight() && middle.getTop() == left.getTop());
        Tap.tap(Tap.withText(page.getWindow().getDecorView(), "Harbour Tales 2 is out"));
        Activity detail = host.runUntil(NewsDetailActivity.class, 20000);
        assertTrue(String.valueOf(detail), detail instanceof NewsDetailActivity);
        host.steps(5);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) detail.findViewById(R.id.viewpager);
        assertTrue(at(detail.findViewById(R.id.bookstore_topmenu))[1] == 0 && at(pager)[1] > 0); // the top bar above the articles
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Harbour Tales 2 is out", NewsDetailActivity.passNewsList.get(pager.getCurrentItem()).getNewsTitle());
        WebView web = webView(pager.getChildAt(0));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("news/page/"));

        // text size: one step of zoomIn makes every article 20% larger
        ((NewsDetailActivity) detail).zoomIn(null);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(120, webView(pager.getChildAt(i)).getSettings().getTextZoom());
        }
        // the setting panel's size bar sets every article's size and keeps it for the articles opened later
        Tap.tap(detail.findViewById(R.id.menu_top_setting));
        for (int i = 0; i < 100 && detail.findViewById(R.id.font_size_bar) == null; i++) host.step();
        android.widget.SeekBar bar = (android.widget.SeekBar) detail.findViewById(R.id.font_size_bar);
        bar.setProgress(100);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(140, web.getSettings().getTextZoom());
        // the panel's copy row copies the article's link
        Tap.tap(detail.findViewById(R.id.sharing_copy_text));
        assertEquals(detail.getString(R.string.sharing_panel_copied), ShadowToast.getTextOfLatestToast());
        String first = NewsDetailActivity.passNewsList.get(0).getNewsTitle();
        detail.finish();
        host.steps(2);
        Tap.tap(Tap.withText(page.getWindow().getDecorView(), first));
        detail = host.runUntil(NewsDetailActivity.class, 20000);
        host.steps(5);
        pager = (android.support.v4.view.ViewPager) detail.findViewById(R.id.viewpager);
        assertEquals(140, webView(pager.getChildAt(0)).getSettings().getTextZoom());
    }

    /** J43: a news link opens the article fetched by its id. */
    @Test
    public void newsLinkOpensArticle() throws Exception {
        app();
        URIHandler.setFromSource(com.zenvator.utilities.actionlogger.ActionLogger.Source.BANNER);
        URIHandler.handleURI("reader24://message?action=get_news_detail&news_id=2", host.front());
        Activity detail = host.runUntil(NewsDetail.class, 20000);
        assertTrue(String.valueOf(detail), detail instanceof NewsDetail);
        host.steps(5);
        WebView web = (WebView) detail.findViewById(R.id.news_webview);
        assertTrue(String.valueOf(shadowOf(web).getLastLoadedUrl()), String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("news/page/2?width="));
    }

    /** J45: the side menu's message centre lists the news, a category tab its own; a tap shows the article. */
    @Test
    public void messageCentreListsNews() throws Exception {
        app();
        Activity centre = tap(R.id.setting_message, NewsCenter.class);
        assertTrue(String.valueOf(centre), centre instanceof NewsCenter);
        List<String> texts = textsWith("Chan Siu draws the ferry", "Meet Mei Lam");
        assertTrue(texts.toString(), texts.contains("Chan Siu draws the ferry") && texts.contains("Meet Mei Lam"));
        // the top bar at the top, then the category tabs side by side, then the list
        View first = centre.findViewById(R.id.newscenter_category1), last = centre.findViewById(R.id.newscenter_category4);
        assertTrue(at(centre.findViewById(R.id.bookstore_topmenu))[1] == 0 && at(first)[1] > 0 && at(last)[1] == at(first)[1]
                && at(last)[0] > at(first)[0] && at(centre.findViewById(R.id.news_listview))[1] >= at(first)[1] + first.getHeight());
        Tap.tap(centre.findViewById(R.id.newscenter_category2));
        texts = textsWith("Free course");
        assertTrue(texts.toString(), texts.contains("Free course") && !texts.contains("Meet Mei Lam"));
        ListView list = (ListView) centre.findViewById(R.id.news_listview);
        Tap.hold(list.getChildAt(0), 200); // a row held 200 ms (a tap on a device) shows its article
        Activity detail = host.runUntil(NewsDetail.class, 20000);
        assertTrue(String.valueOf(detail), detail instanceof NewsDetail);
        WebView web = (WebView) detail.findViewById(R.id.news_webview);
        assertTrue(String.valueOf(shadowOf(web).getLastLoadedUrl()), String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("news/page/3"));
        host.steps(1);
        View bar = detail.findViewById(R.id.bookstore_topmenu);
        assertTrue(at(bar)[1] + "x" + bar.getHeight(), at(bar)[1] == 0 && bar.getHeight() > 0); // the article's top bar at the top
    }

    /** J44: a book's comments: empty text refused, post one, open its thread, reply. */
    @Test
    public void commentsPostReplyAndLike() throws Exception {
        app();
        URIHandler.setFromSource(com.zenvator.utilities.actionlogger.ActionLogger.Source.BANNER);
        URIHandler.handleURI("reader24://message?action=get_book_detail&book_id=1001", host.front());
        Activity details = host.runUntil(BookDetailsV3.class, 20000);
        View moreComments = details.findViewById(R.id.details_more_comment);
        for (int i = 0; i < 50 && !moreComments.isShown(); i++) host.step();
        host.steps(10); // comments and covers in: the page has its length
        ScrollView page = (ScrollView) details.findViewById(R.id.details);
        page.scrollTo(0, page.getChildAt(0).getHeight());
        Tap.tap(moreComments);
        Activity more = host.runUntil(MoreComments.class, 20000);
        assertTrue(String.valueOf(more), more instanceof MoreComments);
        Tap.tap(Tap.withText(more.getWindow().getDecorView(), "Send"));
        host.steps(1);
        assertEquals(more.getString(R.string.details_fill_comment_first), ShadowToast.getTextOfLatestToast());
        ((EditText) more.findViewById(R.id.details_comment_edittext)).setText("A fine harbour story");
        Tap.tap(Tap.withText(more.getWindow().getDecorView(), "Send"));
        List<String> texts = textsWith("A fine harbour story");
        assertTrue(ShadowToast.showedToast(more.getString(R.string.details_comment_sent)));
        assertTrue(texts.toString(), texts.contains("A fine harbour story"));

        ListView list = (ListView) more.findViewById(R.id.comment_list);
        // the book's cover beside the comment is cropped to its top, which only the matrix scale type draws
        ImageView source = (ImageView) list.getChildAt(0).findViewById(R.id.source_image);
        for (int i = 0; i < 300 && source.getDrawable() == null; i++) { host.step(); Thread.sleep(4); }
        assertEquals(ImageView.ScaleType.MATRIX, source.getScaleType());
        Tap.tap(list.getChildAt(0).findViewById(R.id.comment_view));
        Activity thread = host.runUntil(InnerCommentPage.class, 20000);
        assertTrue(String.valueOf(thread), thread instanceof InnerCommentPage);
        EditText reply = (EditText) thread.findViewById(R.id.add_comment_view);
        host.steps(5);
        Tap.tap(reply);
        reply.setText("Agreed");
        Tap.tap(thread.findViewById(R.id.add_comment_btn));
        texts = textsWith("A fine harbour story", "Agreed");
        assertTrue(texts.toString(), texts.contains("A fine harbour story") && texts.contains("Agreed"));
        assertTrue(texts.toString(), texts.contains("1 replies") && texts.contains("From Harbour Tales 1"));

        // back on the details, the comments are fetched again (on start and for the result) and shown
        thread.finish();
        host.runUntil(MoreComments.class, 20000);
        more.finish();
        host.runUntil(BookDetailsV3.class, 20000);
        texts = textsWith("A fine harbour story");
        assertTrue(texts.toString(), texts.contains("A fine harbour story"));
    }

    /** The featured comment as the server has it, once its like count is the one wanted (the like runs on a thread). */
    private static Comment serverComment(int likes) throws Exception {
        List<Comment> server = new ArrayList<Comment>();
        for (int i = 0; i < 50 && (server.isEmpty() || server.get(0).getLikeCount() != likes); i++) {
            host.step();
            server.clear();
            CommentAPI.getFeaturedCommentList(server, 20, 1, new APIResult());
        }
        return server.get(0);
    }

    /** J44: the landing page's featured feed shows the comments; like and unlike reach the server. */
    @Test
    public void featuredFeedLikeAndUnlike() throws Exception {
        app();
        CommentAPI.insertComment("1002", "Second volume is better", new ArrayList<Comment>(), new APIResult());
        Activity landing = tap(R.id.menu_bookindex, LandingPage.class);
        assertTrue(String.valueOf(landing), landing instanceof LandingPage);
        ((android.support.v4.view.ViewPager) landing.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        List<String> texts = textsWith("Second volume is better");
        assertTrue(texts.toString(), texts.contains("Second volume is better"));

        View like = landing.findViewById(R.id.like_btn);
        like.performClick();
        Comment liked = serverComment(1);
        assertEquals(1, liked.getLikeCount());
        assertTrue(liked.isUserLiked());
        like.performClick();
        assertEquals(0, serverComment(0).getLikeCount());
    }
}
