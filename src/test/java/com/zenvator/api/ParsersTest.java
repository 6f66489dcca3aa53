/*
 * Feeds hand-written XML replies to the reply parsers through android.util.Xml.parse and checks
 * the objects they fill. Most parsers write into the list and APIResult passed to their
 * constructor. SimpleParser and ShortcutDetailParser also expose the result code and message
 * through getters. Assertions therefore read those objects after parse returns. The block helper
 * builds one landing page block whose numbers are derived from its id.
 */
package com.zenvator.api;

import android.util.Xml;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Comment;
import com.zenvator.unit.DownloadBookmark;
import com.zenvator.unit.Index;
import com.zenvator.unit.LandingPageBlock;
import com.zenvator.unit.LandingPageBlock.LandingPageBlockType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The reply parsers fed replies in the service's XML form. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void bookListReplyGivesBooksCoversPagingTotalAndSuccess() throws Exception {
        List<Book> books = new ArrayList<Book>();
        APIResult result = new APIResult();
        // The reply carries result 2000 and total 42, and two books. The first has a purchase flag
        // and three cover sizes; the second has an empty status element.
        Xml.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>2000</result><result_msg>OK</result_msg>"
                + "<total>42</total><book_list>"
                + "<book><id>101</id><name>First</name><author>Ann</author><is_purchased>1</is_purchased>"
                + "<cover><small>http://h/s.jpg</small><medium>http://h/m.jpg</medium><large>http://h/l.jpg</large></cover></book>"
                + "<book><id>102</id><name>Second</name><status></status></book>"
                + "</book_list></response>", new BookListParser(books, result));

        assertEquals("2000", result.resultID);
        assertEquals("OK", result.resultMsg);
        // listCnt comes from the total element (42), not from the number of books parsed (2).
        assertEquals(42, result.listCnt);
        assertEquals(2, books.size());
        assertEquals("101", books.get(0).bookID);
        assertEquals("First", books.get(0).title);
        assertTrue(books.get(0).purchased);
        // The medium cover URL lands in cover_m of the book's first cover entry.
        assertEquals("http://h/m.jpg", books.get(0).cover.get(0).cover_m);
        assertEquals("Second", books.get(1).title);
        // An empty status element gives a status of 0.
        assertEquals(0, books.get(1).status);
    }

    @Test
    public void errorReplyGivesCodeAndMessage() throws Exception {
        SimpleParser parser = new SimpleParser();
        // A reply with only a code and a message. SimpleParser keeps both and returns them through
        // its getters.
        Xml.parse("<response><result>3001</result><result_msg>Invalid user</result_msg></response>", parser);

        assertEquals("3001", parser.getResultID());
        assertEquals("Invalid user", parser.getResultMsg());
    }

    @Test
    public void nonNumericTotalAbortsTheParse() throws Exception {
        // The NumberFormatException from "many" comes out of Xml.parse, so the test passes only by
        // catching it. Reaching fail means the parse completed.
        try {
            Xml.parse("<response><result>2000</result><total>many</total></response>",
                    new BookListParser(new ArrayList<Book>(), new APIResult()));
            fail("a non-numeric total must abort the parse");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void commentListGivesCommentsAndPagingTotal() throws Exception {
        List<Comment> comments = new ArrayList<Comment>();
        APIResult result = new APIResult();
        // The first comment names its ID comment_id and the second uses id, and both give the
        // comment ID. The total of 57 goes into listCnt.
        Xml.parse("<response><result>2000</result><result_msg></result_msg><total>57</total><comment_list>"
                + "<comment><comment_id>9</comment_id><user_nickname>Bo</user_nickname><content>Nice</content>"
                + "<create_date>2016-03-04 05:06:07</create_date><like_count>3</like_count><user_liked>1</user_liked></comment>"
                + "<comment><id>10</id><content>Second</content></comment>"
                + "</comment_list></response>", new CommentListParser(comments, result));

        assertEquals("2000", result.resultID);
        assertEquals(57, result.listCnt);
        assertEquals(2, comments.size());
        assertEquals("9", comments.get(0).getCommentID());
        assertEquals("Bo", comments.get(0).getNickName());
        assertEquals("2016-03-04 05:06:07", comments.get(0).getCreateDateStr());
        assertEquals(3, comments.get(0).getLikeCount());
        // user_liked 1 reads as true and like_count 3 as the int 3.
        assertTrue(comments.get(0).isUserLiked());
        assertEquals("10", comments.get(1).getCommentID());
    }

    @Test
    public void landingPageMapsBlockTypeCodesAndKeepsItemsPerBlock() throws Exception {
        List<LandingPageBlock> blocks = new ArrayList<LandingPageBlock>();
        // Type codes 1, 2 and 3 map to full banner, four images and banner, while code 9 leaves
        // the type null. The parser is given null as its second argument.
        Xml.parse("<response><block_list>"
                + block(1, "1") + block(2, "2") + block(3, "3") + block(4, "9")
                + "</block_list></response>", new LandingPageParser(blocks, null, new APIResult()));

        assertEquals(4, blocks.size());
        assertEquals(LandingPageBlockType.LandingPageBlockTypeFullBanner, blocks.get(0).getType());
        assertEquals(LandingPageBlockType.LandingPageBlockType4Images, blocks.get(1).getType());
        assertEquals(LandingPageBlockType.LandingPageBlockTypeBanner, blocks.get(2).getType());
        assertNull(blocks.get(3).getType());

        // block(2, "2") gives id 2, title "Block 2", total 2*10 = 20, column 2 and ratio 0.5. It
        // has one item with id 70+2 = 72 and two bkcover elements, hence two image paths.
        LandingPageBlock second = blocks.get(1);
        assertEquals(2, second.getId());
        assertEquals("Block 2", second.getTitle());
        assertEquals(20, second.getTotal());
        assertEquals(2, second.getColumn());
        assertEquals(0.5f, second.getRatio(), 0f);
        assertEquals(1, second.getLandingPageitemList().size());
        assertEquals(72, second.getLandingPageitemList().get(0).getId());
        assertEquals(2, second.getLandingPageitemList().get(0).getImgPathList().size());
    }

    private static String block(int id, String type) {
        // The &amp; escape keeps the XML well-formed, and the parser sees a plain & in the URI.
        return "<block><id>" + id + "</id><title>Block " + id + "</title><more_uri>reader24://message?action=get_block_list&amp;block_id="
                + id + "</more_uri><total>" + id * 10 + "</total><column>2</column><ratio>0.5</ratio><type>" + type + "</type>"
                + "<item_list><item><id>" + (70 + id) + "</id><bkcover>http://h/a</bkcover><bkcover>http://h/b</bkcover>"
                + "<caption1>c</caption1><uri>reader24://message?action=get_book_detail&amp;book_id=1</uri><total>1</total></item></item_list></block>";
    }

    @Test
    public void shortcutDetailGivesIconsWithSizesAndCaptionColour() throws Exception {
        List<Index> icons = new ArrayList<Index>();
        ShortcutDetailParser parser = new ShortcutDetailParser(icons);
        // caption_bgcolor is a comma-separated list, and the checks show that its third value
        // becomes the blue part and the fourth the alpha part. The two dimension elements are kept
        // in order.
        Xml.parse("<response><result>2000</result><result_msg>OK</result_msg><icon_list><icon><id>5</id><name>Comics</name>"
                + "<cover>http://h/icon5</cover><caption_bgcolor>10,20,30,255</caption_bgcolor><uri>reader24://message?action=get_book_list</uri>"
                + "<dimension><size>s</size><width>100</width><height>50</height></dimension>"
                + "<dimension><size>l</size><width>400</width><height>200</height></dimension></icon></icon_list></response>", parser);

        assertEquals("2000", parser.getResultID());
        assertEquals(1, icons.size());
        Index icon = icons.get(0);
        assertEquals(5, icon.getIndexID());
        assertEquals("Comics", icon.getIndexName());
        assertEquals(30, icon.getCaptionB());
        assertEquals(255, icon.getCaptionA());
        assertEquals(2, icon.getDimensionList().size());
        assertEquals("l", icon.getDimensionList().get(1).getName());
        assertEquals(200, icon.getDimensionList().get(1).getHeight());
    }

    @Test
    public void bookmarkCopyContentIsUrlDecoded() throws Exception {
        DownloadBookmark copy = new DownloadBookmark();
        BookmarkRestoreParser parser = new BookmarkRestoreParser(copy);
        // The content element is percent-encoded, and the parser must decode it to exactly the
        // JSON text asserted below.
        Xml.parse("<response><result>2000</result><result_msg>OK</result_msg><bookmark_copy>"
                + "<content>%7B%22folderList%22%3A%5B%5D%7D</content><update_date>2016-01-02 03:04:05</update_date>"
                + "</bookmark_copy></response>", parser);

        assertEquals("2000", parser.getResultID());
        assertEquals("{\"folderList\":[]}", copy.getContent());
    }
}
